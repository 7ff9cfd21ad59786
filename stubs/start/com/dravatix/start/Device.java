/*
 * The host's part of a run, standing in for a device: it starts the store server stand-in
 * (stubs/java/storeserver) and points DEFINE's request URLs at it, gives the device storage space
 * (Robolectric's StatFs), starts the app's activities under Robolectric, drives the main looper and
 * waits for the app's threads, and reads each screen's visible text. The start (Start) uses it, and
 * the tests as a JUnit rule (before: the server starts; after: it stops, and the threads the test
 * started end); it taps nothing itself.
 */
package com.dravatix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravatix.library.DEFINE;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import storeserver.StoreServer;

public class Device extends ExternalResource {
	/** 4 GB free in blocks of 4 KB: more than the 500 MB FileManager asks for. */
	private static final int STORAGE_BLOCKS = 1 << 20;
	private static final long TIMEOUT_MS = 30000;

	private final Path data;
	/** The store server stand-in, from before() on. */
	public StoreServer server;
	/** The activity on screen. */
	public Activity current;
	/** When set, every screen whose text changed is printed to it. */
	public PrintStream out;
	private String printed = "";
	/** The threads there were before the test. */
	private Set<Thread> threads;

	/** A device against the store server with its own data (stubs/data/store.json). */
	public Device() {
		this(Paths.get(StoreServer.DEFAULT_DATA_FILE));
	}

	public Device(Path data) {
		this.data = data;
	}

	/** Starts the store server on a free port of 127.0.0.1, points the app at it and gives it storage. */
	@Override
	public void before() throws IOException {
		// JUnit's ExternalResource keeps before() and after() protected and calls them only
		// through apply(); here both are public, so Start can call them without a rule.
		threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		server = new StoreServer(data);
		server.start();
		pointAt(server);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), STORAGE_BLOCKS, STORAGE_BLOCKS, STORAGE_BLOCKS);
	}

	/** Stops the server, then waits (10 s at most) for the threads the test started, so none posts to the next test's main looper. */
	@Override
	public void after() {
		server.stop();
		long end = System.currentTimeMillis() + 10000;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			while (!thread.isDaemon() && !threads.contains(thread) && busy(thread) && System.currentTimeMillis() < end) {
				try {
					thread.join(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/** The app's request settings: RequestSender copies them when it is made. */
	public static void pointAt(StoreServer server) {
		DEFINE.DEF_REQUEST_URL = server.getLibraryUrl();
		DEFINE.DEF_LOGIN_REQUEST_URL = server.getPretestUrl();
		DEFINE.DEF_PRETEST_REQUEST_URL = server.getPretestUrl();
	}

	/** Alive and not idle: neither a pool's worker waiting for a task nor a looper waiting for a message. */
	private static boolean busy(Thread thread) {
		if (!thread.isAlive()) return false;
		for (StackTraceElement frame : thread.getStackTrace()) {
			if (frame.getMethodName().equals("getTask") || frame.getClassName().equals("android.os.MessageQueue")) return false;
		}
		return true;
	}

	/** Creates, starts and resumes the activity, as the launcher or another screen does. */
	public <T extends Activity> T launch(Class<T> activity, Intent intent) {
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		current = started;
		step();
		return started;
	}

	/**
	 * Runs the main looper (its clock too, so animations and delayed messages come due) and lets
	 * the app's threads work, until done holds; false when it still fails after 30 s.
	 */
	public boolean drive(BooleanSupplier done) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			step();
		}
		return true;
	}

	/** 100 ms of the main looper (and its frames), then a moment for the app's threads. */
	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		print();
	}

	/** Drives the app until it starts another activity, then starts that one; it must be of this class. */
	public <T extends Activity> T next(Class<T> activity) {
		if (!drive(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null)) {
			throw new AssertionError("No activity started; on screen:\n" + screen());
		}
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (!activity.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("Started " + intent.getComponent().getClassName() + ", not " + activity.getName());
		}
		return launch(activity, intent);
	}

	/** Drives the app until a dialog shows, and returns it. */
	public Dialog dialog() {
		if (!drive(() -> showingDialog() != null)) throw new AssertionError("No dialog; on screen:\n" + screen());
		return showingDialog();
	}

	/** The latest dialog that shows, or null. */
	public static Dialog showingDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) return dialogs.get(i);
		}
		return null;
	}

	/** The visible text of the current activity and then of each dialog that shows, a line each. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		if (current != null && !current.isFinishing()) {
			sb.append("== ").append(current.getClass().getSimpleName()).append('\n');
			sb.append(text(current.getWindow().getDecorView()));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) sb.append("-- dialog\n").append(text(dialog.getWindow().getDecorView()));
		}
		return sb.toString();
	}

	/** The visible text under the view, a line each; a list gives a line per row it shows. */
	public static String text(View view) {
		StringBuilder sb = new StringBuilder();
		for (String line : lines(view)) sb.append(line).append('\n');
		return sb.toString();
	}

	private static List<String> lines(View view) {
		List<String> lines = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) return lines;
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getChildCount(); i++) lines.add("* " + String.join(" | ", lines(list.getChildAt(i))));
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String text = textView.getText().toString();
			if (view instanceof EditText) {
				lines.add("[" + (text.isEmpty() ? textView.getHint() : text) + ": ]");
			} else if (view instanceof Button) {
				lines.add("[" + text + "]");
			} else if (!text.isEmpty()) {
				lines.add(text);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) lines.addAll(lines(group.getChildAt(i)));
		}
		return lines;
	}

	private void print() {
		if (out == null) return;
		String screen = screen();
		if (!screen.equals(printed)) {
			out.print(screen);
			out.println();
			printed = screen;
		}
	}
}
