/*
 * A scratch-card view that shows a front image. Dragging copies a circle of pixels from a
 * background image into it at the finger. Call order matters: setWidth and setHeight come first,
 * then setFrontImage and setBackgroundImage, and all before layout. Those setters scale both
 * images to that size and build the circle mask, and onSizeChanged and onDraw need the bitmaps.
 * Each move reads a square patch from both bitmaps and uses the mask to keep background pixels
 * inside the circle and current pixels outside it. It then writes the patch back, so the scratched
 * area builds up over moves.
 */
package com.dravatix.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class N2GScratchView extends View implements IN2GScratchView {

	private String action;
	private String index;
	private String source;
	private boolean isHidden;
	Bitmap backBitmap; // place holder for background
	Bitmap chgBitmap; // background for alteration
	Bitmap currentBitmap; // holder for current image in display
	Bitmap frontBitmap; // holder for original image
	BitmapDrawable currentDrawable;
	Drawable bg_drawable;
	/**
	 * A radius x radius black square with a white circle drawn inside it, created in
	 * setBackgroundImage.
	 */
	Bitmap maskBitmap;
	/**
	 * This is the side of the square patch and the circle's diameter. The drawn circle's radius is
	 * radius / 2, which is 25.
	 */
	private int radius = 50; // size of the scratch circle
	private int[] pixelArray; // temp area for background pixels
	private int[] currentPixelArray; // temp area for current pixels
	int local_height = 0; // height used before the view is laid out
	int local_width = 0; // width used before the view is laid out

	private Paint paint2;
	private Canvas rCanvas;
	private int rawX;
	private int rawY;
	private String mPath;

	public N2GScratchView(Context context) {
		super(context);
	}

	public N2GScratchView(Context context, String path) {
		super(context);
		mPath = path;
		// Each array holds one radius x radius patch (2500 ints). Only this constructor allocates
		// them and sets the path, so scratching needs this constructor.
		pixelArray = new int[radius * radius];
		currentPixelArray = new int[radius * radius];
		setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			setMeasuredDimension(params.width, params.height);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		((ViewGroup) getParent()).requestDisallowInterceptTouchEvent(true); // keeps parent from intercepting touch events
		// Returning true on DOWN claims the gesture, so the MOVE events that follow come to this
		// view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		} else {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float x = event.getX();
				float y = event.getY(); // detects x,y
				// The center is clamped so the whole patch stays inside the view. With width 300,
				// x 290 becomes 275 and the patch covers 250 to 300.
				if (x < radius / 2) {
					x = radius / 2;
				} else if (x > getWidth() - radius / 2) {
					x = getWidth() - radius / 2;
				}
				if (y < radius / 2) {
					y = radius / 2;
				} else if (y > getHeight() - radius / 2) {
					y = getHeight() - radius / 2;
				}
				scratchBitmap(x, y); // scratches the circular area around x,y
			}
		}

		// Move and other non-DOWN events then go through the normal View handling.
		return super.onTouchEvent(event);
	}

	private void scratchBitmap(float x, float y) {
		try {
			// getPixels throws if the rectangle leaves the bitmap. The exception is swallowed, and
			// the array keeps its previous contents, so the bitmaps must match the view size.
			chgBitmap.getPixels(pixelArray, 0, radius, (int) x - radius / 2, (int) y - radius / 2, radius, radius); // chgBitmap
																													// getPixel
		} catch (Exception e) {
		}
		try {
			currentBitmap.getPixels(currentPixelArray, 0, radius, (int) x - radius / 2, (int) y - radius / 2, radius, radius); // currentBitmap
			// getPixel
		} catch (Exception e) {

		}
		// After this, pixelArray holds background pixels inside the circle and current pixels
		// outside it.
		setRoundArea(); // limit the change to the circle

		try {
			currentBitmap.setPixels(pixelArray, 0, radius, (int) x - radius / 2, (int) y - radius / 2, radius, radius);// set
			// image
			// change
		} catch (Exception e) {
		}

		invalidate(); // refresh view

	}

	private void setRoundArea() {
		for (int i = 0; i < pixelArray.length; i++) {
			// The index is read as column i % radius and row i / radius, the same stride used by
			// getPixels. For example, i 120 with radius 50 is (20, 2).
			if (maskBitmap.getPixel(i % radius, i / radius) == Color.BLACK) { // outside the circle keep the current pixels
				pixelArray[i] = currentPixelArray[i];
			}
		}
	}

	@Override
	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public boolean isHidden() {
		return isHidden;
	}

	@Override
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
		if (isHidden) {
			setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public String getIndex() {
		return index;
	}

	@Override
	public void setIndex(String index) {
		this.index = index;
	}

	@Override
	public void startOperation() {

	}

	@Override
	public void stopOperation() {

	}

	public void setFrontImage(String front) {
		// local_width and local_height must already be positive, and the file must decode, or
		// createScaledBitmap fails.
		frontBitmap = BitmapFactory.decodeFile(mPath + "/resources/" + front);

		currentBitmap = Bitmap.createScaledBitmap(frontBitmap, local_width, local_height, true);

	}

	public void setBackgroundImage(String back) {

		backBitmap = BitmapFactory.decodeFile(mPath + "/resources/" + back);

		// Create the circle mask bitmap and attach a canvas to it
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		maskBitmap = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(maskBitmap);
		c.drawColor(Color.BLACK); // Create a black bitmap

		p.setColor(Color.WHITE); // Draw a white circle
		// The circle's center is (25, 25) with radius 25, so it touches the square's edges and
		// only the corners stay black.
		c.drawCircle(radius / 2, radius / 2, radius / 2, p);

		rCanvas = new Canvas();
		// The background is scaled without filtering, while the front image uses filtering.
		chgBitmap = Bitmap.createScaledBitmap(backBitmap, local_width, local_height, false);

		paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

	}

	@Override
	public void onDraw(Canvas canvas) {
		// currentBitmap must be set before the first draw.
		canvas.drawBitmap(currentBitmap, 0, 0, paint2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Rescaling starts again from the original front image, so any scratching done before a
		// size change is lost. Both images must be loaded by now.
		currentBitmap = Bitmap.createScaledBitmap(frontBitmap, getWidth(), getHeight(), true);
		chgBitmap = Bitmap.createScaledBitmap(backBitmap, getWidth(), getHeight(), false);
	}

	public void setHeight(String mheight) {
		// A non-numeric string throws NumberFormatException.
		local_height = Integer.parseInt(mheight);
	}

	public void setWidth(String mwidth) {
		local_width = Integer.parseInt(mwidth);
	}
	
	@Override
	public void requestAllowInterceptTouchEvent() {
	}

	@Override
	public void passingTouchEventToParent(ViewParent parent) {
	}

}
