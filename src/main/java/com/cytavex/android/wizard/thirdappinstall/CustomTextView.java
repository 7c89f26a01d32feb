package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of an app row.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
