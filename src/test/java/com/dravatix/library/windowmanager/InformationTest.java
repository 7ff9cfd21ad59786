package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.jalrorel.lib.LogoActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InformationTest extends FromTheStart {

	@Test
	public void theNewestVersionShowsAndEachEntryOpensItsMode() {
		device.server.setAppVersion("1.2.0", false);
		device.launch(LogoActivity.class, null);
		// the update notice; Cancel goes on to the store
		((AlertDialog) device.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.next(StoreActivity.class).findViewById(R.id.btn_first_right).performClick();
		InformationActivity info = device.next(InformationActivity.class);
		assertEquals("Newest version 1.2.0", ((TextView) info.findViewById(R.id.tv_newest_version)).getText().toString());

		int[] entries = { R.id.relative_setting, R.id.relative_info, R.id.relative_billing };
		String[] modes = { "setting", "info", "billing" };
		for (int i = 0; i < entries.length; i++) {
			info.findViewById(entries[i]).performClick();
			InformationDetailActivity detail = device.next(InformationDetailActivity.class);
			assertEquals(modes[i], detail.getIntent().getStringExtra("mode"));
			// each mode shows its own layout
			assertEquals(i == 0, detail.findViewById(R.id.cb_push) != null);
			assertEquals(i == 2, detail.findViewById(R.id.btn_subscription_purchase) != null);
		}
	}

	private static List<Boolean> boxes(InformationDetailActivity settings) {
		return Arrays.asList(((CheckBox) settings.findViewById(R.id.cb_push)).isChecked(),
				((CheckBox) settings.findViewById(R.id.cb_connect)).isChecked(),
				((CheckBox) settings.findViewById(R.id.cb_continue)).isChecked());
	}

	private String lastServiceAction() {
		Intent last = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) last = i;
		return last.getAction();
	}

	@Test
	public void theBoxesShowTheStoredValuesKeepAChangeAndPushRegistersOrUnregisters() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("push_noti_on", false).putBoolean("magazine_save_last_view_on", false).commit();
		InformationDetailActivity settings = detail(R.id.relative_setting);
		assertEquals(Arrays.asList(false, true, false), boxes(settings));

		settings.findViewById(R.id.cb_push).performClick();
		assertEquals("com.google.android.c2dm.intent.REGISTER", lastServiceAction());
		settings.findViewById(R.id.cb_push).performClick();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", lastServiceAction());
		settings.findViewById(R.id.cb_connect).performClick();
		settings.findViewById(R.id.cb_continue).performClick();

		// the next settings screen reads what was kept
		settings.findViewById(R.id.btn_first_left).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(Arrays.asList(false, false, true), boxes(device.launch(InformationDetailActivity.class, settings.getIntent())));
	}
}
