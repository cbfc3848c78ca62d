/*
 * Created through getInstance, which stores the callback on the instance. Purchase results arrive
 * through the BillingManagerListener methods, and the video reward arrives through the listener
 * set in onViewCreated. Every success path ends in adsRemoved, which saves AppManager, notifies
 * the callback and pops the back stack if the fragment is still attached. The rewarded video is
 * requested as soon as the view exists. The watch button plays it only once it has loaded; before
 * that it shows a toast.
 */
package com.obsazo.compass;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.obsazo.compass.utils.AppManager;

import java.util.List;

/**
 * The remove-ads panel: buys the no-ads item through BillingManager, or plays a rewarded video that
 * removes ads for AppManager.REWARDED_VIDEO_PERIOD. Either saves the state, calls back and closes.
 */
public class RemoveAdsFragment extends Fragment implements BillingManager.BillingManagerListener {
    private Callback callback;
    private BillingManager billingManager;
    private RewardedVideoAd rewardedVideoAd;
    private TextView txtPrice;

    public interface Callback {
        void onAdsRemoved();
    }

    /**
     * The callback lives in a plain field, not in the arguments Bundle, so a fragment the system
     * recreates has a null callback; adsRemoved checks for that.
     */
    public static RemoveAdsFragment getInstance(Callback callback) {
        RemoveAdsFragment fragment = new RemoveAdsFragment();
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remove_ads, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtPrice = view.findViewById(R.id.txtPrice);
        billingManager = new BillingManager(getActivity(), this);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        rewardedVideoAd.setRewardedVideoAdListener(reward -> {
            // Stores the reward time, so AppManager.isAdsRemovedWithRewardedVideo is true for the
            // next REWARDED_VIDEO_PERIOD; isAdsRemoved is left unchanged.
            AppManager.getInstance().rewardedVideoTime = System.currentTimeMillis();
            adsRemoved();
        });
        rewardedVideoAd.loadAd(getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());

        view.findViewById(R.id.btnBuy).setOnClickListener(v -> billingManager.purchaseItem(BillingManager.SKU_NO_ADS));
        view.findViewById(R.id.btnWatchVideo).setOnClickListener(v -> {
            if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
            } else {
                Toast.makeText(getActivity(), "The video is not ready yet.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the store's formatted price of the no-ads item. Any other SKU in the list is ignored.
     */
    @Override
    public void onItemsAvailable(List<SkuDetails> skuDetailsList) {
        for (SkuDetails details : skuDetailsList) {
            if (BillingManager.SKU_NO_ADS.equals(details.getSku())) {
                txtPrice.setText(details.getPrice());
            }
        }
    }

    @Override
    public void onPurchaseSucceed(Purchase purchase) {
        AppManager.getInstance().isAdsRemoved = true;
        adsRemoved();
    }

    @Override
    public void onPurchaseRestored() {
        AppManager.getInstance().isAdsRemoved = true;
        adsRemoved();
    }

    /**
     * Shared by the purchase, restore and reward paths. The caller sets the AppManager field
     * first, and this method persists it. The pop is skipped once the fragment is detached,
     * because getFragmentManager would then be null.
     */
    private void adsRemoved() {
        AppManager.getInstance().save();
        if (callback != null) {
            callback.onAdsRemoved();
        }
        if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }
}
