// Stand-in for the Google Play Billing client, which no registry here serves: a paid purchase.
package com.android.billingclient.api;

public class Purchase {
    Purchase() {
    }
}
