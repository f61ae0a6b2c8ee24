/*
 * Exercises each home tab's page: the category tree, the featured rows, the best-seller pager, the
 * specials groups and the join page. It also covers loads that are interrupted by stop, restart,
 * recreate or a lost connection. hold and release swap Robolectric's paused AsyncTask executor.
 * hold queues tasks instead of running them, and release restores the default executor and replays
 * the queue. This lets a test fit lifecycle events between the start of a load and its work. page
 * selects a pager position and returns that fragment's view.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talrozo.app.ui.SwipeyTabsPagerAdapter;
import com.talrozo.parsedobjects.Product;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class HomeTabsTest extends ShopTestCase {

	@Test
	public void categoriesExpandAndASubcategoryOpensItsProducts() throws Exception {
		Activity home = launch();
		final View page = page(home, 0);
		final ExpandableListView list = (ExpandableListView) page.findViewById(android.R.id.list);
		// The category list fills asynchronously, so the three top-level groups have to appear
		// before the test reads them.
		waitUntil(() -> list.getChildCount() == 3);
		assertEquals("BOOKS\nMUSIC & FILM\nEBOOKS & MORE\n", texts(list));

		// Expanding BOOKS loads its subcategories in the background, so the test waits for their
		// text before tapping.
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitUntil(() -> texts(list).contains("Non-fiction"));
		// tap climbs from the matching text to the nearest ancestor that has a click listener, so
		// it works for any row layout.
		tap(list, "Non-fiction");
		assertTrue(texts(list).contains("Gardening\nCooking\n"));

		tap(list, "Gardening");
		Activity products = next(home);
		assertTrue(products instanceof ProductListActivity);
		// The product list learns which subcategory to show only from this string extra.
		assertEquals("111", products.getIntent().getStringExtra("subCategoryId"));
		String shown = texts(products.getWindow().getDecorView());
		// The whole screen text is passed as the assertion message, so a failure prints everything
		// that was shown.
		assertTrue(shown, shown.startsWith("Non-fiction\nGardening\n") && shown.contains("A Year in the Herb Garden\n[PAPERBACK]\nThandi Mokoena\n"));
	}

	@Test
	public void aSecondHomeScreenLeavesTheCategoriesOfTheFirstShowing() throws Exception {
		// Both home screens are launched while their category loads are queued. Releasing the
		// loads together checks that the second screen's load does not take over the first
		// screen's views.
		List<Runnable> held = hold();
		View first = page(launch(), 0);
		View second = page(launch(), 0);
		release(held);
		final ExpandableListView firstList = (ExpandableListView) first.findViewById(android.R.id.list);
		final ExpandableListView secondList = (ExpandableListView) second.findViewById(android.R.id.list);
		// Both adapters being set shows that both queued loads have completed.
		waitUntil(() -> firstList.getExpandableListAdapter() != null && secondList.getExpandableListAdapter() != null);
		assertEquals(View.VISIBLE, first.findViewById(R.id.layoutMainContent).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.progressLoader).getVisibility());
	}

	@Test
	public void categoriesReportAConnectionLostDuringTheLoadAndLoadAgainOnRetry() throws Exception {
		ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		final View page = page(controller.get(), 0);
		final ExpandableListView list = (ExpandableListView) page.findViewById(android.R.id.list);
		waitUntil(() -> list.getChildCount() == 3);

		// back on the home screen the menu loads again, and the connection drops once it has started
		controller.pause().stop();
		// Queues the reload that resume starts, so the network can be dropped after the load
		// starts but before its work runs.
		List<Runnable> held = hold();
		controller.restart().resume();
		NetworkInfo[] networks = ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
		for (NetworkInfo network : networks) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		// The held tasks run on a worker thread instead of the serial executor. Anything they
		// throw is collected, and an empty list prints as "[]", so a failure lists the exceptions.
		// join() ensures the work is finished before the page is checked.
		ShadowPausedAsyncTask.overrideExecutor(null);
		final List<Throwable> thrown = new ArrayList<Throwable>();
		Thread worker = new Thread(() -> held.forEach(Runnable::run));
		worker.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		worker.start();
		worker.join();
		assertEquals("[]", thrown.toString());
		waitUntil(() -> page.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
		assertEquals(controller.get().getString(R.string.error_no_connection), text(page, R.id.textErrorMessage));

		// Restoring every network before Retry lets the second load succeed and refill the same
		// three groups.
		for (NetworkInfo network : networks) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
		}
		page.findViewById(R.id.btnErrorRetry).performClick();
		waitUntil(() -> list.getChildCount() == 3);
		assertEquals("BOOKS\nMUSIC & FILM\nEBOOKS & MORE\n", texts(list));
	}

	@Test
	public void homeOpenedAtACategoryShowsItExpandedUnderItsHeading() throws Exception {
		// These extras pick a navigation entry and a category. The page must expand that category
		// by itself, without a tap.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class)
				.putExtra("defaultMainNavId", "1").putExtra("defaultCategoryId", "11");
		final View page = page(start(HomeScreenActivity.class, intent), 0);
		final ExpandableListView list = (ExpandableListView) page.findViewById(android.R.id.list);
		waitUntil(() -> list.getChildCount() == 3);
		later(250);
		waitUntil(() -> texts(list).contains("Non-fiction\nGardening\nCooking\n"));
		// Two parents up from the text is the row layout. Its id and non-zero height show that the
		// category is laid out as a visible heading-only row.
		View heading = (View) withText(list, "Non-fiction").getParent().getParent();
		assertEquals(R.id.layoutCategoryHeadingOnly, heading.getId());
		assertTrue(heading.getHeight() > 0);
	}

	@Test
	public void featuredShowsARowPerTypeAndAThumbnailOpensItsProduct() throws Exception {
		Activity home = launch();
		final ViewGroup rows = (ViewGroup) page(home, 1).findViewById(R.id.layoutMainContent);
		waitUntil(() -> rows.getChildCount() > 0);
		// One row per product type, in server order, six in all. Other tests wait on this count of
		// six.
		assertEquals("Featured Books\nFeatured Music\nFeatured DVDs\nFeatured eBooks\nFeatured Educational Toys\nFeatured Audio\n", texts(rows));

		((ViewGroup) rows.getChildAt(0).findViewById(R.id.layoutFeaturedRowContainer)).getChildAt(1).performClick();
		Activity detail = next(home);
		assertTrue(detail instanceof ProductDetailActivity);
		assertEquals("1003", ((Product) detail.getIntent().getSerializableExtra("product")).productId);
		assertEquals("The Indigenous Garden", text(detail, R.id.textProductTitle));
	}

	@Test
	public void bestSellersPageThroughProductsAndTheirTabs() throws Exception {
		Activity home = launch();
		final View page = page(home, 2);
		waitUntil(() -> page.findViewById(R.id.layoutMainContent).getVisibility() == View.VISIBLE);
		assertEquals("Dead Quiet in the Karoo", text(page, R.id.textProductTitle));
		// On the first best seller the previous arrow is INVISIBLE rather than GONE, so the layout
		// keeps its place.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.layoutBestSellerPaginationPrevious).getVisibility());

		page.findViewById(R.id.layoutBestSellerPaginationNext).performClick();
		assertEquals("The Drought-Wise Garden", text(page, R.id.textProductTitle));
		assertEquals("Number 2 this month", text(page, R.id.textLeaderProduct));
		page.findViewById(R.id.layoutBestSellerPaginationPrevious).performClick();
		assertEquals("Dead Quiet in the Karoo", text(page, R.id.textProductTitle));

		// The More and Synopsis tabs replace each other. The More tab shows two similar products
		// for this title.
		page.findViewById(R.id.textProductTabMore).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.layoutProductTabMore).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.layoutProductTabSynopsis).getVisibility());
		assertEquals(2, ((ViewGroup) page.findViewById(R.id.layoutProductMoreProductRowContainer)).getChildCount());
		page.findViewById(R.id.textProductTabSynopsis).performClick();
		assertTrue(texts(page.findViewById(R.id.layoutProductTabSynopsis)).contains("A farmer vanishes in a dust storm"));

		// a book has no tracks, so its Tracks tab stays hidden
		assertEquals(View.GONE, page.findViewById(R.id.textProductTabTracks).getVisibility());

		// Four more steps from the first product reach the fifth and last best seller, where the
		// next arrow is hidden.
		for (int i = 0; i < 4; i++) {
			page.findViewById(R.id.layoutBestSellerPaginationNext).performClick();
		}
		assertEquals("Top eBook", text(page, R.id.textLeaderProduct));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.layoutBestSellerPaginationNext).getVisibility());
	}

	@Test
	public void bestSellersListACdsTracksAndOfferMoreOnlyForAProductWithSimilarOnes() throws Exception {
		Activity home = launch();
		final View page = page(home, 2);
		waitUntil(() -> page.findViewById(R.id.layoutMainContent).getVisibility() == View.VISIBLE);
		// Three steps forward reach the fourth product, a CD. Its Tracks tab lists a disc heading
		// and then numbered tracks.
		for (int i = 0; i < 3; i++) {
			page.findViewById(R.id.layoutBestSellerPaginationNext).performClick();
		}
		assertEquals("Karoo Nights", text(page, R.id.textProductTitle));
		page.findViewById(R.id.textProductTabTracks).performClick();
		assertEquals("Tracks 1\n1. Nag oor die Vlakte\n2. Karoo Nights\n3. Stof op die Pad\n4. Windpomp\n5. Huis Toe\n",
				texts(page.findViewById(R.id.layoutProductTabTracks)));

		// The last product has no similar products, so its More tab is hidden and its content
		// stays gone.
		page.findViewById(R.id.layoutBestSellerPaginationNext).performClick();
		assertEquals("Top eBook", text(page, R.id.textLeaderProduct));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.textProductTabMore).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.layoutProductTabMore).getVisibility());
	}

	@Test
	public void tabsLeftWhileLoadingShowTheSpinnerOnReturnAndThenTheirRowsWithoutAnError() throws Exception {
		// The loads are held from setup on. Stopping while they are pending and then idling the
		// main looper puts the featured page into its error state.
		List<Runnable> held = hold();
		ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		final View featured = page(controller.get(), 1);
		final View bestSellers = page(controller.get(), 2);
		final View specials = page(controller.get(), 3);
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, featured.findViewById(R.id.layoutError).getVisibility());

		// The executor still adds to this list, so clearing it drops the stopped session's tasks.
		// release then replays only the loads that resume starts.
		held.clear();
		controller.restart().resume();
		View[] pages = { featured, bestSellers, specials };
		// On return, each page must drop its error and show the spinner until its own load
		// finishes.
		for (View page : pages) {
			assertEquals(View.GONE, page.findViewById(R.id.layoutError).getVisibility());
			assertEquals(View.VISIBLE, page.findViewById(R.id.progressLoader).getVisibility());
		}
		release(held);
		waitUntil(() -> ((ViewGroup) featured.findViewById(R.id.layoutMainContent)).getChildCount() == 6
				&& bestSellers.findViewById(R.id.layoutMainContent).getVisibility() == View.VISIBLE
				&& ((ViewGroup) specials.findViewById(R.id.layoutMainContent)).getChildCount() == 3);
		for (View page : pages) {
			assertEquals(View.GONE, page.findViewById(R.id.layoutError).getVisibility());
			assertEquals(View.GONE, page.findViewById(R.id.progressLoader).getVisibility());
		}
	}

	@Test
	public void homeRotatedWhileItsTabsLoadShowsTheirRowsAfterwards() throws Exception {
		// The loads are queued, then the activity is recreated and the old queue is released. This
		// checks that results arrive in the restored fragments.
		List<Runnable> held = hold();
		ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		page(controller.get(), 2);
		controller.recreate();
		release(held);
		// The pager shows the fragments that the recreated activity restored.
		waitUntil(() -> controller.get().getSupportFragmentManager().getFragments().stream()
				.anyMatch(tab -> tab instanceof HomeFeaturedFragment && tab.getView() != null
						&& ((ViewGroup) tab.getView().findViewById(R.id.layoutMainContent)).getChildCount() == 6));
	}

	@Test
	public void specialsOpenAGroupInDetailAndAProductFromIt() throws Exception {
		Activity home = launch();
		final ViewGroup rows = (ViewGroup) page(home, 3).findViewById(R.id.layoutMainContent);
		waitUntil(() -> rows.getChildCount() == 3);
		assertTrue(texts(rows).contains("Family DVDs at R99.00"));

		// Tapping a group swaps page 3 for a detail view. page() is fetched again, and checked for
		// null, because the view at that position changes.
		rows.getChildAt(1).performClick();
		waitUntil(() -> page(home, 3) != null && page(home, 3).findViewById(R.id.textSpecialsDetailHeading) != null);
		final View detail = page(home, 3);
		// The heading shows position/count. Two previous taps from 3/3 return to 1/3.
		assertEquals("2/3", text(detail, R.id.textSpecialsDetailHeading));
		assertTrue(text(detail, R.id.textSpecialsGroupHeading).contains("Family DVDs"));
		detail.findViewById(R.id.layoutSpecialsDetailPaginationNext).performClick();
		assertEquals("3/3", text(detail, R.id.textSpecialsDetailHeading));
		assertTrue(text(detail, R.id.textSpecialsGroupHeading).contains("Karoo reading"));
		detail.findViewById(R.id.layoutSpecialsDetailPaginationPrevious).performClick();
		detail.findViewById(R.id.layoutSpecialsDetailPaginationPrevious).performClick();
		assertEquals("1/3", text(detail, R.id.textSpecialsDetailHeading));

		// In the first product row of the group, child 1 opens that product in the detail screen.
		ViewGroup firstRow = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.layoutProductSpecialRowContainer)).getChildAt(0);
		firstRow.getChildAt(1).performClick();
		Activity product = next(home);
		assertTrue(product instanceof ProductDetailActivity);
		assertEquals("Garden Pests and Remedies", text(product, R.id.textProductTitle));
	}

	@Test
	public void joinNowListsTheBenefitsAndSignUpOffersTheFreeGifts() throws Exception {
		Activity home = launch();
		((ViewGroup) home.findViewById(R.id.swipeytabs)).getChildAt(4).performClick();
		View page = page(home, 4);
		assertTrue(texts(page).startsWith("Member prices on books, music, films and more\nA free gift of your choice when you join\n"));

		page.findViewById(R.id.btnSignUpClub).performClick();
		Activity gifts = next(home);
		assertTrue(gifts instanceof RegisterFreeGift);
		final View list = gifts.findViewById(R.id.freeGiftList);
		// The gift list loads asynchronously, so the test waits for three rows.
		waitUntil(() -> ((ViewGroup) list).getChildCount() == 3);
		assertEquals("The Indigenous Garden\nValued at\nR349.00\nThe Penguin Who Went North\nValued at\nR149.00\nKaroo Kitchen\nValued at\nR299.00\n", texts(list));
	}

	/** Keeps the AsyncTasks started from now on from running until release. */
	private static List<Runnable> hold() {
		// Each task the paused AsyncTask shadow would run is added to this list and does not run
		// until release.
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	private static void release(List<Runnable> held) {
		// The override is cleared first so that later tasks run normally. The serial executor then
		// runs the held tasks one by one, in the order they were queued.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : held) {
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		}
	}

	private static View page(Activity home, int position) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.pagerHome);
		// Selecting the position first lets the adapter's fragment at that position have a view to
		// return.
		pager.setCurrentItem(position);
		return ((SwipeyTabsPagerAdapter) pager.getAdapter()).getItem(position).getView();
	}

	private static String text(Object root, int id) {
		// Accepts either an activity or a view as the search root. The cast fails if the id is not
		// a TextView.
		View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** Clicks the nearest clickable view around the TextView showing the text. */
	private static void tap(View root, String text) {
		View view = withText(root, text);
		// Climbs parents until one has a click listener, which is the same view a real tap on the
		// text would trigger.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}
}
