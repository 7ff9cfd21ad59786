package com.dravatix.sns;

import android.app.Activity;
import android.content.Context;

/**
 * Twitter sign-in state. TwitterDialog signs in and keeps the access token pair in the
 * PREFERENCES file; this handler reads and clears what it stored.
 */
public class TwitterHandler extends SnsHandler {

	public static final String ACCESS_TOKEN = "twitter_access_token";
	public static final String ACCESS_TOKEN_SECRET = "twitter_access_token_secret";
	/**
	 * Cleared on logout together with the token pair.
	 */
	private static final String SCREEN_NAME = "TWITTER_SCREEN_NAME";

	private final Context mContext;

	private TwitterHandler(Context context) {
		mContext = context.getApplicationContext();
	}

	/** The state lives in the preferences, so a handler is cheap and bound to the caller's app. */
	public static TwitterHandler getInstance(Context context) {
		return new TwitterHandler(context);
	}

	@Override
	public boolean isLogged() {
		return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(TWITTER_LOGIN, false);
	}

	@Override
	public void login(Activity activity, OnSnsListener listener) {
		// This method sends no result itself; any result reaches listener through TwitterDialog.
		new TwitterDialog(activity, listener).show();
	}

	@Override
	public void logout(Context context, OnSnsListener listener) {
		// commit writes before SUCCEED is sent, so isLogged already reads false when the listener
		// runs.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.remove(TWITTER_LOGIN).remove(ACCESS_TOKEN).remove(ACCESS_TOKEN_SECRET).remove(SCREEN_NAME)
				.commit();
		resultHandler.obtainMessage(SUCCEED, listener).sendToTarget();
	}
}
