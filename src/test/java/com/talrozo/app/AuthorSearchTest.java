/*
 * Checks that the authors' names on a product detail are links. Each one opens a search by that
 * author, whose results can be sorted and lead to details headed with the search. A keyword typed
 * there replaces the author search. openAuthor taps a name span directly and takes the search
 * screen it starts.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
		// Collects the text under each clickable span, so the checks below see which names are
		// linked and that "By: " is not.
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
			String name = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
			linked.add(name);
			if (name.equals("Johan Botha")) {
				botha = span;
			}
		}
		assertEquals(2, linked.size());
		assertTrue(linked.contains("Marike van Wyk"));

		// Tapping Botha's name must open the search for him, not for the other author.
		SearchListActivity results = openAuthor(detail, botha);
		final ListView list = (ListView) results.findViewById(R.id.listProducts);
		assertEquals("Johan Botha", ((EditText) results.findViewById(R.id.editSearch)).getText().toString());
		// The five results come in title order before any sort is chosen.
		assertEquals("[Container Gardening Made Easy, Fruit Trees for the Home Garden, Garden Pests and Remedies, The Indigenous Garden, "
				+ "Vegetable Gardening Month by Month]", titles(list).toString());

		results.findViewById(R.id.layoutSortByFilter).performClick();
		rowOf((ViewGroup) results.findViewById(R.id.layoutSortByFilterItems), "Price").performClick();
		// The price sort is known to be done when The Indigenous Garden reaches the last place.
		waitUntil(() -> titles(list).get(4).equals("The Indigenous Garden"));
		assertEquals("[Container Gardening Made Easy, Garden Pests and Remedies, Vegetable Gardening Month by Month, "
				+ "Fruit Trees for the Home Garden, The Indigenous Garden]", titles(list).toString());
		// Every result must list the author among its roles.
		for (Product product : products(list)) {
			assertTrue(product.productRoleValue.contains("Johan Botha"));
		}
	}

	@Test
	public void aProductFromAnAuthorsResultsIsHeadedWithTheNameAndAKeywordTypedThereSearchesByKeyword() throws Exception {
		ProductDetailActivity detail = openDetail(openList("111"), "Container Gardening Made Easy");
		TextView authors = (TextView) detail.findViewById(R.id.textProductRoleValue);
		Spanned text = (Spanned) authors.getText();
		SearchListActivity results = openAuthor(detail, text.getSpans(0, text.length(), ClickableSpan.class)[0]);
		detail = openDetail(results, "Container Gardening Made Easy");
		// A detail opened from search results is headed with the search and its result count.
		assertEquals("Johan Botha (5)\n", texts(detail.findViewById(R.id.textSearchResultCriteria)));

		authors = (TextView) detail.findViewById(R.id.textProductRoleValue);
		text = (Spanned) authors.getText();
		// Opens the author search again from that detail, so the keyword search below starts from
		// author results.
		results = openAuthor(detail, text.getSpans(0, text.length(), ClickableSpan.class)[0]);
		final ListView list = (ListView) results.findViewById(R.id.listProducts);
		EditText editSearch = (EditText) results.findViewById(R.id.editSearch);
		editSearch.setText("karoo");
		// IME_ACTION_SEARCH runs the typed keyword as a new search in place of the author.
		editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> titles(list).contains("Karoo Kitchen"));
		assertEquals(5, titles(list).size());
		detail = openDetail(results, "Karoo Kitchen");
		// The heading now follows the keyword, not the author.
		assertEquals("karoo (5)\n", texts(detail.findViewById(R.id.textSearchResultCriteria)));
	}

	private SearchListActivity openAuthor(ProductDetailActivity detail, ClickableSpan author) throws Exception {
		// The span gets the name view as its widget, as a real tap on the text would give it.
		author.onClick(detail.findViewById(R.id.textProductRoleValue));
		SearchListActivity results = (SearchListActivity) next(detail);
		settle();
		return results;
	}
}
