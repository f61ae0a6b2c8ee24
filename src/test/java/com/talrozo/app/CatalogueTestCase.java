/*
 * Helpers for tests of the catalogue screens. They reach the product list either by tapping
 * through the home screen's category tree or by starting it directly with an intent built from
 * DataLoader, and they reach the detail screen from the list. They also read list rows, product
 * titles, icons and header badges. Each entry point returns the activity that the inherited next
 * call yields after a tap, and calls settle so that delayed layout work has run before a test
 * reads the views. The static readers go through the list's adapter, so they cover every item the
 * adapter holds.
 */
package com.talrozo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrozo.parsedobjects.Product;
import com.talrozo.parsedobjects.ProductsBySubcategory;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Ways into the catalogue screens and the lookups their tests share. */
public abstract class CatalogueTestCase extends ShopTestCase {

	/** Walks the home screen's categories tab: a main nav, a category, a subcategory. */
	protected ProductListActivity openFromHome(String mainNav, final String category, final String subCategory) throws Exception {
		final Activity home = launch();
		final ExpandableListView tree = (ExpandableListView) home.findViewById(android.R.id.list);
		// Each level of the tree appears only after the tap above it. So each step first waits for
		// its row, then fetches the row afresh rather than keeping a view from inside the wait.
		waitUntil(() -> rowOf(tree, mainNav) != null);
		View group = rowOf(tree, mainNav);
		// The main nav row is a group, so it is expanded through performItemClick with its
		// position in the list. The category and subcategory below take a plain click instead.
		tree.performItemClick(group, tree.getPositionForView(group), 0);
		waitUntil(() -> rowOf(tree, category) != null);
		rowOf(tree, category).performClick();
		waitUntil(() -> withText(tree, subCategory) != null);
		((View) withText(tree, subCategory).getParent()).performClick();
		return (ProductListActivity) next(home);
	}

	/** Starts the product list with the intent HomeCategoriesFragment.launchProductList builds. */
	protected ProductListActivity openList(String subCategoryId) {
		// The loader returns its result directly, so the products are fetched before the activity
		// is started.
		DataLoader loader = new DataLoader(RuntimeEnvironment.getApplication(), null);
		ProductsBySubcategory products = loader.getProductsBySubcategoryIdPagination(subCategoryId);
		// The id is set on the fetched object and is also passed as its own extra, so the activity
		// receives it both ways.
		products.subCategoryId = subCategoryId;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class);
		intent.putExtra("arrMainNavigation", loader.getFullHeaderMenu());
		intent.putExtra("productsBySubcategory", products);
		intent.putExtra("subCategoryId", subCategoryId);
		ProductListActivity list = start(ProductListActivity.class, intent);
		settle();
		return list;
	}

	/** Taps the product list's row of this title and follows to the detail screen. */
	protected ProductDetailActivity openDetail(Activity listActivity, String title) throws Exception {
		ListView list = (ListView) listActivity.findViewById(R.id.listProducts);
		// The title must belong to a listed product. titles skips non-Product items, so its index
		// equals the adapter position only while those items come after the products, as the
		// load-more footer does.
		int position = titles(list).indexOf(title);
		// A freshly built row from the adapter stands in for the clicked view, and the position is
		// passed as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ProductDetailActivity detail = (ProductDetailActivity) next(listActivity);
		settle();
		return detail;
	}

	/** Lets the screens' delayed setup (dropdowns sized after layout) run. */
	protected static void settle() {
		later(1000);
	}

	/** The direct child of the list (or layout) that shows this text, or null. */
	protected static View rowOf(ViewGroup parent, String text) {
		// withText is applied to each direct child, and the child itself is returned, not the
		// matching view inside it. The first child that matches wins.
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (withText(parent.getChildAt(i), text) != null) {
				return parent.getChildAt(i);
			}
		}
		// Returning null rather than failing lets callers poll for a row inside waitUntil, as
		// openFromHome does.
		return null;
	}

	/** The products a list shows, without its load-more footer. */
	protected static List<Product> products(ListView list) {
		List<Product> products = new ArrayList<Product>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The instanceof check is what drops the footer and any other non-product entry. The
			// remaining products keep the adapter's order.
			if (adapter.getItem(i) instanceof Product) {
				products.add((Product) adapter.getItem(i));
			}
		}
		return products;
	}

	/**
	 * Product titles in adapter order, built from products(), so the footer is absent and indices
	 * count products only.
	 */
	protected static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (Product product : products(list)) {
			titles.add(product.title);
		}
		return titles;
	}

	/** The texts of the list's row as the adapter draws it. */
	protected static String row(ListView list, int position) {
		// Passing null as convertView makes the adapter build a new row, so this reads the row as
		// the adapter draws it fresh, not a recycled view.
		return texts(list.getAdapter().getView(position, null, list));
	}

	/** Taps the list's load-more footer. */
	protected static void loadMore(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// This relies on the footer being the adapter's last item, so the list must be showing its
		// footer when this is called.
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
	}

	/** The drawable resource an ImageView shows. */
	protected static int icon(View image) {
		// Robolectric's shadow of the drawable records the resource id it was created from, which
		// a test can compare with an R.drawable value.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** The header's basket count as shown, "" when hidden. */
	protected static String basketBadge(Activity activity) {
		// The texts under the wrapper are joined and trimmed, so surrounding whitespace never
		// affects a comparison.
		return texts(activity.findViewById(R.id.layoutBasketCountWrapper)).trim();
	}

	/**
	 * The same reading, applied to the wishlist count's wrapper.
	 */
	protected static String wishlistBadge(Activity activity) {
		return texts(activity.findViewById(R.id.layoutWishListCountWrapper)).trim();
	}
}
