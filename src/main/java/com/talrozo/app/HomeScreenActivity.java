/*
 * Runs the home screen as a swipeable tab pager. onCreate reads the navigation list and default
 * ids, from saved state if there is any and from intent extras otherwise, and then loads the tab
 * titles. onResume builds the pager adapter and the tab strip when they are missing, then restores
 * the last selected tab after a short delay. Other classes reach the adapter through
 * setSpecialsToDetailView. When the activity saves its state, it writes the navigation list and
 * the ids held by the categories fragment at page 0, so loadPassedData can read them back after
 * recreation.
 */
package com.talrozo.app;

import android.os.Bundle;
import android.os.Handler;

import com.talrozo.app.ui.MakeScrollNiceViewPager;
import com.talrozo.app.ui.SwipeyTabs;
import com.talrozo.app.ui.SwipeyTabsPagerAdapter;
import com.talrozo.parsedobjects.MainNav;
import com.talrozo.parsedobjects.SpecialsGroup;

import java.util.ArrayList;

public class HomeScreenActivity extends BaseActivity {

    /**
     * Adapter index of the categories page; saveHomeCategoriesState casts the item at this index
     * to HomeCategoriesFragment to read its selected ids.
     */
    private static final int FRAGMENT_POSITION_HOME_CATEGORIES = 0; // page within swipytabs
    public static final int FRAGMENT_POSITION_JOIN_IN = 4; // page within swipytabs
    public static final String TAG = HomeScreenActivity.class.getSimpleName();

    /**
     * Tab titles loaded in onCreate. Their length sets the offscreen page limit in onResume, so
     * onResume depends on onCreate having filled this field.
     */
    public String [] TITLES;
    public ArrayList<MainNav> arrMainNavigation;
    public String defaultMainNavId = null;
    public String defaultCategoryId = null;
    public static final String CLUB_ID = "1";

    SwipeyTabsPagerAdapter mAdapter;
    public MakeScrollNiceViewPager mViewPager;
    public SwipeyTabs mTabs;

    /********************************
     * ACTIVITY OVER-RIDES
     ********************************/

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadPassedData(savedInstanceState);

        /************
         * Layout
         ************/
        TITLES = getResources().getStringArray( R.array.array_home_tab_nav );
    }

    /**
     * Each value is filled only while it is still null, and saved state takes priority over intent
     * extras. When saved state exists, the extras are never read, even for a key that is missing
     * from the saved state. Missing extras become an empty Bundle, so the lookups return null
     * instead of failing on a null bundle.
     */
    protected void loadPassedData(Bundle savedInstanceState){
        /**************************
         * Load passed data
         **************************/
        Bundle extras = (getIntent().getExtras() == null) ? new Bundle() : getIntent().getExtras();

        if (defaultMainNavId == null){
            if (savedInstanceState != null){
                defaultMainNavId = savedInstanceState.getString("defaultMainNavId");
            } else {
                defaultMainNavId = extras.getString("defaultMainNavId");
            }
        }

        if (defaultCategoryId == null){
            if (savedInstanceState != null){
                defaultCategoryId = savedInstanceState.getString("defaultCategoryId");
            } else {
                defaultCategoryId = extras.getString("defaultCategoryId");
            }
        }

        if (arrMainNavigation == null){
            if (savedInstanceState != null){
                arrMainNavigation = (ArrayList<MainNav>) savedInstanceState.getSerializable("arrMainNavigation");
            } else {
                arrMainNavigation = (ArrayList<MainNav>) extras.getSerializable("arrMainNavigation");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Builds the pager only when it has no adapter yet, so resuming after a pause keeps the
        // existing pages instead of recreating them.
        if (mViewPager == null || mViewPager.getAdapter() == null){
            setImageLoader();
            mViewPager = (MakeScrollNiceViewPager)findViewById( R.id.pagerHome );
            mTabs = (SwipeyTabs)findViewById( R.id.swipeytabs );

            mAdapter = new SwipeyTabsPagerAdapter(
                    this,
                    getSupportFragmentManager(),
                    TITLES,
                    mViewPager
            );

            mViewPager.setAdapter(mAdapter);

            mTabs.setAdapter(mAdapter, mViewPager);
            // Keeps every page other than the current one alive offscreen. For example, five
            // titles keep four neighbours, so no page is destroyed while the user swipes.
            mViewPager.setOffscreenPageLimit(TITLES.length - 1);
            mViewPager.setOnPageChangeListener(mTabs);

            // Restore the last selected tab after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restorePagerPosition();
                }
            }, 100);
        }
        firstRun = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Moves both the pager and the tab strip to the index stored in
     * LBApplication.lastHomeScreenTab. The null checks skip this when onResume has not built the
     * adapter and pager yet.
     */
    public void restorePagerPosition(){
        if (mAdapter != null && mViewPager != null) {
            mViewPager.setCurrentItem(LBApplication.lastHomeScreenTab);
            mTabs.onPageSelected(LBApplication.lastHomeScreenTab);
            mTabs.updateTabPositions(true);
        }
    }

    /**********************************************************************
     * Methods accessed by other classes
     **********************************************************************/

    public void setSpecialsToDetailView(ArrayList<SpecialsGroup> arrSpecialsGroup, int activeRow){
        // Depends on onResume having created mAdapter; before that first build, mAdapter is null.
        mAdapter.openSpecialsDetailFragment(arrSpecialsGroup, activeRow);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        return super.getLastCustomNonConfigurationInstance();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        saveHomeCategoriesState(outState);
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreLocalState(savedInstanceState);
    }

    private void restoreLocalState( Bundle savedInstanceState ) {

    }

    /**
     * Reads the ids from the live categories fragment rather than from this activity's fields, so
     * selections made in that fragment after start survive recreation. It depends on mAdapter,
     * which only onResume creates.
     */
    private void saveHomeCategoriesState(Bundle outState){
        HomeCategoriesFragment homeCategoriesFragment = (HomeCategoriesFragment)mAdapter.getItem(FRAGMENT_POSITION_HOME_CATEGORIES);
        outState.putSerializable("arrMainNavigation", arrMainNavigation);
        outState.putString("defaultMainNavId", homeCategoriesFragment.defaultMainNavId);
        outState.putString("defaultCategoryId", homeCategoriesFragment.defaultCategoryId);
    }



}
