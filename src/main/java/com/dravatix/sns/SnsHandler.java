/*
 * Shared base for social login handlers: holds preference keys, result codes and static API
 * credentials, plus a Handler that turns a SUCCEED or FAILED message into a call on its listener.
 * Subclasses supply login, logout and isLogged.
 */
package com.dravatix.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

public abstract class SnsHandler {
	public static final String PREFERENCES = "sns_state";
	public static final String TWITTER_LOGIN = "twitter_login";
	public static final String FACEBOOK_LOGIN = "facebook_login";
	public static final int TWITTER = 1;
	/**
	 * TWITTER and FACEBOOK identify services, while SUCCEED and FAILED are message codes, so both
	 * pairs share the values 0 and 1.
	 */
	public static final int FACEBOOK = 0;
	public static final int SUCCEED = 0;
	public static final int FAILED = 1;
	
	public static final String[] FACEBOOK_PERMISSIONS = {
			"publish_stream",
			"read_stream",
			"offline_access"
	};
	
	public static String FACEBOOK_APP_ID;
	/**
	 * TwitterDialog.login reads the Twitter key and secret from here, so they must be assigned
	 * before a login starts.
	 */
	public static String TWITTER_CONSUMER_KEY;
	public static String TWITTER_CONSUMER_SECRET;
	public static String TWITPIC_API_KEY;
	
	/**
	 * The no-argument Handler binds to the looper of the thread creating the handler object, so
	 * callbacks run on that thread.
	 */
	ResultHandler resultHandler = new ResultHandler();
	
	static class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Object obj = msg.obj;
			// The message must carry the listener as obj; any what other than SUCCEED, not only
			// FAILED, reports an error.
			if (obj != null && obj instanceof OnSnsListener) {
				OnSnsListener listener = (OnSnsListener) obj;
				if (listener != null) {
					if (msg.what == SUCCEED) {
						listener.onComplete();
					} else {
						listener.onError();
					}
				}
			}
		}
	}
	
	public interface OnSnsListener {
		public abstract void onComplete();
		public abstract void onError();
	}
	
	public abstract void login(Activity activity, OnSnsListener listener);
	public abstract void logout(Context context, OnSnsListener listener);
	public abstract boolean isLogged();
}
