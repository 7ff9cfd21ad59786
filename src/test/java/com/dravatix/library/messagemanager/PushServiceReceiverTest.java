/*
 * Sends C2DM broadcasts to the app and checks what the receiver does. A registration id is stored
 * in the default shared preferences and sent to the server. A received message becomes a
 * notification only while push notices are on. broadcast() builds the intent with the app's
 * category and one extra, then idles the main looper so the receiver has run before the asserts.
 */
package com.dravatix.library.messagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dravatix.library.DEFINE;
import com.dravatix.start.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C2DM's broadcasts to the app, as the manifest routes them to PushServiceReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceReceiverTest {
	@Rule
	public final Device device = new Device();
	private final Application app = RuntimeEnvironment.getApplication();

	private void broadcast(String action, String extra, String value) {
		// The action is appended to the C2DM intent prefix, such as REGISTRATION or RECEIVE.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent." + action)
				.addCategory("com.dravatix.hanlife.phone").putExtra(extra, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theRegistrationIdIsKeptAndSentToTheServer() {
		broadcast("REGISTRATION", "registration_id", "APA91-reader-1");
		// The id reaching the server is checked through device.drive with a condition. The stored
		// preference is read directly afterwards.
		assertTrue(device.drive(() -> device.server.getRegistrationIds().contains("APA91-reader-1")));
		assertEquals("APA91-reader-1", PreferenceManager.getDefaultSharedPreferences(app).getString("registration_id", null));
	}

	@Test
	public void aMessageIsNotifiedWhilePushIsOnOnly() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The msg extra arrives URL-encoded, and the notification shows it decoded, with each %20
		// turned into a space.
		broadcast("RECEIVE", "msg", "The%20April%20issue%20is%20out");
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("The April issue is out", shadowOf(notification).getContentText().toString());

		manager.cancelAll();
		// With push notices turned off, the same kind of message posts no notification.
		DEFINE.setPushNoti(false, true);
		broadcast("RECEIVE", "msg", "The%20May%20issue%20is%20out");
		assertEquals(0, shadowOf(manager).size());
	}
}
