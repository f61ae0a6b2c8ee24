/*
 * Shows a two-level expandable list of main navigation groups and their categories; tapping a
 * category expands it in place to list its subcategories, and tapping a subcategory loads its
 * products and opens the product list screen. onResume either reuses the host activity's
 * arrMainNavigation or starts HeaderMenuTask, which fills that field on a background thread and
 * then calls onDataLoaded, which calls initList to build MainNavigationAdapter and wire the list
 * listeners. The fragment and its inner adapter share defaultMainNavId, defaultCategoryId and
 * mListState: expanding a group or category updates them, and initList reads them after a short
 * delay to restore the scroll position or reopen the default group. Load failures show an error
 * panel whose retry button starts the fetch again.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrozo.app.ui.ExpandableListFragment;
import com.talrozo.parsedobjects.Category;
import com.talrozo.parsedobjects.MainNav;
import com.talrozo.parsedobjects.ProductsBySubcategory;
import com.talrozo.parsedobjects.SubCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosted by a HomeScreenActivity, whose arrMainNavigation list and data loader every load and bind
 * here reads.
 */
public class HomeCategoriesFragment extends ExpandableListFragment {


    // Constants
    public static final String  TAG                     = HomeCategoriesFragment.class.getSimpleName();
    /**
     * Keys under which onSaveInstanceState stores the list state, first visible position and pixel
     * offset in the outgoing Bundle.
     */
    private static final String LIST_STATE_KEY          = "listState";
    private static final String LIST_POSITION_KEY       = "listPosition";
    private static final String ITEM_POSITION_KEY       = "itemPosition";

    // Members
    public String               defaultMainNavId;
    /**
     * Id of the one category that getChildView draws expanded; set by onSubCategoryExpand and set
     * to null by collapseAllCategories and by the collapse click handler.
     */
    public String               defaultCategoryId;
    private MainNavigationAdapter   mAdapter;
    private ExpandableListView      mList;
    private ViewGroup               mViewRoot;
    HomeScreenActivity              mActivity;
    /**
     * Last snapshot of the list's scroll and expansion state; when it is non-null, initList
     * restores it instead of expanding the default group.
     */
    private Parcelable          mListState = null;
    /**
     * First visible flat position and that row's top offset in pixels, written only by
     * onSaveInstanceState and later passed to setSelectionFromTop.
     */
    private int                 mListPosition = 0;
    private int                 mItemPosition = 0;
    LayoutInflater              mLayoutInflater;
    /**
     * The running header-menu fetch, kept so onStop can cancel it.
     */
    private HeaderMenuTask      asyncHeaderMenu;

    /**
     * True until the first onResume starts a fetch; onStop sets it back to true, so the next
     * onResume fetches again instead of reusing the activity's data.
     */
    boolean firstRun = true;

    public static Fragment newInstance() {
        HomeCategoriesFragment f = new HomeCategoriesFragment();
        
        return f;
    }


    /**
     * Opens with the group and category whose ids match these values expanded; mListState is
     * cleared so the default ids win over any saved scroll state.
     */
    public static Fragment newInstance(String defaultMainNavId, String defaultCategoryId) {
        HomeCategoriesFragment f = new HomeCategoriesFragment();

        f.defaultMainNavId = defaultMainNavId;
        f.defaultCategoryId = defaultCategoryId;
        f.mListState = null;

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
        super.onCreateView(inflater, container, savedInstanceState);

        mViewRoot = (ViewGroup)inflater.inflate(R.layout.fragment_home_categories, null);

        // Kept for addSubCategoryRow, which inflates subcategory rows outside the adapter.
        mLayoutInflater = getLayoutInflater(savedInstanceState);
        // Throws ClassCastException if the host activity is not a HomeScreenActivity; every later
        // step relies on this field.
        mActivity = (HomeScreenActivity)getActivity();

        return mViewRoot;
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Also shows the progress spinner, which initList or showLoadingError hides again.
        hideLoadingError();
        // Data already fetched by an earlier run is rebuilt into the list at once; on the first
        // run, or when the data was cleared while offline, a new fetch starts with the spinner
        // visible.
        if(!firstRun && mActivity.arrMainNavigation != null) {
            onDataLoaded();
        }
        else {
            getData();
            ProgressBar pl = (ProgressBar)mViewRoot.findViewById(R.id.progressLoader);
            pl.setVisibility(View.VISIBLE);
            firstRun = false;
        }
    }



