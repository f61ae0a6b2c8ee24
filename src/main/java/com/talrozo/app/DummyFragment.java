/*
 * Builds a page that shows nothing but a title. newInstance stores the title in the fragment's
 * arguments, and onCreateView puts it into a plain TextView, so the title survives the fragment
 * being recreated from its arguments.
 */
package com.talrozo.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The home pager's page for a position past the fixed ones: it shows the tab's title.
 */
public class DummyFragment extends Fragment {

	public static DummyFragment newInstance(String title, int position, Context context) {
		DummyFragment f = new DummyFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		// Reads back the "title" key that newInstance wrote.
		view.setText(getArguments().getString("title"));
		return view;
	}
}
