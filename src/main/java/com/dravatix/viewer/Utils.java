package com.dravatix.viewer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class Utils {

	public static int convertDpToPixel(int dp, Context context) {
		// Rounds half up: 3 dp at density 1.5 is 4.5, which gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Shows the image file at path; a null path or a file that can't be decoded clears the view,
	 * so a recycled view does not keep another item's image.
	 */
	public static void setImageByPath(ImageView imageView, String path) {
		imageView.setImageBitmap(path == null ? null : BitmapFactory.decodeFile(path));
	}
}