    @Override
    public void onStop() {
        super.onStop();
        // A task that finished normally is still not cancelled, so this branch also runs after a
        // successful load: cancel then has no effect, but firstRun becomes true and the next
        // onResume fetches again.
        if(asyncHeaderMenu != null && !asyncHeaderMenu.isCancelled()) {
            asyncHeaderMenu.cancel(true);
            firstRun = true;
        }
    }



    public void onDataLoaded() {
        // onPostExecute can run after the activity has begun finishing, and building the list then
        // would touch a dying UI.
        if(!mActivity.isFinishing()) {
            initList();
        }
    }


    // Loading Error
    //
    public void showLoadingError(String message) {
      
        // Hides the spinner first so only the error panel shows.
        ProgressBar pl = (ProgressBar)mViewRoot.findViewById(R.id.progressLoader);
        if(pl != null) pl.setVisibility(View.GONE);
        
        TextView textErrorMessage = (TextView)mViewRoot.findViewById(R.id.textErrorMessage);
        textErrorMessage.setText(message);
        mViewRoot.findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
        Button btnErrorRetry = (Button)mViewRoot.findViewById(R.id.btnErrorRetry);

        
        // The listener is set again on each error, so each failure offers one retry.
        btnErrorRetry.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
  
                getData();
              
                // Removing the listener right after starting the fetch means a second tap cannot
                // start a second HeaderMenuTask.
                v.setOnClickListener(null); //Ensure not clicked twice
                hideLoadingError(); //reset
            }
        });

    }


    public void hideLoadingError() {
        
        // Restores the loading look: error panel hidden, spinner shown.
        mViewRoot.findViewById(R.id.layoutError).setVisibility(View.GONE);
        mViewRoot.findViewById(R.id.progressLoader).setVisibility(View.VISIBLE);

    }


    public void initList() {

        // Called both from onResume and from the task's onPostExecute, which can arrive after the
        // view is gone or with no data, so every input is checked before use.
        if(mActivity != null && getView() != null && mActivity.arrMainNavigation != null) {
   
            // A new adapter is built on every call; expansion flags live on the shared Category
            // objects, not in the adapter.
            mAdapter = new MainNavigationAdapter(mActivity.getApplicationContext(), mActivity.arrMainNavigation);

            mList = getExpandableListView();

            if(mList != null && mAdapter != null) {

                mList.setHeaderDividersEnabled(false);
                setListAdapter(mAdapter);
    
                RelativeLayout rl = (RelativeLayout)mViewRoot.findViewById(R.id.layoutMainContent);
                rl.setVisibility(View.VISIBLE);
                mViewRoot.findViewById(R.id.progressLoader).setVisibility(View.GONE);
    
                // Keeps at most one group open: expanding one collapses every other group and
                // records the opened group's id as the default for the next initList.
                mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    @Override
                    public void onGroupExpand(int groupPosition) {
                        
                        // For example, with four groups and group 2 expanded, groups 0, 1 and 3
                        // are collapsed and only group 2's id is stored.
                        int len = mAdapter.getGroupCount();
                        for (int i = 0; i < len; i++) {
                            if (i != groupPosition) {
                                mList.collapseGroup(i);
                            }
                            else {
                                MainNav navItem = (MainNav)mAdapter.getGroup(i);
                                defaultMainNavId = navItem.id;
                                saveListViewState();
                            }
                        }
                    } 
                });

    
                // Only the idle state triggers a save, so the snapshot is taken once per scroll
                // instead of on every onScroll callback.
                mList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Save the list state once scrolling has stopped
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            saveListViewState();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });


                // No delayed restore runs when no group id is known, so the list then opens with
                // every group collapsed.
                if(defaultMainNavId != null) {
                    
                    // The Handler is created on the main thread, so the Runnable runs there 250 ms
                    // later, once the list has had time to take its new adapter.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
     
                            // A saved snapshot has priority; mListPosition and mItemPosition stay
                            // 0 unless onSaveInstanceState has run, which scrolls to the top of
                            // the list.
                            if(mListState != null) {
                                try {
                                    mList.onRestoreInstanceState(mListState);
                                    mList.setSelectionFromTop(mListPosition, mItemPosition);
                                }
                                catch (Exception e) {
                                    // Any failure in restoring is printed and the list keeps
                                    // whatever state it already has.
                                    e.printStackTrace();
                                }
                            }
                            else {

                                // Each group whose id equals defaultMainNavId is expanded and
                                // selected; the group-expand listener then collapses the others
                                // and records a fresh snapshot.
                                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
    
                                    MainNav navItem = (MainNav)mAdapter.getGroup(i);
                                
                                    if(navItem.id.equals(defaultMainNavId)) {
                                        mList.expandGroup(i);
                                        setSelection(i);
                                    }
                                }
                            }
                            
                        }
                    }, 250);
                }
            }

        }
    
    }



     /**
      * Stores the snapshot in the field only; it reaches a Bundle only through
      * onSaveInstanceState.
      */
     private void saveListViewState() {
         //Save the state
         mListState =  mList.onSaveInstanceState();
     }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save the fragment's list view state/position
        ExpandableListView listView = getExpandableListView();
        // The fields are updated as well as the Bundle, so a later initList in the same fragment
        // instance restores this same state.
        mListState = listView.onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, mListState);

        mListPosition = listView.getFirstVisiblePosition();
        outState.putInt(LIST_POSITION_KEY, mListPosition);

        View itemView = listView.getChildAt(0);
        // The top of the first visible child is its pixel offset from the list top, for example
        // -30 when that row is scrolled 30 px out of view; with no children the offset is 0.
        mItemPosition = itemView == null ? 0 : itemView.getTop();
        outState.putInt(ITEM_POSITION_KEY, mItemPosition);

    }



    /**
     * Maps a main navigation id to its home icon; any id not listed, such as "7" or null, returns
     * 0, and getGroupView then hides the icon.
     */
    public int getMainNavigationDrawable(String mainNavigationId) {

        if ("1".equals(mainNavigationId)) {
            return R.drawable.home_books;
        } else if ("5".equals(mainNavigationId)) {
            return R.drawable.home_ebooks;
        } else if ("10".equals(mainNavigationId)) {
            return R.drawable.home_lifestyle;
        } else if ("2".equals(mainNavigationId)) {
            return R.drawable.home_cds;
        } else if ("3".equals(mainNavigationId)) {
            return R.drawable.home_dvds;
        } else if ("9".equals(mainNavigationId)) {
            return R.drawable.home_games;
        } else if ("4".equals(mainNavigationId)) {
            return R.drawable.home_toys;
        }

        return 0;
    }



    
    /**
     * A new task is created each time because an AsyncTask instance can be executed only once.
     */
    public void getData() {
        // Load the header menu in the background
        asyncHeaderMenu = new HeaderMenuTask();
        asyncHeaderMenu.execute();
    }


    private final class HeaderMenuTask extends AsyncTask<Void, Void, Void> {
        public final String TAG = HeaderMenuTask.class.getSimpleName();

        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling here means AsyncTask calls onCancelled instead of onPostExecute, which
            // shows the no-connection message.
            if(!mActivity.getDataLoader().isOnline()) {
                cancel(true);
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            
            // Connectivity is checked again in the background because it can change after
            // onPreExecute; the activity's menu data is cleared so onResume does not reuse it, and
            // the list is emptied on the UI thread.
            if(!mActivity.getDataLoader().isOnline()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mList != null) {
                            mList.setAdapter((ExpandableListAdapter)null);
                        }
                    }
                });
                mActivity.arrMainNavigation = null;
                cancel(true);
            }
            else {
                // Runs on the worker thread; the result is written to the activity's field, which
                // onResume and initList later read on the main thread.
                mActivity.arrMainNavigation = mActivity.getDataLoader().getFullHeaderMenu();
            }

            return null;
        }

        
        @Override
        protected void onPostExecute(Void result) {
            
            if(!mActivity.isFinishing()) {

                // A null or empty menu counts as a failed load and shows the generic error with
                // its retry button.
                if(mActivity.arrMainNavigation == null || mActivity.arrMainNavigation.size() == 0) {
                    showLoadingError(getString(R.string.generic_loading_error));
                }
                else {
                    if(!isCancelled()) onDataLoaded();
                }
            }
        }



        @Override
        protected void onCancelled() {
            
            // Skipped once the fragment is detached, as on a rotation, since its strings and views are gone.
            if(!mActivity.isFinishing() && isAdded()) {

                // Connectivity is checked again only to pick the message: no connection, or the
                // generic error for any other cancel.
                if(!mActivity.getDataLoader().isOnline()) {
                    showLoadingError(getString(R.string.error_no_connection));
                }
                else {
                    showLoadingError(getString(R.string.generic_loading_error));
                }
                super.onCancelled();
            }

        }
        
    }


    //------------------------------------------------------------
    // Adapters
    //------------------------------------------------------------

    public class MainNavigationAdapter extends BaseExpandableListAdapter {

        /**
         * Three row layouts: collapsed group, expanded group and category; subcategory rows are
         * inflated in addSubCategoryRow.
         */
        private LayoutInflater          mInflater;
        private ArrayList<MainNav>      mData;
        private int                     mGroupLayout = R.layout.home_categories_main_row;
        private int                     mGroupLayoutExpanded = R.layout.home_categories_main_row_expanded;
        private int                     mChildLayout = R.layout.home_categories_category_row;

        /**
         * The category row currently being expanded and its view; both must be set before each
         * call to onSubCategoryExpand, which reads them.
         */
        Category                        childExpandedCategory;
        View childExpandedView = null;
        



        /**
         * mData is the same list object as the activity's arrMainNavigation, so the Category flags
         * changed here are seen through that field too.
         */
        public MainNavigationAdapter(Context context, ArrayList<MainNav> arrMainNav) {

            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mData = arrMainNav;
        }
        

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            View view;
            GroupViewHolder viewHolder;


            // Create a new view
            if (convertView == null) {

                // The expanded or collapsed group layout is chosen only when a new row is
                // inflated; a recycled convertView keeps the layout it was built with.
                view = mInflater.inflate(
                            isExpanded ? mGroupLayoutExpanded : mGroupLayout,
                            parent,
                            false
                         );     

                viewHolder = new GroupViewHolder();

                viewHolder.imageGroupIndicator = (ImageView)view.findViewById(R.id.imageGroupIndicator);
                viewHolder.imageMainNavigation = (ImageView)view.findViewById(R.id.imageMainNavigation);
                viewHolder.textTitle           = (TextView)view.findViewById(R.id.textTitle);

                view.setTag(viewHolder);
            }
            else {

                view = convertView;
                viewHolder = (GroupViewHolder)convertView.getTag();
            }


            // Bind data
            MainNav mainNavigationItem = mData.get(groupPosition);

            // Main Navigation Image
            int resourceNavigationImage = getMainNavigationDrawable(mainNavigationItem.id);
            // A resource id of 0 means no icon for this group, so the image is cleared and takes
            // no space.
            if(resourceNavigationImage != 0) {
                viewHolder.imageMainNavigation.setVisibility(View.VISIBLE);
                viewHolder.imageMainNavigation.setImageResource(resourceNavigationImage);
            }
            else {
                viewHolder.imageMainNavigation.setImageDrawable(null);
                viewHolder.imageMainNavigation.setVisibility(View.GONE);
            }

            // Main Navigation Text
            viewHolder.textTitle.setText(mainNavigationItem.description.toUpperCase());
            
            // Group Indicator
            ImageView imageGroupIndicator = (ImageView)viewHolder.imageGroupIndicator.findViewById(R.id.imageGroupIndicator);

            // Expanded groups show a minus sign and green title, collapsed ones a green plus sign
            // and blue title.
            if(isExpanded) {
                imageGroupIndicator.setImageResource(R.drawable.indicator_minus);
                viewHolder.textTitle.setTextColor(mActivity.getResources().getColor(R.color.green));
            }
            else {
                imageGroupIndicator.setImageResource(R.drawable.indicator_plus_green);
                viewHolder.textTitle.setTextColor(mActivity.getResources().getColor(R.color.blue));
            }

            return view;
        }


        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View view;
            ChildViewHolder viewHolder;

            // Create a new view
            if (convertView == null) {
                
                view = mInflater.inflate(mChildLayout, parent, false);

                viewHolder = new ChildViewHolder();

                viewHolder.imageGroupIndicator = (ImageView)view.findViewById(R.id.imageGroupIndicator);
                viewHolder.progressLoader      = view.findViewById(R.id.progressLoader);
                viewHolder.imageMainNavigation = (ImageView)view.findViewById(R.id.imageMainNavigation);
                viewHolder.textTitle           = (TextView)view.findViewById(R.id.textTitle);
                viewHolder.imageTabArrow      = (ImageView)view.findViewById(R.id.imageTabArrow);
                viewHolder.imageTabShaddow     = (ImageView)view.findViewById(R.id.imageTabShaddow);
                viewHolder.imageDivider        = view.findViewById(R.id.imageDivider);

                viewHolder.layoutSubCategories = (LinearLayout)view.findViewById(R.id.layoutSubCategories);

                viewHolder.viewRoot = view;

                view.setTag(viewHolder);
            }
            else {

                view = convertView;
                viewHolder = (ChildViewHolder)convertView.getTag();
                
            }


            // Get the category item data
            final Category category = mData.get(groupPosition).getChildAt(childPosition);

            // Expansion is worked out again on each bind from defaultCategoryId: only the matching
            // category is expanded, and when that id is null every category is drawn collapsed.
            if(category.id.equals(defaultCategoryId)) {
                category.isExpanded = true;
            }
            else {
                category.isExpanded = false;
            }

            // Category Text
            viewHolder.textTitle.setText(category.description);
            if(category.isExpanded) {
                
                viewHolder.imageGroupIndicator.setImageResource(R.drawable.indicator_minus);
                viewHolder.imageGroupIndicator.setVisibility(View.VISIBLE);
                viewHolder.progressLoader.setVisibility(View.INVISIBLE);

            }
            else {
                
                viewHolder.imageGroupIndicator.setImageResource(R.drawable.indicator_plus_grey);
                viewHolder.imageGroupIndicator.setVisibility(View.VISIBLE);
                viewHolder.progressLoader.setVisibility(View.INVISIBLE);

                // A recycled row may carry the fixed heading height set by onSubCategoryExpand, so
                // collapsed rows go back to wrap content.
                View childExpandedTitleOnly = view.findViewById(R.id.layoutCategoryHeadingOnly);
                LinearLayout.LayoutParams lpChildTitle = (LinearLayout.LayoutParams)childExpandedTitleOnly.getLayoutParams();
                lpChildTitle.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                childExpandedTitleOnly.setLayoutParams(lpChildTitle);
            }


            // Shaddow image
            if(childPosition == 0) {
                viewHolder.imageTabArrow.setVisibility(View.VISIBLE);
                viewHolder.imageTabShaddow.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.imageTabArrow.setVisibility(View.INVISIBLE);
                viewHolder.imageTabShaddow.setVisibility(View.INVISIBLE);
            }


            // Delete subcategory rows on collapse
            if(!category.isExpanded){
                // A recycled row may still hold subcategory rows from the category it showed
                // before.
                viewHolder.layoutSubCategories.removeAllViews();
            }


            // Reset colors and dividers
            Drawable backgroundDrawable = new ColorDrawable(mActivity.getResources().getColor(R.color.white));
            viewHolder.viewRoot.setBackgroundDrawable(backgroundDrawable);
            
            viewHolder.imageDivider.setVisibility(View.VISIBLE);
            viewHolder.textTitle.setTextColor(mActivity.getResources().getColor(R.color.text_body));

            // Collapsed rows expand on tap; the row matching defaultCategoryId is expanded during
            // binding, and onSubCategoryExpand then returns early if its subcategory rows are
            // already there.
            if(!category.isExpanded) {
    
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View viewChild) {

                        childExpandedView = viewChild;
                        childExpandedCategory = category;

                        onSubCategoryExpand();
                    }
                });
            }
            else {
                childExpandedView = view;
                childExpandedCategory = category;

                onSubCategoryExpand();
            }


            return view;
        }



        public void onSubCategoryExpand() {

            // The list snapshot is taken before the row changes, so a restore returns to the same
            // scroll position.
            saveListViewState();
            // This clears defaultCategoryId, so it must run before the line below sets it to the
            // newly expanded category.
            collapseAllCategories();

            final Category fChildExpandedCategory = childExpandedCategory;

            childExpandedCategory.isExpanded = true;
            defaultCategoryId = childExpandedCategory.id;

            // Add the new subcategory rows
            ArrayList<SubCategory> subCategories = childExpandedCategory.arrSubCategory;

            // Adjust height to compensate for hidden subcategory title
            View childExpandedTitleOnly = childExpandedView.findViewById(R.id.layoutCategoryHeadingOnly);
            // The layout params object is kept and changed only after the subcategory rows are
            // added.
            LinearLayout.LayoutParams lpChildTitle = (LinearLayout.LayoutParams)childExpandedTitleOnly.getLayoutParams();
            // The heading height is read before any subcategory rows are added and scaled by 1.05,
            // e.g. 40 px becomes 42 px. Before the row has been laid out getHeight() is 0, and the
            // heading then keeps its own height.
            int childTitleHeight = (int)(childExpandedTitleOnly.getHeight()*1.05f);
            
            // Change the child background
            Drawable backgroundDrawable = new ColorDrawable(mActivity.getResources().getColor(R.color.green));
            // The expanded row is drawn green with white title and minus sign, and its spinner and
            // divider are hidden.
            childExpandedView.setBackgroundDrawable(backgroundDrawable);

            // Hide the divider
            childExpandedView.findViewById(R.id.imageDivider).setVisibility(View.GONE);
            
            // Change the title text color
            TextView textTitle = (TextView)childExpandedView.findViewById(R.id.textTitle);
            textTitle.setTextColor(mActivity.getResources().getColor(R.color.white));
            
            ImageView imageGroupIndicator = (ImageView)childExpandedView.findViewById(R.id.imageGroupIndicator);
            imageGroupIndicator.setImageResource(R.drawable.indicator_minus);
            imageGroupIndicator.setVisibility(View.VISIBLE);
            
            childExpandedView.findViewById(R.id.progressLoader).setVisibility(View.GONE);
   

            LinearLayout layoutSubCategories = (LinearLayout)childExpandedView.findViewById(R.id.layoutSubCategories);
            // Existing rows mean this row is already expanded; returning here avoids adding a
            // second set of subcategory rows.
            if(layoutSubCategories.getChildCount() == 0) {
                layoutSubCategories.setVisibility(View.VISIBLE);
            }
            else {

                return;
            }

            // The index is passed so only the first subcategory row shows the tab arrow and
            // shadow.
            for(int i=0; i<subCategories.size(); i++) {
                
                SubCategory subCategory = subCategories.get(i);
                addSubCategoryRow(subCategory, layoutSubCategories, i);
            }
            
            // The measured height is applied only when the row had been laid out; otherwise the
            // heading keeps wrap content.
            if(childTitleHeight > 0) {
                lpChildTitle.height = childTitleHeight;
                childExpandedTitleOnly.setLayoutParams(lpChildTitle);
            }


            // Handle collapsing
            childExpandedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    
                    fChildExpandedCategory.isExpanded = false;
                    // The default is cleared only if it still names this category; another
                    // category expanded since then keeps its id.
                    if(fChildExpandedCategory.id.equals(defaultCategoryId)) {
                        defaultCategoryId = null;
                    }
                    

                    // Fix the heading height
                    View childExpandedTitleOnly = view.findViewById(R.id.layoutCategoryHeadingOnly);
                    LinearLayout.LayoutParams lpChildTitle = (LinearLayout.LayoutParams)childExpandedTitleOnly.getLayoutParams();
                    lpChildTitle.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    childExpandedTitleOnly.setLayoutParams(lpChildTitle);
                    childExpandedTitleOnly.invalidate();

                    // Save List State
                    saveListViewState();

                    // Change the child background
                    view.setBackgroundColor(mActivity.getResources().getColor(R.color.white));

                    view.findViewById(R.id.imageDivider).setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.textTitle)).setTextColor(mActivity.getResources().getColor(R.color.text_body));
                    ((ImageView)view.findViewById(R.id.imageGroupIndicator)).setImageResource(R.drawable.indicator_plus_grey);

                    
                    ((LinearLayout)view.findViewById(R.id.layoutSubCategories)).removeAllViews();
                    
                    

                    // Uses the final copy because the adapter's childExpandedCategory field may
                    // point to a different category by the time of this tap.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View viewChild) {
    
                            childExpandedView = viewChild;
                            childExpandedCategory = fChildExpandedCategory;
    
                            onSubCategoryExpand();
                        }
                    });
                }
            });

        }


        /**
         * Rows are inflated with the fragment's inflater and no parent, so their layout params are
         * set explicitly before they are added.
         */
        public void addSubCategoryRow(final SubCategory subCategory, ViewGroup parent, int position) {
            
            boolean firstChild = position == 0 ? true : false;

            RelativeLayout view = (RelativeLayout)mLayoutInflater.inflate(R.layout.home_categories_subcategory_row, null);
            if(firstChild) {
                view.findViewById(R.id.imageTabShaddow).setVisibility(View.VISIBLE);
                view.findViewById(R.id.imageTabArrow).setVisibility(View.VISIBLE);
            }
            else {
                view.findViewById(R.id.imageTabShaddow).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.imageTabArrow).setVisibility(View.INVISIBLE);
            }

            TextView textTitle = (TextView)view.findViewById(R.id.textTitle);
            textTitle.setText(subCategory.description);

            // Full width and content height inside the vertical subcategory layout.
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each subcategory row opens its own product list by id.
                    launchProductList(subCategory.id);
                }
            });

            parent.addView(view);
        }
        

        /**
         * Only the data flags change here; rows already on screen keep their look until
         * getChildView binds them again or a collapse handler resets them.
         */
        public void collapseAllCategories() {
            
            for(int i=0; i<mData.size(); i++) {

                ArrayList<Category> childSet = mData.get(i).arrCategory;
                for(int j=0; j<childSet.size(); j++) {
                    Category category = childSet.get(j);
                    category.isExpanded = false;

                    // Set to null on every pass of the inner loop; onSubCategoryExpand sets the
                    // new id right after this call.
                    defaultCategoryId = null;
                }
            }
        }



        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mData.get(groupPosition).getChildAt(childPosition);
        }

        /**
         * Child and group ids are their positions within the list.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The count comes from arrCategory, while getChild reads through getChildAt on the
            // same navigation item.
            return mData.get(groupPosition).arrCategory.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mData.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mData.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }


    /**
     * Holds the group row's views so rebinding a recycled row skips the findViewById lookups.
     */
    static class GroupViewHolder {
        ImageView imageGroupIndicator;
        ImageView imageMainNavigation;
        TextView  textTitle;
    }

    /**
     * Same for category rows; viewRoot is the row's root view, whose background is reset on each
     * bind.
     */
    static class ChildViewHolder {
        ImageView imageGroupIndicator;
        View      progressLoader;
        ImageView imageMainNavigation;
        TextView  textTitle;
        ImageView imageTabArrow;
        ImageView imageTabShaddow;
        View      imageDivider;
        LinearLayout layoutSubCategories;

        public View viewRoot;
    }



    /**
     * The third LoadTask argument is the same key the callback reads from mapResults, and the
     * subcategory id is passed as its only parameter.
     */
    public void launchProductList(final String subCategoryId) {

        LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), getString(R.string.dialog_loading_products), "getProductsBySubcategoryIdPagination");
        loadTask.setContext(mActivity);
        loadTask.addParam(subCategoryId);
        loadTask.setCallback(new LoadTask.LoadCallback() {
            
            @Override
            public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
   
                ProductsBySubcategory productsBySubcategory = (ProductsBySubcategory)mapResults.get("getProductsBySubcategoryIdPagination");
                
                // A failed load or a missing result shows the generic error and the home screen
                // stays open.
                if(!success || productsBySubcategory == null) {
                    mActivity.showAlertDialogOk(getString(R.string.generic_loading_error));
                }
                else {

                    // A null or empty product list gets its own message instead of opening an
                    // empty screen.
                    if(productsBySubcategory.arrProduct == null || productsBySubcategory.arrProduct.size() == 0) {
                        mActivity.showAlertDialogOk(getString(R.string.no_products_for_category));
                        return;
                    }

                    Intent intent = new Intent(mActivity, ProductListActivity.class);

                    Bundle extras = new Bundle();
                    // The product screen receives the navigation list, the loaded first page and
                    // the subcategory id, which is also stored on the result object.
                    extras.putSerializable("arrMainNavigation", mActivity.arrMainNavigation);
                    productsBySubcategory.subCategoryId = subCategoryId;
                    extras.putSerializable("productsBySubcategory", productsBySubcategory);
                    extras.putString("subCategoryId", subCategoryId);

                    intent.putExtras(extras);
                    startActivity(intent);
                    
                  // The home activity is finished after the product list starts, so it is no
                  // longer in the back stack.
                  mActivity.finish();
                }
            }
        });
        loadTask.execute();
    }
    

}
