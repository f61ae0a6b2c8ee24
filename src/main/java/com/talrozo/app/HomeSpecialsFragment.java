/*
 * Shows special-offer groups on the home screen, one row per group. The first onResume starts a
 * LoadTask that calls getSpecials on the activity's data loader. Its callback stores the list in
 * arrSpecialsGroup and then either draws it through onDataLoaded and initRow or shows an error
 * panel whose retry button calls getData again. Each row shows up to three product tiles: tapping
 * a tile loads that product and opens ProductDetailActivity, and tapping the row passes the whole
 * list and the group's index to the activity. onStop cancels a running load and sets firstRun
 * again, so the next resume fetches anew.
 */
package com.talrozo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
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

public class HomeSpecialsFragment extends Fragment {

    private static final String TAG = HomeSpecialsFragment.class.getSimpleName();
    /**
     * True until a resume starts a fetch, and reset by onStop when it cancels a live load, so a
     * load that was cut short is retried rather than redrawn from a list that never arrived.
     */
    private boolean firstRun = true;

    private ViewGroup mViewRoot;
    private LayoutInflater mLayoutInflater;
    private HomeScreenActivity mActivity;

    private LoadTask loadTask = null;

    private ArrayList<SpecialsGroup> arrSpecialsGroup;

    public HomeSpecialsFragment() {
        super();
    }

    public static Fragment newInstance() {
        HomeSpecialsFragment f = new HomeSpecialsFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The root view, the inflater and the activity are kept because every later method finds
        // its views through mViewRoot, and initRow builds its rows with mLayoutInflater.
        mViewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_home_specials, null);
        mLayoutInflater = getLayoutInflater(savedInstanceState);
        mActivity = (HomeScreenActivity) getActivity();

        return mViewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume fetches, in place of any error left by a cancelled load. Later
        // resumes redraw from arrSpecialsGroup, and a null list draws nothing and leaves the
        // spinner as it is.
        if (firstRun) {
            hideLoadingError();
            getData();
            firstRun = false;
        } else {
            onDataLoaded();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling makes LoadTask run its callback with success false, and resetting firstRun
        // makes the next onResume fetch from scratch.
        if (loadTask != null) {
            if (!loadTask.isCancelled()) {
                loadTask.cancel(true);
                firstRun = true;
            }
        }
    }

