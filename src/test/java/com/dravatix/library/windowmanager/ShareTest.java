/*
 * Tests the settings screen's Facebook, Twitter and e-mail sharing of the first issue, which is
 * the newest in the list. Before each test, both sign-in URLs are pointed at loopback port 1.
 * Login state is set directly by writing SnsHandler's preference flags. Logged out, each button
 * opens its login; logged in, the share dialog starts the share screen with the first issue's
 * cover, or logs out of one service only. E-mail sends the first issue's text, store link and
 * cover, and with no network each button shows the no-network toast.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.sns.FacebookHandler;
import com.dravatix.sns.SnsHandler;
import com.dravatix.sns.TwitterDialog;
import com.dravatix.sns.TwitterHandler;
import com.dravatix.viewer.N2GViewerShareActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends FromTheStart {

	@Before
	public void signInsHere() {
		// Sets the Twitter request-token URL through the system property read by twitter4j, and
		// replaces the Facebook OAuth URL, so both point at loopback port 1.
		System.setProperty("twitter4j.oauth.requestTokenURL", "http://127.0.0.1:1/oauth/request_token");
		FacebookHandler.OAUTH_URL = "http://127.0.0.1:1/dialog/oauth";
	}

	/** The settings, once the store has the first issue's cover. */
	private InformationDetailActivity settings() {
		StoreActivity store = store();
		assertTrue(device.drive(() -> FileManager.isValidCoverPath(first().getMyLargeCoverPath())));
		return detail(store, R.id.relative_setting);
	}

	private static Issue first() {
		return IssueHandler.me().getDbList().get(0);
	}

	private void logIn(String flag) {
		// commit writes the flag synchronously, so it is set before the screens read it.
		app.getSharedPreferences(SnsHandler.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(flag, true).commit();
	}

	@Test
	public void notLoggedInEachOpensItsLogin() {
		InformationDetailActivity settings = settings();
		settings.findViewById(R.id.relative_facebook).performClick();
		Dialog page = ShadowDialog.getLatestDialog();
		// The login dialog's WebView is the first child of its content view, and it must have
		// loaded the OAuth URL with this client id.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(FacebookHandler.OAUTH_URL + "?client_id=100000000000001&"));

		settings.findViewById(R.id.relative_twitter).performClick();
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof TwitterDialog && d.isShowing()));

		// the share dialog opened logged out reads "login", and its button opens the login
		for (int kind = 0; kind < 2; kind++) {
			SnsDialog share = SnsDialog.build(settings, kind);
			share.show();
			assertEquals(app.getString(R.string.sns_login), ((TextView) share.findViewById(R.id.logintxt)).getText().toString());
			share.findViewById(R.id.login_out).performClick();
			assertFalse(share.isShowing());
			// Facebook's login is matched by exact class as a plain Dialog, and Twitter's as a
			// TwitterDialog.
			Class<?> login = kind == 0 ? Dialog.class : TwitterDialog.class;
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// Only dialogs shown after this share dialog are searched, so the logins opened
			// earlier in this test do not count.
			assertTrue(shown.subList(shown.indexOf(share), shown.size()).stream().anyMatch(d -> d.getClass() == login && d.isShowing()));
		}
	}

	@Test
	public void loggedInTheSnsDialogSharesTheFirstIssueOrLogsOut() {
		logIn(SnsHandler.FACEBOOK_LOGIN);
		logIn(SnsHandler.TWITTER_LOGIN);
		InformationDetailActivity settings = settings();
		settings.findViewById(R.id.relative_facebook).performClick();
		SnsDialog facebook = (SnsDialog) device.dialog();
		assertEquals(app.getString(R.string.sns_logout), ((TextView) facebook.findViewById(R.id.logintxt)).getText().toString());
		facebook.findViewById(R.id.share).performClick();
		assertFalse(facebook.isShowing());
		Intent share = nextStarted();
		assertEquals(N2GViewerShareActivity.class.getName(), share.getComponent().getClassName());
		// Type 0 is what a Facebook share carries.
		assertEquals(0, share.getIntExtra("type", -1));
		// The file is the cover directory joined with the first issue's large cover path.
		assertEquals(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + first().getMyLargeCoverPath(), share.getStringExtra("file"));
		assertEquals("Share \nHanlife Hanlife April", share.getStringExtra("title"));
		assertEquals("Hanlife April", share.getStringExtra("message"));

		settings.findViewById(R.id.relative_twitter).performClick();
		SnsDialog twitter = (SnsDialog) device.dialog();
		// Logging out of Twitter closes its dialog and leaves the Facebook login in place.
		twitter.findViewById(R.id.login_out).performClick();
		assertFalse(twitter.isShowing());
		assertFalse(TwitterHandler.getInstance(app).isLogged());
		assertTrue(FacebookHandler.getInstance(app).isLogged());
	}

	@Test
	public void eMailSendsTheFirstIssueWithItsCoverAndTheStoreLink() {
		settings().findViewById(R.id.relative_email).performClick();
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("[Hanlife Hanlife April]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.startsWith("Spring walks along the river."));
		assertTrue(text, text.contains("https://play.google.com/store/apps/details?id=com.dravatix.hanlife.phone"));
		assertEquals(Uri.parse("file://" + DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + first().getMyLargeCoverPath()),
				mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void withoutANetworkEachSaysSo() {
		InformationDetailActivity settings = settings();
		// After this network setting, each of the three buttons must show the no-network toast.
		User.network(-1);
		String noNetwork = app.getString(R.string.dialog_message_no_network);
		for (int id : new int[] { R.id.relative_facebook, R.id.relative_twitter, R.id.relative_email }) {
			// Clearing the toasts means each button must show its own toast.
			ShadowToast.reset();
			settings.findViewById(id).performClick();
			assertTrue(device.drive(() -> noNetwork.equals(ShadowToast.getTextOfLatestToast())));
		}
		// None of the three taps started an activity.
		assertEquals(null, nextStarted());
	}
}
