/*
 * Shows one specials group at a time: a highlighted heading with its price, an optional banner
 * image, and a two-column grid of special products. The list arrives through newInstance; if that
 * list is null, getData fetches it on the first resume. onDataLoaded then reveals the content and
 * calls initProductSpecial and initPagination, and both of these read currentIndex. The previous
 * and next controls call moveToProduct, which sets the index and reruns both methods. Each product
 * cell offers wishlist and basket toggles and opens a detail screen; each of these actions runs a
 * LoadTask against the activity's data loader.
 */
package com.talrozo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrozo.parsedobjects.Product;
import com.talrozo.parsedobjects.SpecialsGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class HomeSpecialsDetailsFragment extends Fragment {

    private static final String TAG = HomeSpecialsDetailsFragment.class.getSimpleName();
    private LayoutInflater mLayoutInflater;
    private HomeScreenActivity mActivity;
    /**
     * Stays true until the first onResume loads or shows the data, so later resumes neither reload
     * nor rebuild the page.
     */
    private boolean firstRun = true;
    private ViewGroup mViewRoot;
    /**
     * Position in arrSpecialsGroup of the group on screen; the pagination heading shows this value
     * plus one.
     */
    private int currentIndex = 0;
    private ArrayList<SpecialsGroup> arrSpecialsGroup;
    /**
     * Width passed to each product image layout: a quarter of the screen width, set in
     * onCreateView.
     */
    private int imageWidth;

    public static Fragment newInstance(){
        return newInstance(null, 0);
    }

    public static Fragment newInstance(ArrayList<SpecialsGroup> arrSpecialsGroup){
        return newInstance(arrSpecialsGroup, 0);
    }

    /**
     * Sets the fields directly on the new instance. A null list makes the first onResume fetch
     * data, and defaultPosition becomes the starting index without a range check here.
     */
    public static Fragment newInstance(ArrayList<SpecialsGroup> arrSpecialsGroup, int defaultPosition){
        HomeSpecialsDetailsFragment f = new HomeSpecialsDetailsFragment();
        f.arrSpecialsGroup = arrSpecialsGroup;
        f.currentIndex = defaultPosition;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so layout attributes on the root element of the XML are not
        // applied.
        mViewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_home_specials_details, null);
        mLayoutInflater = getLayoutInflater(savedInstanceState);
        mActivity = (HomeScreenActivity) getActivity();
        // For example, a screen 1080 pixels wide gives an imageWidth of 270.
        imageWidth = (int)(LBApplication.getScreenWidth(getActivity()) / 4f);

        return mViewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list decides the path: a list supplied through newInstance is drawn at once, and
        // only a missing list triggers a network load.
        if (firstRun){
            if (arrSpecialsGroup == null){
                getData();
            } else {
                onDataLoaded();
            }
            firstRun = false;
        }
    }

    /**
     * Runs the "getSpecials" load in the background. The callback reads the list from the results
     * map under the same key. A null or empty list shows the error panel; otherwise the group is
     * drawn. The outcome depends on the list alone, not on the success flag.
     */
    public void getData() {
        // Executes the data load task
        LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), null, "getSpecials");
        loadTask.setCallback(new LoadTask.LoadCallback() {
            @Override
            public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
                arrSpecialsGroup = (ArrayList<SpecialsGroup>) mapResults.get("getSpecials");
                if (arrSpecialsGroup == null || arrSpecialsGroup.size() == 0){
                    showLoadingError(getString(R.string.generic_loading_error));
                } else {
                    onDataLoaded();
                }
            }
        });
        loadTask.execute();
    }

    /**
     * Redraws only for an index from 0 to size minus 1. The previous and next controls are the
     * callers, and each passes currentIndex plus or minus one.
     */
    public void moveToProduct(int index){
        currentIndex = index;
        if (index < arrSpecialsGroup.size() && index >= 0){
            currentIndex = index;
            initProductSpecial();
            initPagination();
        }
    }

    public void onDataLoaded(){
        // Skips drawing when the activity is finishing, because a load callback can arrive after
        // the screen has been left.
        if (!mActivity.isFinishing()){
            RelativeLayout layoutMainContent = (RelativeLayout)mViewRoot.findViewById(R.id.layoutMainContent);
            layoutMainContent.setVisibility(View.VISIBLE);

            ProgressBar progressLoader = (ProgressBar)mViewRoot.findViewById(R.id.progressLoader);
            progressLoader.setVisibility(View.GONE);

            initProductSpecial();
            initPagination();
        }
    }

    /**
     * The previous and next controls are looked up in the activity's view tree, while the heading
     * belongs to this fragment's root. For currentIndex 2 in a list of seven groups, the heading
     * reads "3/7". A control is shown with a listener only when a neighbour exists on that side.
     * Otherwise it is made INVISIBLE, which keeps its space in the layout, and its listener is
     * removed. The listeners read currentIndex when clicked, not when created.
     */
    private void initPagination(){
        View viewPrevious = mActivity.findViewById(R.id.layoutSpecialsDetailPaginationPrevious);
        View viewNext = mActivity.findViewById(R.id.layoutSpecialsDetailPaginationNext);

        TextView textSpecialsDetailHeading = (TextView)mViewRoot.findViewById(R.id.textSpecialsDetailHeading);
        textSpecialsDetailHeading.setText(String.valueOf(currentIndex + 1) + "/" + arrSpecialsGroup.size());

        if (currentIndex > 0){
            viewPrevious.setVisibility(View.VISIBLE);
            viewPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveToProduct(currentIndex - 1);
                }
            });
        } else {
            viewPrevious.setVisibility(View.INVISIBLE);
            viewPrevious.setOnClickListener(null);
        }

        // With seven groups, the next control shows for indexes 0 to 5 and hides at index 6.
        if (currentIndex < arrSpecialsGroup.size() - 1){
            viewNext.setVisibility(View.VISIBLE);
            viewNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveToProduct(currentIndex + 1);
                }
            });
        } else {
            viewNext.setVisibility(View.INVISIBLE);
            viewNext.setOnClickListener(null);
        }
    }

    /**
     * Draws the group at currentIndex. The row container is emptied first, so repeated calls
     * through moveToProduct replace the previous group's grid instead of adding to it.
     */
    public void initProductSpecial() {
        SpecialsGroup specialsGroup = arrSpecialsGroup.get(currentIndex);

        TextView textSpecialsGroupHeading = (TextView)mViewRoot.findViewById(R.id.textSpecialsGroupHeading);
        ((BaseActivity) getActivity()).setTextViewHighlight(
            textSpecialsGroupHeading,
            specialsGroup.getDetail(),
            "R" + specialsGroup.detailPrice,
            R.color.white,
            R.color.red
        );

        // initialise image
        if (specialsGroup.img != null && !"".equals(specialsGroup.img)) {
            // Restores the container size that an earlier group without an image collapsed
            RelativeLayout layoutImageSpecialsGroupContainer = (RelativeLayout)mViewRoot.findViewById(R.id.layoutImageSpecialsGroupContainer);
            ViewGroup.LayoutParams lpImageSpecialsGroupContainer = layoutImageSpecialsGroupContainer.getLayoutParams();
            lpImageSpecialsGroupContainer.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lpImageSpecialsGroupContainer.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutImageSpecialsGroupContainer.setLayoutParams(lpImageSpecialsGroupContainer);
            ImageView imageProductSpecial = (ImageView) mViewRoot.findViewById(R.id.imageProductSpecial);
            mActivity.imageLoader.displayImage(specialsGroup.img, imageProductSpecial);
        } else {
            // Hide image
            RelativeLayout layoutImageSpecialsGroupContainer = (RelativeLayout)mViewRoot.findViewById(R.id.layoutImageSpecialsGroupContainer);
            ViewGroup.LayoutParams lpImageSpecialsGroupContainer = layoutImageSpecialsGroupContainer.getLayoutParams();
            // Collapses the container to zero size instead of changing its visibility. The image
            // branch above undoes this by restoring MATCH_PARENT and WRAP_CONTENT.
            lpImageSpecialsGroupContainer.width = 0;
            lpImageSpecialsGroupContainer.height = 0;
            layoutImageSpecialsGroupContainer.setLayoutParams(lpImageSpecialsGroupContainer);
        }

        // Sets the number of columns. Row starts, insert positions, row attachment and the count
        // of blank fillers all derive from this value.
        int productsPerRow = 2;

        LinearLayout layoutProductSpecialRowContainer = (LinearLayout) mViewRoot.findViewById(R.id.layoutProductSpecialRowContainer);
        layoutProductSpecialRowContainer.removeAllViews();

        SpecialsGroup.Special special;
        View viewProduct;

        LinearLayout layoutRowContainer = null;
        for (int j = 0; j < specialsGroup.arrSpecial.size(); j++) {

            special = specialsGroup.arrSpecial.get(j);

            // Start a new row if necessary
            if (j % productsPerRow == 0 || layoutRowContainer == null) {
                // A new row starts at every even j; the null test also covers the very first item.
                layoutRowContainer = new LinearLayout(mActivity);
                LinearLayout.LayoutParams lpRowContainer = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                layoutRowContainer.setLayoutParams(lpRowContainer);
                layoutRowContainer.setOrientation(LinearLayout.HORIZONTAL);
            }

            viewProduct = getProductView(special, layoutRowContainer);
            // Inserts at the column index, so with two items per row, item j equal to 3 goes to
            // position 1 of its row.
            layoutRowContainer.addView(viewProduct, j % productsPerRow);

            // Add Product container to page layout
            if (j % productsPerRow == 1 || j == specialsGroup.arrSpecial.size() - 1) {
                // A row is attached once it is full (odd j) or at the last item, so a group of
                // five products yields rows of two, two and one.
                layoutProductSpecialRowContainer.addView(layoutRowContainer);
            }

            // Fill the last row with blank views for uniform cell widths
            if (j == specialsGroup.arrSpecial.size() - 1) {
                LinearLayout.LayoutParams lpProduct = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                lpProduct.leftMargin = lpProduct.rightMargin = getResources().getDimensionPixelSize(R.dimen.padding_smaller);
                lpProduct.weight = 1;

                // Counts the empty cells after the last product. Five products end at j equal to
                // 4, giving 2 minus (1 plus 0), which is 1 blank. Four products end at j equal to
                // 3, which gives 0. Blanks carry weight 1 like the products, so a lone last
                // product keeps half the row width.
                int spacesToFill = productsPerRow - (1 + j % productsPerRow);
                View viewBlank;
                for (int k = spacesToFill; k > 0; k--) {
                    viewBlank = new View(mActivity);
                    viewBlank.setBackgroundColor(mActivity.getResources().getColor(R.color.green));
                    // The same LayoutParams object is given to each blank added in the loop.
                    viewBlank.setLayoutParams(lpProduct);
                    layoutRowContainer.addView(viewBlank);
                }
            }
        }
    }

    /**
     * Inflates one product cell without attaching it (attachToRoot is false), so
     * initProductSpecial chooses its column position.
     */
    private View getProductView(final SpecialsGroup.Special special, LinearLayout layoutRowContainer){
        ViewGroup viewProduct = (ViewGroup)mLayoutInflater.inflate(R.layout.home_special_detail_row, layoutRowContainer, false);

        // Add image
        LinearLayout layoutProductImageContainer = (LinearLayout)viewProduct.findViewById(R.id.layoutProductImageContainer);
        // The image layout comes from the activity, chosen by product type. The cell shows an
        // image only when that layout exists and the thumbnail name is not empty.
        ViewGroup layoutImage = mActivity.getImageLayoutByProductType(special.productTypeId, true, imageWidth);
        if (layoutImage != null && !"".equals(special.thumbTinyName)){
            layoutProductImageContainer.addView(layoutImage, 0);
            ImageView imageProduct = (ImageView)layoutImage.findViewById(R.id.imageProduct);
            mActivity.imageLoader.displayImage(special.thumbTinyName, imageProduct);
        }

        // Add wishlist / basket functionality
        final ImageView imageProductWishlist = (ImageView)viewProduct.findViewById(R.id.imageProductWishlist);
        final ImageView imageProductBasket = (ImageView)viewProduct.findViewById(R.id.imageProductBasket);

        // Icons show the activity's wishlist and basket state when the cell is built. Each click
        // handler checks that state again to choose between adding and removing.
        if (mActivity.inWishlist(special.id)){
            imageProductWishlist.setImageResource(R.drawable.btn_wishlist_small_added);
        } else {
            imageProductWishlist.setImageResource(R.drawable.btn_wishlist_small);
        }

        if (mActivity.inBasket(special.id)){
            imageProductBasket.setImageResource(R.drawable.btn_basket_small_added);
        } else {
            imageProductBasket.setImageResource(R.drawable.btn_basket_small);
        }

        imageProductWishlist.setVisibility(View.VISIBLE);
        imageProductBasket.setVisibility(View.VISIBLE);

        imageProductWishlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!mActivity.inWishlist(special.id)){
                    // The string argument is the progress message shown while the task runs; the
                    // product id is the only request parameter.
                    LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), getString(R.string.dialog_adding_to_wishlist), "addToWishList");
                    loadTask.addParam(special.id);
                    loadTask.setContext(mActivity);
                    loadTask.setCallback(new LoadTask.LoadCallback() {
                        @Override
                        public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
                            if (success){
                                mActivity.showAlertDialogOk(getString(R.string.dialog_wishlist_add_success));

                                // The icon changes only after a successful response, so a failure
                                // leaves it unchanged.
                                imageProductWishlist.setImageResource(R.drawable.btn_wishlist_small_added);
                            } else {
                                mActivity.showAlertDialogOk(getString(R.string.dialog_wishlist_add_error));
                            }
                        }
                    });
                    loadTask.execute();
                } else {

                    LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), getString(R.string.dialog_removing_from_wishlist), "removeFromWishList");
                    // Removal sends the local wishlist entry id first, then the product id.
                    loadTask.addParam(mActivity.getDataLoader().getLocalWishlistId(special.id));
                    loadTask.addParam(special.id);
                    loadTask.setContext(mActivity);
                    loadTask.setCallback(new LoadTask.LoadCallback() {
                        @Override
                        public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
                            if (success){
                                mActivity.showAlertDialogOk(getString(R.string.dialog_wishlist_remove_success));

                                imageProductWishlist.setImageResource(R.drawable.btn_wishlist_small);
                            } else {
                                mActivity.showAlertDialogOk(getString(R.string.dialog_wishlist_remove_error));
                            }
                        }
                    });
                    loadTask.execute();
                }
            }
        });

        imageProductBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!mActivity.inBasket(special.id)){
                    LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), getString(R.string.dialog_adding_to_basket), "addToCart");
                    loadTask.addParam(special.id);
                    loadTask.addParam("1");
                    loadTask.setContext(mActivity);
                    loadTask.setCallback(new LoadTask.LoadCallback() {
                        @Override
                        public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
                            if (success){
                                mActivity.showAlertDialogOk(getString(R.string.dialog_cart_add_success));

                                imageProductBasket.setImageResource(R.drawable.btn_basket_small_added);
                            } else {
                                mActivity.showAlertDialogOk(getString(R.string.dialog_cart_add_error));
                            }
                        }
                    });
                    loadTask.execute();
                } else {

                    LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), getString(R.string.dialog_removing_from_basket), "removeFromBasket");
                    // Mirrors the wishlist removal: the local basket entry id goes first, then the
                    // product id.
                    loadTask.addParam(mActivity.getDataLoader().getLocalBasketId(special.id));
                    loadTask.addParam(special.id);
                    loadTask.setContext(mActivity);
                    loadTask.setCallback(new LoadTask.LoadCallback() {
                        @Override
                        public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
                            if (success){
                                mActivity.showAlertDialogOk(getString(R.string.dialog_cart_remove_success));

                                imageProductBasket.setImageResource(R.drawable.btn_basket_small);
                            } else {
                                mActivity.showAlertDialogOk(getString(R.string.dialog_cart_remove_error));
                            }
                        }
                    });
                    loadTask.execute();
                }

            }
        });

        // Add price
        TextView textProductPrice = (TextView)viewProduct.findViewById(R.id.textProductPrice);

        String strPrice = "R " + BaseActivity.formatPrice(special.memberPrice);

        textProductPrice.setText(strPrice);

        LinearLayout.LayoutParams lpProduct = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Weight 1 gives each cell an equal share of its row, along with any blank fillers.
        lpProduct.weight = 1;
        viewProduct.setLayoutParams(lpProduct);

        viewProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap on the cell loads the full product by id. On success it opens the product
                // detail screen with the navigation list and the product's sub-category, then
                // finishes the home activity, which removes it from the back stack.
                LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), getString(R.string.dialog_loading_product), "getProductById", special.id);
                loadTask.setContext(mActivity);
                loadTask.setCallback(new LoadTask.LoadCallback() {
                    @Override
                    public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
                        // Closes dialogs before checking the result, so they are closed on both
                        // success and failure.
                        mActivity.closeDialogs();

                        Product product = (Product)mapResults.get("getProductById");
                        // Both a true success flag and a non-null product are required before
                        // navigating; in every other case an error alert is shown.
                        if (product != null && success){
                            Intent intent = new Intent(mActivity, ProductDetailActivity.class);
                            Bundle extras = new Bundle();
                            extras.putSerializable("product", product);
                            extras.putInt("headerType", ProductDetailActivity.HEADER_GENERIC);
                            extras.putString("headerTitle", getString(R.string.text_special_offers));

                            extras.putSerializable("arrMainNavigation", mActivity.arrMainNavigation);
                            extras.putString("subCategoryId", product.subCategoryId);

                            intent.putExtras(extras);

                            startActivity(intent);

                            mActivity.finish();

                        } else {
                            mActivity.showAlertDialogOk(getString(R.string.generic_loading_error));
                        }
                    }
                });
                loadTask.execute();
            }
        });

        return viewProduct;
    }

    /**
     * Offsets a group id by 2500; for example, group 3 maps to view id 2503.
     */
    public int getViewIdForGroupId(int groupId){
        return groupId + 2500;
    }

    /**
     * Hides the spinner and shows the error panel with the given message. Retry calls getData
     * again and clears its own listener, so repeated taps cannot start parallel loads until the
     * error is shown again. It then switches the panel back to the spinner.
     */
    public void showLoadingError(String message){
        ProgressBar pl = (ProgressBar) mViewRoot.findViewById(R.id.progressLoader);
        if (pl != null){
            pl.setVisibility(View.GONE);
        }
        TextView textErrorMessage = (TextView)mViewRoot.findViewById(R.id.textErrorMessage);
        textErrorMessage.setText(message);
        LinearLayout layoutError = (LinearLayout)mViewRoot.findViewById(R.id.layoutError);
        layoutError.setVisibility(View.VISIBLE);

        Button btnErrorRetry = (Button)mViewRoot.findViewById(R.id.btnErrorRetry);
        btnErrorRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData();
                // prevent re-click
                view.setOnClickListener(null);
                hideLoadingError();
            }
        });
    }

    /**
     * Reverses the visibility changes made by showLoadingError, so the spinner shows while the
     * retried load runs.
     */
    public void hideLoadingError(){
        LinearLayout layoutError = (LinearLayout)mViewRoot.findViewById(R.id.layoutError);
        layoutError.setVisibility(View.GONE);
        ProgressBar progressLoader = (ProgressBar)mViewRoot.findViewById(R.id.progressLoader);
        progressLoader.setVisibility(View.VISIBLE);
    }
}
