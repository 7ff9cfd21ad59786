/*
 * Robolectric tests of N2GBillingHandler on the Play Store path, which is the default, and on the
 * T store path, chosen by overriding the DEF_MARKET_TYPE string. Each test clears the shared
 * instance first, so the store picked by the constructor belongs to that test alone. Listener
 * results are kept in order in calls, and each test checks that sequence together with what the
 * handler reports as owned, and (for the T store) prices and dialog items. Store state comes from
 * IabHelper.markOwned and from IapPlugin's addProduct and addOwnedProduct.
 */
package com.dravatix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.dravatix.billing.playstore.IabHelper;
import com.dravatix.billing.playstore.PlayStoreIAB;
import com.dravatix.billing.tstore.TStoreIAB;
import com.dravatix.viewer.IIssue;
import com.dravatix.viewer.IMedia;
import com.dravatix.viewer.ISubsSKU;
import com.skplanet.dodo.IapPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class N2GBillingHandlerTest {

    /**
     * Minimal IIssue with a fixed issue id and product id; its content path is null.
     */
    private static class Issue implements IIssue {
        final String issueId, productId;

        Issue(String issueId, String productId) {
            this.issueId = issueId;
            this.productId = productId;
        }

        public String getIssueId() { return issueId; }
        public String getProductId() { return productId; }
        public String getContentPath() { return null; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<String>();
    /**
     * Appends "succeed" or "failed" on each callback, so both the order and the count can be
     * asserted.
     */
    private final N2GBillingHandler.OnPurchaseListener listener = new N2GBillingHandler.OnPurchaseListener() {
        public void onSucceed() { calls.add("succeed"); }
        public void onFailed() { calls.add("failed"); }
    };
    /**
     * Two subscription products; the second constructor argument is the label that the
     * subscription dialog shows.
     */
    private final ArrayList<SubsSKU> skus = new ArrayList<SubsSKU>(Arrays.asList(new SubsSKU("m1", "Monthly"), new SubsSKU("y1", "Annual")));
    /**
     * IMedia has one abstract method, so a lambda can implement it; each call returns a fresh copy
     * of skus, and isComic keeps its default.
     */
    private final IMedia media = () -> new ArrayList<ISubsSKU>(skus);
    private Activity activity;

    @Before
    public void setUp() {
        // Clears the shared store instance, so this test's constructor picks a new one.
        N2GBillingHandler.instanceSetFree();
        // setup() drives the activity to resumed, so dialogs can be shown on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // the app's resources with DEF_MARKET_TYPE read as marketType
    private Context market(final String marketType) {
        Resources res = app.getResources();
        // Looks the id up by name so the override below matches the same resource the handler
        // reads.
        final int id = res.getIdentifier("DEF_MARKET_TYPE", "string", app.getPackageName());
        // Shares the app's assets, metrics and configuration; only getString for that one id is
        // changed.
        final Resources marketRes = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int resId) {
                return resId == id ? marketType : super.getString(resId);
            }
        };
        // Everything but getResources goes to the application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() { return marketRes; }
        };
    }

    private CharSequence[] dialogItems() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    private String last() {
        return calls.get(calls.size() - 1);
    }

    @Test
    public void chargedIssueWithoutPurchaseStaysUnpaid() {
        N2GBillingHandler billing = new N2GBillingHandler(app);
        assertTrue(N2GBillingHandler.getInstance() instanceof PlayStoreIAB);
        billing.initialize(listener);
        Issue issue = new Issue("1001", "i1001");

        assertFalse(billing.isIssuePurchased(issue));
        assertFalse(billing.hasMediaSubscription(media));
        // The issue request reports success and the subscription request reports failure, yet
        // afterwards neither is owned.
        billing.requestIssuePurchase(activity, issue, listener);
        billing.requestMediaSubscription(activity, skus.get(0), listener);
        assertEquals(Arrays.asList("succeed", "failed"), calls);
        assertFalse(billing.isIssuePurchased(issue));
        assertFalse(billing.hasMediaSubscription(media));
    }

    @Test
    public void restoreFindsOnlyWhatTheStoreOwns() {
        N2GBillingHandler billing = new N2GBillingHandler(app);
        // Its empty product id still matches the owned id "p1001" by issue number once a restore
        // has run, as the asserts below show; issue 1002 does not.
        Issue issue = new Issue("1001", "");
        ArrayList<String> ids = new ArrayList<String>(Arrays.asList("p1001", "m1"));

        // Restoring before initialize fails.
        billing.restorePurchase(ids, listener);
        assertEquals("failed", last());
        billing.initialize(listener);
        billing.restorePurchase(ids, listener);
        // After initialize, both initialize and the restore report success.
        assertEquals(Arrays.asList("failed", "succeed", "succeed"), calls);
        assertFalse(billing.isIssuePurchased(issue));

        IabHelper.markOwned(app, "p1001");
        // Marking an id owned has no effect until the next restore, because the handler answers
        // from what the last restore found.
        assertFalse(billing.isIssuePurchased(issue));
        billing.restorePurchase(ids, listener);
        assertTrue(billing.isIssuePurchased(issue));
        assertFalse(billing.isIssuePurchased(new Issue("1002", "")));
        // "m1" was asked for but is not owned, so there is no subscription.
        assertFalse(billing.hasMediaSubscription(media));
    }

    @Test
    public void subscriptionDialogListsSkusThenPlayStoreAndCancel() {
        N2GBillingHandler billing = new N2GBillingHandler(app);
        billing.initialize(listener);

        billing.showSubscriptionDialog(activity, "Hanlife", skus, listener);
        // The items are the SKU labels in order, then the store entry, then cancel.
        assertEquals(Arrays.asList("Monthly", "Annual", "Play store", activity.getString(android.R.string.cancel)),
                Arrays.asList(dialogItems()));
        // Item 1 is "Annual"; the request fails, so the first "succeed" in calls comes from
        // initialize.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Arrays.asList("succeed", "failed"), calls);
        assertFalse(billing.hasMediaSubscription(media));

        billing.showSubscriptionDialog(activity, null, skus, listener);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void tStoreRestoresPricesChargesNothingAndShowsEndDates() {
        N2GBillingHandler billing = new N2GBillingHandler(market("tstore"));
        assertTrue(N2GBillingHandler.getInstance() instanceof TStoreIAB);
        IapPlugin store = IapPlugin.getPlugin(app);
        // Prices are whole numbers that are shown with the 원 suffix, as the asserts below check.
        store.addProduct("i1001", "Issue 1001", 2500);
        store.addProduct("m1", "Monthly", 3000);
        store.addProduct("y1", "Annual", 30000);

        billing.initialize(listener);
        billing.restorePurchase(new ArrayList<String>(), listener);
        // The T store's results are posted to the main looper, so it must run before calls is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("succeed", "succeed"), calls);
        assertEquals("2500원", billing.getIssuePrice(new Issue("1001", "i1001")));
        assertEquals(Arrays.asList("3000원", "30000원"), billing.getSubscriptionPrice(media));

        billing.requestIssuePurchase(activity, new Issue("1001", "i1001"), listener);
        // Confirming the purchase dialog still ends in "failed", and nothing is owned afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("failed", last());
        assertFalse(billing.isPurchased("i1001"));

        store.addOwnedProduct("y1", "20991231235959");
        billing.restorePurchase(new ArrayList<String>(), listener);
        ShadowLooper.idleMainLooper();
        assertTrue(billing.hasMediaSubscription(media));
        billing.showSubscriptionDialog(activity, "Hanlife", skus, listener);
        // An owned SKU shows the first eight characters of its end string, while one that is not
        // owned shows the "가입" label; there is no store entry here, unlike on the Play Store.
        assertEquals(Arrays.asList("Monthly 가입", "Annual (20991231만료)", activity.getString(android.R.string.cancel)),
                Arrays.asList(dialogItems()));
    }
}
