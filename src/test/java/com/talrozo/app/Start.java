/*
 * Prints the home screen instead of asserting anything. It launches the launcher activity against
 * the stub server and lists the tab strip text. Then, for each adapter page, it waits until the
 * fragment has a view and no visible progressLoader, and prints that page's texts.
 */
package com.talrozo.app;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talrozo.app.ui.SwipeyTabsPagerAdapter;

import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * Starts the app as a launcher does, under Robolectric against the shop server replacement, and
 * prints what the home screen shows, tab by tab. Run it with the README's start command.
 */
public class Start extends ShopTestCase {

	@Test
	public void start() throws Exception {
		Activity home = launch();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pagerHome);
		final SwipeyTabsPagerAdapter adapter = (SwipeyTabsPagerAdapter) pager.getAdapter();
		System.out.println("Started " + home.getLocalClassName() + " against " + server.getBaseUrl());
		System.out.print("Tabs:\n" + texts(home.findViewById(R.id.swipeytabs)));
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// A page without any progressLoader counts as ready as soon as its view exists.
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					View page = adapter.getItem(position).getView();
					return page != null && (page.findViewById(R.id.progressLoader) == null
							|| page.findViewById(R.id.progressLoader).getVisibility() != View.VISIBLE);
				}
			});
			System.out.print("=== Tab " + (i + 1) + "\n" + texts(adapter.getItem(i).getView()));
		}
	}
}
