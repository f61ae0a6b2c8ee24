/*
 * Shared steps for the basket, delivery, review and dialog tests. State is seeded through
 * DataLoader calls that must succeed. Screens are reached by tapping header and proceed buttons,
 * and each tap returns the activity that next starts, so a test can keep walking the flow. Form
 * helpers read and write TextViews and spinners by id. handBack takes the place of the system's
 * result delivery, so a screen started for a result must be followed by handBack before its
 * starter sees the data. recreated rebuilds a screen from its own intent, to check what survives
 * recreation.
 */
package com.talrozo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** Steps the basket, wishlist and checkout tests share: setup through DataLoader, the header buttons, dialogs. */
abstract class CheckoutFlow extends ShopTestCase {

	/** Puts a product in the basket as the product screens do. */
	protected void addToBasket(String productId, String quantity) {
		// The loader is used directly, not through the UI. If addToCart reports false, assertTrue
		// fails the test at once instead of at some later, less clear step.
		assertTrue(new DataLoader(RuntimeEnvironment.getApplication(), null).addToCart(productId, quantity));
	}

	protected void addToWishList(String productId) {
		// The same direct setup for the wishlist; a false result fails the test here.
		assertTrue(new DataLoader(RuntimeEnvironment.getApplication(), null).addToWishList(productId));
	}

	/** Taps a header button (btnBasket, btnWishlist) and returns the screen it opens. */
	protected Activity fromHeader(Activity screen, int button) throws Exception {
		screen.findViewById(button).performClick();
		// Returns the screen the tap started; casting it to a specific class is left to the
		// caller.
		return next(screen);
	}

	/** Launches the app and opens the basket from the home screen's header. */
	protected CheckoutBasketActivity openBasket() throws Exception {
		final Activity basket = fromHeader(launch(), R.id.btnBasket);
		// Waits for the basket's main content to become visible before returning it, so callers
		// read its views only after that point.
		waitUntil(() -> basket.findViewById(R.id.layoutMainContent).getVisibility() == View.VISIBLE);
		return (CheckoutBasketActivity) basket;
	}

	/** Proceeds from the basket to the delivery screen (logged in). */
	protected CheckoutDeliveryActivity openDelivery() throws Exception {
		CheckoutBasketActivity basket = openBasket();
		basket.findViewById(R.id.layoutCheckoutProceed).performClick();
		CheckoutDeliveryActivity delivery = (CheckoutDeliveryActivity) next(basket);
		// The pause gives the delivery screen's delayed setup time to run, because callers read
		// its spinners and totals right away.
		later(400);
		return delivery;
	}

	/** Taps proceed (delivery -> review, review -> confirmation) and returns the screen it opens. */
	protected CheckoutReviewActivity proceed(Activity screen) throws Exception {
		screen.findViewById(R.id.layoutCheckoutProceed).performClick();
		CheckoutReviewActivity review = (CheckoutReviewActivity) next(screen);
		later(200);
		return review;
	}

	/** Starts the screen again on the intent it was started with and recreates it, as a rotation does. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T recreated(T screen) {
		// A second activity is built from the same class and intent and taken through setup, so
		// the screen passed in is left as it was and the test goes on with the copy. The unchecked
		// cast holds because getClass returns the runtime class of a T.
		ActivityController<T> controller = Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup();
		later(400);
		// recreate destroys and rebuilds the copy as a configuration change does, so the returned
		// instance starts from whatever state the copy saved.
		return controller.recreate().get();
	}

	/** Picks the spinner item whose text starts with the given text, as a user does. */
	protected static void select(Spinner spinner, String text) {
		// Items are read through the adapter's getView, so the match runs against each item's
		// drawn text. The first item whose text starts with the prefix wins, so a prefix shared by
		// two items always picks the earlier one.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString().startsWith(text)) {
				// The pause after setSelection gives the selection's handling time to run before
				// the caller reads the screen.
				spinner.setSelection(i);
				later(50);
				return;
			}
		}
		// The message lists every item, so a failed match shows what was on offer.
		throw new AssertionError("no " + text + " in " + items(spinner));
	}

	/** The texts of a spinner's items, one per line. */
	protected static String items(Spinner spinner) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// Every item, including the last, ends in a newline, so a full list equals an expected
			// string that also ends with "\n", as the delivery tests write them.
			out.append(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText()).append('\n');
		}
		return out.toString();
	}

	protected static String selected(Spinner spinner) {
		// Reads the view the spinner shows for its current selection, not the selected item
		// object.
		return ((TextView) spinner.getSelectedView()).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The same read as above, but scoped to a view such as a row or dialog layout instead of a
	 * whole activity.
	 */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected void waitForText(final Activity activity, final int id, final String expected) throws Exception {
		// Each poll first runs some delayed work, so text set by background loading has a chance
		// to land between checks. The comparison is exact, with no trimming.
		waitUntil(() -> {
			later(10);
			return expected.equals(text(activity, id));
		});
	}

	/** Waits until a screen started for a result has finished, and hands its result back to the screen that started it. */
	protected void handBack(Activity to, final Activity from) throws Exception {
		// Polls until the started screen calls finish, so a screen that never finishes keeps this
		// waiting.
		waitUntil(() -> {
			later(10);
			return from.isFinishing();
		});
		// The result is handed over through the starter's shadow, using the code and intent the
		// finished screen set. The finished screen's own start intent serves as the request.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		later(100);
	}

	/**
	 * The text is set directly, so text watchers on the field run, but no key events are sent.
	 */
	protected static void type(Activity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	/** The row under a list layout that shows the title. */
	protected static View row(ViewGroup list, String title) {
		// Only direct children are searched, each through its textProductTitle view. Children
		// without that view are passed over, and the first exact title match is returned.
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			TextView titleView = (TextView) child.findViewById(R.id.textProductTitle);
			if (titleView != null && title.equals(titleView.getText().toString())) {
				return child;
			}
		}
		// The failure message shows every text under the list, so a missing title can be seen next
		// to what was actually drawn.
		throw new AssertionError("no row " + title + " in\n" + texts(list));
	}

	/** The dialog (GenericDialogActivity) the activity opened: taps its positive button and hands its result back. */
	protected GenericDialogActivity confirm(Activity from) throws Exception {
		// The dialog must be the very next activity the starter launched. Its positive button is
		// tapped first, and handBack then waits for it to finish.
		GenericDialogActivity dialog = (GenericDialogActivity) next(from);
		dialog.findViewById(R.id.btnPositive).performClick();
		handBack(from, dialog);
		return dialog;
	}

	/** The message of the GenericDialogActivity the activity opened next. */
	protected String dialogMessage(final Activity from) throws Exception {
		// peek leaves the started intent queued while polling. get then removes it, so a later
		// next on the same activity sees the one after it.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity().getStringExtra("message");
	}
}
