/*
 * End-to-end Robolectric tests of the app's start. Each launches LogoActivity through the Device
 * rule and follows it to StoreActivity, checking what the store lists and what the server
 * recorded. The tests cover device registration and the stored uaid, update notices, the check-app
 * login, a second page of issues, starting without a network, cover loading and the back key, and
 * keeping a downloaded issue's local columns. The last test covers a launch log saved to llog.txt
 * while the server is down and sent with the next start. Device.text renders a view tree as text
 * lines, which the expected strings spell out.
 */
package com.jalrorel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.library.windowmanager.StoreActivity;
import com.dravatix.start.Device;
import com.dravatix.viewer.IMedia;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import storeserver.StoreServer;

/** The app's start, from the launcher to the store, against the store server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // a phone's screen: the store shows its four issues
public class LogoActivityTest {
	/**
	 * There is one line per issue: title, description and button label. The second issue shows
	 * Purchase and the others Download.
	 */
	private static final String LIST =
			"* Hanlife April | Spring walks along the river. | [Download]\n"
			+ "* Hanlife March | The kitchen issue. | [Purchase]\n"
			+ "* Hanlife February | Winter markets. | [Download]\n"
			+ "* Hanlife January | New year at home. | [Download]\n";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * device.server is the server the app talks to. The tests read its registered devices and
	 * logs.
	 */
	@Rule
	public final Device device = new Device();
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// DEF_CHECK_APP is static, so the check-app test's setting must not reach later tests.
		DEFINE.DEF_CHECK_APP = false;
	}

	private StoreActivity startToStore() {
		device.launch(LogoActivity.class, null);
		return device.next(StoreActivity.class);
	}

	private static String list(StoreActivity store) {
		return Device.text(store.findViewById(R.id.list));
	}

	@Test
	public void startListsTheIssuesAndKeepsTheUaid() {
		StoreActivity store = startToStore();

		assertEquals(LIST, list(store));
		// The first start registers exactly one device and sends one launch log. No llog.txt is
		// left, because the log got through.
		assertEquals(1, device.server.getDevices().size());
		assertEquals(1, device.server.getLogs(XMLMaker.LOGGING_TAG_MEDIA_LAUNCH).size());
		assertFalse(new File(DEFINE.DEF_MAGAZINE_DIRECTORY, "llog.txt").exists());
		String uaid = device.server.getDevices().keySet().iterator().next();
		assertEquals(uaid, PreferenceManager.getDefaultSharedPreferences(app).getString("uaid", ""));

		// A second start registers no new device. Its launch log, at index 1, carries the uaid
		// kept from the first start.
		assertEquals(LIST, list(startToStore()));
		assertEquals(1, device.server.getDevices().size());
		assertEquals(uaid, device.server.getLogs(XMLMaker.LOGGING_TAG_MEDIA_LAUNCH).get(1).uaid);
	}

	@Test
	public void updateNoticeShowsTheServersTextAndCancelOrAnUnreadableNoticeGoesOn() {
		device.server.setAppVersion("1.1.0", false);
		device.launch(LogoActivity.class, null);
		AlertDialog dialog = (AlertDialog) device.dialog();
		assertEquals("Hanlife  v1.1.0 released\nA new version of Hanlife is out.\n[Cancel]\n[OK]\n", Device.text(dialog.getWindow().getDecorView()));

		// Cancel on a non-forced notice goes on to the store.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(LIST, list(device.next(StoreActivity.class)));

		device.server.setAppVersion("1.1.0", null); // the update info lacks its force flag
		assertEquals(LIST, list(startToStore()));

		// A forced notice offers only OK.
		device.server.setAppVersion("1.2.0", true);
		device.launch(LogoActivity.class, null);
		assertEquals("Hanlife v1.2.0 released\nA new version of Hanlife is out.\n[OK]\n", Device.text(device.dialog().getWindow().getDecorView()));
	}

	@Test
	public void checkAppLogsInKeepingNoPasswordAndHandsTheViewerTypeToTheReader() throws Exception {
		Path data = folder.newFile("store.json").toPath();
		// The default store data is copied with the viewer type changed from "M" to "C".
		Files.writeString(data, Files.readString(Paths.get(StoreServer.DEFAULT_DATA_FILE)).replace("\"viewer_type\": \"M\"", "\"viewer_type\": \"C\""));
		Device checker = new Device(data); // the check app's user, with the comic viewer type
		// This Device is not a rule, so before() is called by hand here and after() at the end.
		checker.before();
		DEFINE.DEF_CHECK_APP = true;

		LogoActivity logo = checker.launch(LogoActivity.class, null);
		View form = logo.findViewById(R.id.login);
		// drive returns true once the condition holds.
		assertTrue(checker.drive(() -> form.getVisibility() == View.VISIBLE));
		EditText id = (EditText) logo.findViewById(R.id.login_id), pw = (EditText) logo.findViewById(R.id.login_pw);
		TextView warning = (TextView) logo.findViewById(R.id.login_warning);
		View login = logo.findViewById(R.id.popup_btn_login);
		// The checks run in order: an empty id, then an empty password, then the server's answer
		// to a wrong password.
		login.performClick();
		assertEquals(logo.getString(R.string.id_empty), warning.getText().toString());
		id.setText("checker");
		login.performClick();
		assertEquals(logo.getString(R.string.pw_empty), warning.getText().toString());
		pw.setText("wrong");
		login.performClick();
		assertTrue(checker.drive(() -> "The id or the password is wrong.".equals(warning.getText().toString())));

		pw.setText("check-1234");
		login.performClick();
		StoreActivity store = checker.next(StoreActivity.class);
		// For the check app, the first issue gains a Request publish button, and Purchase shows as
		// Download.
		assertEquals(("* Hanlife April | Spring walks along the river. | [Download] | [Request publish]\n" + LIST.substring(LIST.indexOf('\n') + 1))
				.replace("[Purchase]", "[Download]"), list(store));
		assertEquals("checker", PreferenceManager.getDefaultSharedPreferences(app).getString("login_id", ""));
		// The id is kept, but no password is stored.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("login_password"));

		// The viewer for the first stored issue is opened with an empty page name. The started
		// intent's media extra must report comic.
		DEFINE.readyViewer(store, IssueHandler.me().getDbList().get(0), "");
		Intent reader = shadowOf(store).getNextStartedActivity();
		assertTrue(((IMedia) reader.getExtras().get("media")).isComic());
		checker.after();
	}

	@Test
	public void storeListsThirteenIssuesAPageAndTheNextPageAllOfThem() throws Exception {
		JsonObject data = JsonParser.parseString(Files.readString(Paths.get(StoreServer.DEFAULT_DATA_FILE))).getAsJsonObject();
		JsonArray issues = data.getAsJsonObject("media").getAsJsonArray("issues");
		// Starting from 4 issues, this adds deep copies of the fourth with ids 1000, 999, … 991.
		// That is ten copies, making 14 in all.
		for (int id = 1000; issues.size() < 14; id--) {
			JsonObject older = issues.get(3).getAsJsonObject().deepCopy();
			older.addProperty("issue_id", Integer.toString(id));
			issues.add(older);
		}
		Path file = folder.newFile("store.json").toPath();
		Files.writeString(file, data.toString());
		Device fourteen = new Device(file);
		fourteen.before();
		try {
			fourteen.launch(LogoActivity.class, null);
			StoreActivity store = fourteen.next(StoreActivity.class);
			// The first page lists 13 of the 14 issues.
			assertEquals(13, ((ListView) store.findViewById(R.id.list)).getAdapter().getCount());

			// After setPageCount with 1, synchronizing brings all 14 issues into the database.
			assertTrue(IssueHandler.me().setPageCount(app, 1));
			IssueHandler.me().synchronizeDBList(app);
			assertEquals(14, IssueHandler.me().getDbList().size());
		} finally {
			fourteen.after();
			// the handler's page outlives the test
			Field page = IssueHandler.class.getDeclaredField("pageCount");
			page.setAccessible(true);
			page.setInt(IssueHandler.me(), 0);
		}
	}

	@Test
	public void noNetworkStopsOnlyWithoutAStoredUaid() {
		// No active network is reported, so the start shows the no-network notice and stops there.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		device.launch(LogoActivity.class, null);
		assertEquals("Information\nNo network connection. Please check your network.\n[OK]\n", Device.text(device.dialog().getWindow().getDecorView()));
		device.dialog().dismiss();

		// With a uaid already stored, the start goes on to the store without registering a device.
		// The launch log carries the stored uaid.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uaid", "U10001-000042").commit();
		assertEquals(LIST, list(startToStore()));
		assertTrue(device.server.getDevices().isEmpty());
		assertEquals("U10001-000042", device.server.getLogs(XMLMaker.LOGGING_TAG_MEDIA_LAUNCH).get(0).uaid);
	}

	@Test
	public void storeShowsTheServersCoversAndFinishesOnASecondBack() {
		StoreActivity store = startToStore();
		ListView list = (ListView) store.findViewById(R.id.list);
		// each row shows the server's small cover (150 pixels wide) in place of the 90-pixel placeholder
		assertTrue(device.drive(() -> {
			for (int i = 0; i < 4; i++) {
				View row = list.getChildAt(i);
				// A row that is not laid out yet, or a cover still at another width, makes the
				// check fail so drive keeps waiting.
				if (row == null || ((ImageView) row.findViewById(R.id.img_cover)).getDrawable().getIntrinsicWidth() != 150) return false;
			}
			return true;
		}));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back shows the confirm toast and keeps the store open. A second back finishes
		// it.
		store.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(store.getString(R.string.back_key_confirm), ShadowToast.getTextOfLatestToast());
		assertFalse(store.isFinishing());
		store.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(store.isFinishing());
	}

	@Test
	public void secondStartKeepsADownloadedIssuesLocalColumns() {
		startToStore();
		// the store's cover thread writes the issue back once its cover is in
		assertTrue(device.drive(() -> IssueHandler.me().getOneIssueFromDB(app, "1001").getMySmallCoverPath() != null));
		Issue issue = IssueHandler.me().getOneIssueFromDB(app, "1001");
		File content = new File(DEFINE.DEF_MAGAZINE_DIRECTORY, "1001");
		// mkdirs returns true only if the folder did not exist before.
		assertTrue(content.mkdirs());
		issue.setMyContentPath(content.getPath() + "/");
		issue.setRememberLastView("p002.xml");
		// The local content path and last-viewed page are written back to issue 1001 before the
		// next start.
		IssueHandler.me().updateOneIssue(app, issue);

		StoreActivity store = startToStore();
		Issue kept = IssueHandler.me().getOneIssueFromDB(app, "1001");
		assertEquals(content.getPath() + "/", kept.getMyContentPath());
		assertEquals("p002.xml", kept.getRememberLastView());
		// The kept content path changes issue 1001, the New year one, from Download to View.
		assertEquals(LIST.replace("New year at home. | [Download]", "New year at home. | [View]"), list(store));
	}

	@Test
	public void launchLogSentWhileTheServerIsDownGoesWithTheNext() throws Exception {
		// With the server down before the start, the launch log cannot be sent and is saved to
		// llog.txt.
		device.server.stop();
		startToStore();
		File saved = new File(DEFINE.DEF_MAGAZINE_DIRECTORY, "llog.txt");
		// The saved file holds a single Log element with an id and a date.
		assertTrue(new String(Files.readAllBytes(saved.toPath())).matches("<Log><LogID>[^<]+</LogID><LogDate>[^<]+</LogDate></Log>\\s*"));

		device.server.start();
		Device.pointAt(device.server);
		startToStore();
		// The next start sends both the saved log and its own, then deletes the file.
		assertEquals(2, device.server.getLogs(XMLMaker.LOGGING_TAG_MEDIA_LAUNCH).size());
		assertFalse(saved.exists());
	}
}
