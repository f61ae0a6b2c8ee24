package com.talrozo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Steps the basket, wishlist and checkout tests share: setup through DataLoader, the header buttons, dialogs. */
abstract class CheckoutFlow extends ShopTestCase {

	/** Puts a product in the basket as the product screens do. */
	protected void addToBasket(String productId, String quantity) {
		assertTrue(new DataLoader(RuntimeEnvironment.getApplication(), null).addToCart(productId, quantity));
	}

	protected void addToWishList(String productId) {
		assertTrue(new DataLoader(RuntimeEnvironment.getApplication(), null).addToWishList(productId));
	}

	/** Opens the home screen and taps a header button (btnBasket, btnWishlist); returns the screen it opens. */
	protected Activity fromHeader(Activity screen, int button) throws Exception {
		screen.findViewById(button).performClick();
		return next(screen);
	}

	protected CheckoutBasketActivity openBasket() throws Exception {
		final Activity basket = fromHeader(launch(), R.id.btnBasket);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return basket.findViewById(R.id.layoutMainContent).getVisibility() == View.VISIBLE;
			}
		});
		return (CheckoutBasketActivity) basket;
	}

	/** Lets delayed work of the main looper (postDelayed) run. */
	protected static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected void waitForText(final Activity activity, final int id, final String expected) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(text(activity, id));
			}
		});
	}

	/** The row under a list layout that shows the title. */
	protected static View row(ViewGroup list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			TextView titleView = (TextView) child.findViewById(R.id.textProductTitle);
			if (titleView != null && title.equals(titleView.getText().toString())) {
				return child;
			}
		}
		throw new AssertionError("no row " + title + " in\n" + texts(list));
	}

	/** The dialog (GenericDialogActivity) the activity opened: taps its positive button and hands its result back. */
	protected GenericDialogActivity confirm(Activity from) throws Exception {
		GenericDialogActivity dialog = (GenericDialogActivity) next(from);
		dialog.findViewById(R.id.btnPositive).performClick();
		shadowOf(from).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		return dialog;
	}

	/** The message of the GenericDialogActivity the activity opened next. */
	protected String dialogMessage(final Activity from) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(from).getNextStartedActivity().getStringExtra("message");
	}
}
