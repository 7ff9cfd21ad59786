/*
 * Tests the issue detail screen that opens from a store row's cover. The first test opens the
 * newest issue and checks its cover, its three preview images, its texts and its tag, then opens
 * row 2 and checks that row's tag is hidden. The second test checks the main button on three
 * issues: a charged one reads Purchase, the check app turns it into a Download that starts
 * StorageActivity, and an installed issue reads View and reaches the viewer after the patch check.
 * Each test gets a fresh Device and a User built on it.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.start.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An issue's detail screen, opened from its cover in the store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class IssueDetailTest {
	@Rule
	public final Device device = new Device();
	@Rule
	public final User user = new User(device);

	/**
	 * Taps the cover image of the store row at this position and returns the IssueDetailActivity
	 * the device reports next. Callers go back with user.back first, so every call opens a fresh
	 * detail screen.
	 */
	private IssueDetailActivity detail(StoreActivity store, int position) {
		User.tap(user.storeRow(store, position).findViewById(R.id.img_cover));
		return device.next(IssueDetailActivity.class);
	}

	/**
	 * Gives the pixel width of the bitmap the ImageView shows, or 0 when its BitmapDrawable has no
	 * bitmap. A view that is not an ImageView, or a drawable that is not a BitmapDrawable, throws
	 * ClassCastException.
	 */
	private static int width(View image) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) image).getDrawable();
		return drawable.getBitmap() == null ? 0 : drawable.getBitmap().getWidth();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void detailShowsItsCoverPreviewsAndTheNewestIssuesTag() {
		StoreActivity store = user.toStore();
		Issue newest = IssueHandler.me().getDbList().get(0);
		// The newest issue's large cover path must be set before its detail opens.
		assertTrue(device.drive(() -> newest.getMyLargeCoverPath() != null)); // the store's cover threads
		IssueDetailActivity detail = detail(store, 0);
		// Each preview must become visible and show a bitmap 300 pixels wide. The server must also
		// have been asked for /preview/1004_1.png through 1004_3.png, which ties the newest issue
		// to id 1004.
		int[] previews = { R.id.context1, R.id.context2, R.id.context3 };
		for (int id : previews) {
			assertTrue(device.drive(() -> detail.findViewById(id).getVisibility() == View.VISIBLE));
			assertEquals(300, width(detail.findViewById(id)));
		}
		for (int n = 1; n <= 3; n++) {
			assertTrue(device.server.getFileRequests().contains("/preview/1004_" + n + ".png"));
		}
		assertEquals(300, width(detail.findViewById(R.id.iv_detail_cover)));
		assertEquals("Hanlife April", text(detail.findViewById(R.id.txt_title)));
		assertEquals("Spring walks along the river.", text(detail.findViewById(R.id.tv_detail_content)));
		assertEquals("Download", text(detail.findViewById(R.id.ib_detail_download)));
		View tag = detail.findViewById(R.id.iv_detail_clip);
		// Checks which resource the tag's background came from, which is the event tag drawable.
		assertEquals(R.drawable.main_newbooks_tag_event, shadowOf(tag.getBackground()).getCreatedFromResId());

		user.back(detail);
		// The issue at row 2 has no tag, so its clip view is GONE rather than merely invisible.
		assertEquals(View.GONE, detail(store, 2).findViewById(R.id.iv_detail_clip).getVisibility());
	}

	@Test
	public void detailButtonPurchasesDownloadsOrViewsAsTheIssueIs() {
		StoreActivity store = user.toStore();
		IssueDetailActivity charged = detail(store, 1);
		assertEquals("Purchase", text(charged.findViewById(R.id.ib_detail_download)));
		user.back(charged);

		// This static flag stays set until it is cleared below, so the next detail screen reads
		// Download for the same charged issue 1003.
		DEFINE.DEF_CHECK_APP = true; // the check app downloads what it checks, charged or not
		View download = detail(store, 1).findViewById(R.id.ib_detail_download);
		assertEquals("Download", text(download));
		User.tap(download);
		// Reads the intent that the tap started, without running that activity.
		Intent storage = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StorageActivity.class.getName(), storage.getComponent().getClassName());
		assertEquals("1003", ((Issue) storage.getParcelableExtra("download_issue")).getIssueId());
		DEFINE.DEF_CHECK_APP = false;
		user.back(device.current);

		// Once issue 1001 is installed at row 3, its detail button reads View.
		user.install(store, 3, "1001");
		View view = detail(store, 3).findViewById(R.id.ib_detail_download);
		assertEquals("View", text(view));
		User.tap(view);
		user.awaitTasks(); // the patch check
		User.viewer("1001");
	}
}
