package com.dravatix.sns;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Facebook sign-in: Facebook's OAuth page in a WebView dialog; when the page redirects back with
 * an access token, the token is kept in the PREFERENCES file and FACEBOOK_LOGIN is set.
 */
public class FacebookHandler extends SnsHandler {

	/** Facebook's addresses: settings, so a test or the start can point them elsewhere. */
	public static String OAUTH_URL = "https://www.facebook.com/dialog/oauth";
	/**
	 * Graph calls append their path to this, so it must end with a slash.
	 */
	public static String GRAPH_URL = "https://graph.facebook.com/";

	/**
	 * Must match the redirect_uri sent in the login request; shouldOverrideUrlLoading catches
	 * pages that start with it.
	 */
	static final String REDIRECT_URI = "fbconnect://success";
	public static final String ACCESS_TOKEN = "facebook_access_token";

	private final Context mContext;

	private FacebookHandler(Context context) {
		// The application context, so a handler kept after the calling activity closes does not
		// hold that activity.
		mContext = context.getApplicationContext();
	}

	/** The state lives in the preferences, so a handler is cheap and bound to the caller's app. */
	public static FacebookHandler getInstance(Context context) {
		return new FacebookHandler(context);
	}

	@Override
	public boolean isLogged() {
		return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(FACEBOOK_LOGIN, false);
	}

	@Override
	public void login(Activity activity, final OnSnsListener listener) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every other page, Facebook's own sign-in steps included, loads in the WebView as
				// usual.
				if (!url.startsWith(REDIRECT_URI)) {
					return false;
				}
				// The token comes back in the fragment: fbconnect://success#access_token=…&expires_in=…
				String token = Uri.parse(url.replaceFirst("#", "?")).getQueryParameter("access_token");
				// A missing or empty token stores nothing and reports FAILED.
				if (!TextUtils.isEmpty(token)) {
					mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
							.putString(ACCESS_TOKEN, token).putBoolean(FACEBOOK_LOGIN, true).commit();
				}
				// dismiss() does not fire the cancel listener, so a login reports only once.
				dialog.dismiss();
				// listener travels as the message's obj and may be null; the viewer's share passes
				// null.
				resultHandler.obtainMessage(TextUtils.isEmpty(token) ? FAILED : SUCCEED, listener).sendToTarget();
				return true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// Closing the dialog with back counts as a failed login.
				resultHandler.obtainMessage(FAILED, listener).sendToTarget();
			}
		});
		dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
		// Loaded after show(). response_type=token makes the token come back in the redirect's
		// fragment, which is read above.
		webView.loadUrl(Uri.parse(OAUTH_URL).buildUpon()
				.appendQueryParameter("client_id", FACEBOOK_APP_ID)
				.appendQueryParameter("redirect_uri", REDIRECT_URI)
				.appendQueryParameter("scope", TextUtils.join(",", FACEBOOK_PERMISSIONS))
				.appendQueryParameter("response_type", "token")
				.appendQueryParameter("display", "touch")
				.build().toString());
	}

	@Override
	public void logout(Context context, OnSnsListener listener) {
		// commit writes synchronously, so isLogged is false before SUCCEED is sent.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.remove(FACEBOOK_LOGIN).remove(ACCESS_TOKEN).commit();
		resultHandler.obtainMessage(SUCCEED, listener).sendToTarget();
	}
}
