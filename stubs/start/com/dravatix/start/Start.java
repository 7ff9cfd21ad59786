package com.dravatix.start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Start {
	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(Start.class);
		System.out.println("ok=" + r.wasSuccessful() + " " + r.getFailures()); System.exit(0);
	}

	@Test
	public void run() {
		System.out.println("app: " + RuntimeEnvironment.getApplication().getString(0x7f070000));
	}
}
