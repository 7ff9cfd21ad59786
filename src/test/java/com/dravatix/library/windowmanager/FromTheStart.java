package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.start.Device;
import com.jalrorel.lib.LogoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app run from its launcher against the store server stand-in, to the store and on to the information screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class FromTheStart {
	@Rule
	public final Device device = new Device();
	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void newBillingHandler() {
		// the billing handler is made once per process: each test's app gets its own
		N2GBillingHandler.instanceSetFree();
	}

	/**
	 * DEF_CHECK_APP is static. It is reset so that a test turning it on does not carry it into the
	 * next test.
	 */
	@After
	public void tearDown() {
		DEFINE.DEF_CHECK_APP = false;
	}

	/**
	 * The launcher screen leads on to the store.
	 */
	protected StoreActivity store() {
		device.launch(LogoActivity.class, null);
		return device.next(StoreActivity.class);
	}

	/** The information button of the store (or storage), then the information screen's entry. */
	protected InformationDetailActivity detail(Activity from, int entry) {
		from.findViewById(R.id.btn_first_right).performClick();
		device.next(InformationActivity.class).findViewById(entry).performClick();
		return device.next(InformationDetailActivity.class);
	}

	protected InformationDetailActivity detail(int entry) {
		return detail(store(), entry);
	}

	/** The download (or purchase) button of the store's row. */
	protected static Button rowButton(StoreActivity store, int row) {
		// A null convertView builds a fresh row on each call, so the button belongs to that row
		// even though the list is never laid out.
		ListView list = (ListView) store.findViewById(R.id.list);
		return (Button) list.getAdapter().getView(row, null, list).findViewById(R.id.ib_download);
	}

	/** Taps the row's download button, and OK on the notice that the download goes over mobile data. */
	protected void download(StoreActivity store, int row) {
		rowButton(store, row).performClick();
		// The notice shows only on mobile data with the notice setting on, so callers rely on that
		// state.
		AlertDialog notice = (AlertDialog) device.dialog();
		assertEquals(app.getString(R.string.not_wifi_network_connected), message(notice));
		User.press(notice, R.string.normal_ok);
	}

	protected static CharSequence message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage();
	}

	/**
	 * Each call takes the next started activity off the queue, so a second call returns a later
	 * one.
	 */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}
}
