/*
 * Handles C2DM broadcasts. A registration result stores the registration id through DEFINE and
 * reports it to the server on a background thread. A received message, when DEFINE has push
 * notices switched on, is URL-decoded and posted as a status-bar notification.
 */
package com.dravatix.library.messagemanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;

import java.io.InputStream;
import java.net.URLDecoder;

public class PushServiceReceiver extends BroadcastReceiver {
	/**
	 * Static, so the worker thread started in getRegistration reads the id set by this broadcast.
	 */
	static String registration_id = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
			getRegistration(context, intent);
		else if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			if(DEFINE.getPushNoti()) {
				// The msg extra arrives URL-encoded; the one-argument decode uses the platform
				// default charset.
				setNotification(context, URLDecoder.decode(intent.getExtras().getString("msg")));
			}
		}
	}
	private void getRegistration(Context context, Intent intent) {
		registration_id = intent.getStringExtra("registration_id");
		if(DEFINE.DEBUG) {
			Log.d(DEFINE.DEF_TAG, "getRegistration : registration_id->"+ registration_id);
		}
		if(intent.getStringExtra("error") != null) {
			if(DEFINE.DEBUG) {
				Log.d(DEFINE.DEF_TAG, "getRegistration : ERROR!!!");
			}
			//registration failed
		}
		else if(intent.getStringExtra("unregistered") != null) {
			if(DEFINE.DEBUG) {
				Log.d(DEFINE.DEF_TAG, "unregistrated");
			}
			//unregistered
		}
		else if(registration_id != null) {
			// The id is stored locally before the server accepts it. The thread below stores it
			// again only when the server reply parses as success.
			DEFINE.setRegistrationId(registration_id, true);
			if(DEFINE.DEBUG) {
				Log.d(DEFINE.DEF_TAG, "getRegistration : getRegistration!!!");
			}
			// The network request runs on its own thread because onReceive runs on the main
			// thread.
			Thread t = new Thread(){
				@Override
				public void run() {
					RequestSender rs = new RequestSender();
					InputStream is =rs.sendRequest(XMLMaker.me().SendRegistrationID(registration_id));
					if(JSONParser.me().parseResult(is))
						DEFINE.setRegistrationId(registration_id, true);
					}
			};
			t.start();
		}
	}
	private void setNotification(Context context, String msg){
		NotificationManager notiMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = new Notification(android.R.drawable.stat_notify_error, context.getString(R.string.normal_information), System.currentTimeMillis());

		Intent intent = new Intent();
		intent.setClassName(DEFINE.DEF_PACKAGE_NAME, "com.jalrorel.lib.LogoActivity");
		PendingIntent vnPIntent = PendingIntent.getActivity(context, 0, intent,0);

		// Replaces the icon given to the constructor with the app's small icon.
		noti.icon = R.drawable.app_small;

		noti.setLatestEventInfo(context, context.getString(com.dravatix.billing.R.string.app_name), msg ,vnPIntent);
		noti.flags |= Notification.FLAG_AUTO_CANCEL;

		// The fixed id 1 makes each new message replace the previous notification.
		// FLAG_AUTO_CANCEL removes it when tapped, and the tap opens the activity named above.
		notiMgr.notify(1, noti);
	}
}
