/*
 * Checks every place where a product can go into or out of the basket and wishlist: list rows, the
 * product detail, the home tabs for best sellers and specials, and search results. Each tap waits
 * for its alert, then the header badges and the button's icon or label are compared. addAndRemove
 * runs the same four steps on any pair of buttons, given the icons to expect. An empty badge
 * stands for zero. A last check calls DataLoader directly for a product the server refuses.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.talrozo.app.ui.SwipeyTabsPagerAdapter;

import org.junit.Test;

public class BasketWishlistToggleTest extends CatalogueTestCase {

	/**
	 * Both tables hold, in order, basket added, basket not added, wishlist added and wishlist not
	 * added, which is how addAndRemove indexes them.
	 */
	private static final int[] ROW_ICONS = { R.drawable.btn_basket_small_added, R.drawable.btn_basket_small,
			R.drawable.btn_wishlist_small_added, R.drawable.btn_wishlist_small };
	private static final int[] PANEL_ICONS = { R.drawable.ico_basket_transparent, R.drawable.ico_basket,
			R.drawable.ico_wishlist_transparent, R.drawable.ico_wishlist };

	@Test
	public void listRowsAddAndRemoveAndTheHeaderAndTheBasketAndWishlistScreensFollow() throws Exception {
		final ProductListActivity activity = openList("111");
		ListView list = (ListView) activity.findViewById(R.id.listProducts);
		// Row 0 is A Year in the Herb Garden and row 1 is Balcony Gardens, as the basket check
		// below shows.
		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		tap(activity, second.findViewById(R.id.imageProductBasket), "The product was added to your basket.");
		assertEquals("1", basketBadge(activity));
		// This add has no alert to wait for, so the code waits for the badge to reach two instead.
		first.findViewById(R.id.imageProductBasket).performClick();
		waitUntil(() -> "2".equals(basketBadge(activity)));
		tap(activity, first.findViewById(R.id.imageProductWishlist), "The product was added to your wishlist.");
		assertEquals("1", wishlistBadge(activity));
		assertEquals(R.drawable.btn_basket_small_added, icon(first.findViewById(R.id.imageProductBasket)));
		assertEquals(R.drawable.btn_wishlist_small_added, icon(first.findViewById(R.id.imageProductWishlist)));
		// The second row was only added to the basket, so its wishlist icon stays unset.
		assertEquals(R.drawable.btn_wishlist_small, icon(second.findViewById(R.id.imageProductWishlist)));

		activity.findViewById(R.id.btnBasket).performClick();
		Activity basket = next(activity);
		assertTrue(basket instanceof CheckoutBasketActivity);
		assertTrue(texts(basket.getWindow().getDecorView()).contains("A Year in the Herb Garden"));
		assertTrue(texts(basket.getWindow().getDecorView()).contains("Balcony Gardens"));
		activity.findViewById(R.id.btnWishlist).performClick();
		Activity wishlist = next(activity);
		assertTrue(wishlist instanceof WishListActivity);
		assertTrue(texts(wishlist.getWindow().getDecorView()).contains("A Year in the Herb Garden"));

		// Removing the first row's item leaves the second row's, so the badge drops to one.
		tap(activity, first.findViewById(R.id.imageProductBasket), "The product was removed from your basket.");
		assertEquals("1", basketBadge(activity));
		assertEquals(R.drawable.btn_basket_small, icon(first.findViewById(R.id.imageProductBasket)));
		tap(activity, first.findViewById(R.id.imageProductWishlist), "The product was removed from your wishlist.");
		// An empty wishlist shows an empty badge, not a zero.
		assertEquals("", wishlistBadge(activity));
		assertEquals(R.drawable.btn_wishlist_small, icon(first.findViewById(R.id.imageProductWishlist)));
		second.findViewById(R.id.imageProductBasket).performClick();
		waitUntil(() -> "".equals(basketBadge(activity)));

		// The empty wishlist answers with an alert, while the empty basket still opens its screen
		// with the empty heading.
		activity.findViewById(R.id.btnWishlist).performClick();
		waitUntil(() -> "Your wishlist is empty.".equals(alertText(activity)));
		activity.findViewById(R.id.btnBasket).performClick();
		basket = next(activity);
		assertEquals("Your basket is empty.\n", texts(basket.findViewById(R.id.textCheckoutSubHeading)));
	}

	@Test
	public void theProductDetailAddsAndRemoves() throws Exception {
		ProductDetailActivity detail = openDetail(openList("111"), "The Drought-Wise Garden");
		View basket = detail.findViewById(R.id.btnProductBasket);
		View wishlist = detail.findViewById(R.id.btnProductWishlist);
		// The detail's panel buttons hold their icon views inside them and show labels, so labels
		// are checked too.
		addAndRemove(detail, basket, basket.findViewById(R.id.imageProductBasket), wishlist, wishlist.findViewById(R.id.imageProductWishList),
				PANEL_ICONS, true);
	}

	@Test
	public void theDetailOfAProductAddedOnItsRowOffersItsRemoval() throws Exception {
		ProductListActivity activity = openList("111");
		View row = ((ListView) activity.findViewById(R.id.listProducts)).getChildAt(0);
		tap(activity, row.findViewById(R.id.imageProductBasket), "The product was added to your basket.");
		tap(activity, row.findViewById(R.id.imageProductWishlist), "The product was added to your wishlist.");

		final ProductDetailActivity detail = openDetail(activity, "A Year in the Herb Garden");
		View basket = detail.findViewById(R.id.btnProductBasket);
		View wishlist = detail.findViewById(R.id.btnProductWishlist);
		// The labels offer removal because the row taps already added this product.
		assertEquals("Remove from wishlist\n", texts(wishlist));
		assertEquals("Remove from basket\n", texts(basket));
		assertEquals("1", basketBadge(detail));
		tap(detail, wishlist, "The product was removed from your wishlist.");
		tap(detail, basket, "The product was removed from your basket.");
		assertEquals("Add to wishlist\nAdd to basket\n", texts(wishlist) + texts(basket));
		assertEquals("", wishlistBadge(detail) + basketBadge(detail));
	}

	@Test
	public void theBestSellersTabAddsAndRemoves() throws Exception {
		HomeScreenActivity home = (HomeScreenActivity) launch();
		final View page = tab(home, 2);
		// The page's content shows only once it has loaded, so the code waits for it before
		// reading the product.
		waitUntil(() -> page.findViewById(R.id.layoutMainContent).getVisibility() == View.VISIBLE);
		assertEquals("Dead Quiet in the Karoo\n", texts(page.findViewById(R.id.textProductTitle)));
		View basket = page.findViewById(R.id.btnProductBasket);
		View wishlist = page.findViewById(R.id.btnProductWishlist);
		addAndRemove(home, basket, basket.findViewById(R.id.imageProductBasket), wishlist, wishlist.findViewById(R.id.imageProductWishList),
				PANEL_ICONS, true);
	}

	@Test
	public void theSpecialsDetailAddsAndRemoves() throws Exception {
		HomeScreenActivity home = (HomeScreenActivity) launch();
		final View groups = tab(home, 3).findViewById(R.id.layoutMainContent);
		waitUntil(() -> ((ViewGroup) groups).getChildCount() > 0);
		((ViewGroup) groups).getChildAt(0).performClick();
		final SwipeyTabsPagerAdapter adapter = (SwipeyTabsPagerAdapter) ((ViewPager) home.findViewById(R.id.pagerHome)).getAdapter();
		waitUntil(() -> adapter.getItem(3) instanceof HomeSpecialsDetailsFragment && adapter.getItem(3).getView() != null
				&& adapter.getItem(3).getView().findViewById(R.id.imageProductBasket) != null);
		// Three parents up from the basket icon is the product's cell, whose only text is its
		// price.
		View cell = (View) adapter.getItem(3).getView().findViewById(R.id.imageProductBasket).getParent().getParent().getParent();
		assertEquals("R 129.00\n", texts(cell));
		// Here the icons are the buttons themselves, and there are no labels.
		addAndRemove(home, cell.findViewById(R.id.imageProductBasket), cell.findViewById(R.id.imageProductBasket),
				cell.findViewById(R.id.imageProductWishlist), cell.findViewById(R.id.imageProductWishlist), ROW_ICONS, false);
	}

	@Test
	public void aSearchRowAddsAndRemoves() throws Exception {
		Activity home = launch();
		((EditText) home.findViewById(R.id.editSearch)).setText("karoo");
		home.findViewById(R.id.imageSearchPerform).performClick();
		// The search from home opens the results screen for the keyword.
		SearchListActivity results = (SearchListActivity) next(home);
		settle();
		View row = ((ListView) results.findViewById(R.id.listProducts)).getChildAt(0);
		addAndRemove(results, row.findViewById(R.id.imageProductBasket), row.findViewById(R.id.imageProductBasket),
				row.findViewById(R.id.imageProductWishlist), row.findViewById(R.id.imageProductWishlist), ROW_ICONS, false);
	}

	@Test
	public void aProductTheServerRefusesIsNeitherStoredNorCounted() throws Exception {
		ProductListActivity activity = openList("111");
		DataLoader loader = new DataLoader(activity, activity);
		// For product 9999 both adds return false, and nothing is kept locally or counted in the
		// badges.
		assertFalse(loader.addToCart("9999"));
		assertFalse(loader.addToWishList("9999"));
		later(10);
		assertTrue(loader.getLocalBasketMap().isEmpty());
		assertTrue(loader.getLocalWishlistMap().isEmpty());
		assertEquals("", basketBadge(activity) + wishlistBadge(activity));
	}

	/** Adds to and removes from the basket and then the wishlist; each step shows its alert, icon and header count. */
	private void addAndRemove(final FragmentActivity activity, View basket, View basketIcon, View wishlist, View wishlistIcon, int[] icons,
			boolean labels) throws Exception {
		// The basket is added before the wishlist, so each badge reads one while only its own list
		// holds the product.
		tap(activity, basket, "The product was added to your basket.");
		assertEquals("1", basketBadge(activity));
		assertEquals(icons[0], icon(basketIcon));
		// Labels are checked only for buttons that show text; withText finds the label inside the
		// button.
		if (labels) {
			assertEquals("Remove from basket", withText(basket, "Remove from basket").getText().toString());
		}
		tap(activity, wishlist, "The product was added to your wishlist.");
		assertEquals("1", wishlistBadge(activity));
		assertEquals(icons[2], icon(wishlistIcon));
		tap(activity, basket, "The product was removed from your basket.");
		assertEquals("", basketBadge(activity));
		assertEquals(icons[1], icon(basketIcon));
		tap(activity, wishlist, "The product was removed from your wishlist.");
		assertEquals("", wishlistBadge(activity));
		assertEquals(icons[3], icon(wishlistIcon));
		if (labels) {
			assertEquals("Add to basket", withText(basket, "Add to basket").getText().toString());
			assertEquals("Add to wishlist", withText(wishlist, "Add to wishlist").getText().toString());
		}
	}

	private void tap(final FragmentActivity activity, View button, final String alert) throws Exception {
		button.performClick();
		// Each step is checked only once the alert shows, since the result reaches the screen
		// after the click.
		waitUntil(() -> alert.equals(alertText(activity)));
	}

	/**
	 * The strip's children are its tabs in adapter order, so clicking the child at a position
	 * selects that page, and the adapter's item at the same position gives the page's view.
	 */
	private static View tab(HomeScreenActivity home, int position) {
		((ViewGroup) home.findViewById(R.id.swipeytabs)).getChildAt(position).performClick();
		return ((SwipeyTabsPagerAdapter) ((ViewPager) home.findViewById(R.id.pagerHome)).getAdapter()).getItem(position).getView();
	}
}
