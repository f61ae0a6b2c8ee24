/*
 * Drives ProductDetailActivity with the CatalogueTestCase helpers. A row of a subcategory product
 * list opens the detail, and the tests check its visible text, the synopsis, more and tracks tabs,
 * the share intent, switching between formats, the category filter and recreation. Assertions
 * compare the newline-joined text that texts returns, so each one checks a whole block of the
 * screen at once. detailIntent builds the extras a list row would, so a test can start the screen
 * directly with any subcategory id.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talrozo.parsedobjects.Product;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ProductDetailTest extends CatalogueTestCase {

	@Test
	public void aListRowOpensTheProductsDataWithItsTabsAndShare() throws Exception {
		// The detail is opened from the list for subcategory "111", picking the row by its title.
		ProductDetailActivity detail = openDetail(openList("111"), "The Drought-Wise Garden");
		View panel = detail.findViewById(R.id.textProductTitle).getRootView();
		// The filter header shows the category, then the subcategory of the list the detail came
		// from.
		assertEquals("Non-fiction\nGardening\n", texts(detail.findViewById(R.id.layoutCategoryFilter)));
		// contains is used because the panel's text runs on past the tab titles. The block covers
		// title, format, author, prices, stock, buttons, item data, the other formats and the tab
		// names.
		assertTrue(texts(panel), texts(panel).contains("The Drought-Wise Garden\n[PAPERBACK]\nBy: Marike van Wyk\nR189.00\nR229.00\nIn stock\n"
				+ "Add to wishlist\nAdd to basket\nShare\nItem no: TZ1001\nISBN: 9781920000011\nPages:240\nAlso available as: \nePub \n"
				+ "Synopsis\nMore like this\nHow to keep a garden green"));
		// The tracks tab stays hidden for a book; the music test shows it in use.
		assertEquals(View.GONE, detail.findViewById(R.id.textProductTabTracks).getVisibility());

		detail.findViewById(R.id.textProductTabMore).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.layoutProductTabSynopsis).getVisibility());
		// Opening More hides the synopsis. The More tab's text, as texts collects it, is only
		// these price lines, in row order.
		assertEquals("R199.00\nR239.00\nR259.00\nR299.00\nR229.00\nR269.00\n", texts(detail.findViewById(R.id.layoutProductTabMore)));
		detail.findViewById(R.id.textProductTabSynopsis).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutProductTabSynopsis).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.layoutProductTabMore).getVisibility());

		// Share wraps an ACTION_SEND in a chooser. The shared text is the product's web page,
		// ending in its id 1001.
		detail.findViewById(R.id.btnProductShare).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://203.0.113.10/products/view/1001", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anotherFormatAndAMoreProductOpenTheirOwnDetail() throws Exception {
		ProductDetailActivity detail = openDetail(openList("111"), "The Drought-Wise Garden");
		// The "also available" links carry a trailing space in their text, so withText must match
		// "ePub " exactly.
		withText(detail.findViewById(R.id.layoutProductAlsoAvailable), "ePub ").performClick();
		detail = (ProductDetailActivity) next(detail);
		// settle() lets the new detail finish loading before it is read.
		settle();
		assertEquals("The Drought-Wise Garden\n[EPUB]\n", texts(detail.findViewById(R.id.textProductTitle)) + texts(detail.findViewById(R.id.textProductFormat)));
		// The ePub edition shows under eBook categories instead of the paperback's. Its More tab
		// is INVISIBLE rather than GONE, so it still takes up its space in the tab row.
		assertEquals("eBooks\neBook non-fiction\n", texts(detail.findViewById(R.id.layoutCategoryFilter)));
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.textProductTabMore).getVisibility());

		withText(detail.findViewById(R.id.layoutProductAlsoAvailable), "Paperback ").performClick();
		detail = (ProductDetailActivity) next(detail);
		settle();
		// Tapping the first related-product row must open that product's own detail.
		ViewGroup more = (ViewGroup) detail.findViewById(R.id.layoutProductMoreProductRowContainer);
		more.getChildAt(0).performClick();
		detail = (ProductDetailActivity) next(detail);
		assertEquals("Water-Wise Gardening in the Cape", texts(detail.findViewById(R.id.textProductTitle)).trim());
	}

	@Test
	public void aMusicProductListsItsTracksAndTheFilterOpensASiblingSubcategory() throws Exception {
		ProductDetailActivity detail = openDetail(openList("201"), "Ons Eie Treffers");
		// On a music product the tracks tab hides the synopsis and lists each disc's tracks under
		// a "Tracks n" heading.
		detail.findViewById(R.id.textProductTabTracks).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.layoutProductTabSynopsis).getVisibility());
		assertEquals("Tracks 1\n1. Sterre oor die See\n2. Die Ou Kalahari\n3. Sonskyn\nTracks 2\n1. Kom Dans met My\n2. Berg en See\n3. Laaste Dans\n",
				texts(detail.findViewById(R.id.layoutProductTabTracks)));

		// Tapping the filter on a detail opens the subcategory list. Choosing a sibling opens a
		// ProductListActivity for that subcategory with its own products.
		detail.findViewById(R.id.layoutCategoryFilter).performClick();
		settle();
		ListView subCategories = (ListView) detail.findViewById(R.id.listCategoryFilter);
		rowOf(subCategories, "Classical & jazz").performClick();
		ProductListActivity list = (ProductListActivity) next(detail);
		assertEquals("Music\nClassical & jazz\n", texts(list.findViewById(R.id.layoutCategoryFilter)));
		assertEquals("[Cape Strings: Haydn Quartets, Mbali Sings Gershwin]", titles((ListView) list.findViewById(R.id.listProducts)).toString());
	}

	@Test
	public void aRecreatedDetailKeepsItsProductAndHeading() throws Exception {
		// setup() takes the activity through to resumed and recreate() rebuilds it; the product
		// and its category heading must come back afterwards.
		ActivityController<ProductDetailActivity> controller = Robolectric.buildActivity(ProductDetailActivity.class, detailIntent("1001", "111")).setup();
		settle();
		controller.recreate();
		settle();
		ProductDetailActivity detail = controller.get();
		assertEquals("The Drought-Wise Garden\n", texts(detail.findViewById(R.id.textProductTitle)));
		assertEquals("Non-fiction\nGardening\n", texts(detail.findViewById(R.id.layoutCategoryFilter)));
	}

	@Test
	public void aSubcategoryTheMenuLacksOpensTheProductUnderTheGenericHeading() throws Exception {
		// "999" is a subcategory the header menu lacks, so the heading falls back to "Product
		// details" while the product itself still shows.
		ProductDetailActivity detail = start(ProductDetailActivity.class, detailIntent("1001", "999"));
		settle();
		assertEquals("Product details\n", texts(detail.findViewById(R.id.textProductDetailHeading)));
		assertEquals("The Drought-Wise Garden\n", texts(detail.findViewById(R.id.textProductTitle)));
	}

	/** The intent a product list row builds (headerType HEADER_NORMAL), with this subcategory id. */
	private static Intent detailIntent(String productId, String subCategoryId) {
		// DataLoader is used here only for lookups: the product by id and the full header menu.
		DataLoader loader = new DataLoader(RuntimeEnvironment.getApplication(), null);
		Product product = loader.getProductById(productId);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
		intent.putExtra("product", product);
		// HEADER_NORMAL is the header type a list row uses. subCategoryId picks the heading out of
		// arrMainNavigation.
		intent.putExtra("headerType", ProductDetailActivity.HEADER_NORMAL);
		intent.putExtra("arrMainNavigation", loader.getFullHeaderMenu());
		intent.putExtra("subCategoryId", subCategoryId);
		return intent;
	}
}
