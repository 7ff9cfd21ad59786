/*
 * Shows one of a numbered series of image files as the view's background and lets a one-finger
 * drag along the chosen axis step through them, stopping at the ends or wrapping round when
 * rotation is on. Setting the count, name and extension builds the list of existing file paths,
 * initImages decodes them into bitmaps, onMeasure turns the measured size into a drag distance per
 * frame, and onTouchEvent turns drag distance into a frame index that changeBackground shows. A
 * nested thread and a handler form a second path that draws frames onto a SurfaceHolder canvas and
 * advances a separate frame counter on a 200 ms message. The step size range stays 0 until a
 * measure pass happens with bitmaps loaded, and until then drags fall through to the default View
 * handling.
 */
package com.dravatix.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.dravatix.sdk.N2GUtils;

import java.io.File;
import java.util.ArrayList;

public class N2GGestureAnimation extends View implements IN2GGestureAnimation {
	
	private String index;
	private boolean isHidden;
	private String itemName;
	private String itemExtension;
	private int mWidth;
	private int mHeight;
	
	private String mPath;
	
	private int itemCount = 0;
	private int startFrame = 0;

	private ArrayList<Bitmap> arrBitmap;
	private ArrayList<String> arrSource;
	private boolean isVertical;
	private boolean isRotated;
	private Bitmap firstBitmap;
	
	/**
	 * Set true by the touch listener for each event and false on up or cancel; a move with this
	 * false hands the drag to the parent once it passes 20 pixels.
	 */
	private boolean isGesture = false;
	private int android_ver = Build.VERSION.SDK_INT;

	/**
	 * Pixels of drag per frame step, derived in onMeasure; 0 means frame stepping is skipped.
	 */
	private int range;
	private int rawX;
	private int rawY;
	/**
	 * -1 means no start frame has been set, so makeSource picks the middle file.
	 */
	private int currentIndex = -1;
	/**
	 * Frame shown when the current drag began or last wrapped; each move adds its step count to
	 * this, not to currentIndex.
	 */
	private int defaultIndex = 0;

