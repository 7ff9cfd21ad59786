/*
 * Robolectric tests in native graphics mode, so bitmaps hold real pixels and a test can tell which
 * file shows by reading back its colour. picture writes solid-colour PNG files under resources/ of
 * a temporary folder, and controls are given that folder as their path. The tests cover a scratch
 * card, a gesture-driven frame animation, a vertical gallery with page controls, and a text view's
 * settings. The static event and layout helpers are also used by AudioControlsTest and
 * ContainersTest: event makes a touch at time 0, and layout measures and places a view at an exact
 * size.
 */
package com.dravatix.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Controls that show picture files of a page (real pixels). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureControlsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The colours of files 1 to 3, in order, so a colour read back names the file that shows.
	 */
	private static final int[] FRAME_COLORS = { Color.RED, Color.GREEN, Color.BLUE };
	private Context context;
	private String path;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		path = folder.getRoot().getPath();
		// Files are read from resources/ under the path that each control receives.
		new File(path, "resources").mkdirs();
	}

	@Test
	public void scratchingShowsTheBackImageOnlyWhereTheFingerWent() throws IOException {
		picture("front.png", 100, Color.RED); // scaled up to the card's size
		picture("back.png", 100, Color.BLUE);
		N2GScratchView card = new N2GScratchView(context, path);
		card.setWidth("200");
		card.setHeight("200");
		card.setFrontImage("front.png");
		card.setBackgroundImage("back.png");
		FrameLayout page = new FrameLayout(context);
		page.addView(card, new FrameLayout.LayoutParams(200, 200));
		layout(page, 200, 200);

		// A down event and one move at the centre, the scratch.
		card.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		card.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100));

		Bitmap shown = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		card.draw(new Canvas(shown));
		assertEquals(Color.BLUE, shown.getPixel(100, 100));
		// (100,120) is 20 px from the centre and shows the back, while (77,77) is about 32.5 px
		// away on the diagonal and does not, so the scratch radius lies between those two
		// distances.
		assertEquals(Color.BLUE, shown.getPixel(100, 120));
		assertEquals(Color.RED, shown.getPixel(77, 77)); // corner of the scratched square, outside its circle
		assertEquals(Color.RED, shown.getPixel(10, 10));
	}

	@Test
	public void dragStepsOneFramePerRangeInItsDirectionFromTheStartFrame() throws IOException {
		for (int i = 0; i < 3; i++) {
			picture("turn" + (i + 1) + ".png", 10, FRAME_COLORS[i]);
		}
		N2GGestureAnimation animation = new N2GGestureAnimation(context, path);
		animation.setItemName("turn");
		animation.setItemExtension("png");
		animation.setItemCount(3);
		animation.setStartFrame(2);
		animation.initImages();
		animation.changeBackground();
		RelativeLayout page = new RelativeLayout(context);
		page.addView(animation, new RelativeLayout.LayoutParams(90, 90)); // range 90 / 3 frames / 3 = 10 px
		layout(page, 90, 90);
		// Start frame 2 is the second file, green.
		assertEquals(Color.GREEN, frameShown(animation));

		// A drag of +10 px, one range, steps one frame forward to the third file.
		drag(animation, 100, 110);
		assertEquals(Color.BLUE, frameShown(animation));
		// A drag of −20 px steps two frames back to the first file.
		drag(animation, 100, 80);
		assertEquals(Color.RED, frameShown(animation));
		drag(animation, 100, 70); // without rotation the first frame stays
		assertEquals(Color.RED, frameShown(animation));

		animation.setRotation(true); // round the three frames more than once, either way
		// Counting frames from 0, +70 px is 7 steps from frame 0, and 7 mod 3 = 1 gives green; the
		// next drag of −50 px is 5 steps back, and (1 − 5) mod 3 = 2 gives blue.
		drag(animation, 100, 170);
		assertEquals(Color.GREEN, frameShown(animation));
		drag(animation, 100, 50);
		assertEquals(Color.BLUE, frameShown(animation));
	}

	@Test
	public void galleryShowsItsFilesAndSelectsThePageControlOfItsIndex() throws IOException {
		for (int i = 0; i < 3; i++) {
			picture("p" + (i + 1) + ".png", 10, FRAME_COLORS[i]);
		}
		RelativeLayout page = new RelativeLayout(context);
		N2GVerticalGallery gallery = new N2GVerticalGallery(context, path);
		// The index g1 ties the gallery to the page control whose target is g1.
		gallery.setIndex("g1");
		page.addView(gallery, new RelativeLayout.LayoutParams(100, 200));
		gallery.setItemName("p");
		gallery.setItemExtension("png");
		gallery.setItemCount(3);
		// A control with another target is added first, to show that only the matching one
		// changes.
		N2GPageControlView other = pageControl(page, "g2");
		N2GPageControlView own = pageControl(page, "g1");
		layout(page, 100, 200);

		assertEquals(3, gallery.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			ImageView item = (ImageView) gallery.getAdapter().getView(i, null, gallery);
			// The adapter's view for each position shows the file of that number.
			assertEquals(FRAME_COLORS[i], ((BitmapDrawable) item.getDrawable()).getBitmap().getPixel(5, 5));
		}

		gallery.startOperation();
		gallery.setSelection(1);
		layout(page, 100, 200);
		gallery.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 100));
		gallery.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 50, 100));
		// After selecting item 1 and tapping it, the g1 control's second child is selected and its
		// first is not; the g2 control is left alone.
		assertTrue(own.getChildAt(1).isSelected());
		assertFalse(own.getChildAt(0).isSelected());
		assertFalse(other.getChildAt(1).isSelected());
	}

	@Test
	public void textSettingsApply() throws IOException {
		File font = folder.newFile("ariblk.ttf");
		try (InputStream in = context.getAssets().open("fonts/ariblk.ttf")) {
			// setFont takes a file path, so the font is copied from the app's assets into the
			// temporary folder.
			Files.copy(in, font.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		N2GTextView text = new N2GTextView(context);
		float plainWidth = text.getPaint().measureText("WWW");

		text.setFontColor("#ff0000");
		text.setBgColor("#0000ff");
		text.setFont(font.getPath());
		assertEquals(Color.RED, text.getCurrentTextColor());
		assertEquals(Color.BLUE, ((ColorDrawable) text.getBackground()).getColor());
		// The width of "WWW" must differ from the default font's width by more than 1 px.
		assertNotEquals(plainWidth, text.getPaint().measureText("WWW"), 1f);
		text.setFontStyle("bold");
		assertEquals(Typeface.BOLD, text.getTypeface().getStyle());

		text.setTextAlignment(1);
		// Alignment 1 gives centre and 2 gives right; the mask keeps only the horizontal gravity
		// bits.
		assertEquals(Gravity.CENTER_HORIZONTAL, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		text.setTextAlignment(2);
		assertEquals(Gravity.RIGHT, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	private void picture(String name, int size, int color) throws IOException {
		// A square of size × size pixels in one colour, written as a PNG file under resources/.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(path, "resources/" + name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private N2GPageControlView pageControl(RelativeLayout page, String target) {
		N2GPageControlView control = new N2GPageControlView(context, target);
		// Three children, one for each gallery item, so each child's selected state can be
		// checked.
		for (int i = 0; i < 3; i++) {
			control.addView(new View(context));
		}
		page.addView(control);
		return control;
	}

	private static int frameShown(View animation) {
		// Pixel (5,5) lies inside even the 10 px frames.
		return ((BitmapDrawable) animation.getBackground()).getBitmap().getPixel(5, 5);
	}

	private static void drag(View view, int fromX, int toX) {
		// Every drag runs at y = 10: down, one move, then up at the end point.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, fromX, 10));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, toX, 10));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, toX, 10));
	}

	static MotionEvent event(int action, float x, float y) {
		// The down time and event time are both 0, and no meta keys are set.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	static void layout(View view, int width, int height) {
		// EXACTLY specs force the view to exactly width × height; it is then placed at the origin.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}
}
