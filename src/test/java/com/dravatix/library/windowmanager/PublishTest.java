package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.jalrorel.lib.LogoActivity;

import org.junit.Test;

public class PublishTest extends FromTheStart {

	private static Button requestButton(StoreActivity store) {
		ListView list = (ListView) store.findViewById(R.id.list);
		return (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.ib_request);
	}

	/** The check app, logged in as the server's user, to the store. */
	private StoreActivity checkAppStore() {
		DEFINE.DEF_CHECK_APP = true;
		LogoActivity logo = device.launch(LogoActivity.class, null);
		assertTrue(device.drive(() -> logo.findViewById(R.id.login).getVisibility() == View.VISIBLE));
		((EditText) logo.findViewById(R.id.login_id)).setText("checker");
		((EditText) logo.findViewById(R.id.login_pw)).setText("check-1234");
		logo.findViewById(R.id.popup_btn_login).performClick();
		return device.next(StoreActivity.class);
	}

	@Test
	public void theFirstIssueInStatusCfIsPublishedOnRequestAndThenReadsDone() {
		StoreActivity store = checkAppStore();
		assertEquals(app.getString(R.string.request_publish_title), requestButton(store).getText().toString());
		requestButton(store).performClick();
		AlertDialog confirm = (AlertDialog) device.dialog();
		assertEquals(app.getString(R.string.request_publish_body), message(confirm));
		User.press(confirm, R.string.normal_ok);
		assertTrue(device.drive(() -> app.getString(R.string.request_publish_ok).equals(message((AlertDialog) device.dialog()))));
		assertEquals(app.getString(R.string.request_publish_done), requestButton(store).getText().toString());
		// the server has it published: a second request is refused
		assertFalse(JSONParser.me().parsePublishResult(new RequestSender().sendLoginRequest(XMLMaker.me().RequestPublish("1004"))));

		// any other status: the notice
		requestButton(store).performClick();
		assertEquals(app.getString(R.string.already_published), message((AlertDialog) device.dialog()));
	}
}
