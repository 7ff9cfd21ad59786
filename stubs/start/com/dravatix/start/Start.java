/*
 * The start: the host's part of running the app, standing in for a device. It starts the store
 * server stand-in on 127.0.0.1, runs the launcher (LogoActivity) under Robolectric with DEFINE as the
 * Application, and prints each screen's visible text as it goes, until the store shows its issues
 * with their covers. It taps nothing. Run it with: mvn -B -q test-compile exec:java
 */
package com.dravatix.start;

import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.windowmanager.StoreActivity;
import com.jalrorel.lib.LogoActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // a phone's screen
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("The start failed: " + failure.getMessage());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Device device = new Device();
		// This is called directly rather than as a @Rule, so the finally below runs after() on
		// failure, as ExternalResource does.
		device.before();
		try {
			System.out.println("Store server at " + device.server.getBaseUrl());
			device.out = System.out;
			device.launch(LogoActivity.class, null);
			device.next(StoreActivity.class);
			// the covers arrive on the store's threads
			device.drive(Start::coversIn);
			System.out.println("The store shows " + IssueHandler.me().getDbList().size() + " issues with their covers; the start ends here.");
		} finally {
			device.after();
		}
	}

	private static boolean coversIn() {
		for (Issue issue : IssueHandler.me().getDbList()) {
			if (!FileManager.isValidCoverPath(issue.getMySmallCoverPath())) return false;
		}
		return true;
	}
}