	private SurfaceHolder mSurfaceHolder;
	/**
	 * Frame index used by the surface thread and the handler, kept apart from currentIndex, which
	 * drags change.
	 */
	private int currentFrame;

	
	public N2GGestureAnimation(Context context, String path) {
		super(context);
		
		this.mPath = path;
		
		// A clickable View makes super.onTouchEvent return true, so this view keeps receiving the
		// move and up events after a down.
		setClickable(true);

		arrSource = new ArrayList<String>();
		arrBitmap = new ArrayList<Bitmap>();
		
		setBackgroundImage(null);
		
		// The framework calls this listener before onTouchEvent; returning false lets onTouchEvent
		// still run for every event.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isGesture = true;
				return false;
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			// The layout params size overrides whatever the superclass measured, unless it is
			// MATCH_PARENT or WRAP_CONTENT. changeBackground fits the first frame to this size.
			setMeasuredDimension(params.width < 0 ? getMeasuredWidth() : params.width, params.height < 0 ? getMeasuredHeight() : params.height);
			mWidth = getMeasuredWidth();
			mHeight = getMeasuredHeight();
			
			// One frame step is a third of the size shared by each frame, e.g. width 900 and 30
			// frames give 900/30 = 30, then 30/3 = 10 pixels per frame.
			int imgCount = arrBitmap.size();
			if (imgCount > 0) {
				if (isVertical) {
					range = (mHeight/imgCount)/3;
				} else {
					range = (mWidth/imgCount)/3;
				}
				Log.e("n2g_hp", "range:" + range);
			}
		}
	}
	
	@Override
	public String getIndex() {
		return index;
	}

	@Override
	public int getItemCount() {
		return itemCount;
	}

	@Override
	public String getItemName() {
		return itemName;
	}

	@Override
	public String getItemExtension() {
		return itemExtension;
	}

	@Override
	public boolean isHidden() {
		return isHidden;
	}

	@Override
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
		// Passing false only stores the flag and leaves visibility as it is.
		if (isHidden) {
			setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setIndex(String index) {
		this.index = index;
	}
	
	@Override
	public void requestAllowInterceptTouchEvent() {
	}

	@Override
	public void passingTouchEventToParent(ViewParent parent) {
		N2GUtils.passingTouchEventToParent(parent);
	}

	@Override
	public void setItemCount(int count) {
		this.itemCount = count;
		// Each of the three setters calls makeSource, so the path list gets built whichever of
		// them is called last.
		makeSource();
	}
	
	@Override
	public void setItemName(String name) {
		this.itemName = name;
		makeSource();
	}

	@Override
	public void setItemExtension(String extension) {
		this.itemExtension = extension;
		makeSource();
	}

	@Override
	public void startOperation() {
	}

	@Override
	public void stopOperation() {
	}

	@Override
	public void setVerticalDirection(boolean isVerticalDirection) {
		this.isVertical = isVerticalDirection;
	}

	@Override
	public boolean isVerticalDirection() {
		return isVertical;
	}

	@Override
	public void setRotation(boolean isRotated) {
		this.isRotated = isRotated;
	}

	@Override
	public boolean isRotated() {
		return isRotated;
	}

	@Override
	public void setStartFrame(int index) {
		this.currentIndex = this.startFrame = index - 1;	// 리스트에 넣을 때. 이미 0번부터 시작하므로 1을 빼준다.
	}

	@Override
	public int getStartFrame() {
		return startFrame;
	}

	private void makeSource() {
		// Files are numbered from 1, so with name img, extension png and count 3 the paths end in
		// resources/img1.png to img3.png; a missing file is skipped, so the list can be shorter
		// than itemCount.
		if (itemCount > 0 && itemName != null && itemExtension != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < itemCount; i++) {
				sb.setLength(0);
				sb.append(mPath);
				sb.append("/resources/");
				sb.append(itemName);
				sb.append(i + 1);
				sb.append(".");
				sb.append(itemExtension);
				File file = new File(sb.toString());
				if ( file.exists() ) {
					arrSource.add(file.getAbsolutePath());
				}
			}
			if (currentIndex == -1) {
				// With 9 files found this starts on index 4, the middle frame.
				currentIndex = arrSource.size()/2;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ViewGroup parent = (ViewGroup)getParent();
		// Stops the parent from taking over the stream, so the drag stays with this view.
		parent.requestDisallowInterceptTouchEvent(true);
		boolean ret = false;		
		
		// Gestures with two or more fingers go to the parent and this view returns false.
		if(event.getPointerCount() > 1){
			passingTouchEventToParent(getParent());
			
		} else{
			if(range == -1 || range == 0){
				return super.onTouchEvent(event);
			} else{
				int action = event.getAction();
				switch(action){
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					isGesture = false;
					break;
				case MotionEvent.ACTION_DOWN:
					// Each drag starts counting from the frame shown now and from this raw screen
					// position.
					defaultIndex = currentIndex;
					if(isVertical){
						rawY = (int) event.getRawY();
					} else{
						rawX = (int) event.getRawX();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					int gap = 0;
					if(isVertical){
						gap = (int) event.getRawY() - rawY;									// GX. 움직인 길이. 
					} else{
						gap = (int) event.getRawX() - rawX;									// GX. 움직인 길이.
					}
					
					// Without the gesture flag, a drag longer than 20 pixels belongs to the
					// parent.
					if(!isGesture && Math.abs(gap) > 20){
						N2GUtils.passingTouchEventToParent(getParent());
						return false;
					}
					
					// Integer division truncates toward zero: with range 10, a gap of 35 moves 3
					// frames forward and a gap of -35 moves 3 back.
					int value = gap/range;												// 한 프레임의 길이 = 틱(range)
					int index = defaultIndex + value;
					
					// With 30 frames and rotation on, an index of -2 becomes (-2 % 30 + 30) % 30 =
					// 28; with rotation off it stays at 0.
					if(index < 0){
						if(!isRotated){
							index = 0;						// 0 미만으로 가면, 0에서 멈춤.
						} else{
							// In rotate mode the index wraps, however many times round the drag goes,
							// and the anchor point and frame are reset so the next gap is counted
							// from here.
							index = (index % arrBitmap.size() + arrBitmap.size()) % arrBitmap.size();
							if(isVertical){
								rawY = (int) event.getRawY();
							} else{
								rawX = (int) event.getRawX();
							}
							defaultIndex = index;
						}
					} else if(index > arrBitmap.size()-1){
						if(!isRotated){
							// Without rotation the move stops at the last frame.
							index = arrBitmap.size() - 1;
						} else{
							// With 30 frames, an index of 31 becomes 1, and the next gap counts
							// from this new anchor.
							index %= arrBitmap.size();
							if(isVertical){
								rawY = (int) event.getRawY();
							} else{
								rawX = (int) event.getRawX();
							}
							defaultIndex = index;
						}
					}
					 
					currentIndex = index;
					// changeBackground reads currentIndex, so it must be set first.
					changeBackground();
						
					break;
				}
				ret = super.onTouchEvent(event);
			}
		}
		return ret;
	}
	
	@Override
	public void clearImageCache() {
		// Each bitmap is recycled in its own try, so one failure does not stop the rest;
		// afterwards the list is empty and changeBackground needs initImages to run again.
		for (Bitmap bitmap : arrBitmap) {
			try {
				bitmap.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		arrBitmap.clear();		
	}

	/** 이미지로드 Thread 클래스 */
	private class GestureAnimationThread extends Thread {

		@Override
		public void run() {

			// 초기 이미지를 뷰 크기에 맞게 줄인다.
			if (firstBitmap != null) {
				Bitmap originalBitmap = firstBitmap;

				int originWidth = originalBitmap.getWidth();
				int originHeight = originalBitmap.getHeight();

				// The smaller ratio keeps the aspect ratio inside the view, e.g. 1000x500 in
				// 400x400 gives min(0.4, 0.8) = 0.4 and a 400x200 bitmap.
				float scale = Math.min((float) mWidth / originWidth, (float) mHeight / originHeight);

				Bitmap resultBitmap = null;
				int width = (int) (originWidth * scale);
				int height = (int) (originHeight * scale);
				try {
					resultBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, true);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}

				if (resultBitmap != null) {
					firstBitmap.recycle();
					firstBitmap = resultBitmap;
				}
			}

			// 초기 이미지 뿌리기.
			if (firstBitmap != null) {
				Bitmap resizedBitmap = firstBitmap;

				// The scaled first frame is drawn centred; lockCanvas can return null, and then
				// nothing is drawn.
				Canvas canvas = mSurfaceHolder.lockCanvas();
				if (canvas != null) {
					synchronized (mSurfaceHolder) {
						
						int canvasWidth = canvas.getWidth();
						int canvasHeight = canvas.getHeight();
						
						int left = (canvasWidth - resizedBitmap.getWidth()) / 2;
						int top = (canvasHeight - resizedBitmap.getHeight()) / 2;
						
						canvas.drawBitmap(resizedBitmap, left, top, null);
					}
				}
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}

			if (!this.isInterrupted()) {
				int size = arrSource.size();
				for (int i = 0; i < size; i++) {
					try {
						arrBitmap.add(BitmapFactory.decodeFile(arrSource.get(i)));
					} catch (OutOfMemoryError e) {
						// On running out of memory the enclosing zoom view, if found, is told to
						// scale down before decoding again at lower resolution.
						N2GZoomView zoomView = N2GUtils.findN2GZoomView(getParent());
						if (zoomView != null) {
							zoomView.notiScaleDown(N2GGestureAnimation.this);
						}
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							// A sample size of 2 halves each side, a quarter of the pixels; 4
							// below takes a sixteenth.
							options.inSampleSize = 2;
							firstBitmap = BitmapFactory.decodeFile(arrSource.get(i), options);
							arrBitmap.add(firstBitmap);							
						} catch (OutOfMemoryError err) {

							// If even the quarter-size decode fails the frame is left out, so
							// later frames move down one index.
							try{
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = 4;
								firstBitmap = BitmapFactory.decodeFile(arrSource.get(i), options);
								arrBitmap.add(firstBitmap);
							} catch(OutOfMemoryError AlmostDeadException){
								
							} 
							
						}
					}
				}
			}

			// 초기 이미지 뿌리기 끝나면 모든 리스트 로드 완료
			if (!this.isInterrupted()) {
				// Message 0 schedules the first frame step once all frames are in the list.
				frameHandler.sendEmptyMessage(0);
			}

			// 프레임 재생 처리
			while (!this.isInterrupted()) {
				try {
					Canvas canvas = mSurfaceHolder.lockCanvas();
					if (canvas != null) {
						synchronized (mSurfaceHolder) {
							
							// Clears the canvas to transparent so the last frame does not show
							// through.
							canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

							// A frame counter past the end of the list starts again at 0.
							if (arrBitmap.size() > currentFrame) {
								Bitmap resizedBitmap = arrBitmap.get(currentFrame);
								if (resizedBitmap != null) {
									// The frame is stretched to the layout params size, which here
									// must be RelativeLayout params.
									RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) getLayoutParams();
									
									Rect src = new Rect(0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());
									Rect dst = new Rect(0, 0, llp.width, llp.height);

									canvas.drawBitmap(resizedBitmap, src, dst, null);

								}
							} else {
								currentFrame = 0;
							}									
						}

					}
					try{
						mSurfaceHolder.unlockCanvasAndPost(canvas);	
					} catch (Exception e){
						e.printStackTrace();
						mSurfaceHolder.unlockCanvasAndPost(canvas);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/** frame Animation을 실행하기 위한 핸들러 */
	private Handler frameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				// Removing pending steps first means repeated message 0 leaves only one step
				// waiting.
				removeMessages(1);
				sendEmptyMessageDelayed(1, 200);
				break;
			// Each message 1 moves one frame; nothing here sends message 1 again.
			case 1:
				if (arrBitmap.size() > 0) {
					playFrame();
				}
				break;
			}
		}
	};

	/** 다음 프레임으로 넘긴다. */
	private void playFrame() {
		// Wraps round, e.g. frame 29 of 30 goes to 0; the handler checks the list is non-empty so
		// this never divides by zero.
		currentFrame = (currentFrame + 1) % arrBitmap.size();
	}
	
	/**
	 * Decodes every path in order with the same fallback to smaller sample sizes as the thread; at
	 * least one bitmap must decode, since the first becomes the background.
	 */
	void initImages() {
		int size = arrSource.size();
		for (int i = 0; i < size; i++) {
			try {
				arrBitmap.add(BitmapFactory.decodeFile(arrSource.get(i)));
			} catch (OutOfMemoryError e) {
				N2GZoomView zoomView = N2GUtils.findN2GZoomView(getParent());
				if (zoomView != null) {
					zoomView.notiScaleDown(this);
				}
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					firstBitmap = BitmapFactory.decodeFile(arrSource.get(i), options);
					arrBitmap.add(firstBitmap);							
				} catch (OutOfMemoryError err) {
					try{
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 4;
						firstBitmap = BitmapFactory.decodeFile(arrSource.get(i), options);
						arrBitmap.add(firstBitmap);
					} catch(OutOfMemoryError AlmostDeadException){
						
					} 
					
				}
			}
		}
		setBackgroundImage(new BitmapDrawable(getResources(), arrBitmap.get(0)));
	}
	
	/**
	 * Refits firstBitmap to the measured size, then shows the frame at currentIndex, which must be
	 * a valid index into the bitmap list.
	 */
	public void changeBackground() {
		Log.e("n2g_hp", "changeBackground:");
		
		// The size is known once the view has been measured.
		if (firstBitmap != null && mWidth > 0 && mHeight > 0) {

			Bitmap originalBitmap = firstBitmap;
			
			// Measure size
			int originWidth = originalBitmap.getWidth();
			int originHeight = originalBitmap.getHeight();
			
			// Calculate the max changed size.
			float scaleWidth = (float) mWidth / originWidth;
			float scaleHeight = (float) mHeight / originHeight;
			// E.g. a 1000x500 bitmap in a 400x400 view gives min(0.4, 0.8) = 0.4 and 400x200.
			float scale = Math.min(scaleWidth, scaleHeight);
			
			int width = (int) (originWidth * scale);
			int height = (int) (originHeight * scale);

			
			Bitmap resultBitmap = null;
			try {
				// Unfiltered scaling is used here, unlike the thread, which filters.
				resultBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, false);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			
			if (resultBitmap != null) {
				// The frame list may still hold the bitmap it was made from, and shows it.
				if (resultBitmap != firstBitmap && !arrBitmap.contains(firstBitmap))
					firstBitmap.recycle();
				firstBitmap = resultBitmap;
			}
		}
		setBackgroundImage(new BitmapDrawable(getResources(), arrBitmap.get(currentIndex)));
	}
	void setBackgroundImage(Drawable mDrawable) {
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (android_ver >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(mDrawable);
		} else {
			setBackgroundDrawable(mDrawable);
		}
	}
}
