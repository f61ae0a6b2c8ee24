/*
 * Exercises the best-seller home screen widget through ShadowAppWidgetManager. A
 * WidgetBestProvider widget is created, and its view is polled until the provider has filled it
 * from the stub server. Next and previous controls then step a position/total counter that wraps
 * at both ends. Tapping the content starts ProductDetailActivity with the shown Product as a
 * serializable extra.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talrozo.parsedobjects.Product;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends ShopTestCase {

	@Test
	public void theWidgetShowsABestSellerPagesAndATapOpensItsDetail() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// PAGE is static and shared across tests, so it is reset before the widget is created.
		WidgetBestProvider.PAGE = 0;
		final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		final int id = widgets.createWidget(WidgetBestProvider.class, R.layout.widget_best_sellers);
		waitUntil(() -> texts(widgets.getViewFor(id)).contains("Dead Quiet in the Karoo\nPieter de Lange\nR195.00\nR229.00\n"));
		assertEquals("1/5", counter(widgets.getViewFor(id)));

		// The provider updates the view asynchronously after each tap, so the counter is polled
		// instead of read once.
		widgets.getViewFor(id).findViewById(R.id.text_next).performClick();
		waitUntil(() -> "2/5".equals(counter(widgets.getViewFor(id))));
		assertTrue(texts(widgets.getViewFor(id)).contains("The Drought-Wise Garden\nMarike van Wyk\n"));

		widgets.getViewFor(id).findViewById(R.id.image_prev_arrow).performClick();
		waitUntil(() -> "1/5".equals(counter(widgets.getViewFor(id))));
		// The arrow image and the text both step back, and previous from 1/5 wraps to 5/5.
		widgets.getViewFor(id).findViewById(R.id.text_prev).performClick();
		waitUntil(() -> "5/5".equals(counter(widgets.getViewFor(id))));

		widgets.getViewFor(id).findViewById(R.id.layoutContent).performClick();
		// The tap fires the content's PendingIntent, which starts the activity from the
		// application context.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1401", ((Product) open.getSerializableExtra("product")).productId);
		// Starting the detail from this same intent shows that the extra alone is enough to render
		// the product.
		ProductDetailActivity detail = start(ProductDetailActivity.class, open);
		assertEquals("Dead Quiet in the Karoo", ((TextView) detail.findViewById(R.id.textProductTitle)).getText().toString());
		assertTrue(texts(detail.getWindow().getDecorView()).contains("[EPUB]\nBy: Pieter de Lange\nR119.00\n"));

		// each product's PendingIntent carries that product
		widgets.getViewFor(id).findViewById(R.id.text_next).performClick();
		// Next from 5/5 wraps to 1/5, and the tap must now carry 1101 instead of 1401.
		waitUntil(() -> "1/5".equals(counter(widgets.getViewFor(id))));
		widgets.getViewFor(id).findViewById(R.id.layoutContent).performClick();
		open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("1101", ((Product) open.getSerializableExtra("product")).productId);
	}

	/**
	 * Reads the position/total label, for example 2/5.
	 */
	private static String counter(View widget) {
		return ((TextView) widget.findViewById(R.id.text_counter)).getText().toString();
	}
}
