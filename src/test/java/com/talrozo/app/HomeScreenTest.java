/*
 * Checks how the home screen starts. A visitor sees five swipe tabs and a member sees four.
 * Tapping a tab moves the pager to that page. With scroll intercept switched on, the pager leaves
 * a horizontal drag over a featured row to the row. Each test launches through the shared base
 * class and then reads views by id.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talrozo.app.ui.MakeScrollNiceViewPager;
import com.talrozo.app.ui.SwipeyTabsPagerAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeScreenTest extends ShopTestCase {

	@Test
	public void launcherOpensTheHomeScreenWithFiveTabsForAVisitor() throws Exception {
		Activity home = launch();
		assertTrue(home instanceof HomeScreenActivity);
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.swipeytabs);
		// The expected string has each tab title followed by a newline, in the same left-to-right
		// order as the pager's pages.
		assertEquals("Categories\nFeatured\nBest Sellers\nSpecials\nJoin Now\n", texts(tabs));

		// The third child of the tab strip is Best Sellers, and clicking it must select pager item
		// 2, so tab order and page order must stay aligned.
		tabs.getChildAt(2).performClick();
		assertEquals(2, ((ViewPager) home.findViewById(R.id.pagerHome)).getCurrentItem());
	}

	@Test
	public void aMemberGetsFourTabs() throws Exception {
		// commit() writes synchronously, so the customer id and member flag are stored before
		// launch reads them. The flag is stored as the value getEncryptedIsMember(true) returns,
		// not as a plain boolean.
		RuntimeEnvironment.getApplication().getSharedPreferences(LBApplication.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(LBApplication.PREF_CUSTOMER_GUID, "3f6c2a9e-0b1d-4c5e-9a7f-1e2d3c4b5a61")
				.putInt(LBApplication.PREF_MEMBER, LBApplication.getEncryptedIsMember(true)).commit();

		Activity home = launch();
		assertEquals("Categories\nFeatured\nBest Sellers\nSpecials\n", texts(home.findViewById(R.id.swipeytabs)));
	}

	@Test
	public void aSwipeAlongAFeaturedRowIsLeftToTheRowWhenThePagerLetsRowsScroll() throws Exception {
		Activity home = launch();
		MakeScrollNiceViewPager pager = (MakeScrollNiceViewPager) home.findViewById(R.id.pagerHome);
		// Passing false jumps straight to Featured without a smooth scroll, so the page is current
		// at once.
		pager.setCurrentItem(1, false);
		final ViewGroup rows = (ViewGroup) ((SwipeyTabsPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.layoutMainContent);
		// The touch coordinates below come from layout, so this waits until all six rows exist and
		// the last one has a measured height.
		waitUntil(() -> rows.getChildCount() == 6 && rows.getChildAt(5).getHeight() > 0);
		pager.setScrollIntercept(true);

		// The touch is aimed at the parent of the row container, which is the view that holds the
		// whole row on screen.
		View row = (View) rows.getChildAt(2).findViewById(R.id.layoutFeaturedRowContainer).getParent();
		int[] rowAt = new int[2];
		int[] pagerAt = new int[2];
		row.getLocationInWindow(rowAt);
		pager.getLocationInWindow(pagerAt);
		// Converts window coordinates to coordinates relative to the pager, 20 px in from the
		// row's left edge and halfway down it. For example, a row at window y 400 with height 200
		// and a pager at y 100 gives (20, 400).
		float x = rowAt[0] - pagerAt[0] + 20;
		float y = rowAt[1] - pagerAt[1] + row.getHeight() / 2f;
		// A down event followed 50 ms later by a move 100 px to the right: false from both calls
		// means the pager never claims the drag.
		assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
		assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x + 100, y, 0)));
	}
}
