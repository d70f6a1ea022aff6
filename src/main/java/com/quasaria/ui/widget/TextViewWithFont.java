/*
 * Gives every such text view one typeface, loaded from the app's assets the first time it is
 * needed and then shared through a static field.
 */
package com.quasaria.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's font, a file in assets.
 */
public class TextViewWithFont extends TextView {

	static final String FONT = "fonts/DejaVuSans.ttf";

	private static Typeface sTypeface;

	public TextViewWithFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(getFont(context));
	}

	/**
	 * Later calls return the cached typeface, whatever context they pass.
	 */
	static Typeface getFont(Context context) {
		if (sTypeface == null)
			sTypeface = Typeface.createFromAsset(context.getAssets(), FONT);
		return sTypeface;
	}
}
