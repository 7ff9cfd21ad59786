/*
 * Uses the app launched through FromTheStart to check the gender and age dialogs and the ad banner
 * on the store and storage screens. tap() shows a dialog, clicks one of its buttons and asserts
 * that the click closed it. banner() finds the screen's ad container, asserts that it is 50 dp
 * high in pixels and holds a single view, and returns that view so a test can check its class.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.jalrorel.lib.LogoActivity;

import kr.co.uplusad.dmpcontrol.LGUDMPAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChoiceDialogsAndAdsTest extends FromTheStart {

	private static void tap(AlertDialog dialog, int button) {
		dialog.show();
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aTapInTheGenderOrAgeDialogKeepsItsChoice() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Button n of the age dialog stores age group n0, so button1 gives 10 and button5 gives
		// 50. The gender dialog uses only the first two buttons, for M and F.
		int[] buttons = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5 };
		for (int i = 0; i < 2; i++) {
			tap(GenderDialog.build(activity), buttons[i]);
			assertEquals(i == 0 ? "M" : "F", DEFINE.getGender());
		}
		for (int i = 0; i < buttons.length; i++) {
			tap(AgeDialog.build(activity), buttons[i]);
			assertEquals((i + 1) + "0", DEFINE.getAgeGroup());
		}
	}

	private View banner(Activity screen) {
		ViewGroup ad = (ViewGroup) screen.findViewById(R.id.ad);
		// The height is 50 dp converted to pixels, so at density 2.0 the container must be 100 px
		// high.
		assertEquals(Math.round(50 * screen.getResources().getDisplayMetrics().density), ad.getLayoutParams().height);
		assertEquals(1, ad.getChildCount());
		return ad.getChildAt(0);
	}

	@Test
	public void theStoreShowsTheUplusBannerThatPauseDestroysAndResumeRunsAgain() {
		device.launch(LogoActivity.class, null);
		// Waits until the launcher has started its next activity. That activity's intent is then
		// used to build the store screen.
		assertTrue(device.drive(() -> shadowOf(app).peekNextStartedActivity() != null));
		ActivityController<StoreActivity> store = Robolectric.buildActivity(StoreActivity.class, nextStarted()).setup();
		LGUDMPAdView uplus = (LGUDMPAdView) banner(store.get());
		assertFalse(uplus.isDestroyed());
		// Pausing the store destroys the banner view, and resuming brings the same view back into
		// use, as isDestroyed shows.
		store.pause();
		assertTrue(uplus.isDestroyed());
		store.resume();
		assertFalse(uplus.isDestroyed());
	}

	@Test
	public void otherAdTypesGiveTheirBannersInTheStoreAndStorage() {
		// DEF_AD_TYPE is read when a screen builds its banner. The admob type gives the store a
		// com.google.ads AdView, and switching the type before storage opens gives storage the
		// other AdView class.
		DEFINE.DEF_AD_TYPE = "admob";
		StoreActivity store = store();
		assertTrue(banner(store) instanceof com.google.ads.AdView);
		DEFINE.DEF_AD_TYPE = "dravatix";
		store.findViewById(R.id.btn_first_left).performClick();
		assertTrue(banner(device.next(StorageActivity.class)) instanceof com.dravatix.sdk.AdView);
	}
}
