/*
 * Lays out one child tab per pager page and places each tab from the current page index and the
 * pager's scroll fraction, both kept in two fields that the page-change callbacks update.
 * onPageScrolled moves tabs in place, while onPageSelected recolours them and requests a layout;
 * onLayout and updateTabPositions both ask getTabLeft for each tab's left edge. onDraw then paints
 * a bar across the bottom and an indicator under the tab at the current index. setAdapter adds the
 * tabs, but the strip follows scrolling only once it is also registered as the pager's listener.
 */
package com.talrozo.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.talrozo.app.R;

/**
 * The home screen's tab strip. It shows the current page's tab in the middle, its neighbours at
 * the left and right edges, follows the pager while it scrolls and marks the current tab with
 * the selected text colour and an indicator on the bottom bar.
 */
public class SwipeyTabs extends ViewGroup implements ViewPager.OnPageChangeListener {

	/**
	 * Page at the left of the current scroll; together with mOffset, from 0 up to below 1, it
	 * places the strip between that page and the next.
	 */
	private int mCurrentPos = 0;
	private float mOffset = 0;

	private int mBottomBarColor;
	private int mTextColorSel;
	private int mTextColorDel;
	private int mBottomBarHeight;
	private int mTabIndicatorHeight;
	private final Paint mPaint = new Paint();

	public SwipeyTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The colour and size defaults apply when the layout leaves an attribute unset; the
		// heights are in pixels.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeyTabs);
		mBottomBarColor = a.getColor(R.styleable.SwipeyTabs_bottomBarColor, 0xff5ea41f);
		mTextColorSel = a.getColor(R.styleable.SwipeyTabs_txtColorSel, 0xff5ea41f);
		mTextColorDel = a.getColor(R.styleable.SwipeyTabs_txtColorDel, 0xff888888);
		mBottomBarHeight = a.getDimensionPixelSize(R.styleable.SwipeyTabs_bottomBarHeight, 2);
		mTabIndicatorHeight = a.getDimensionPixelSize(R.styleable.SwipeyTabs_tabIndicatorHeight, 4);
		a.recycle();
		// A ViewGroup skips onDraw unless this is cleared, and the bottom bar and indicator are
		// drawn there.
		setWillNotDraw(false);
	}

	/**
	 * Adds a tab from the adapter for every page and starts at the pager's current page.
	 */
	public void setAdapter(SwipeyTabsAdapter adapter, ViewPager pager) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getTab(i, this));
		}
		// Sets the colours and start position for the pager's current page, so the strip is right
		// before any page callback arrives.
		onPageSelected(pager.getCurrentItem());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Unspecified specs let each tab take its natural width, which getTabLeftAt uses to
			// centre it or pin it to an edge.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = Math.max(height, child.getMeasuredHeight());
		}
		// Leaves room below the tallest tab for whichever is taller, the bar or the indicator,
		// since both are drawn up from the bottom.
		height += Math.max(mBottomBarHeight, mTabIndicatorHeight) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = getTabLeft(i);
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
	}

	/**
	 * The left edge of a tab: centred when it is the current one, at the left or right edge when
	 * it is a neighbour and out of sight beyond them, moving in between while the pager scrolls.
	 */
	private int getTabLeft(int index) {
		// pos is the tab's place relative to the strip; the result blends the slots of the two
		// whole places around it. Example: width 480, tab width 100, mCurrentPos 2, mOffset 0.25
		// and index 3 give pos 0.75, lower 0 and fraction 0.75, so the left is 190 × 0.25 + 380 ×
		// 0.75 = 332.5, rounded to 333.
		float pos = index - mCurrentPos - mOffset;
		int lower = (int) Math.floor(pos);
		float fraction = pos - lower;
		return Math.round(getTabLeftAt(index, lower) * (1 - fraction) + getTabLeftAt(index, lower + 1) * fraction);
	}

	private int getTabLeftAt(int index, int pos) {
		int width = getWidth();
		int tabWidth = getChildAt(index).getMeasuredWidth();
		if (pos == 0) {
			return (width - tabWidth) / 2;
		} else if (pos == -1) {
			return 0;
		} else if (pos == 1) {
			return width - tabWidth;
		}
		// Tabs two or more places away sit just beyond an edge, fully out of sight.
		return pos < 0 ? -tabWidth : width;
	}

	/**
	 * Moves every tab to its place for the current page, sliding it there when animate is set.
	 */
	public void updateTabPositions(boolean animate) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = getTabLeft(i);
			if (animate && left != child.getLeft()) {
				// The child is laid out at its new place at once; the animation starts at the old
				// offset and slides to zero over 200 ms.
				TranslateAnimation slide = new TranslateAnimation(child.getLeft() - left, 0, 0, 0);
				slide.setDuration(200);
				child.startAnimation(slide);
			}
			child.layout(left, child.getTop(), left + child.getMeasuredWidth(), child.getBottom());
		}
		// Redraws so the indicator follows the current tab's new bounds.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(mBottomBarColor);
		canvas.drawRect(0, getHeight() - mBottomBarHeight, getWidth(), getHeight(), mPaint);
		// Guards against an empty strip or a page index past the last tab.
		if (mCurrentPos < getChildCount()) {
			View current = getChildAt(mCurrentPos);
			canvas.drawRect(current.getLeft(), getHeight() - mTabIndicatorHeight, current.getRight(), getHeight(), mPaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Only moves the tabs; their colours change in onPageSelected.
		mCurrentPos = position;
		mOffset = positionOffset;
		updateTabPositions(false);
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPos = position;
		mOffset = 0;
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == position ? mTextColorSel : mTextColorDel);
		}
		// A new layout lets onLayout put each tab at its slot for this page with zero offset.
		requestLayout();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
