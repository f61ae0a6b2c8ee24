/*
 * Gives a support fragment the list helpers of a list fragment. Every call finds the
 * ExpandableListView with id android.R.id.list in the fragment's view again, so the layout must
 * contain one.
 */
package com.talrozo.app.ui;

import android.support.v4.app.Fragment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A support Fragment whose view holds an ExpandableListView with the id android.R.id.list, looked
 * up in the fragment's own view.
 */
public class ExpandableListFragment extends Fragment {

	public ExpandableListView getExpandableListView() {
		// Null before the view exists; setListAdapter and setSelection call straight through it,
		// so they need the view created first.
		return getView() == null ? null : (ExpandableListView) getView().findViewById(android.R.id.list);
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		getExpandableListView().setAdapter(adapter);
	}

	public void setSelection(int position) {
		getExpandableListView().setSelection(position);
	}
}
