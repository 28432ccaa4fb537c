/*
 * A TextView whose text, colors and centering are all fixed in the constructor; only its size is
 * left to the caller.
 */
package com.Fenravo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The close control of the full-screen ad: a plain placeholder, a solid amber square with the
 * word "Close" on it, readable over the dimmed background.
 */
public class CancelView extends TextView {
	public CancelView(Context context) {
		super(context);
		setText("Close");
		setTextSize(12);
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFFFB300);
	}

	/**
	 * Both values go to TextView.setWidth and setHeight, which take pixels and fix the view at
	 * exactly that size.
	 */
	public void setSize(int width, int height) {
		setWidth(width);
		setHeight(height);
	}
}
