/*
 * Robolectric tests for the Twitter and Facebook sign-in handlers. A shared listener counts
 * onComplete and onError calls into fields that the tests check. Twitter sign-in tests start a
 * local HttpServer that answers the request-token, access-token and account calls, and point
 * twitter4j at it through system properties. They then drive the sign-in dialog's WebView by
 * calling its WebViewClient and its "PINCODE" JavaScript bridge directly. Facebook tests pass the
 * redirect URL straight to the page's shouldOverrideUrlLoading.
 */
package com.dravatix.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The plain Application class is used, so the app's own Application is never created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SnsHandlerTest {

    private Activity activity;
    /**
     * JUnit makes a new instance for each test, so both counters start at zero in every test.
     */
    private int completed;
    private int errors;
    /** Twitter's OAuth endpoints on 127.0.0.1, when a test serves them; and what they were asked. */
    private HttpServer twitter;
    /**
     * The server's handler thread increments this and the test thread reads it, so it is volatile.
     */
    private volatile int exchanges;
    /**
     * This turns true after the first access-token request with the right PIN. From then on, every
     * exchange gets 401, even one with the right PIN.
     */
    private boolean used;
    private WebView twitterPage;
    private String pinPageUrl;

    /**
     * Tests that pass this listener check its counts. One test passes null instead.
     */
    private final SnsHandler.OnSnsListener listener = new SnsHandler.OnSnsListener() {
        public void onComplete() {
            completed++;
        }

        public void onError() {
            errors++;
        }
    };

    @Before
    public void setUp() {
        // Twitter's sign-in address points at a closed port of this machine
        System.setProperty("twitter4j.oauth.requestTokenURL", "http://127.0.0.1:1/oauth/request_token");
        // These are static fields and outlive each test, so every test sets them again first.
        SnsHandler.TWITTER_CONSUMER_KEY = "key";
        SnsHandler.TWITTER_CONSUMER_SECRET = "secret";
        SnsHandler.FACEBOOK_APP_ID = "1001";
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void stopTwitter() {
        // Only a test that opened the PIN page set these properties. requestTokenURL is left alone
        // because setUp points it back at the closed port before every test.
        if (twitter != null) {
            twitter.stop(0);
            for (String url : new String[] { "oauth.authorizationURL", "oauth.accessTokenURL", "restBaseURL" }) {
                System.clearProperty("twitter4j." + url);
            }
        }
    }

    /**
     * Serves Twitter's sign-in: a request token, its exchange for an access token with the PIN
     * 1234567 (once: the request token is then used) and the account; then opens the sign-in
     * up to its PIN page.
     */
    private void openTwitterPinPage() throws Exception {
        // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
        twitter = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        twitter.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any other path, such as the account lookup under restBaseURL, gets this account
            // JSON.
            String body = "{\"id\":1,\"screen_name\":\"reader\"}";
            if (path.endsWith("/request_token")) {
                body = "oauth_token=RT&oauth_token_secret=RS&oauth_callback_confirmed=true";
            } else if (path.endsWith("/access_token")) {
                exchanges++;
                // The request body must be exactly this form field. Any other PIN counts as wrong.
                boolean pin = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").equals("oauth_verifier=1234567");
                // The first right PIN gets tokens AT/AS and sets used. A second right PIN then
                // gets an empty body, which means 401.
                body = pin && !used ? "oauth_token=AT&oauth_token_secret=AS&user_id=1&screen_name=reader" : "";
                used |= pin;
            }
            // An empty body becomes 401 with length -1, so no body is sent. Otherwise the status
            // is 200 with the exact byte count.
            exchange.sendResponseHeaders(body.isEmpty() ? 401 : 200, body.isEmpty() ? -1 : body.length());
            exchange.getResponseBody().write(body.getBytes("UTF-8"));
            exchange.close();
        });
        twitter.start();
        // This base ends with a slash, so every endpoint below is the base plus a relative path.
        String at = "http://127.0.0.1:" + twitter.getAddress().getPort() + "/";
        System.setProperty("twitter4j.oauth.requestTokenURL", at + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", at + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", at + "oauth/access_token");
        System.setProperty("twitter4j.restBaseURL", at);

        TwitterHandler.getInstance(activity).login(activity, listener);
        // Dialog 0 is the sign-in dialog, not the progress dialog shown over it. Its WebView is
        // found by searching the window's view tree.
        twitterPage = webView(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView());
        // The request token arrives off the main thread. This polls for up to 100 × 100 ms, about
        // 10 s, running main-looper work each time until the page URL is loaded.
        for (int i = 0; i < 100 && shadowOf(twitterPage).getLastLoadedUrl() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        pinPageUrl = shadowOf(twitterPage).getLastLoadedUrl();
        // RT is the token from the server's request-token body.
        assertEquals(at + "oauth/authorize?oauth_token=RT", pinPageUrl);
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // Checking for ViewGroup in the loop condition means a leaf view that is not a WebView
        // runs zero iterations and returns null. The search is depth-first and stops at the first
        // WebView.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The PIN page finishes loading and its script hands the PIN element's HTML to the bridge. */
    private void pinPageFinishes(String pinHtml) {
        // The shadow WebView neither loads pages nor runs scripts, so the finish callback and the
        // bridge call are made by hand.
        shadowOf(twitterPage).getWebViewClient().onPageFinished(twitterPage, pinPageUrl);
        ((TwitterDialog.JavaScriptInterface) shadowOf(twitterPage).getJavascriptInterface("PINCODE")).getPinCode(pinHtml);
        // This runs whatever the bridge posted to the main thread before the caller makes its
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView facebookPage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The Facebook dialog holds its WebView as the first child of its content view.
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void notSignedInTheLoginShowsTheSignInDialog() {
        TwitterHandler twitter = TwitterHandler.getInstance(activity);
        assertFalse(twitter.isLogged());
        twitter.login(activity, null);
        // the dialog, under the progress dialog it shows until the page loads
        Dialog dialog = ShadowDialog.getShownDialogs().get(0);
        assertTrue(dialog instanceof TwitterDialog);
        assertTrue(dialog.isShowing());

        FacebookHandler facebook = FacebookHandler.getInstance(activity);
        assertFalse(facebook.isLogged());
        facebook.login(activity, null);
        String url = shadowOf(facebookPage()).getLastLoadedUrl();
        // client_id comes from FACEBOOK_APP_ID set in setUp, and more query parameters follow it.
        assertTrue(url, url.startsWith(FacebookHandler.OAUTH_URL + "?client_id=1001&"));
    }

    @Test
    public void facebookKeepsTheTokenItsPageRedirectsWith() {
        FacebookHandler facebook = FacebookHandler.getInstance(activity);
        facebook.login(activity, listener);
        WebView page = facebookPage();
        // An ordinary Facebook URL is not taken over, so the WebView would load it. The fbconnect
        // redirect is taken over.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://m.facebook.com/login"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "fbconnect://success#access_token=T0KEN&expires_in=0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, completed);
        assertTrue(facebook.isLogged());
        // The token from the redirect fragment is stored under ACCESS_TOKEN in the shared
        // SnsHandler preferences.
        assertEquals("T0KEN", activity.getSharedPreferences(SnsHandler.PREFERENCES, Context.MODE_PRIVATE)
                .getString(FacebookHandler.ACCESS_TOKEN, null));
    }

    @Test
    public void theFlagMeansSignedInAndLogoutClearsItAndReports() {
        SnsHandler[] handlers = { TwitterHandler.getInstance(activity), FacebookHandler.getInstance(activity) };
        // Only the two flags are written, with no tokens. commit writes them synchronously before
        // isLogged reads them.
        activity.getSharedPreferences(SnsHandler.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(SnsHandler.TWITTER_LOGIN, true).putBoolean(SnsHandler.FACEBOOK_LOGIN, true).commit();
        for (SnsHandler handler : handlers) {
            assertTrue(handler.isLogged());
            handler.logout(activity, listener);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(handler.isLogged());
        }
        // The count is one per handler, so each logout reports completion once.
        assertEquals(2, completed);
    }

    @Test
    public void twitterTakesThePinBetweenTheCodeTagsOnceHoweverOftenItsPageFinishes() throws Exception {
        openTwitterPinPage();
        // without the closing tag, or the opening one, there is no PIN: an error, and nothing is sent
        pinPageFinishes("<kbd><code>1234567</kbd>");
        pinPageFinishes("1234567</code></kbd>");
        // Two errors and no access-token request: a PIN without both code tags is never sent.
        assertEquals(2, errors);
        assertEquals(0, exchanges);

        pinPageFinishes("<kbd aria-labelledby=\"code-desc\"><code>1234567</code></kbd>");
        // The same page finishing twice gives one exchange and no new error. Without that, the
        // server's used flag would have made a second exchange, counted it, and returned 401.
        pinPageFinishes("<kbd aria-labelledby=\"code-desc\"><code>1234567</code></kbd>");
        assertEquals(1, exchanges);
        assertEquals(1, completed);
        assertEquals(2, errors);
        assertTrue(TwitterHandler.getInstance(activity).isLogged());
        // AS is the secret from the server's access-token body.
        assertEquals("AS", activity.getSharedPreferences(SnsHandler.PREFERENCES, Context.MODE_PRIVATE)
                .getString(TwitterHandler.ACCESS_TOKEN_SECRET, null));
    }
}
