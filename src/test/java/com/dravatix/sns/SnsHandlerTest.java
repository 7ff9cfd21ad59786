package com.dravatix.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SnsHandlerTest {

    private Activity activity;
    private int completed;

    private final SnsHandler.OnSnsListener listener = new SnsHandler.OnSnsListener() {
        public void onComplete() {
            completed++;
        }

        public void onError() {
        }
    };

    @Before
    public void setUp() {
        // Twitter's sign-in address points at a closed port of this machine
        System.setProperty("twitter4j.oauth.requestTokenURL", "http://127.0.0.1:1/oauth/request_token");
        SnsHandler.TWITTER_CONSUMER_KEY = "key";
        SnsHandler.TWITTER_CONSUMER_SECRET = "secret";
        SnsHandler.FACEBOOK_APP_ID = "1001";
        activity = Robolectric.setupActivity(Activity.class);
    }

    private WebView facebookPage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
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
        assertTrue(url, url.startsWith(FacebookHandler.OAUTH_URL + "?client_id=1001&"));
    }

    @Test
    public void facebookKeepsTheTokenItsPageRedirectsWith() {
        FacebookHandler facebook = FacebookHandler.getInstance(activity);
        facebook.login(activity, listener);
        WebView page = facebookPage();
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://m.facebook.com/login"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "fbconnect://success#access_token=T0KEN&expires_in=0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, completed);
        assertTrue(facebook.isLogged());
        assertEquals("T0KEN", activity.getSharedPreferences(SnsHandler.PREFERENCES, Context.MODE_PRIVATE)
                .getString(FacebookHandler.ACCESS_TOKEN, null));
    }

    @Test
    public void theFlagMeansSignedInAndLogoutClearsItAndReports() {
        SnsHandler[] handlers = { TwitterHandler.getInstance(activity), FacebookHandler.getInstance(activity) };
        activity.getSharedPreferences(SnsHandler.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(SnsHandler.TWITTER_LOGIN, true).putBoolean(SnsHandler.FACEBOOK_LOGIN, true).commit();
        for (SnsHandler handler : handlers) {
            assertTrue(handler.isLogged());
            handler.logout(activity, listener);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(handler.isLogged());
        }
        assertEquals(2, completed);
    }
}
