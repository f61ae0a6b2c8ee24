/*
 * Covers the member's library screen: rows with a download link, an item with no order date, the
 * load-more footer, recreation after loading more, and row recycling. library() logs in, opens the
 * library from the dashboard and stores the list in the list field. row() renders from that field,
 * so library() or a direct assignment must come first.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talrozo.parsedobjects.Library;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LibraryTest extends MyAccountCase {

	private ListView list;

	private MyLibraryActivity library() throws Exception {
		MyLibraryActivity library = (MyLibraryActivity) open(dashboard("anna@example.com", "Garden123"), R.string.text_library_title);
		list = (ListView) library.findViewById(R.id.listLibrary);
		// populateItems makes the shadow list build child views, so getChildAt returns rows.
		shadowOf(list).populateItems();
		return library;
	}

	private String row(int position) {
		// A null convertView forces a newly inflated row, so the text comes only from the item at
		// that position.
		return texts(list.getAdapter().getView(position, null, list));
	}

	@Test
	public void theLibraryListsTheItemsWithTheirDownloadLink() throws Exception {
		MyLibraryActivity library = library();
		// The count excludes the footer, which is the load-more control, so the first page shows
		// twenty items.
		assertEquals(20, list.getCount() - list.getFooterViewsCount());
		assertEquals("Dead Quiet in the Karoo\n[EPUB]\nPieter de Lange\nPrice paid: R119.00\nOrder date: 20 Mar 2015\n"
				+ "You need an eBook reader app to open this file.\n", row(0));
		// Only the eBook row shows a download button. The paperback in row 1 has it hidden.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.imageDownloadButton).getVisibility());

		list.getChildAt(0).findViewById(R.id.imageDownloadButton).performClick();
		Intent download = shadowOf(library).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The download URL is the test server's base URL with its /api/ path replaced by the
		// item's file path, opened through ACTION_VIEW.
		assertEquals(server.getBaseUrl().replace("/api/", "/downloads/1401.epub"), download.getDataString());
	}

	@Test
	public void anItemWithoutAnOrderDateShowsWithoutADate() throws Exception {
		logIn("anna@example.com", "Garden123");
		// The Library is loaded directly, one date is blanked and the result is passed in as an
		// extra, so the screen shows data the server never returns.
		Library library = new DataLoader(RuntimeEnvironment.getApplication(), null).getLibrary();
		library.arrLibraryItem.get(0).orderDate = "";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyLibraryActivity.class);
		intent.putExtra("library", library);
		list = (ListView) start(MyLibraryActivity.class, intent).findViewById(R.id.listLibrary);
		shadowOf(list).populateItems();
		// With no date, the label stays and nothing follows it.
		assertEquals("Dead Quiet in the Karoo\n[EPUB]\nPieter de Lange\nPrice paid: R119.00\nOrder date: \n"
				+ "You need an eBook reader app to open this file.\n", row(0));
	}

	@Test
	public void loadMoreAppendsTheNextPage() throws Exception {
		library();
		assertEquals(1, list.getFooterViewsCount());
		shadowOf(list).getFooterViews().get(0).performClick();
		// Load more appends three items, giving 23. The footer disappears because no further page
		// remains.
		waitUntil(() -> list.getCount() == 23);
		assertEquals(0, list.getFooterViewsCount());
		assertTrue(row(19).startsWith("Ons Eie Treffers\n") && row(20).startsWith("The Rose Garden\n"));
		assertEquals("Garden Design for Small Spaces\n[PAPERBACK]\nMarike van Wyk\nPrice paid: R169.00\nOrder date: 09 Jan 2014\n", row(22));
	}

	@Test
	public void aLibraryRecreatedAfterLoadMoreKeepsEveryRow() throws Exception {
		Intent opened = library().getIntent();
		// The test uses a controller with the same intent, so it can recreate the activity after
		// loading more.
		ActivityController<MyLibraryActivity> library = Robolectric.buildActivity(MyLibraryActivity.class, opened).setup();
		list = (ListView) library.get().findViewById(R.id.listLibrary);
		shadowOf(list).getFooterViews().get(0).performClick();
		waitUntil(() -> list.getCount() == 23);

		library.recreate();
		list = (ListView) library.get().findViewById(R.id.listLibrary);
		// Recreation must keep the appended rows and leave the footer removed, rather than reload
		// only the first page.
		assertEquals(23, list.getCount());
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void aRowRecycledForAnotherProductTypeTakesThatTypesImage() throws Exception {
		library();
		// Row 0 is an eBook. Row 1 is rendered both fresh and by reusing the eBook row, and the
		// reused row must end up with one image at the book's height.
		View ebookRow = list.getAdapter().getView(0, null, list);
		ViewGroup bookImages = (ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.layoutImageContainer);
		ViewGroup recycledImages = (ViewGroup) list.getAdapter().getView(1, ebookRow, list).findViewById(R.id.layoutImageContainer);
		assertEquals(1, recycledImages.getChildCount());
		assertEquals(bookImages.getChildAt(0).getLayoutParams().height, recycledImages.getChildAt(0).getLayoutParams().height);
	}
}
