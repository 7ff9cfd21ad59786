/*
 * Tests the store's billing and list behaviour, using IabHelper's test hooks to mark products
 * owned or billing unavailable, and N2GBillingHandler to read what counts as paid. Purchases of
 * issues and subscriptions end unpaid. A purchase owned at the start is restored, so its issue
 * reads Download. A failed restore still opens the store, and a Google account lets the billing
 * screen restore purchases. The remaining tests cover the adapter: cover reuse when a list is
 * reloaded, the tablet row count, a store made with no synced list, and a hidden list of paid
 * issues in the settings.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.billing.playstore.IabHelper;
import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.windowmanager.adapter.StoreAdapter;
import com.dravatix.start.Device;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PurchaseTest extends FromTheStart {

	/**
	 * Whether the billing handler counts this product id as purchased.
	 */
	private static boolean paid(String sku) {
		return N2GBillingHandler.getInstance().isPurchased(sku);
	}

	@Test
	public void theChargedIssueReadsPurchaseAndItsPurchaseEndsUnpaid() {
		StoreActivity store = store();
		assertEquals("Purchase", rowButton(store, 1).getText().toString());
		rowButton(store, 1).performClick();
		// Lets the purchase flow finish. It ends unpaid, the button still reads Purchase and no
		// activity is started.
		User.idle();
		assertFalse(paid("hanlife_1003"));
		assertEquals("Purchase", rowButton(store, 1).getText().toString());
		assertNull(nextStarted());
	}

	@Test
	public void theStartRestoresThePurchasesSoAnOwnedIssueReadsDownloadAndOpens() {
		// Marked before the store is made, so the restore at the start finds it and issue 1003's
		// button turns into Download.
		IabHelper.markOwned(app, "hanlife_1003");
		StoreActivity store = store();
		assertEquals("Download", rowButton(store, 1).getText().toString());
		download(store, 1);
		Intent download = nextStarted();
		assertEquals(StorageActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("1003", ((Issue) download.getParcelableExtra("download_issue")).getIssueId());
	}

	@Test
	public void whenTheRestoreFailsTheStoreOpensToo() {
		IabHelper.markUnavailable(app);
		StoreActivity store = store();
		assertEquals(app.getString(R.string.restore_purchase_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("Purchase", rowButton(store, 1).getText().toString());
	}

	@Test
	public void billingWithoutAGoogleAccountSaysSoAndASubscriptionEndsUnpaid() {
		InformationDetailActivity billing = detail(R.id.relative_billing);
		assertEquals(app.getString(R.string.google_account_invalidate), ShadowToast.getTextOfLatestToast());
		billing.findViewById(R.id.btn_subscription_purchase).performClick();
		ListView items = ((AlertDialog) device.dialog()).getListView();
		String[] rows = new String[items.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) rows[i] = items.getAdapter().getItem(i).toString();
		// The subscription dialog lists these four entries in this order.
		assertEquals(Arrays.asList("Hanlife, 1 month", "Hanlife, 12 months", "Play store", "Cancel"), Arrays.asList(rows));
		// Picks the 1-month entry, which after idling has not become a subscription.
		items.performItemClick(null, 0, 0);
		User.idle();
		assertFalse(N2GBillingHandler.getInstance().hasSubscription("hanlife_sub_1m"));
		// the purchase sheet's result goes to this screen's billing handler (F1)
		billing.onActivityResult(N2GBillingHandler.REQUEST_CODE, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void theWalletButtonOffersTheSubscriptions() {
		store().findViewById(R.id.btn_second_right).performClick();
		ListView items = ((AlertDialog) device.dialog()).getListView();
		assertEquals("Hanlife, 1 month", items.getAdapter().getItem(0).toString());
	}

	private static StoreAdapter adapter(StoreActivity store) {
		return (StoreAdapter) ((ListView) store.findViewById(R.id.list)).getAdapter();
	}

	/**
	 * Builds a fresh row view with no view to convert. Comparing the returned Drawable objects
	 * shows whether the adapter reuses a cover it already holds.
	 */
	private static Drawable cover(StoreActivity store, int row) {
		ListView list = (ListView) store.findViewById(R.id.list);
		return ((ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.img_cover)).getDrawable();
	}

	@Test
	public void aNewIssueAtTheTopOfAReloadedListHasItsCoverAskedForAndTheOthersKeepTheirs() {
		StoreActivity store = store();
		Issue april = IssueHandler.me().getDbList().get(0);
		assertTrue(device.drive(() -> FileManager.isValidCoverPath(april.getMySmallCoverPath())));
		Drawable aprilCover = cover(store, 0);
		Issue may = new Issue();
		may.setIssueId("1005");
		may.setEventBadge("Y");
		// Inserting at index 0 moves April to row 1. After updateList the new row 0 shows its
		// cover progress, while row 1 still shows the very same Drawable April had.
		IssueHandler.me().getDbList().add(0, may);
		adapter(store).updateList();
		ListView list = (ListView) store.findViewById(R.id.list);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.progress_cover).getVisibility());
		assertSame(aprilCover, cover(store, 1));
	}

	@Test
	public void aTabletShowsTheIssuesAfterTheNewestTwoARow() {
		StoreAdapter adapter = adapter(store());
		while (IssueHandler.me().getDbList().size() < 14) IssueHandler.me().getDbList().add(new Issue());
		DEFINE.IS_TABLET = true;
		assertEquals(7, adapter.getCount());
	}

	/** As the system makes the store anew after the app's process ended: no list was synced. */
	@Test
	public void theStoreMadeBeforeAnyListWasSyncedSaysItHasNoContents() throws Exception {
		// Clears IssueHandler's private static _handler by reflection, so the store is launched
		// with no list. It must show no_contents, and updateList must leave the count at 0.
		Field handler = IssueHandler.class.getDeclaredField("_handler");
		handler.setAccessible(true);
		handler.set(null, null);
		StoreActivity store = device.launch(StoreActivity.class, null);
		assertEquals(app.getString(R.string.no_contents), message((AlertDialog) device.dialog()));
		adapter(store).updateList();
		assertEquals(0, adapter(store).getCount());
	}

	@Test
	public void withAGoogleAccountTheBillingScreenRestoresThePurchases() {
		// An account of type com.google is added, so the billing screen can restore. The 12-month
		// subscription, marked owned after the store started, counts as paid only once that screen
		// opens.
		shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
		StoreActivity store = store();
		// bought since the start
		IabHelper.markOwned(app, "hanlife_sub_12m");
		assertFalse(paid("hanlife_sub_12m"));
		detail(store, R.id.relative_billing);
		assertTrue(paid("hanlife_sub_12m"));
	}

	/**
	 * Depth-first search of the view tree that returns the first ListView it finds, or null if
	 * there is none.
	 */
	private static ListView listIn(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = listIn(((ViewGroup) view).getChildAt(i));
				if (list != null) return list;
			}
		}
		return null;
	}

	@Test
	public void sixQuickTapsOnThePushTitleListThePaidIssuesWhosePurchaseEndsUnpaid() {
		InformationDetailActivity settings = detail(R.id.relative_setting);
		View title = settings.findViewById(R.id.tv_alert);
		int shown = ShadowDialog.getShownDialogs().size();
		// Five taps show no new dialog. The sixth tap is the one that opens the list.
		for (int i = 0; i < 5; i++) title.performClick();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		title.performClick();
		AlertDialog dialog = (AlertDialog) device.dialog();
		ListView list = listIn(dialog.getWindow().getDecorView());
		assertTrue(device.drive(() -> list.getAdapter().getCount() > 0));
		// the server's paid issues
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(Device.text(list), Device.text(list).startsWith("* Hanlife March "));
		// Tapping the paid issue closes the dialog, and its purchase ends unpaid.
		list.performItemClick(null, 0, 0);
		User.idle();
		assertFalse(dialog.isShowing());
		assertFalse(paid("hanlife_1003"));
	}
}
