/*
 * Shows a numbered series of image files as a vertically paged ListView, one full-size row per
 * image. The three item setters feed makeAdapter, which builds file paths once count, name and
 * extension are all set; the inner adapter decodes each file when its row is drawn. onTouchEvent
 * claims single-finger vertical drags, hands mostly horizontal or multi-finger gestures to the
 * parent, and on release snaps to the nearest page and tells a sibling page control found by
 * startOperation. onMeasure and the adapter both size rows from the gallery's own layout params,
 * so those must hold pixel sizes.
 */
package com.dravatix.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dravatix.sdk.N2GUtils;

import java.util.ArrayList;

public class N2GVerticalGallery extends ListView implements IN2GAdapterView {
	private static int REACH_NONE = 0;
	private static int REACH_LEFT_EDGE = 16;
	private static int REACH_RIGHT_EDGE = 1;
	
	private N2GGalleryAdapter mAdapter;
	private N2GPageControlView pageControlView;
	private String mPath;
	private String index;
	private int itemCount = 0;
	private String itemName;
	private String itemExtension;
	private float mDistanceX;
	private boolean interceptMotion;
	private float mDeceleration;
	private GestureDetector mDetector;
	private int mPosition = REACH_NONE;
	private int rawX;
	private int rawY;
	private boolean isFirstMotion = true;
	private boolean isHidden;
	
	public N2GVerticalGallery(Context context, String path) {
		super(context);
		this.mPath = path;
		// No divider, transparent cache hint and transparent selector let the pages sit flush with
		// no tap highlight.
		setDividerHeight(0);
		setCacheColorHint(0);
		setSelector(android.R.color.transparent);
		
		// The detector is fed every single-finger event near the end of onTouchEvent.
		mDetector = N2GUtils.makeGestureDetector(this);
		
		// Based on the screen density
		float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
		// ppi is density times 160, so a density of 2.0 gives 320 and scales mDeceleration with
		// it.
		mDeceleration = 849.3932f * ppi * ViewConfiguration.getScrollFriction();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams != null) {
			// The measured size is forced to the layout params, unless they are MATCH_PARENT or
			// WRAP_CONTENT; the rows below still rely on explicit pixel width and height.
			setMeasuredDimension(layoutParams.width < 0 ? getMeasuredWidth() : layoutParams.width, layoutParams.height < 0 ? getMeasuredHeight() : layoutParams.height);
		}
		
