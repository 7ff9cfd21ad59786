package com.dravatix.library.messagemanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dravatix.library.DEFINE;

/**
 * Registers the app with C2DM (push). The answer comes back to PushServiceReceiver as a
 * REGISTRATION intent, which stores the registration id.
 */
public class PushServiceRegister {
	/**
	 * Created once when the class loads; me() always returns this instance.
	 */
	private static PushServiceRegister _instance = new PushServiceRegister();

	private PushServiceRegister() {}

	public static PushServiceRegister me() {
		return _instance;
	}

	public void registerPushService(Context context) {
		// The reply comes later and asynchronously, as a REGISTRATION intent.
		context.startService(makeIntent(context, "com.google.android.c2dm.intent.REGISTER"));
	}

	public void unregisterPushService(Context context) {
		context.startService(makeIntent(context, "com.google.android.c2dm.intent.UNREGISTER"));
	}

	// the app's pending intent tells C2DM which app asks, the sender which account sends its pushes
	private Intent makeIntent(Context context, String action) {
		Intent intent = new Intent(action);
		// setPackage limits delivery to the Google services package, so no other service handles
		// the request.
		intent.setPackage("com.google.android.gsf");
		// The pending intent carries the app's identity; C2DM reads it to know which app is
		// asking.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", DEFINE.DEF_PUSH_SENDER_ID);
		return intent;
	}
}
