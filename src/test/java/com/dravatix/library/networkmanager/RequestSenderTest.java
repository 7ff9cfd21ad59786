/*
 * Runs each request kind end to end: XMLMaker builds the request, RequestSender sends it to the
 * server, and JSONParser reads the answer. libraryRequests runs in order and shares state: the
 * UAID it gets first is stored in DEFINE.uaid, and the log entries at its end carry that UAID. The
 * login test sets DEFINE.login_id before asking for the check list. The download test compares a
 * ranged download with the whole file.
 */
package com.dravatix.library.networkmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.start.Device;
import com.dravatix.viewer.ISubsSKU;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

/** Every request the app makes, through its own RequestSender, XMLMaker and JSONParser, against the store server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final XMLMaker xml = XMLMaker.me();
	private final JSONParser json = JSONParser.me();
	@Rule
	public final Device device = new Device();

	/**
	 * Formats each issue as id/order/product id, such as 1002/2/p1002, so one string checks all
	 * three fields and their order.
	 */
	private static String ids(List<Issue> issues) {
		List<String> ids = new ArrayList<String>();
		for (Issue issue : issues) ids.add(issue.getIssueId() + "/" + issue.getIssueOrder() + "/" + issue.getProductId());
		return ids.toString();
	}

	@Test
	public void libraryRequests() {
		// The parsed UAID is stored in DEFINE.uaid, and every log entry below shows it.
		DEFINE.uaid = json.parseRequestUAID(new RequestSender().sendRequest(xml.RequestUAID()));
		assertEquals("U10001-000001", DEFINE.uaid);

		// With no newer app version on the server, the parser returns null. After setAppVersion
		// with the force flag, it returns a Bundle whose name and force fields read 1.0.1 and Y.
		assertNull(json.parseMediaVersionInfo(new RequestSender().sendRequest(xml.RequestMediaVersionInfo())));
		device.server.setAppVersion("1.0.1", true);
		Bundle update = json.parseMediaVersionInfo(new RequestSender().sendRequest(xml.RequestMediaVersionInfo()));
		assertEquals("1.0.1 Y", update.getString(JSONParser.MEDIA_VERSION_NAME) + " " + update.getString(JSONParser.FORCE_TO_UPDATE));

		// The issue list for these arguments holds two issues, 1003 and then 1002.
		assertEquals("[1003/1/hanlife_1003, 1002/2/p1002]", ids(json.parseIssueList(new RequestSender().sendRequest(xml.RequestIssueList(2, 2)))));
		List<String> skus = new ArrayList<String>();
		// After the issue list has been parsed, DEFINE.mMedia lists two subscription SKUs, read
		// back here by product id.
		for (ISubsSKU sku : DEFINE.mMedia.getSubsSKUs()) skus.add(sku.getProductId());
		assertEquals("[hanlife_sub_1m, hanlife_sub_12m]", skus.toString());
		assertEquals("[1003/1/hanlife_1003]", ids(json.parsePaidIssueList(new RequestSender().sendRequest(xml.requestPaidIssueList()))));

		// For 1002 at version 1.0 a patch is offered, and its zip URL points at the server. At 1.1
		// there is none, and the parser returns null.
		Bundle patch = json.parsePatchInfo(new RequestSender().sendRequest(xml.RequestPatchInfo("1002", "1.0")));
		assertEquals(device.server.getBaseUrl() + "/patch/1002_1.1.zip", patch.getString(JSONParser.PATCH_URL));
		assertNull(json.parsePatchInfo(new RequestSender().sendRequest(xml.RequestPatchInfo("1002", "1.1"))));

		// Both registration calls succeed, and the server keeps the ids in the order they were
		// sent.
		assertTrue(json.parseResult(new RequestSender().sendRequest(xml.SendRegistrationID("reg-1"))));
		assertTrue(json.parseResult(new RequestSender().sendRequest(xml.RequestRegistrationIDNotification("reg-2"))));
		assertEquals("[reg-1, reg-2]", device.server.getRegistrationIds().toString());

		// One sender makes all four log calls. Each entry is read back as kind, UAID, issue id,
		// patch version and page view, with null for the fields a kind does not carry.
		RequestSender logs = new RequestSender();
		logs.sendLogForMediaLaunchNotification(app);
		logs.sendLogForDownloadNotification(app, "1001");
		logs.sendLogForPatchNotification(app, "1002", "1.1");
		logs.sendLogForIssueViewNotification(app, "1003", 7);
		List<String> kept = new ArrayList<String>();
		for (StoreServer.LogEntry log : device.server.getLogs()) {
			kept.add(log.kind + " " + log.uaid + " " + log.issueId + " " + log.patchVersionName + " " + log.pageView);
		}
		assertEquals("[RequestMediaLaunchNotification U10001-000001 null null null,"
				+ " RequestIssueDownloadNotification U10001-000001 1001 null null,"
				+ " RequestIssuePatchDownloadNotification U10001-000001 1002 1.1 null,"
				+ " RequestIssueViewNotification U10001-000001 1003 null 7]", kept.toString());
	}

	@Test
	public void checkAppRequestsAndARefusedLogin() {
		// The refused login's Bundle holds result false and the server's message.
		Bundle refused = json.parseLoginResult(new RequestSender().sendLoginRequest(xml.RequestLogin("checker", "nope")));
		assertFalse(refused.getBoolean("result"));
		assertEquals("The id or the password is wrong.", refused.getString("result_message"));

		Bundle login = json.parseLoginResult(new RequestSender().sendLoginRequest(xml.RequestLogin("checker", "check-1234")));
		assertEquals("10001 M", login.getString("media_id") + " " + login.getString("viewer_type"));

		// The check list request uses the login id from DEFINE, so it is set first.
		DEFINE.login_id = "checker";
		List<Issue> issues = json.parseIssueList(new RequestSender().sendCheckListRequest(xml.RequestIssueListForCheck(1, 10)));
		// The first issue of the check list shows CF. After 1004 is published it shows OK.
		assertEquals("CF", issues.get(0).getStatus());
		assertTrue(json.parsePublishResult(new RequestSender().sendLoginRequest(xml.RequestPublish("1004"))));
		// Publishing the same issue a second time returns false.
		assertFalse(json.parsePublishResult(new RequestSender().sendLoginRequest(xml.RequestPublish("1004"))));
		issues = json.parseIssueList(new RequestSender().sendCheckListRequest(xml.RequestIssueListForCheck(1, 10)));
		assertEquals("OK", issues.get(0).getStatus());
	}

	@Test
	public void downloadResumesWithRange() throws Exception {
		String url = device.server.getBaseUrl() + "/content/1001.zip";
		// as ContentDownloadTask does it: the length from one sender, the bytes from N on from another
		long length = new RequestSender().sendRequestForGetContentsLength(url);
		// The whole body, read without a range, must be exactly as long as the announced length.
		byte[] whole = read(new RequestSender().sendRequestForDataReceive(url).getEntity().getContent());
		assertEquals(length, whole.length);

		// Asking from byte 100 onward must give a 206 Partial Content reply holding just the bytes
		// after the first 100.
		HttpResponse rest = new RequestSender().sendRequestForDataReceive(url, 100);
		assertEquals(206, rest.getStatusLine().getStatusCode());
		byte[] tail = read(rest.getEntity().getContent());
		// Builds the expected tail: for a file of n bytes, bytes 100 to n-1, which is n-100 bytes.
		byte[] expected = new byte[whole.length - 100];
		System.arraycopy(whole, 100, expected, 0, expected.length);
		assertArrayEquals(expected, tail);
	}

	/**
	 * Reads the stream to its end and closes it even if the read throws.
	 */
	private static byte[] read(InputStream is) throws Exception {
		try {
			return is.readAllBytes();
		} finally {
			is.close();
		}
	}
}
