/*
 * Supplies the home screen's pages to a ViewPager and a tab strip. Each position maps to one
 * fragment type, created on first request and cached in arrFragments so that later calls return
 * the same instance. openSpecialsDetailFragment swaps the cached specials fragment for a details
 * fragment and calls notifyDataSetChanged. getItemPosition then reports the old fragment as
 * POSITION_NONE because it is no longer cached, so the pager rebuilds that page from the new
 * entry.
 */
package com.talrozo.app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrozo.app.DummyFragment;
import com.talrozo.app.HomeBestSellersFragment;
import com.talrozo.app.HomeCategoriesFragment;
import com.talrozo.app.HomeFeaturedFragment;
import com.talrozo.app.HomeJoinNowFragment;
import com.talrozo.app.HomeScreenActivity;
import com.talrozo.app.HomeSpecialsDetailsFragment;
import com.talrozo.app.HomeSpecialsFragment;
import com.talrozo.app.LBApplication;
import com.talrozo.app.R;
import com.talrozo.parsedobjects.SpecialsGroup;

import java.util.ArrayList;

public class SwipeyTabsPagerAdapter extends FragmentStatePagerAdapter implements SwipeyTabsAdapter {

	private final HomeScreenActivity	mContext;
	private String[]					titles;
	private String[]					LAYOUTS;
	private ViewPager					mViewPager;
	private int							childId;
	ArrayList<Fragment> arrFragments = new ArrayList<Fragment>();
	
	public SwipeyTabsPagerAdapter(HomeScreenActivity activity,
			FragmentManager fm, String[] titles, ViewPager viewpager) {
		super(fm);

		// Members don't get the last tab
		if (LBApplication.isMember) {
			this.titles = new String[titles.length - 1];
			for(int i=0; i<this.titles.length; i++) {
				this.titles[i] = titles[i];
			}
		} else {
			this.titles = titles;
		}
		mViewPager = viewpager;
		mContext = activity;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		
		// Pads the cache with nulls to titles.length + 1 slots so that set(position, ...) never
		// runs past the end; with four titles the list grows to five entries.
		for (int i=arrFragments.size(); i<=titles.length; i++) {
			arrFragments.add(null);
		}
		
		switch (position) {
		case 0:
			try {
				if (arrFragments.size() >= position+1) {
					fragment = arrFragments.get(position);
				}
			} catch (Exception e) {
			}
			if (fragment == null) {
				fragment = HomeCategoriesFragment.newInstance(mContext.defaultMainNavId, mContext.defaultCategoryId);
				arrFragments.set(position, fragment);
			}
			// Only the categories page at position 0 keeps its instance across configuration
			// changes, and every other page sets retain to false.
			fragment.setRetainInstance(true);
			break;
		case 1:
			try {
				if (arrFragments.size() >= position+1) {
					fragment = arrFragments.get(position);
				}
			} catch (Exception e) {
			}
			if (fragment == null) {
				fragment = HomeFeaturedFragment.newInstance();
				arrFragments.set(position, fragment);
			}
			fragment.setRetainInstance(false);
			break;
		case 2:
			try {
				if (arrFragments.size() >= position+1) {
					fragment = arrFragments.get(position);
				}
			} catch (Exception e) {
			}
			if (fragment == null) {
				fragment = HomeBestSellersFragment.newInstance();
				arrFragments.set(position, fragment);
			}
			fragment.setRetainInstance(false);
			break;
		case 3:
			try {
				if (arrFragments.size() >= position+1) {
					fragment = arrFragments.get(position);
				}
			} catch (Exception e) {
			}
			if (fragment == null) {
				fragment = HomeSpecialsFragment.newInstance();
				arrFragments.set(position, fragment);
			}
			fragment.setRetainInstance(false);
			break;
		case HomeScreenActivity.FRAGMENT_POSITION_JOIN_IN:
			try {
				if (arrFragments.size() >= position+1) {
					fragment = arrFragments.get(position);
				}
			} catch (Exception e) {
			}
			if (fragment == null) {
				fragment = HomeJoinNowFragment.newInstance();
				arrFragments.set(position, fragment);
			}
			fragment.setRetainInstance(false);
			break;
		default:
			try {
				if (arrFragments.size() >= position+1) {
					fragment = arrFragments.get(position);
				}
			} catch (Exception e) {
			}
			if (fragment == null) {
				// Positions without their own fragment type get a placeholder fragment labelled
				// with that position's title.
				fragment = DummyFragment.newInstance(titles[position], position, mContext);
				arrFragments.set(position, fragment);
			}
			fragment.setRetainInstance(false);
			break;
		}

		
		return fragment;
	}
	
	@Override
	public int getItemPosition(Object object) {
	    // Fragment equality is identity, so only the exact cached instance keeps its index; a
	    // replaced instance falls through to POSITION_NONE.
	    int index = this.arrFragments.indexOf(object);
	    if (index >= 0) {
	        return index;
	    } else {
	        return POSITION_NONE;
	    }
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public TextView getTab(final int position, SwipeyTabs root) {
		TextViewPlus view = (TextViewPlus) LayoutInflater.from(mContext).inflate(R.layout.swipey_tab_indicator, root, false);
		view.setText(titles[position]);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is captured from getTab, so each tab switches the pager to its own
				// page.
				mViewPager.setCurrentItem(position);
			}
		});
		return view;
	}

	
	public void openSpecialsDetailFragment(ArrayList<SpecialsGroup> arrSpecialsGroup, int defaultPosition) {
		// Slot 3 is the specials page that getItem creates.
		int specialsPosition = 3;
		startUpdate(mViewPager);
		FragmentTransaction fragTransact = mContext.getSupportFragmentManager().beginTransaction();

		// commit schedules the removal instead of running it at once; the cache slot is replaced
		// right after, so the next getItem(3) returns the details fragment.
		fragTransact.remove(arrFragments.get(specialsPosition));
		fragTransact.commit();

		Fragment fragment = HomeSpecialsDetailsFragment.newInstance(arrSpecialsGroup, defaultPosition);
		arrFragments.set(specialsPosition, fragment);
		
		finishUpdate(mViewPager);

		this.notifyDataSetChanged();
	}
}
