/*
 * A TextView set up from string attributes. Colors are parsed with Color.parseColor, a font file
 * path creates a typeface that setFontStyle reuses, and alignment codes map to gravity. Its
 * IN2GView methods do nothing.
 */
package com.dravatix.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewParent;
import android.widget.TextView;

public class N2GTextView extends TextView implements IN2GView {
    /**
     * Typeface kept for setFontStyle; it stays null until setFont runs.
     */
    private Typeface tf = null;

	public N2GTextView(Context context) {
		super(context);
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public void setHidden(boolean isHidden) {

	}

	@Override
	public String getIndex() {
		return null;
	}

	@Override
	public void setIndex(String index) {

	}

	@Override
	public void startOperation() {

	}

	@Override
	public void stopOperation() {

	}

	@Override
	public void requestAllowInterceptTouchEvent() {

	}

	@Override
	public void passingTouchEventToParent(ViewParent viewParent) {

	}

	public void setBgColor(String bgColor) {
		setBackgroundColor(Color.parseColor(bgColor));
	}

	public void setFont(String font) {

        // For system font only tf is stored, and the view's typeface does not change until
        // setFontStyle applies it.
        if ("system font".equals(font)) {
            tf = Typeface.DEFAULT;
        } else {
            tf = Typeface.createFromFile(font);
            setTypeface(tf);
        }
	}

	public void setFontStyle(String fontStyle) {
        // Only bold and italic are applied; any other value leaves the typeface as it is.
        if ("bold".equals(fontStyle)) {
            setTypeface(tf, Typeface.BOLD);
        } else if ("italic".equals(fontStyle)) {
            setTypeface(tf, Typeface.ITALIC);
        }
	}

	public void setFontColor(String fontColor) {
		setTextColor(Color.parseColor(fontColor));
	}

	public void setFontSize(int fontSize) {
		// TextView.setTextSize(float) treats the number as scaled pixels (sp).
		setTextSize(fontSize);
	}
	

	@Override
	public void setTextAlignment(int textAlignment) {
		// The int is read as 0 left, 1 centered, 2 right. Any other value leaves gravity
		// unchanged, and View's own text alignment is never set.
		switch (textAlignment) {
		case 0: // 左
			setGravity(Gravity.LEFT);
			break;
		case 1: // 中
			setGravity(Gravity.CENTER_HORIZONTAL);
			break;
		case 2: // 右
			setGravity(Gravity.RIGHT);
			break;
		}
	}
}