    public void getData() {
        // A task still running is cancelled before the new one starts, though its callback still
        // fires through onCancelled.
        if (loadTask != null && !loadTask.isCancelled())
            loadTask.cancel(true);

        // No loading message is passed, so LoadTask shows no dialog and the fragment's own
        // progressLoader stays visible. The single request calls getSpecials with no arguments,
        // and its result comes back under the key getSpecials.
        loadTask = new LoadTask(mActivity.getDataLoader(), null, "getSpecials");
        loadTask.setCallback(new LoadTask.LoadCallback() {
            @Override
            public void onLoadTaskCompleted(int loadingTaskId, boolean success,
                    HashMap<String, Serializable> mapResults) {

                // The key is absent if the task was cancelled or failed before storing a result,
                // and a null list is treated the same as an empty one: both show the error panel.
                arrSpecialsGroup = (ArrayList<SpecialsGroup>) mapResults.get("getSpecials");

                if (arrSpecialsGroup == null || arrSpecialsGroup.size() == 0) {
                    if (mActivity != null && !mActivity.isFinishing()) {
                        // getString can throw once the fragment is detached from its activity, and
                        // the catch keeps that from escaping the callback.
                        try {
                            showLoadingError(getString(R.string.generic_loading_error));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    onDataLoaded();
                }

            }
        });
        loadTask.execute();
    }

    public void onDataLoaded() {
        // Skipped once the fragment is detached, as when a load cancelled by a rotation calls back.
        if (!mActivity.isFinishing() && isAdded() && arrSpecialsGroup != null) {
            LinearLayout layoutMainContent = (LinearLayout) mViewRoot.findViewById(R.id.layoutMainContent);
            layoutMainContent.setVisibility(View.VISIBLE);
            mViewRoot.findViewById(R.id.progressLoader).setVisibility(View.GONE);
            // Clearing first means a second call, for example from a later onResume, replaces the
            // rows rather than adding a duplicate set.
            layoutMainContent.removeAllViews();

            // A group whose arrSpecial list is empty gets no row.
            for (int i = 0; i < arrSpecialsGroup.size(); i++) {
                if (arrSpecialsGroup.get(i).arrSpecial.size() != 0)
                    initRow(arrSpecialsGroup.get(i));
            }
        }
    }

    private void initRow(final SpecialsGroup specialsGroup) {
        final LinearLayout layoutMainContent = (LinearLayout) mViewRoot.findViewById(R.id.layoutMainContent);
        RelativeLayout layoutRow = (RelativeLayout) mLayoutInflater.inflate(R.layout.home_special_row, null);

        TextView textFeaturedRowTitle = (TextView)layoutRow.findViewById(R.id.textFeaturedRowTitle);
        LinearLayout layoutFeaturedRowContainer = (LinearLayout)layoutRow.findViewById(R.id.layoutFeaturedRowContainer);
        HorizontalScrollView hscrollFeaturedRow = (HorizontalScrollView)layoutRow.findViewById(R.id.hscrollFeaturedRow);

        // The scroll view's id is derived from the group's position, so index 3 gives 2503, and
        // the same id is passed to the activity's mViewPager through addChildId.
        int idHorizontalScroll = getViewIdForGroupId(arrSpecialsGroup.indexOf(specialsGroup));
        hscrollFeaturedRow.setId(idHorizontalScroll);
        mActivity.mViewPager.addChildId(idHorizontalScroll);

        final TextView textSpecialsHeading = (TextView)layoutRow.findViewById(R.id.textSpecialsHeading);
        ((BaseActivity)getActivity()).setTextViewHighlight(
                textSpecialsHeading,
                specialsGroup.getDetail(),
                "R"+specialsGroup.detailPrice,
                R.color.white, R.color.red);

        LinearLayout.LayoutParams lpRow;

        int row = 0;
        // The loop visits every special, but only indexes 0 to 2 can add a tile. A special with a
        // null or empty thumbTinyName is skipped without giving its slot to a later one, so a row
        // can show fewer than three tiles.
        for (int j = 0; j < specialsGroup.arrSpecial.size(); j++) {
            if (j < 3) {
                SpecialsGroup.Special special = specialsGroup.arrSpecial.get(j);
                if (!"".equals(special.thumbTinyName) && special.thumbTinyName != null) {
                    // The activity picks the tile layout by product type, and that layout's
                    // existing params are edited in place to give equal small left and right
                    // margins.
                    ViewGroup viewProduct = mActivity.getImageLayoutByProductType(special.productTypeId);
                    LinearLayout.LayoutParams lpProduct = (LinearLayout.LayoutParams) viewProduct.getLayoutParams();
                    lpProduct.leftMargin = lpProduct.rightMargin =
                            getResources().getDimensionPixelSize(R.dimen.padding_smaller);
                    ImageView imageProduct = (ImageView) viewProduct.findViewById(R.id.imageProduct);
                    mActivity.imageLoader.displayImage(special.thumbTinyName, imageProduct);
                    viewProduct.setLayoutParams(lpProduct);
                    layoutFeaturedRowContainer.addView(viewProduct);

                    viewProduct.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // special.id becomes the only String parameter, so LoadTask calls
                             // getProductById(String). Setting the context makes the loading
                             // dialog appear while the call runs.
                             LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), getString(R.string.dialog_loading_product), "getProductById", special.id);
                             loadTask.setContext(mActivity);
                             loadTask.setCallback(new LoadTask.LoadCallback() {
                                 @Override
                                 public void onLoadTaskCompleted(int loadingTaskId, boolean success,
                                 HashMap<String, Serializable> mapResults) {
                                     mActivity.closeDialogs();
                                     Product product = (Product) mapResults.get("getProductById");
                                     // On success the product, the header settings, the activity's
                                     // main navigation and the product's sub-category go in as
                                     // extras, and the home activity finishes once
                                     // ProductDetailActivity starts. A null product or a failed
                                     // task shows a generic alert instead.
                                     if (product != null && success) {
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
                }
            }
        }

        lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutRow.setLayoutParams(lpRow);

        layoutMainContent.addView(layoutRow);
        // A tap on the row itself passes the whole list and this group's position to the activity.
        layoutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.setSpecialsToDetailView(arrSpecialsGroup, arrSpecialsGroup.indexOf(specialsGroup));
            }
        });
    }

    /**
     * Adds 2500 to a group index, so index 0 gives 2500 and index 7 gives 2507.
     */
    public int getViewIdForGroupId(int groupId) {
        return groupId + 2500;
    }


    public void showLoadingError(String message) {
        ProgressBar progressLoader = (ProgressBar)mViewRoot.findViewById(R.id.progressLoader);
        if  (progressLoader != null)
            progressLoader.setVisibility(View.GONE);

        TextView textErrorMessage = (TextView)mViewRoot.findViewById(R.id.textErrorMessage);
        textErrorMessage.setText(message);
        mViewRoot.findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
        Button btnErrorRetry = (Button)mViewRoot.findViewById(R.id.btnErrorRetry);
        btnErrorRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
                v.setOnClickListener(null);
                hideLoadingError();
            }
        });
    }

    /**
     * Swaps the error panel for the spinner. It runs before each fetch, so the spinner shows until
     * onDataLoaded or showLoadingError replaces it.
     */
    public void hideLoadingError() {
        mViewRoot.findViewById(R.id.layoutError).setVisibility(View.GONE);
        mViewRoot.findViewById(R.id.progressLoader).setVisibility(View.VISIBLE);
    }

}
