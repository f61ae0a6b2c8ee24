/*
 * Exercises the checkout basket after products are added through the CheckoutFlow helpers. It
 * covers row texts and counts, member and regular totals, quantities typed into a row, the
 * confirmation asked for a zero quantity, moves to and from the wishlist, and the visitor's path
 * to logging in. Rows are found by title in the basket's layoutList. Many checks wait for the sub
 * heading, because changes reach the screen after the tap.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;

public class BasketTest extends CheckoutFlow {

	@Test
	public void theHeaderBasketShowsItemsAndMemberTotalsAndRemovesAnItem() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1001", "1");
		addToBasket("1003", "2");
		// One of 1001 and two of 1003 make the three items counted in the heading and the badge.
		CheckoutBasketActivity basket = openBasket();

		assertEquals("3 items to buy", text(basket, R.id.textCheckoutSubHeading));
		assertEquals("3", text(basket, R.id.textBasketCount));
		View indigenous = row(list(basket), "The Indigenous Garden");
		assertEquals("2", text(indigenous, R.id.editQuantity));
		// Two at R 299.00 each; with the R 787.00 total, the other book costs this member R
		// 189.00.
		assertEquals("R 598.00", text(indigenous, R.id.textProductMemberPrice));
		assertEquals(View.INVISIBLE, indigenous.findViewById(R.id.textProductSalePrice).getVisibility());
		assertEquals("R 787.00", text(basket, R.id.textCheckoutMemberTotalPrice));
		assertEquals("Save R 140.00", text(basket, R.id.textCheckoutMemberTotalSavePrice));
		assertEquals("R 787.00", text(basket, R.id.textCheckoutHeaderTotalPrice));
		// For this member the header total is the member total, and the regular total row is
		// hidden.
		assertEquals(View.GONE, basket.findViewById(R.id.layoutCheckoutRegularTotalPrice).getVisibility());
		assertEquals(View.GONE, basket.findViewById(R.id.btnJoin).getVisibility());

		row(list(basket), "The Drought-Wise Garden").findViewById(R.id.imageProductBasketRemove).performClick();
		waitForText(basket, R.id.textCheckoutSubHeading, "2 items to buy");
		assertEquals("R 598.00", text(basket, R.id.textCheckoutMemberTotalPrice));
		// Removing R 189.00 leaves R 598.00, and the saving falls from R 140.00 to R 100.00, so
		// the removed book saved R 40.00.
		assertEquals("Save R 100.00", text(basket, R.id.textCheckoutMemberTotalSavePrice));
		assertEquals("2", text(basket, R.id.textBasketCount));
		assertEquals("The Indigenous Garden\n", titles(list(basket)));
	}

	@Test
	public void aRecreatedBasketKeepsItsItems() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1001", "1");
		addToBasket("1003", "2");
		// The recreated screen must rebuild the same rows, totals and proceed button.
		CheckoutBasketActivity basket = recreated(openBasket());
		later(100);

		assertEquals("3 items to buy", text(basket, R.id.textCheckoutSubHeading));
		assertEquals("The Drought-Wise Garden\nThe Indigenous Garden\n", titles(list(basket)));
		assertEquals("R 787.00", text(basket, R.id.textCheckoutMemberTotalPrice));
		assertEquals(View.VISIBLE, basket.findViewById(R.id.layoutCheckoutProceed).getVisibility());
	}

	@Test
	public void aQuantityChangeUpdatesTheRowAndTheTotals() throws Exception {
		// This login sees regular and sale prices, and its header total is the regular one.
		logIn("ben@example.com", "Books456");
		addToBasket("1001", "1");
		CheckoutBasketActivity basket = openBasket();
		assertEquals("1 item to buy", text(basket, R.id.textCheckoutSubHeading));
		assertEquals("R 229.00", text(basket, R.id.textCheckoutRegularTotalPrice));

		setQuantity(row(list(basket), "The Drought-Wise Garden"), "3");
		waitForText(basket, R.id.textCheckoutSubHeading, "3 items to buy");
		View drought = row(list(basket), "The Drought-Wise Garden");
		assertEquals("3", text(drought, R.id.editQuantity));
		// Three copies: 3 × R 229.00 = R 687.00 regular and 3 × R 189.00 = R 567.00 member.
		assertEquals("R 687.00", text(drought, R.id.textProductSalePrice));
		assertEquals("R 567.00", text(drought, R.id.textProductMemberPrice));
		assertEquals("R 687.00", text(basket, R.id.textCheckoutRegularTotalPrice));
		assertEquals("R 567.00", text(basket, R.id.textCheckoutMemberTotalPrice));
		assertEquals("R 687.00", text(basket, R.id.textCheckoutHeaderTotalPrice));
		assertEquals("3", text(basket, R.id.textBasketCount));
	}

	@Test
	public void aQuantityOfZeroAsksAndRemovingTheLastItemEmptiesTheBasket() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1001", "1");
		CheckoutBasketActivity basket = openBasket();

		setQuantity(row(list(basket), "The Drought-Wise Garden"), "0");
		later(100);
		// A zero quantity does not remove the item at once; it asks first, and confirming removes
		// the only item.
		GenericDialogActivity dialog = confirm(basket);
		assertEquals("Remove The Drought-Wise Garden from your basket?", text(dialog, R.id.textMessage));
		waitForText(basket, R.id.textCheckoutSubHeading, "Your basket is empty.");
		assertEquals("", titles(list(basket)));
		assertEquals(View.INVISIBLE, basket.findViewById(R.id.layoutCheckoutProceed).getVisibility());
		// An empty basket hides the proceed button, the footer and the count badge.
		assertEquals(View.GONE, basket.findViewById(R.id.incCheckoutBasketFooter).getVisibility());
		assertEquals(View.GONE, basket.findViewById(R.id.layoutBasketCountWrapper).getVisibility());
	}

	@Test
	public void aQuantityOfZeroWhoseRemovalIsCancelledKeepsTheItemsQuantity() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1003", "3");
		CheckoutBasketActivity basket = openBasket();

		setQuantity(row(list(basket), "The Indigenous Garden"), "0");
		later(100);
		// The dialog is taken by hand here so its negative button can be pressed and its result
		// handed back.
		GenericDialogActivity dialog = (GenericDialogActivity) next(basket);
		dialog.findViewById(R.id.btnNegative).performClick();
		handBack(basket, dialog);
		assertEquals("3", text(row(list(basket), "The Indigenous Garden"), R.id.editQuantity));
		// The cancelled removal must keep the quantity both in the row and in the basket's own
		// item list.
		assertEquals(3, basket.cart.arrCartItem.get(0).quantity);
		assertEquals("3 items to buy", text(basket, R.id.textCheckoutSubHeading));
	}

	@Test
	public void anItemMovesToTheWishListAndBack() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1001", "1");
		addToBasket("1004", "1");
		CheckoutBasketActivity basket = openBasket();

		row(list(basket), "The Drought-Wise Garden").findViewById(R.id.imageProductWishlist).performClick();
		waitForText(basket, R.id.textCheckoutSubHeading, "1 item to buy");
		// A move to the wishlist raises the wishlist count and takes the row out of the basket.
		assertEquals("The item was moved to your wishlist.", alertText(basket));
		assertEquals("Vegetable Gardening Month by Month\n", titles(list(basket)));
		assertEquals("1", text(basket, R.id.textWishListCount));

		final Activity wishList = fromHeader(basket, R.id.btnWishlist);
		ViewGroup rows = (ViewGroup) wishList.findViewById(R.id.listWishList);
		later(100);
		row(rows, "The Drought-Wise Garden").findViewById(R.id.imageProductBasket).performClick();
		// Moving the item back empties the wishlist and brings the basket count back to two.
		waitForText(wishList, R.id.textTitleItemCount, "0 items");
		assertEquals("2", text(wishList, R.id.textBasketCount));

		CheckoutBasketActivity again = (CheckoutBasketActivity) fromHeader(wishList, R.id.btnBasket);
		later(100);
		assertEquals("2 items to buy", text(again, R.id.textCheckoutSubHeading));
		assertTrue(titles(list(again)).contains("The Drought-Wise Garden\n"));
	}

	@Test
	public void aVisitorIsAskedToLogInBeforeCheckingOut() throws Exception {
		addToBasket("1001", "1");
		CheckoutBasketActivity basket = openBasket();
		assertEquals(View.VISIBLE, basket.findViewById(R.id.btnJoin).getVisibility());

		basket.findViewById(R.id.layoutCheckoutProceed).performClick();
		assertEquals("Please log in to check out.", text(confirm(basket), R.id.textMessage));
		// After the message, the visitor is sent to LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(basket).getNextStartedActivity().getComponent().getClassName());
	}

	private static ViewGroup list(Activity basket) {
		return (ViewGroup) basket.findViewById(R.id.layoutList);
	}

	/**
	 * Children without a title view are skipped, so only product rows are listed, each on its own
	 * line.
	 */
	private static String titles(ViewGroup list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View title = list.getChildAt(i).findViewById(R.id.textProductTitle);
			if (title != null) {
				out.append(text(list.getChildAt(i), R.id.textProductTitle)).append('\n');
			}
		}
		return out.toString();
	}

	/** Types a quantity into a row and presses Done, as the user does. */
	private static void setQuantity(View row, String quantity) {
		later(600);
		EditText editQuantity = (EditText) row.findViewById(R.id.editQuantity);
		// Focus must land on the field before typing, as it would for a user.
		assertTrue(editQuantity.requestFocus());
		editQuantity.setText(quantity);
		// The quantity is sent with Done, as the keyboard would send it.
		editQuantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}
}
