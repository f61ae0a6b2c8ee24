package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrozo.parsedobjects.Product;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AuthorSearchTest extends CatalogueTestCase {

	@Test
	public void eachAuthorsNameOnTheDetailOpensThatAuthorsProducts() throws Exception {
		ProductDetailActivity detail = openDetail(openList("111"), "The Indigenous Garden");
		TextView authors = (TextView) detail.findViewById(R.id.textProductRoleValue);
		assertEquals("By: Marike van Wyk, Johan Botha", authors.getText().toString());
		Spanned text = (Spanned) authors.getText();
		List<String> linked = new ArrayList<String>();
		ClickableSpan botha = null;
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
			String name = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
			linked.add(name);
			if (name.equals("Johan Botha")) {
				botha = span;
			}
		}
		assertEquals(2, linked.size());
		assertTrue(linked.contains("Marike van Wyk"));

		botha.onClick(authors);
		SearchListActivity results = (SearchListActivity) next(detail);
		settle();
		final ListView list = (ListView) results.findViewById(R.id.listProducts);
		assertEquals("Johan Botha", ((EditText) results.findViewById(R.id.editSearch)).getText().toString());
		assertEquals("[Container Gardening Made Easy, Fruit Trees for the Home Garden, Garden Pests and Remedies, The Indigenous Garden, "
				+ "Vegetable Gardening Month by Month]", titles(list).toString());

		results.findViewById(R.id.layoutSortByFilter).performClick();
		rowOf((ViewGroup) results.findViewById(R.id.layoutSortByFilterItems), "Price").performClick();
		waitUntil(() -> titles(list).get(4).equals("The Indigenous Garden"));
		assertEquals("[Container Gardening Made Easy, Garden Pests and Remedies, Vegetable Gardening Month by Month, "
				+ "Fruit Trees for the Home Garden, The Indigenous Garden]", titles(list).toString());
		for (Product product : products(list)) {
			assertTrue(product.productRoleValue.contains("Johan Botha"));
		}
	}
}
