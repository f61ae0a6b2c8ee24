/*
 * Wraps a no-argument callback as a ClickableSpan, so a stretch of text can run it when tapped
 * without the callback seeing the widget.
 */
package com.talrozo.app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span that hands a tap on its text to an OnClickListener.
 */
public class ClickSpan extends ClickableSpan {

	private OnClickListener mListener;

	public ClickSpan(OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View widget) {
		// With a null listener a tap does nothing.
		if (mListener != null) {
			mListener.onClick();
		}
	}

	public interface OnClickListener {
		void onClick();
	}
}
