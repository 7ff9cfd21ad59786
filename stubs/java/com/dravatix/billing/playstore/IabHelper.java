// Stand-in for Google Play's in-app billing helper (IabHelper of Google's IAB v3 sample code) that
// PlayStoreIAB drives. There is no Play billing service here: setup succeeds; every purchase and
// subscription ends unpaid at once (a failed IabResult, no Purchase); the inventory owns only the
// SKUs that a test's own call marks owned (markOwned) and knows no prices.
package com.dravatix.billing.playstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    // the SKUs owned in each application
    private static final Map<Context, Set<String>> ownedSkus = new WeakHashMap<Context, Set<String>>();

    private final Context context;
    private boolean debugLog;
    private boolean setupDone;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void markOwned(Context context, String sku) {
        owned(context.getApplicationContext()).add(sku);
    }

    private static synchronized Set<String> owned(Context app) {
        Set<String> skus = ownedSkus.get(app);
        if (skus == null) {
            skus = new LinkedHashSet<String>();
            ownedSkus.put(app, skus);
        }
        return skus;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        listener.onIabSetupFinished(new IabResult(IabResult.OK, "set up (stand-in)"));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        endUnpaid("inapp", sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        endUnpaid("subs", sku, listener);
    }

    private void endUnpaid(String itemType, String sku, OnIabPurchaseFinishedListener listener) {
        checkSetupDone();
        log("purchase of " + itemType + " " + sku + " ends unpaid");
        listener.onIabPurchaseFinished(new IabResult(IabResult.UNPAID, "No Play billing here: " + sku + " is not paid."), null);
    }

    // every flow ends before it returns, so none is left in progress
    public void flagEndAsync() {
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        checkSetupDone();
        List<String> skus = new ArrayList<String>(owned(context));
        log("inventory owns " + skus);
        listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "inventory read"), new Inventory(skus));
    }

    // no purchase flow waits for an activity result
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void checkSetupDone() {
        if (!setupDone) throw new IllegalStateException("billing is not set up: call startSetup first");
    }

    private void log(String msg) {
        if (debugLog) Log.d("IabHelper", msg);
    }
}
