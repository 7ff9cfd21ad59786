/*
 * Robolectric tests for container views. Auto-spread views slide in through a layout animation
 * whose start and end offsets are read from its transformation matrix, and they leave the scroll
 * where the slide ends. A drag begun on a child is checked to scroll an N2GScrollView, passing
 * over a plain LinearLayout on the way. A horizontal auto-spread view takes a sideways drag from a
 * web view inside it only while the static N2GWebView.passHorizontalTouchEvent is set. place gives
 * each container a content strip and lays it out at an exact size.
 */
package com.dravatix.sdk.view;

import static com.dravatix.sdk.view.PictureControlsTest.event;
import static com.dravatix.sdk.view.PictureControlsTest.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Containers of a page: spreading open, and the hand-off of drags between a control and them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContainersTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// The flag is static and would carry over into later tests unless it is reset.
		N2GWebView.passHorizontalTouchEvent = false;
	}

	@Test
	public void autoSpreadViewsSlideOpenInTheirDirection() {
		N2GHorizontalAutoSpreadView row = new N2GHorizontalAutoSpreadView(context);
		place(row, 100, 50, 200, 50);
		row.setDirection("left");
		row.setDuration(300);
		row.setBgVisible(true);
		row.setFadeIn(true);
		row.startOperation();
		// The row is 100 px wide and its strip 200 px wide, so the slide runs from +100 to −100,
		// which is minus the 100 px the strip overflows.
		assertSlide(row, Matrix.MTRANS_X, 100, -100); // in from the right until the strip's end shows
		row.onAnimationEnd(); // the fade-in has run out
		// After the slide the scroll rests at the overflow, 200 − 100 = 100.
		assertEquals(100, row.getScrollX());
		row.stopOperation();
		// Stopping returns the scroll to the start.
		assertEquals(0, row.getScrollX());

		row.setDirection("right");
		row.startOperation();
		// Going right, the slide runs from −100 to 0, the mirror of the slide to the left.
		assertSlide(row, Matrix.MTRANS_X, -100, 0);

		N2GVerticalAutoSpreadView column = new N2GVerticalAutoSpreadView(context);
		place(column, 50, 100, 50, 300);
		column.setDirection("up");
		column.setDuration(300);
		column.setBgVisible(false); // starts half the way nearer
		column.startOperation();
		// The column is 100 px tall with 300 px of content, and the slide ends at 0.
		assertSlide(column, Matrix.MTRANS_Y, -50, 0);

		// Content more than twice the view's size: the slide ends, and stays, at its far end.
		N2GHorizontalAutoSpreadView wideRow = new N2GHorizontalAutoSpreadView(context);
		place(wideRow, 100, 50, 300, 50);
		wideRow.setDirection("left");
		wideRow.onAnimationEnd();
		// The scroll ends at the overflow, 300 − 100 = 200, even though no animation has run.
		assertEquals(200, wideRow.getScrollX());
		N2GVerticalAutoSpreadView tallColumn = new N2GVerticalAutoSpreadView(context);
		place(tallColumn, 50, 100, 50, 300);
		tallColumn.setDirection("down");
		tallColumn.setDuration(300);
		tallColumn.startOperation();
		// Going down, the slide starts 50 px off and ends at −200, minus the 200 px overflow,
		// where the scroll then rests.
		assertSlide(tallColumn, Matrix.MTRANS_Y, 50, -200);
		tallColumn.onAnimationEnd();
		assertEquals(200, tallColumn.getScrollY());
	}

	@Test
	public void aDragInAChildReachesTheNearestN2GContainer() {
		FrameLayout root = new FrameLayout(context);
		N2GScrollView scroll = new N2GScrollView(context);
		LinearLayout column = new LinearLayout(context); // not an N2G container: passed over
		N2GRelativeLayout box = new N2GRelativeLayout(context);
		// Being clickable, the box can take the down event, yet the drag must still end up
		// scrolling the scroll view.
		box.setClickable(true);
		column.addView(box, new LinearLayout.LayoutParams(200, 600));
		scroll.addView(column);
		root.addView(scroll, new FrameLayout.LayoutParams(200, 200));
		layout(root, 200, 200);

		// The finger moves up in 30 px steps from y = 150 to 30, which scrolls the 600 px column
		// down inside the 200 px scroll view.
		root.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 150));
		for (int y = 120; y > 0; y -= 30) {
			root.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10, y));
		}
		root.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10, 30));
		assertTrue(scroll.getScrollY() > 0);
	}

	@Test
	public void webViewPassesSidewaysDragsOnOnlyWhenSet() {
		assertEquals(false, containerTakesSidewaysDragFromWebView());
		N2GWebView.passHorizontalTouchEvent = true;
		assertEquals(true, containerTakesSidewaysDragFromWebView());
	}

	private boolean containerTakesSidewaysDragFromWebView() {
		N2GHorizontalAutoSpreadView row = new N2GHorizontalAutoSpreadView(context);
		N2GWebView web = new N2GWebView(context);
		place(row, 100, 50, 300, 50);
		((ViewGroup) row.getChildAt(0)).addView(web, new LinearLayout.LayoutParams(300, 50));
		layout((ViewGroup) row.getParent(), 100, 50);

		// The row sees the down event first, so it has a start point for the move it is later
		// asked about.
		row.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 25));
		web.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 25));
		// The move is 40 px left and 5 px down: mostly sideways.
		web.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 30));
		return row.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 30));
	}

	/** Puts the container on a page with a strip of content inside it. */
	private void place(ViewGroup container, int width, int height, int contentWidth, int contentHeight) {
		LinearLayout strip = new LinearLayout(context);
		strip.addView(new View(context), new LinearLayout.LayoutParams(contentWidth, contentHeight));
		container.addView(strip);
		FrameLayout page = new FrameLayout(context);
		page.addView(container, new FrameLayout.LayoutParams(width, height));
		layout(page, width, height);
	}

	/**
	 * The animation is initialized with zero sizes and a start time of 0; its offset is compared
	 * at its start offset and its end, within half a pixel.
	 */
	private static void assertSlide(ViewGroup container, int axis, float from, float to) {
		Animation slide = container.getLayoutAnimation().getAnimation();
		slide.initialize(0, 0, 0, 0);
		slide.setStartTime(0);
		assertEquals(from, offset(slide, slide.getStartOffset(), axis), 0.5f);
		assertEquals(to, offset(slide, slide.getStartOffset() + slide.getDuration(), axis), 0.5f);
	}

	/**
	 * axis is Matrix.MTRANS_X or MTRANS_Y, an index into the nine values of the 3 × 3 matrix.
	 */
	private static float offset(Animation slide, long time, int axis) {
		Transformation t = new Transformation();
		slide.getTransformation(time, t);
		float[] values = new float[9];
		t.getMatrix().getValues(values);
		return values[axis];
	}
}
