package com.dravatix.library.windowmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.start.Device;
import com.jalrorel.lib.LogoActivity;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app run from its launcher against the store server stand-in, to the store and on to the information screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class FromTheStart {
	protected Device device;
	protected Application app;

	@Before
	public void startDevice() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// the billing handler is made once per process: each test's app gets its own
		N2GBillingHandler.instanceSetFree();
		device = new Device();
	}

	@After
	public void stopDevice() {
		device.stop();
		DEFINE.DEF_CHECK_APP = false;
	}

	/** Downloads start on mobile data without asking (the 3G notice off). */
	protected void noMobileDataNotice() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("network_3g_noti_on", false).commit();
	}

	protected StoreActivity store() {
		device.start(LogoActivity.class, null);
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
		ListView list = (ListView) store.findViewById(R.id.list);
		return (Button) list.getAdapter().getView(row, null, list).findViewById(R.id.ib_download);
	}

	protected static CharSequence message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}
}
