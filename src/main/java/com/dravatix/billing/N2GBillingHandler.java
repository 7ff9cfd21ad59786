/*
 * Picks one store-specific billing implementation at construction time, based on string resources
 * in the app package, and keeps it in a shared static field. Every instance method of the handler
 * forwards to that shared implementation, most of them after logging the call, so all handler
 * objects behave the same. A handler must be constructed before getInstance returns anything.
 * instanceSetFree clears the shared implementation so the next construction picks again.
 * Subscription maps an integer index to a plan, falling back to MONTHLY.
 */
package com.dravatix.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dravatix.billing.playstore.PlayStoreIAB;
import com.dravatix.billing.tstore.TStoreIAB;
import com.dravatix.viewer.IIssue;
import com.dravatix.viewer.IMedia;
import com.dravatix.viewer.ISubsSKU;

import java.util.ArrayList;

public class N2GBillingHandler implements IN2GBilling {
    public static final String  PLAY_STORE          = "googleplay";
    public static final String  OLLEH_MARKET        = "ollehmarket";
    public static final String  UPLUS_STORE         = "uplusstore";
    public static final String  T_STORE             = "tstore";
    public static final int     REQUEST_CODE        = 5118370;

    /**
     * Shared implementation chosen by the first constructor call; within this class it is only
     * ever set to a TStoreIAB, a PlayStoreIAB or null, never to a handler itself.
     */
    private static IN2GBilling instance;

    public static enum  Subscription {
        MONTHLY,
        ANNUAL;

        /**
         * Returns the constant at position idx in declaration order, so 0 gives MONTHLY and 1
         * gives ANNUAL; any other index, such as -1 or 2, also gives MONTHLY instead of throwing.
         */
        public static Subscription valueOf(int idx) {
            Subscription subs[] = Subscription.values();

            if (0 <= idx && idx < subs.length) {
                return subs[idx];
            }

            return MONTHLY;
        }
    }

    /**
     * Billing callback interface
     */
    public interface OnPurchaseListener {
        public void onSucceed();
        public void onFailed();
    }

    /**
     * Returns the shared implementation rather than a handler, or null before any construction,
     * after instanceSetFree, or when the market is uplusstore or ollehmarket.
     */
    public static IN2GBilling getInstance() {
        return instance;
    }

    /**
     * The next constructor call will read the resources again and build a new implementation.
     */
    public static void instanceSetFree() {
        Log.d("N2GBilling", "billing handler instance set free!");
        instance = null;
    }

    public N2GBillingHandler(Context context) {
        // Only the first construction, or the first after instanceSetFree, chooses an
        // implementation; later ones keep the existing one and just delegate to it.
        if (instance == null) {
            String marketType = "";
            // getIdentifier returns 0 when DEF_MARKET_TYPE is not defined, so marketType stays
            // empty, matches no store name and the Play Store branch is taken.
            int resid = context.getResources().getIdentifier("DEF_MARKET_TYPE", "string", context.getPackageName());

            if (resid > 0) {
                marketType = context.getString(resid);
            }

            // T Store
            if (marketType.equals(T_STORE)) {
                String tStoreAid = "";
                // Read the same way as the market type; when absent, TStoreIAB receives an empty
                // id.
                resid = context.getResources().getIdentifier("DEF_TSTORE_AID", "string", context.getPackageName());

                if (resid > 0) {
                    tStoreAid = context.getString(resid);
                }

                instance = new TStoreIAB(context, tStoreAid);
                Log.d("N2GBilling", "T store billing handler instance created!");

                if (TextUtils.isEmpty(tStoreAid) == true) {
                }
            }
            // Uplus Store or olleh market: no billing handler
            else if (marketType.equals(UPLUS_STORE) || marketType.equals(OLLEH_MARKET)) {

            }
            // Google Play Store or not matched store
            else {
                String licenseKey = "";
                // Every market name other than tstore, uplusstore or ollehmarket, including a
                // missing one, reaches this branch.
                resid = context.getResources().getIdentifier("DEF_BILLING_KEY", "string", context.getPackageName());

                if (resid > 0) {
                    licenseKey = context.getString(resid);
                }

                instance = new PlayStoreIAB(context, licenseKey);
                Log.d("N2GBilling", "Goole Play billing handler instance created!");

                if (TextUtils.isEmpty(licenseKey) == true) {
                }
            }
        }
    }

    @Override
    public void initialize(OnPurchaseListener listener) {
        Log.d("N2GBilling", "initialize()");

        // Each forwarding method uses the shared implementation, so a store must have been chosen
        // before any of them is called.
        instance.initialize(listener);
    }

    @Override
    public void requestPurchase(Activity act, String productId, OnPurchaseListener listener) {
        Log.d("N2GBilling", "requestPurchase()");

        instance.requestPurchase(act, productId, listener);
    }

    @Override
    public void requestIssuePurchase(Activity act, IIssue issue, OnPurchaseListener listener) {
        Log.d("N2GBilling", "requestIssuePurchase()");

        instance.requestIssuePurchase(act, issue, listener);
    }

    @Override
    public void requestSubscription(Activity act, String productId, OnPurchaseListener listener) {
        Log.d("N2GBilling", "requestSubscription()");

        instance.requestSubscription(act, productId, listener);
    }

    @Override
    public void requestMediaSubscription(Activity act, ISubsSKU subsSKU, OnPurchaseListener listener) {
        Log.d("N2GBilling", "requestMediaSubscription()");

        instance.requestMediaSubscription(act, subsSKU, listener);
    }

    @Override
    public void restorePurchase(ArrayList<String> arrProductIds, OnPurchaseListener listener) {
        Log.d("N2GBilling", "restorePurchase()");

        instance.restorePurchase(arrProductIds, listener);
    }

    @Override
    public boolean isPurchased(String productId) {
        // The query methods return the shared implementation's answer unchanged and do not log.
        return instance.isPurchased(productId);
    }

    @Override
    public boolean isIssuePurchased(IIssue issue) {
        return instance.isIssuePurchased(issue);
    }

    @Override
    public boolean hasSubscription(String productId) {
        return instance.hasSubscription(productId);
    }

    @Override
    public boolean hasMediaSubscription(IMedia media) {
        return instance.hasMediaSubscription(media);
    }

    @Override
    public String getPriceString(String productId) {
        return instance.getPriceString(productId);
    }

    @Override
    public String getIssuePrice(IIssue issue) {
        return instance.getIssuePrice(issue);
    }

    @Override
    public ArrayList<String> getSubscriptionPrice(IMedia media) {
        return instance.getSubscriptionPrice(media);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("N2GBilling", "handleActivityResult()");

        instance.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showSubscriptionDialog(Activity act, String viewerName, ArrayList<SubsSKU> arrSubsSKUs, OnPurchaseListener listener) {
        // Forwards without logging; the shared implementation shows the dialog.
        instance.showSubscriptionDialog(act, viewerName, arrSubsSKUs, listener);
    }
}
