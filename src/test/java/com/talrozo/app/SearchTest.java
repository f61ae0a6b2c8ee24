/*
 * Drives search end to end against the stub shop server. A keyword typed on the home screen starts
 * SearchListActivity, whose list is then sorted, paged with load more and tapped through to
 * ProductDetailActivity. searchFromHome is the shared entry point, and every check reads the
 * ListView back through inherited list helpers. Short keywords must be refused before any request.
 * The tests detect this by the absence of a ProgressDialog among the dialogs shown after a
 * recorded count. Other tests check that a new keyword and activity recreation carry through to
 * sort and load more.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.talrozo.parsedobjects.Product;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class SearchTest extends CatalogueTestCase {

	@Test
	public void aKeywordFromTheFooterListsItsResultsWhichSortLoadMoreAndOpenAProduct() throws Exception {
		SearchListActivity results = searchFromHome("garden");
		final ListView list = (ListView) results.findViewById(R.id.listProducts);
		assertEquals(20, products(list).size());
		// The first page holds 20 rows, and each row renders as title, format, author and two
		// prices, one per line.
		assertEquals("A Year in the Herb Garden\n[PAPERBACK]\nThandi Mokoena\nR159.00\nR189.00\n", row(list, 0));

		// Sorting reloads the list asynchronously, so the test waits for the expected first title
		// instead of asserting at once.
		sortBy(results, "Author");
		waitUntil(() -> titles(list).get(0).equals("The Cottage Garden"));
		// Load more appends the remainder, 20 + 7 = 27, after which the footer is removed because
		// nothing is left to fetch.
		loadMore(list);
		waitUntil(() -> products(list).size() == 27);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("Garden Route Rail", titles(list).get(26));

		// Position 26 is the last of the 27 rows, so this shows that items reached only through
		// load more open their detail too.
		list.performItemClick(list.getAdapter().getView(26, null, list), 26, 26);
		Activity detail = next(results);
		assertTrue(detail instanceof ProductDetailActivity);
		// The detail screen echoes the search as the keyword followed by the total count in
		// brackets.
		assertEquals("garden (27)\n", texts(detail.findViewById(R.id.textSearchResultCriteria)));
		assertEquals("Garden Route Rail\n", texts(detail.findViewById(R.id.textProductTitle)));
	}

	@Test
	public void aShortSearchIsRefusedWithoutARequestAndANoMatchSearchShowsItsAlert() throws Exception {
		final Activity home = launch();
		((EditText) home.findViewById(R.id.editSearch)).setText(" ab ");
		// The keyword " ab " is four characters long but still refused, so surrounding spaces do
		// not count toward the three-character minimum.
		home.findViewById(R.id.imageSearchPerform).performClick();
		assertEquals("Please enter at least 3 characters to search.", alertText((HomeScreenActivity) home));
		assertNull(shadowOf(home).getNextStartedActivity());
		// With a count of 0, no ProgressDialog was ever shown in this test, meaning no request
		// went out.
		assertNoLoadingSince(0);
		((EditText) home.findViewById(R.id.editSearch)).setText("zzzz");
		home.findViewById(R.id.imageSearchPerform).performClick();
		// A long enough keyword does reach the server, so its no-match alert appears only after
		// the response, and waitUntil polls for it.
		waitUntil(() -> "No products matched your search.".equals(alertText((HomeScreenActivity) home)));
		assertNull(shadowOf(home).getNextStartedActivity());

		SearchListActivity results = searchFromHome("karoo");
		ListView list = (ListView) results.findViewById(R.id.listProducts);
		List<String> titles = titles(list);
		// The count is taken here so that assertNoLoadingSince ignores the loading dialog of the
		// karoo search above.
		int dialogs = ShadowDialog.getShownDialogs().size();
		EditText editSearch = (EditText) results.findViewById(R.id.editSearch);
		editSearch.setText("ga");
		// On the results screen the search is submitted through the keyboard's search action
		// rather than the image button.
		editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Please enter at least 3 characters to search.", alertText(results));
		// A refused search must leave the existing karoo results exactly as they were.
		assertEquals(titles, titles(list));
		assertNoLoadingSince(dialogs);
	}

	@Test
	public void theShortSearchAlertIsShownAgainWhenTheScreenIsRecreated() throws Exception {
		// The activity is built through a controller instead of launch(), so the same screen can
		// be recreated below.
		ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class,
				new Intent(Intent.ACTION_MAIN).setClassName("com.talrozo.app", HomeScreenActivity.class.getName())).setup();
		((EditText) controller.get().findViewById(R.id.editSearch)).setText("ab");
		controller.get().findViewById(R.id.imageSearchPerform).performClick();
		assertEquals("Please enter at least 3 characters to search.", alertText(controller.get()));
		// After destroy and rebuild the alert must come back, found again by alertText under its
		// fragment tag.
		controller.recreate();
		assertEquals("Please enter at least 3 characters to search.", alertText(controller.get()));
	}

	@Test
	public void aNewSearchOnTheResultsKeepsTheNewKeywordForSortAndLoadMore() throws Exception {
		SearchListActivity results = searchFromHome("karoo");
		final ListView list = (ListView) results.findViewById(R.id.listProducts);
		// Five results fit on one page, so no load-more footer is attached.
		assertEquals(5, products(list).size());
		assertEquals(0, list.getFooterViewsCount());

		EditText editSearch = (EditText) results.findViewById(R.id.editSearch);
		editSearch.setText("garden");
		editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The new search replaces the list on the same activity, and a full page of 20 brings the
		// footer back.
		waitUntil(() -> products(list).size() == 20);
		assertEquals(1, list.getFooterViewsCount());

		// Sort and load more must reuse garden rather than the first keyword karoo, and the loop
		// checks every row's title or productRoleValue for it.
		sortBy(results, "Price");
		waitUntil(() -> titles(list).get(0).equals("Garden Journal 2015"));
		loadMore(list);
		waitUntil(() -> products(list).size() == 27);
		for (Product product : products(list)) {
			assertTrue(product.title, (product.title + product.productRoleValue).toLowerCase().contains("garden"));
		}
		assertNull(alertText(results));
	}

	@Test
	public void aRecreatedResultsScreenKeepsItsResultsAndLoadsMoreOfTheSameKeyword() throws Exception {
		final Activity home = launch();
		((EditText) home.findViewById(R.id.editSearch)).setText("garden");
		home.findViewById(R.id.imageSearchPerform).performClick();
		// peek leaves the intent queued, and getNextStartedActivity then takes it to build the
		// controller.
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		ActivityController<SearchListActivity> controller = Robolectric.buildActivity(SearchListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		settle();
		List<String> titles = titles((ListView) controller.get().findViewById(R.id.listProducts));
		// After recreation the same titles must show, and load more must still query garden up to
		// 27 rows.
		controller.recreate();
		settle();
		final ListView list = (ListView) controller.get().findViewById(R.id.listProducts);
		assertEquals(titles, titles(list));
		loadMore(list);
		waitUntil(() -> products(list).size() == 27);
		for (Product product : products(list)) {
			assertTrue(product.title, (product.title + product.productRoleValue).toLowerCase().contains("garden"));
		}
	}

	/**
	 * Submits keyword from a fresh home screen and returns the started results screen. If the
	 * search is refused, next fails after its 20 s timeout.
	 */
	private SearchListActivity searchFromHome(String keyword) throws Exception {
		Activity home = launch();
		((EditText) home.findViewById(R.id.editSearch)).setText(keyword);
		home.findViewById(R.id.imageSearchPerform).performClick();
		SearchListActivity results = (SearchListActivity) next(home);
		settle();
		return results;
	}

	/**
	 * Opens the sort filter and taps the row matching option, such as Author or Price. The reload
	 * is asynchronous, so callers wait on the result.
	 */
	private static void sortBy(Activity results, String option) {
		results.findViewById(R.id.layoutSortByFilter).performClick();
		rowOf((ViewGroup) results.findViewById(R.id.layoutSortByFilterItems), option).performClick();
	}

	/** No loading dialog, so no request, since that many dialogs were shown. */
	private static void assertNoLoadingSince(int shown) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Counting from index shown relies on the shown-dialog list growing only by appending, so
		// these entries are the dialogs shown after the count was taken.
		for (Dialog dialog : dialogs.subList(shown, dialogs.size())) {
			assertFalse(dialog instanceof ProgressDialog);
		}
	}
}
