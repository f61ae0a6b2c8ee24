/*
 * A TextView with only the XML-inflation constructor and no behaviour of its own.
 */
package com.talrozo.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView of a tab in the home screen's SwipeyTabs strip.
 */
public class TextViewPlus extends TextView {

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
