package com.quasaria.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText in the app's font, the same one TextViewWithFont uses.
 */
public class EditTextWithFont extends EditText {

	public EditTextWithFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(TextViewWithFont.getFont(context));
	}
}
