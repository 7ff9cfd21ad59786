package com.dravatix.billing;

import android.app.Activity;
import android.content.Intent;

import com.dravatix.viewer.IIssue;
import com.dravatix.viewer.IMedia;
import com.dravatix.viewer.ISubsSKU;

import java.util.ArrayList;

/**
 * A store's billing: N2GBillingHandler forwards each call to the store picked for the build
 * (PlayStoreIAB or TStoreIAB).
 */
public interface IN2GBilling {

    /**
     * Call before the other methods; the listener receives the store's answers.
     */
    void initialize(N2GBillingHandler.OnPurchaseListener listener);

    /**
     * Buys the product with this store id; the outcome goes to the listener.
     */
    void requestPurchase(Activity act, String productId, N2GBillingHandler.OnPurchaseListener listener);

    /**
     * Works like requestPurchase, but takes the issue instead of a product id.
     */
    void requestIssuePurchase(Activity act, IIssue issue, N2GBillingHandler.OnPurchaseListener listener);

    void requestSubscription(Activity act, String productId, N2GBillingHandler.OnPurchaseListener listener);

    void requestMediaSubscription(Activity act, ISubsSKU subsSKU, N2GBillingHandler.OnPurchaseListener listener);

    // fetches what the user owns (and the prices) from the store
    void restorePurchase(ArrayList<String> arrProductIds, N2GBillingHandler.OnPurchaseListener listener);

    boolean isPurchased(String productId);

    boolean isIssuePurchased(IIssue issue);

    boolean hasSubscription(String productId);

    boolean hasMediaSubscription(IMedia media);

    String getPriceString(String productId);

    String getIssuePrice(IIssue issue);

    // one price a subscription product of the media, in its order
    ArrayList<String> getSubscriptionPrice(IMedia media);

    /**
     * Passes on the result an activity received, so the store's purchase flow can finish.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * The dialog offers the subscription products in arrSubsSKUs under their titles.
     */
    void showSubscriptionDialog(Activity act, String viewerName, ArrayList<SubsSKU> arrSubsSKUs, N2GBillingHandler.OnPurchaseListener listener);
}
