/*
 * Tests ProductListActivity's paging, subcategory switching, sorting and error handling against
 * the catalogue server. A page holds 20 products and carries a load-more footer that disappears
 * after the last page. Subcategory "111" has 24 products, so one load-more finishes it. Failures
 * are forced by pointing the "api.base.url" system property at an unreachable port, and undone by
 * setting it back to the server's base URL. Results arrive asynchronously, so tests poll with
 * waitUntil.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.talrozo.parsedobjects.Product;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class ProductListTest extends CatalogueTestCase {

	@Test
	public void aSubcategoryFromHomeListsItsProductsSwitchesToASiblingAndGoesBackToHomeAtItsCategory() throws Exception {
		// The list is opened through the home screen's category tree: BOOKS, then Non-fiction,
		// then Gardening.
		final ProductListActivity activity = openFromHome("BOOKS", "Non-fiction", "Gardening");
		settle();
		final ListView list = (ListView) activity.findViewById(R.id.listProducts);
		assertEquals("Non-fiction\nGardening\n", texts(activity.findViewById(R.id.layoutCategoryFilter)));
		assertEquals(20, products(list).size());
		// row(list, 0) gives the first row's text: title, format, author, then two prices.
		assertEquals("A Year in the Herb Garden\n[PAPERBACK]\nThandi Mokoena\nR159.00\nR189.00\n", row(list, 0));

		activity.findViewById(R.id.layoutCategoryFilter).performClick();
		ListView subCategories = (ListView) activity.findViewById(R.id.listCategoryFilter);
		settle();
		// The filter panel lists the parent's "All" entry, the sibling subcategories, "ALL BOOKS"
		// and "All categories".
		assertEquals("All Non-fiction\nGardening\nCooking\nALL BOOKS\nAll categories\n", texts(activity.findViewById(R.id.layoutCategoryFilterContainer)));
		rowOf(subCategories, "Cooking").performClick();
		// Cooking has only three products, fewer than a page, so no load-more footer is added.
		waitUntil(() -> products(list).size() == 3);
		assertEquals("Non-fiction\nCooking\n", texts(activity.findViewById(R.id.layoutCategoryFilter)));
		assertEquals(Arrays.asList("Braai Every Day", "From the Herb Garden to the Table", "Karoo Kitchen"), titles(list));
		assertEquals(0, list.getFooterViewsCount());

		// Back returns to the home screen with the tree open at the category the list came from.
		// The tree fills in asynchronously, so it is settled and polled until "Cooking" appears.
		activity.onBackPressed();
		Activity home = next(activity);
		assertTrue(home instanceof HomeScreenActivity);
		final ExpandableListView tree = (ExpandableListView) home.findViewById(android.R.id.list);
		waitUntil(() -> {
			settle();
			return withText(tree, "Cooking") != null;
		});
		assertTrue(texts(tree).contains("BOOKS\nFiction\nNon-fiction\nGardening\nCooking\n"));
	}

	@Test
	public void loadMoreAppendsTheNextPageAndHidesItselfOnTheLast() throws Exception {
		ProductListActivity activity = openList("111");
		final ListView list = (ListView) activity.findViewById(R.id.listProducts);
		List<String> firstPage = titles(list);
		// The one footer is the load-more row.
		assertEquals(1, list.getFooterViewsCount());

		loadMore(list);
		waitUntil(() -> products(list).size() > 20);
		List<String> titles = titles(list);
		assertEquals(24, titles.size());
		// The first 20 titles stay in place and the four new ones are appended after them.
		assertEquals(firstPage, titles.subList(0, 20));
		assertEquals(Arrays.asList("The Shade Garden", "The Succulent Garden", "Vegetable Gardening Month by Month",
				"Water-Wise Gardening in the Cape"),
				titles.subList(20, 24));
		// With all 24 loaded, the footer is removed.
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void aLoadMoreThatFailsAsksForTheSamePageWhenTappedAgain() throws Exception {
		final ProductListActivity activity = openList("111");
		final ListView list = (ListView) activity.findViewById(R.id.listProducts);
		// Nothing listens on port 1 of the loopback address, so the next request fails.
		System.setProperty("api.base.url", "http://127.0.0.1:1/api/");
		loadMore(list);
		waitUntil(() -> "Something went wrong while loading. Please try again.".equals(alertText(activity)));
		// The 20 rows already shown remain after the failure.
		assertEquals(20, products(list).size());

		// After the URL is restored, tapping again must fetch the same page. Titles 20 to 23 are
		// the ones a first success would have added, which shows the page number did not advance
		// on failure.
		System.setProperty("api.base.url", server.getBaseUrl());
		loadMore(list);
		waitUntil(() -> products(list).size() > 20);
		assertEquals(Arrays.asList("The Shade Garden", "The Succulent Garden", "Vegetable Gardening Month by Month",
				"Water-Wise Gardening in the Cape"), titles(list).subList(20, 24));
	}

	@Test
	public void eachSortReordersTheRowsAndSortingByPriceKeepsTheOrderAcrossLoadMore() throws Exception {
		final ProductListActivity activity = openList("111");
		final ListView list = (ListView) activity.findViewById(R.id.listProducts);
		View sort = activity.findViewById(R.id.layoutSortByFilter);
		ViewGroup options = (ViewGroup) activity.findViewById(R.id.layoutSortByFilterItems);

		// Each pair is a sort option and the title expected first under it. The panel must close
		// after every choice.
		String[][] sorts = { { "Popularity", "The Drought-Wise Garden" }, { "Author", "The Cottage Garden" },
				{ "Title", "A Year in the Herb Garden" }, { "Price", "Garden Journal 2015" } };
		for (final String[] choice : sorts) {
			sort.performClick();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSortByFilterContainer).getVisibility());
			rowOf(options, choice[0]).performClick();
			waitUntil(() -> titles(list).get(0).equals(choice[1]));
			assertEquals(View.GONE, activity.findViewById(R.id.layoutSortByFilterContainer).getVisibility());
		}
		// After the price sort the prices never decrease, and they must still not decrease once
		// the second page is appended.
		assertAscendingPrices(products(list));

		loadMore(list);
		waitUntil(() -> products(list).size() == 24);
		assertAscendingPrices(products(list));
	}

	@Test
	public void aSortThatFailsToLoadShowsItsErrorAndKeepsTheRows() throws Exception {
		final ProductListActivity activity = openList("111");
		ListView list = (ListView) activity.findViewById(R.id.listProducts);
		List<String> titles = titles(list);
		// With the server unreachable, a sort shows the load error and the rows keep their
		// previous order.
		System.setProperty("api.base.url", "http://127.0.0.1:1/api/");
		activity.findViewById(R.id.layoutSortByFilter).performClick();
		rowOf((ViewGroup) activity.findViewById(R.id.layoutSortByFilterItems), "Price").performClick();
		waitUntil(() -> "Something went wrong while loading. Please try again.".equals(alertText(activity)));
		assertEquals(titles, titles(list));
	}

	@Test
	public void aRowsConfirmationStillShowsAfterASort() throws Exception {
		final ProductListActivity activity = openList("111");
		final ListView list = (ListView) activity.findViewById(R.id.listProducts);
		activity.findViewById(R.id.layoutSortByFilter).performClick();
		rowOf((ViewGroup) activity.findViewById(R.id.layoutSortByFilterItems), "Price").performClick();
		waitUntil(() -> titles(list).get(0).equals("Garden Journal 2015"));
		// getView(0) builds the first row afresh so its wishlist icon can be clicked. The
		// confirmation must still appear after the sort replaced the adapter's contents.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imageProductWishlist).performClick();
		waitUntil(() -> "The product was added to your wishlist.".equals(alertText(activity)));
	}

	/**
	 * Consecutive sellingPrice strings are compared as BigDecimal, so "99.00" sorts before
	 * "189.00" numerically. A failure is reported with the title of the first out-of-order
	 * product.
	 */
	private static void assertAscendingPrices(List<Product> products) {
		for (int i = 1; i < products.size(); i++) {
			assertTrue(products.get(i).title, new BigDecimal(products.get(i - 1).sellingPrice).compareTo(new BigDecimal(products.get(i).sellingPrice)) <= 0);
		}
	}
}
