/*
 * Tests the check app's publish request, which is the request button on the store's first row. The
 * first test follows one request through the confirm dialog to the OK message and the button's
 * done label, then shows that the server refuses a second request and that a further tap gives the
 * already-published notice. The second test points the login request URL at a local socket and
 * checks that the request is sent off the main thread. Both tests go through checkAppStore, which
 * logs the check app in.
 */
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

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class PublishTest extends FromTheStart {

	/**
	 * Builds row 0 anew from the adapter each time, with no view to convert, so the label reflects
	 * the current state rather than an earlier view.
	 */
	private static Button requestButton(StoreActivity store) {
		ListView list = (ListView) store.findViewById(R.id.list);
		return (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.ib_request);
	}

	/** The check app, logged in as the server's user, to the store. */
	private StoreActivity checkAppStore() {
		// Set before LogoActivity is launched, so that the app starts as the check app.
		DEFINE.DEF_CHECK_APP = true;
		LogoActivity logo = device.launch(LogoActivity.class, null);
		// The login fields are filled only after the login panel is visible.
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
		// Once the issue is published, the button shows the already-published notice instead of
		// the confirm dialog.
		assertEquals(app.getString(R.string.already_published), message((AlertDialog) device.dialog()));
	}

	@Test
	public void theRequestWaitsForItsAnswerOffTheMainThread() throws IOException {
		StoreActivity store = checkAppStore();
		Thread main = Thread.currentThread();
		// Starts out true, so the final assertion also fails if the server thread never runs its
		// check.
		AtomicBoolean onMain = new AtomicBoolean(true);
		// Listens on loopback on a free port (0) with a backlog of 1. Pointing the login request
		// URL at it sends the publish request here.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			DEFINE.DEF_LOGIN_REQUEST_URL = "http://127.0.0.1:" + server.getLocalPort() + "/";
			// Accepts one connection and reads one byte, so the request has arrived but gets no
			// answer yet. Whichever thread sent it is still blocked, so finding sendLoginRequest
			// in the test thread's stack would mean the request ran on the main thread.
			new Thread(() -> {
				try (Socket request = server.accept()) {
					request.getInputStream().read();
					// not yet answered: whoever sent it waits in it
					onMain.set(Arrays.stream(main.getStackTrace()).anyMatch(f -> f.getMethodName().equals("sendLoginRequest")));
					// A 500 answer with an empty body makes the app show the request-again
					// message.
					request.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes());
				} catch (IOException e) {
					// An IOException here fails only this thread and not the test directly. onMain
					// then stays true, so the final assertion fails.
					throw new RuntimeException(e);
				}
			}).start();
			requestButton(store).performClick();
			User.press((AlertDialog) device.dialog(), R.string.normal_ok);
			assertTrue(device.drive(() -> app.getString(R.string.request_publish_again).equals(message((AlertDialog) device.dialog()))));
		}
		// Checked after the socket closes, once the again message has shown, which means the
		// server thread has answered.
		assertFalse(onMain.get());
	}
}
