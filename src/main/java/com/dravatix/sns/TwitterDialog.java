/*
 * Runs a Twitter PIN-based OAuth login in a full-screen translucent dialog. onCreate shows a
 * progress dialog, builds a hidden layout holding a WebView and a close image, and starts login,
 * which fetches a request token on a background thread and posts the authorization URL to
 * loginHandler, which loads it. When a page on the authorization host finishes, injected
 * JavaScript passes the oauth_pin element's HTML to getPinCode, which extracts the PIN, trades it
 * with the request token for an access token and stores token, secret and screen name in shared
 * preferences. Results travel as SUCCEED or FAILED messages to loginHandler, which updates
 * preferences and calls the listener; cancelling the progress dialog or tapping the close image
 * calls onError directly.
 */
package com.dravatix.sns;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravatix.viewer.R;
import com.dravatix.viewer.Utils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterDialog extends Dialog {

    /**
     * Authorization URL set by setUrl; until it is set, isAuthorizationPage returns false for
     * every page.
     */
    private String mUrl;
    private ImageView mCrossImage;
    private WebView webView;
    private SnsHandler.OnSnsListener mListener;
    private RelativeLayout mContent;
    /**
     * Written by the login thread and cleared by getPinCode after a successful exchange.
     */
    private RequestToken requestToken = null;
    private Twitter mTwitter;
    private ProgressDialog pDialog;
    private volatile String mPageUrl;

    /**
     * Created with no looper argument, so it runs on the thread that builds the dialog; both the
     * login thread and the JavaScript thread reach the UI only through it.
     */
    private Handler loginHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SnsHandler.SUCCEED:
                {
                    // The token and secret were already stored by getPinCode; this only raises the
                    // login flag.
                    final SharedPreferences.Editor editor = getContext().getSharedPreferences(SnsHandler.PREFERENCES, Context.MODE_PRIVATE).edit();
                    editor.putBoolean(SnsHandler.TWITTER_LOGIN, true);
                    editor.commit();
                    if (mListener != null) mListener.onComplete();
                    break;
                }
                case SnsHandler.FAILED:
                {
                    final SharedPreferences.Editor editor = getContext().getSharedPreferences(SnsHandler.PREFERENCES, Context.MODE_PRIVATE).edit();
                    // Failure removes the stored token pair but leaves the TWITTER_LOGIN flag as
                    // it was.
                    editor.remove("twitter_access_token");
                    editor.remove("twitter_access_token_secret");
                    editor.commit();
                    if (mListener != null) mListener.onError();
                    break;
                }
                // Code 10 carries the authorization URL from the login thread.
                case 10:
                {
                    setUrl(msg.obj.toString());
                    break;
                }
            }
        }
    };

    public TwitterDialog(Context context, SnsHandler.OnSnsListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown before the layout exists and closed by the first finished page or by dismiss;
        // cancelling it reports an error to the listener but leaves this dialog open.
        pDialog = new ProgressDialog(getContext());
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setMessage("Loading...");
        pDialog.show();
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) mListener.onError();
            }
        });
        // Window features must be requested before content is added, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContent = new RelativeLayout(getContext());
        // Kept GONE until a page finishes, so a blank WebView is never shown.
        mContent.setVisibility(View.GONE);

        initLayout();

        addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // The URL message is loaded into webView by setUrl, so the layout has to be built first.
        login();
    }

    @SuppressLint({
            "SetJavaScriptEnabled", "NewApi"
    })
    private void initLayout() {
        createCrossImage();

        int crossImageWidth = mCrossImage.getDrawable().getIntrinsicWidth();
        // A 40-pixel cross gives a 20-pixel margin, so the panel is inset and the cross, placed at
        // the top-left of mContent, overlaps its corner.
        int margin = (crossImageWidth / 2);

        RelativeLayout webViewContainer = new RelativeLayout(getContext());

        RelativeLayout contentPanel = new RelativeLayout(getContext());
        contentPanel.setBackgroundColor(Color.BLACK);
        // One dp of padding over a black background draws a thin black border around the white web
        // container.
        final int dp = Utils.convertDpToPixel(1, getContext());
        contentPanel.setPadding(dp, dp, dp, dp);
        ViewGroup.MarginLayoutParams contentPanelParam = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        contentPanelParam.setMargins(margin, margin, margin, margin);
        contentPanel.setLayoutParams(new RelativeLayout.LayoutParams(contentPanelParam));

        webViewContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        webViewContainer.setBackgroundColor(Color.WHITE);

        webView = new WebView(new ContextThemeWrapper(getContext(), R.style.Theme_Viewer));
        // With no cache, each login loads fresh pages.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        // The name PINCODE matches the window.PINCODE call injected in onPageFinished.
        webView.addJavascriptInterface(new JavaScriptInterface(), "PINCODE");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mPageUrl = url;

                webView.requestFocus(View.FOCUS_DOWN);
                mContent.setVisibility(View.VISIBLE);
                if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();

                if (isAuthorizationPage(url)) {
                    // If the page has no oauth_pin element, reading innerHTML of null throws in
                    // the page script and getPinCode is never called.
                    view.loadUrl("javascript:window.PINCODE.getPinCode(document.getElementById('oauth_pin').innerHTML);");
                }

                if (url != null && url.equals("http://mobile.twitter.com/")) {

                }
                // The close image stays hidden until the first page has loaded.
                mCrossImage.setVisibility(View.VISIBLE);
            }
        });


        contentPanel.addView(webViewContainer);
        webViewContainer.addView(webView);
        mContent.addView(contentPanel);
        mContent.addView(mCrossImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void createCrossImage() {
        mCrossImage = new ImageView(getContext());
        // Dismiss the dialog when user click on the 'x'
        mCrossImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Closing reports an error first, then dismisses the dialog.
                    if (mListener != null) mListener.onError();
                    TwitterDialog.this.dismiss();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Drawable crossDrawable = getContext().getResources().getDrawable(R.drawable.viewer_res_sns_close);
        mCrossImage.setImageDrawable(crossDrawable);
        mCrossImage.setVisibility(View.INVISIBLE);
    }

    private void login() {
        // The twitter4j token request is a blocking network call, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConfigurationBuilder builder = new ConfigurationBuilder();
                    builder.setOAuthConsumerKey(SnsHandler.TWITTER_CONSUMER_KEY);
                    builder.setOAuthConsumerSecret(SnsHandler.TWITTER_CONSUMER_SECRET);
                    Configuration configuration = builder.build();

                    TwitterFactory factory = new TwitterFactory(configuration);
                    mTwitter = factory.getInstance();

                    requestToken = mTwitter.getOAuthRequestToken();
                    String url = requestToken.getAuthorizationURL();
                    loginHandler.obtainMessage(10, url).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including missing credentials, closes the dialog and reports
                    // FAILED through the handler.
                    dismiss();
                    loginHandler.obtainMessage(SnsHandler.FAILED).sendToTarget();
                }
            }
        }).start();
    }

    public void setUrl(String url) {
        mUrl = url;
        // Called through loginHandler so the WebView is touched only on the handler's thread.
        webView.loadUrl(mUrl);
    }

    private boolean isAuthorizationPage(String url) {
        String authUrl = mUrl;
        if (url == null || authUrl == null) return false;
        Uri page = Uri.parse(url);
        Uri auth = Uri.parse(authUrl);
        // Only scheme and host are compared, case-insensitively, so any path or query on the
        // authorization host counts as the authorization page.
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(auth.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(auth.getHost());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Also closes the progress dialog in case no page has finished yet.
        if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
    }

    public class JavaScriptInterface {

        public JavaScriptInterface() {
        }

        @JavascriptInterface
        public void getPinCode(String html) {
            // The check uses the most recent URL, which the WebView client records as volatile
            // because this method runs on a WebView background thread.
            // The request token is exchanged once: a later load of the PIN page finds none.
            if (!isAuthorizationPage(mPageUrl) || requestToken == null) {
                return;
            }
            if (html != null && html.length() > 0) {
                // The PIN is the text between <code> and </code>; without either tag there is no
                // PIN, and the login fails.
                int indexTagFront = html.indexOf("<code>") + 6;
                StringBuilder pinBuilder = new StringBuilder(html);
                pinBuilder = pinBuilder.delete(0, indexTagFront);

                String lessNoise = pinBuilder.toString();
                int indexTagBack = lessNoise.indexOf("</code>");
                if (indexTagFront < 6 || indexTagBack < 0) {
                    loginHandler.obtainMessage(SnsHandler.FAILED).sendToTarget();
                    return;
                }
                // Cutting from the closing tag onward leaves only the PIN, "1234" in the example
                // above.
                pinBuilder = pinBuilder.delete(indexTagBack, lessNoise.length());

                AccessToken accessToken = null;
                try {
                    // On an exception requestToken stays set, so a reload of the PIN page can try
                    // the exchange again.
                    accessToken = mTwitter.getOAuthAccessToken(requestToken, pinBuilder.toString());
                    requestToken = null;
                    String token = accessToken.getToken();
                    String secret = accessToken.getTokenSecret();
                    if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret))
                    {
                        final SharedPreferences.Editor editor = getContext().getSharedPreferences(SnsHandler.PREFERENCES, Context.MODE_PRIVATE).edit();
                        editor.putString("twitter_access_token", token);
                        editor.putString("twitter_access_token_secret", secret);
                        // getScreenName is another twitter4j call made here on the JavaScript
                        // thread.
                        editor.putString("TWITTER_SCREEN_NAME", mTwitter.getScreenName());
                        editor.commit();
                        // The dialog closes before the SUCCEED message reaches the listener.
                        dismiss();
                        loginHandler.obtainMessage(SnsHandler.SUCCEED).sendToTarget();
                    } else {
                        loginHandler.obtainMessage(SnsHandler.FAILED).sendToTarget();
                    }
                } catch (TwitterException e) {
                    e.printStackTrace();
                    loginHandler.obtainMessage(SnsHandler.FAILED).sendToTarget();
                }
            }
        }
    }
}
