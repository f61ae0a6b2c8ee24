/*
 * Robolectric tests of the wish list screen, built on helpers inherited from CheckoutFlow. Each
 * test seeds the wish list by product id, reaches the list from the home header or by a direct
 * Intent, then clicks its buttons and checks the labels, counts and rows it shows. After each
 * click, a test waits for a title or alert text before asserting, so its checks only run once the
 * screen shows the result of the click. The first test runs without logging in, the two move-all
 * tests log in first, and the last seeds nothing.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WishListTest extends CheckoutFlow {

	@Test
	public void theHeaderWishListShowsItemsAndRemovesOne() throws Exception {
		addToWishList("1001");
		addToWishList("1401");
		Activity wishList = fromHeader(launch(), R.id.btnWishlist);
		later(100);

		// Two items were seeded, so the title uses the plural "2 items" and the header badge shows
		// the bare number.
		assertEquals("2 items", text(wishList, R.id.textTitleItemCount));
		assertEquals("2", text(wishList, R.id.textWishListCount));
		// Rows are found by title. Both prices are read from one row as shown text, with the R
		// prefix and two decimals, and the member and sale prices sit in separate views.
		View drought = row(list(wishList), "The Drought-Wise Garden");
		assertEquals("[PAPERBACK]", text(drought, R.id.textProductFormat));
		assertEquals("R189.00", text(drought, R.id.textProductMemberPrice));
		assertEquals("R229.00", text(drought, R.id.textProductSalePrice));
		row(list(wishList), "Dead Quiet in the Karoo");

		// Removal goes through the row's own remove icon. Afterwards the title must switch to the
		// singular "1 item", and only the other title may remain as the list's single child.
		drought.findViewById(R.id.imageRemoveProductWishlist).performClick();
		waitForText(wishList, R.id.textTitleItemCount, "1 item");
		later(100);
		assertEquals(1, list(wishList).getChildCount());
		row(list(wishList), "Dead Quiet in the Karoo");
		assertEquals("1", text(wishList, R.id.textWishListCount));
	}

	@Test
	public void moveAllPutsTheWholeWishListInTheBasket() throws Exception {
		// Unlike the first test, this one logs in before seeding three items.
		logIn("anna@example.com", "Garden123");
		addToWishList("1001");
		addToWishList("1004");
		addToWishList("1401");
		Activity wishList = fromHeader(launch(), R.id.btnWishlist);
		later(100);
		assertEquals("3 items", text(wishList, R.id.textTitleItemCount));

		wishList.findViewById(R.id.btnMoveAll).performClick();
		waitForText(wishList, R.id.textTitleItemCount, "0 items");
		later(100);
		// Once every item has moved, the empty text shows, the basket badge counts all three moved
		// items, and the wish list count wrapper is hidden rather than showing zero.
		assertEquals(View.VISIBLE, wishList.findViewById(R.id.textEmptyList).getVisibility());
		assertEquals("3", text(wishList, R.id.textBasketCount));
		assertEquals(View.GONE, wishList.findViewById(R.id.layoutWishListCountWrapper).getVisibility());

		// The basket opened from the same header must show the three moved items, including the
		// one checked by title.
		Activity basket = fromHeader(wishList, R.id.btnBasket);
		later(100);
		assertEquals("3 items to buy", text(basket, R.id.textCheckoutSubHeading));
		row((ViewGroup) basket.findViewById(R.id.layoutList), "Dead Quiet in the Karoo");
	}

	@Test
	public void aWishListOpenedWithoutItsItemsLoadsThemAndOffersMoveAll() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToWishList("1001");
		addToWishList("1401");
		// The screen is started from a bare Intent with no extras, so it must fetch the items
		// itself. For that reason the title is awaited rather than read at once.
		Activity wishList = start(WishListActivity.class, new Intent(RuntimeEnvironment.getApplication(), WishListActivity.class));
		waitForText(wishList, R.id.textTitleItemCount, "2 items");
		assertEquals(View.VISIBLE, wishList.findViewById(R.id.btnMoveAll).getVisibility());

		wishList.findViewById(R.id.btnMoveAll).performClick();
		waitForText(wishList, R.id.textTitleItemCount, "0 items");
		assertEquals("2", text(wishList, R.id.textBasketCount));
	}

	@Test
	public void anEmptyWishListIsToldNotOpened() throws Exception {
		// Nothing is seeded, so the header button must raise an alert on the home screen instead
		// of opening the list. The alert text is polled until it appears.
		Activity home = launch();
		home.findViewById(R.id.btnWishlist).performClick();
		later(100);
		waitUntil(() -> alertText((HomeScreenActivity) home) != null);
		assertEquals("Your wishlist is empty.", alertText((HomeScreenActivity) home));
	}

	private static ViewGroup list(Activity wishList) {
		return (ViewGroup) wishList.findViewById(R.id.listWishList);
	}
}
