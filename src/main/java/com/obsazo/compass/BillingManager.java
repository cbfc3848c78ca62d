/*
 * Wraps the Play Billing client for buying the one no-ads in-app item. The constructor builds the
 * client with this object as its purchases listener and starts the connection; once setup reports
 * OK, checkItems queries details for the single SKU and passes them to the listener. purchaseItem
 * opens the purchase screen from the held activity, and the outcome comes back through
 * onPurchasesUpdated, which reports the first purchase or an already-owned result, or shows a
 * toast.
 */
package com.obsazo.compass;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * Product ID that checkItems queries. It is package-visible, so other classes in this package
     * can pass it to purchaseItem.
     */
    static final String SKU_NO_ADS = "com.obsazo.compass.noads";

    private final BillingClient mBillingClient;
    private final Activity mActivity;
    /**
     * May be null. Both the success path and the item-details path check it before calling.
     */
    private BillingManagerListener billingManagerListener;

    public BillingManager(Activity activity, BillingManagerListener billingManagerListener) {
        this.mActivity = activity;
        this.billingManagerListener = billingManagerListener;

        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
        // The connection is asynchronous. checkItems runs only after setup answers OK, so a failed
        // setup means onItemsAvailable is never called. A disconnect is only logged here.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    Log.i(TAG, "onBillingSetupFinished() response: " + billingResponseCode);
                    checkItems();
                } else {
                    Log.w(TAG, "onBillingSetupFinished() error code: " + billingResponseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "onBillingServiceDisconnected()");
            }
        });
    }


    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(int resultCode, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated() response: " + resultCode);
        // Only the first purchase in the list is reported. An OK code with an empty list does
        // nothing. An OK code with a null list falls through to the toast, as does any code other
        // than OK or ITEM_ALREADY_OWNED, such as a user cancel.
        if (resultCode == BillingClient.BillingResponse.OK && purchases != null) {
            if (!purchases.isEmpty() && billingManagerListener != null)
                billingManagerListener.onPurchaseSucceed(purchases.get(0));
        } else if (resultCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            billingManagerListener.onPurchaseRestored();
        } else {
            Toast.makeText(mActivity, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Consumes the purchase with the given token and logs the response code.
     *
     * @param purchaseToken token of the purchase to consume
     */
    private void consumePurchase(String purchaseToken) {
        // The result is only logged, and the consumed token is ignored.
        mBillingClient.consumeAsync(purchaseToken, (responseCode, consumedToken) -> {
            Log.w(TAG, "onConsumeResponse() response code: " + responseCode);
        });
    }

    /**
     * Asks for details of the single SKU as an in-app item. Only an OK response with a non-null
     * list reaches the listener; any other response is dropped without notice.
     */
    private void checkItems() {
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_NO_ADS);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (responseCode, skuDetailsList) -> {
                    // Process the result.

                    if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                        if (billingManagerListener != null) {
                            this.billingManagerListener.onItemsAvailable(skuDetailsList);
                        }
                    }
                });
    }

    /**
     * The return value of launchBillingFlow is ignored. Nothing here checks that the connection is
     * ready, and the purchase result arrives later in onPurchasesUpdated.
     */
    public void purchaseItem(String sku) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.launchBillingFlow(mActivity, flowParams);
    }

    /**
     * Implemented by the screen that owns this manager. All three callbacks come from the billing
     * client's asynchronous listeners.
     */
    public interface BillingManagerListener {
        void onItemsAvailable(List<SkuDetails> skuDetailsList);

        void onPurchaseSucceed(Purchase purchase);

        void onPurchaseRestored();
    }

}
