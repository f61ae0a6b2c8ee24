/*
 * A ViewPager that, when scroll intercept is enabled, does not take over touches landing inside
 * any registered child view, so that child can handle its own scrolling. When intercept is
 * disabled, it behaves as a plain ViewPager. Children are registered by id and looked up again on
 * every intercept check.
 */
package com.talrozo.app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MakeScrollNiceViewPager extends ViewPager {
	public final String TAG = MakeScrollNiceViewPager.class.getSimpleName();

	private ArrayList<Integer>	arrChildIds	= new ArrayList<Integer>();
	protected boolean			scrollInterceptEnabled;

	public MakeScrollNiceViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scrollInterceptEnabled = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean out = false;
		if (!this.scrollInterceptEnabled)
			out = super.onInterceptTouchEvent(event);
		else {
			// Touches inside a registered child are left to that child
			boolean isChild = false;
			if (arrChildIds.size() > 0) {
				for (int i = 0; i < arrChildIds.size(); i++) {
					int childId = arrChildIds.get(i);
					View scroll = this.findViewById(childId);
					if (scroll != null) {
						// The child's bounds in this pager's coordinates, wherever it is nested
						Rect rect = new Rect();
						scroll.getDrawingRect(rect);
						offsetDescendantRectToMyCoords(scroll, rect);
						// Event coordinates are relative to this view, while the offset rect is in
						// its scrolled content space, so the pager's scroll offset is added before
						// testing.
						if (rect.contains((int) event.getX() + getScrollX(), (int) event.getY() + getScrollY())) {
							isChild = true;
						}
					}
					if (isChild)
						return false;
				}
			}
			out = super.onInterceptTouchEvent(event);
		}
		return out;
	}

	public void setScrollIntercept(boolean enabled) {
		scrollInterceptEnabled = enabled;
	}

	public void addChildId(int id) {
		arrChildIds.add(id);
	}

	public void removeChildId(int id) {
		// Boxing to Integer selects remove(Object), which deletes the first matching id instead of
		// the element at index id.
		arrChildIds.remove((Integer) id);
	}
}
