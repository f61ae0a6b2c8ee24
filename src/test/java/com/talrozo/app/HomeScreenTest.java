package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeScreenTest extends ShopTestCase {

	@Test
	public void launcherOpensTheHomeScreenWithFiveTabsForAVisitor() throws Exception {
		Activity home = launch();
		assertTrue(home instanceof HomeScreenActivity);
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.swipeytabs);
		assertEquals("Categories\nFeatured\nBest Sellers\nSpecials\nJoin Now\n", texts(tabs));

		tabs.getChildAt(2).performClick();
		assertEquals(2, ((ViewPager) home.findViewById(R.id.pagerHome)).getCurrentItem());
	}

	@Test
	public void aMemberGetsFourTabs() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(LBApplication.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(LBApplication.PREF_CUSTOMER_GUID, "3f6c2a9e-0b1d-4c5e-9a7f-1e2d3c4b5a61")
				.putInt(LBApplication.PREF_MEMBER, LBApplication.getEncryptedIsMember(true)).commit();

		Activity home = launch();
		assertEquals("Categories\nFeatured\nBest Sellers\nSpecials\n", texts(home.findViewById(R.id.swipeytabs)));
	}
}