		// Every row is measured and resized to the gallery's layout size, so each row fills
		// exactly one page.
		int childCount = this.getChildCount();
		if( childCount > 0 ) {
			for( int i=0; i<childCount; i++ ) {
				View v = this.getChildAt(i);
				v.measure(layoutParams.width, layoutParams.height);
				v.setLayoutParams(new AbsListView.LayoutParams(layoutParams.width, layoutParams.height));
			}
		}
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		super.setLayoutParams(layoutParams);
		// getView reads the gallery's layout params, so rebuilding the rows applies the new size
		// to each image.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean isHidden() {
		return isHidden;
	}

	@Override
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
		// Clearing the flag leaves the visibility as it is.
		if (isHidden) {
			setVisibility(INVISIBLE);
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
		// The sibling is looked up only while none is cached, and index must already be set; if
		// several siblings target this index, the last one in child order is kept.
		if (pageControlView == null){
			ViewGroup parent = (ViewGroup) getParent();
			if (parent != null) {
				for (int i=0; i<parent.getChildCount(); i++) {
					if (parent.getChildAt(i) instanceof N2GPageControlView) {
						if (index != null && index.equals(((N2GPageControlView)parent.getChildAt(i)).getTarget())) {
							pageControlView = (N2GPageControlView) parent.getChildAt(i);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void stopOperation() {
	}
	
	@Override
	public void setItemCount( int count ) {
		this.itemCount = count;
		// Each of the three setters rebuilds, so they may be called in any order; the adapter
		// appears only once all three are set.
		makeAdapter();
	}
	
	@Override
	public int getItemCount() {
		return this.itemCount;
	}
	
	@Override
	public void setItemName( String name ) {
		this.itemName = name;
		makeAdapter();
	}
	
	@Override
	public String getItemName() {
		return this.itemName;
	}
	
	@Override
	public void setItemExtension( String extension ) {
		this.itemExtension = extension;
		makeAdapter();
	}
	
	@Override
	public String getItemExtension() {
		return this.itemExtension;
	}
	
	private void makeAdapter() {
		// If any of the three inputs is missing, the previous adapter, if any, stays in place.
		if( itemCount > 0 && this.itemName != null && this.itemExtension != null ) {
			StringBuilder sb = new StringBuilder();
			ArrayList<String> arrSource = new ArrayList<String>();
			for( int i=0; i<itemCount; i++ ) {
				sb.setLength( 0 );
				sb.append( mPath );
				sb.append( "/resources/" );
				sb.append( itemName );
				// File numbers start at 1: a count of 3 with name "page" and extension "png" gives
				// page1.png, page2.png and page3.png under mPath/resources.
				sb.append( (i+1) );
				sb.append( "." );
				sb.append( itemExtension );
				arrSource.add( sb.toString() );
			}
			
			mAdapter = new N2GGalleryAdapter( getContext(), arrSource );
			setAdapter( mAdapter );
		}
	}
	
	private class N2GGalleryAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<String> arrSource;
		
		public N2GGalleryAdapter(Context context, ArrayList<String> urls) {
			mContext = context;
			this.arrSource = urls;
		}

		public int getCount() {
			return arrSource.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
		    // Rows are recycled by the ListView, and the file is decoded again each time a row is
		    // shown, with no cache.
		    if (convertView == null) { // if it's not recycled, create a new one
		        imageView = new ImageView(mContext);
		    } else {
		        imageView = (ImageView) convertView;
		    }
		    
		    Bitmap resBitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			try {
				// The first attempt decodes at full size; a missing or unreadable file yields null
				// rather than an exception.
				resBitmap = BitmapFactory.decodeFile(arrSource.get(position));
			} catch (OutOfMemoryError e) {
				// Out of memory: ask the zoom view to scale down, then retry with subsampling
				N2GZoomView n2gZoomView = N2GUtils.findN2GZoomView(N2GVerticalGallery.this.getParent());
				if (n2gZoomView != null) {
					n2gZoomView.notiScaleDown(N2GVerticalGallery.this);
				}
				
				try {
					// A sample size of 2 halves each dimension (a quarter of the pixels) and 4
					// quarters it (a sixteenth); if both fail the row is left empty.
					options.inSampleSize = 2;
					resBitmap = BitmapFactory.decodeFile(arrSource.get(position), options);
				} catch (OutOfMemoryError e2) {
					try {
						options.inSampleSize = 4;
						resBitmap = BitmapFactory.decodeFile(arrSource.get(position), options);
					} catch (OutOfMemoryError e3) {
					}
				}
			}
			
			imageView.setScaleType( ImageView.ScaleType.FIT_XY );
			if (resBitmap != null) {
				imageView.setImageBitmap(resBitmap);
			} else {
				// A recycled row must not keep the previous page's picture.
				imageView.setImageDrawable(null);
			}
			// The gallery must sit in a RelativeLayout, otherwise this cast throws
			// ClassCastException.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) N2GVerticalGallery.this.getLayoutParams();
			imageView.setLayoutParams(new AbsListView.LayoutParams(layoutParams.width, layoutParams.height));
			return imageView;
		}
	}

	public boolean onInterceptTouchEvent( MotionEvent ev ) {
		boolean ret = super.onInterceptTouchEvent( ev );
		// Intercepts only when the ListView would and interception has been re-allowed through
		// requestAllowInterceptTouchEvent.
		return interceptMotion && ret;
	}
	
	@Override
	public void requestDisallowInterceptTouchEvent( boolean disallowIntercept ) {
		super.requestDisallowInterceptTouchEvent( disallowIntercept );
		
		if( disallowIntercept ) {
			// Passing false leaves the flag alone; only requestAllowInterceptTouchEvent sets it
			// back to true.
			interceptMotion = false;
		}
	}
	
	@Override
	public void requestAllowInterceptTouchEvent() {
		interceptMotion = true;
	}

	@Override
	public void passingTouchEventToParent(ViewParent view) {
		N2GUtils.passingTouchEventToParent(view);
	}

	public boolean onTouchEvent( MotionEvent event ) {
		boolean retValue = false;
		
		// Returning false here also keeps the ListView and the gesture detector from seeing the
		// event.
		if( event.getPointerCount() > 1 || mAdapter == null ) {
			passingTouchEventToParent(getParent());
			return retValue;
		}
		
		// finger must be on one touch 
		int mPosition = 0;
		// Besides clearing interceptMotion, the super call passes the request up so ancestors stop
		// intercepting this gesture.
		requestDisallowInterceptTouchEvent( true );
		switch( event.getAction() ) {
		case MotionEvent.ACTION_DOWN:
			isFirstMotion = true;
			rawX = (int) event.getRawX();
			rawY = (int) event.getRawY();
			break;
			
		case MotionEvent.ACTION_UP:
			// With a height of 800, a first row whose bottom is at 350 is mostly scrolled off, so
			// the list snaps to the next row; a bottom at 500 keeps the current row. On the last
			// row it wraps to row 0. This needs at least one child row.
			if (getChildAt(0).getBottom() <= getHeight() / 2) {
				if (getFirstVisiblePosition() < getCount() - 1) {
					mPosition = getFirstVisiblePosition() + 1;
				} else {
					mPosition = 0;
				}
			} else if (getChildAt(0).getBottom() > getHeight() / 2) {
				mPosition = getFirstVisiblePosition();
			}
			smoothScrollToPosition(mPosition);
			
			if (pageControlView != null) {
				pageControlView.select(mPosition);
			}
			
		// ACTION_UP has no break and runs on into this case, which resets the first-move flag.
		case MotionEvent.ACTION_CANCEL:
			isFirstMotion = true;
			break;
			
		case MotionEvent.ACTION_MOVE:
			// The first move re-takes the start point, replacing the one recorded on ACTION_DOWN.
			if (isFirstMotion) {
				rawX = (int) event.getRawX();
				rawY = (int) event.getRawY();
				isFirstMotion = false;
			} else {
				int nowX = (int) event.getRawX();
				int nowY = (int) event.getRawY();
				int diffX = nowX - rawX;
				int diffY = nowY - rawY;
				int X = Math.abs( diffX );
				int Y = Math.abs( diffY );
				
				// Mostly horizontal movement is handed to the parent
				if (X > Y + 30) {
					passingTouchEventToParent(getParent());
					return false;
				}
				
				isFirstMotion = false;
			}
			break;
		}
		
		mDetector.onTouchEvent(event );
		retValue = super.onTouchEvent( event );
		return retValue;
	}

}
