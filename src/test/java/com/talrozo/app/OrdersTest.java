/*
 * Checks the member's orders screen. The counter shows the number of pending orders. Opening the
 * completed or pending section collapses the other. A completed order opens a detail screen with
 * items, delivery and totals. A pending date the screen does not recognise is left out, and an
 * account with no orders gets an alert instead of an empty section.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.talrozo.parsedobjects.PendingOrder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class OrdersTest extends MyAccountCase {

	@Test
	public void completedAndPendingOrdersAndAnOrdersDetail() throws Exception {
		MyDashBoardActivity dashboard = dashboard("anna@example.com", "Garden123");
		MyOrdersActivity orders = (MyOrdersActivity) open(dashboard, R.string.text_orders_title);
		// The counter's text is trimmed before comparison, and it shows 2, the number of pending
		// orders.
		assertEquals("2", texts(orders.findViewById(R.id.textCounter)).trim());

		orders.findViewById(R.id.layoutCompletedOrders).performClick();
		ViewGroup completed = (ViewGroup) orders.findViewById(R.id.layoutCompletedOrdersContent);
		// An order with more than one item is titled by its first item plus the count of the rest,
		// here "and 1 more".
		assertEquals("Dead Quiet in the Karoo\nR270.00\n07 Mar 2015\nKaroo Nights\nR174.00\n20 Feb 2015\n"
				+ "The Indigenous Garden and 1 more\nR513.00\n12 Jan 2015\n", texts(completed));

		orders.findViewById(R.id.layoutPendingOrders).performClick();
		// Opening the pending section collapses the completed one, so only one section shows at a
		// time.
		assertEquals(View.GONE, completed.getVisibility());
		assertEquals("1 x \nOns Eie Treffers\nR169.00\n30 Mar\nProcessing\n1 x \nFynbos in Your Garden\nR229.00\n28 Mar\nAwaiting stock\n",
				texts(orders.findViewById(R.id.layoutPendingOrdersContent)));

		orders.findViewById(R.id.layoutCompletedOrders).performClick();
		// The completed section must be reopened before its second order can be tapped to open the
		// detail.
		completed.getChildAt(1).performClick();
		Activity detail = next(orders);
		assertEquals("Karoo Nights\nOrder date: 20 Feb 2015\nStatus: Dispatched\nTrack and trace number: RD987654321ZA\nItems\nKaroo Nights\nR139.00\n"
				+ "Delivery method\nPost Office\nDelivery cost\nR35.00\nOrder total\nR174.00\nBACK\nTrack order\n", texts(detail.findViewById(android.R.id.content)));
	}

	@Test
	public void aPendingOrderWhoseDateHasAnotherLayoutShowsWithoutADate() throws Exception {
		logIn("anna@example.com", "Garden123");
		DataLoader loader = new DataLoader(RuntimeEnvironment.getApplication(), null);
		ArrayList<PendingOrder> pendingOrders = loader.getPendingOrders();
		// Gives the first pending order a date that uses slashes and a time. The data reaches the
		// screen only through extras, so no server data replaces it.
		pendingOrders.get(0).datePlaced = "30/03/2015 16:20";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrdersActivity.class);
		intent.putExtra("completedOrders", loader.getCompletedOrders());
		intent.putExtra("pendingOrders", pendingOrders);
		MyOrdersActivity orders = start(MyOrdersActivity.class, intent);
		orders.findViewById(R.id.layoutPendingOrders).performClick();
		// The first row loses only its date line. The second order still shows its date.
		assertEquals("1 x \nOns Eie Treffers\nR169.00\nProcessing\n1 x \nFynbos in Your Garden\nR229.00\n28 Mar\nAwaiting stock\n",
				texts(orders.findViewById(R.id.layoutPendingOrdersContent)));
	}

	@Test
	public void withoutOrdersASectionSaysSoInsteadOfOpening() throws Exception {
		// This second account has no orders, so its counter reads 0.
		MyDashBoardActivity dashboard = dashboard("ben@example.com", "Books456");
		MyOrdersActivity orders = (MyOrdersActivity) open(dashboard, R.string.text_orders_title);
		assertEquals("0", texts(orders.findViewById(R.id.textCounter)).trim());
		orders.findViewById(R.id.layoutPendingOrders).performClick();
		// Tapping an empty section shows the no-pending-orders alert, and the section content
		// stays gone.
		assertEquals(orders.getString(R.string.dialog_no_pending_orders), alert(orders));
		assertEquals(View.GONE, orders.findViewById(R.id.layoutPendingOrdersContent).getVisibility());
	}
}
