/*
 * Plain stand-in for the Google Play in-app billing (v3) helper set (IabHelper, IabResult, Inventory,
 * Purchase, SkuDetails, IabBroadcastReceiver) that account/BuyGoogleActivity and
 * recommendtag/RecommendTagStore call. It is not Google's code and reaches no billing service:
 * billing is always unavailable here, so setup, inventory queries and purchases all report failure
 * and no purchase ever succeeds.
 */
package com.dranozo.android.phone.googleutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final String UNAVAILABLE = "Billing service unavailable on device.";

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnSetupFinishedListener listener) {
        listener.onIabSetupFinished(unavailable());
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(unavailable(), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        listener.onIabPurchaseFinished(unavailable(), null);
    }

    /**
     * No purchase flow is ever started, so no result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, UNAVAILABLE);
    }

    public interface OnSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
    }
}
