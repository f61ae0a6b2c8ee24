/*
 * Backs a Spinner with string key/value pairs: the value is shown as the label and the key is kept
 * for lookup. The constructor can sort the map by value, then records its key order in mKeys.
 * Every position-based method turns a position into a key through that array and reads the value
 * from the map. The static helpers find a position by key or by value and select it on a Spinner
 * that uses this adapter.
 */
package com.talrozo.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	private static final String			TAG	= MapSpinnerAdapter.class.getSimpleName();
	private LayoutInflater				mInflater;
	private int							mResource;
	private LinkedHashMap<String, String>	mData = new LinkedHashMap<String, String>();
	private String[]					mKeys;

	public MapSpinnerAdapter(Context context, int resourceId,
			LinkedHashMap<String, String> data, boolean sortData) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResource = resourceId;
		mData = data;
		
		if (sortData) {
			sortData();
		}
		
		// mKeys records the map's iteration order once, and getItem, getView and getKeyAtPosition
		// all index into it by position.
		mKeys = new String[data.size()];
		int keyPos = 0;
		for (Map.Entry<String, String> row : mData.entrySet()) {
			mKeys[keyPos] = row.getKey();
			keyPos++;
		}
	}
	
	public MapSpinnerAdapter(Context context, int resourceId,
			LinkedHashMap<String, String> data) {
		this(context, resourceId, data, true);
	}
	
	/**
	 * The HashMap is copied into a LinkedHashMap in the HashMap's own iteration order, which is
	 * unspecified, so without sorting the displayed order is not predictable.
	 */
	public MapSpinnerAdapter(Context context, int resourceId,
			HashMap<String, String> data, boolean sortData) {
		this(context, resourceId, new LinkedHashMap<String, String>(data), sortData);
	}
	
	public MapSpinnerAdapter(Context context, int resourceId,
			HashMap<String, String> data) {
		this(context, resourceId, new LinkedHashMap<String, String>(data), true);
	}
	
	public void sortData() {
		List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(mData.entrySet());

		// Values are compared with String.compareTo, which is case-sensitive by character code:
		// for example "Banana" sorts before "apple" because 'B' is 66 and 'a' is 97. The sort is
		// stable, so equal values keep their previous order.
		Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
			// Note: this comparator imposes orderings that are inconsistent with equals.    
		    public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b){
		        return a.getValue().compareTo(b.getValue());
		    }
		});
		
		// Re-inserting the entries into a new LinkedHashMap makes the sorted order its iteration
		// order.
		LinkedHashMap<String, String> sortedItems = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : entries) {
		   sortedItems.put(entry.getKey(), entry.getValue());
		}
		
		mData = sortedItems;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(mKeys[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String key = mKeys[position];
		String value = getItem(position).toString();

		if (convertView == null) {
			// The root of the inflated layout must be a TextView, because the view is cast to
			// TextView below.
			convertView = mInflater.inflate(mResource, parent, false);
		}

		((TextView) convertView).setText(value);
		// The key is stored as the view's tag, so code holding the view can recover it without the
		// adapter.
		convertView.setTag(key);
		convertView.setId(position);

		return convertView;
	}
	
	public String getKeyAtPosition(int position) {
		// -1 is AdapterView's no-selection value, so no selection maps to a null key instead of an
		// array index error.
		if (position == -1) {
			return null;
		}
		return mKeys[position];
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		String value = getItem(position).toString();

		if (convertView == null) {
			convertView = mInflater.inflate(resource, parent, false);
		}

		((TextView) convertView).setText(value);
		convertView.setId(position);

		return convertView;
	}
	
	/**
	 * Sets the entry with matching key as the selection.
	 * Throws an IllegalArgumentException if the Spinner doesn't use a MapSpinnerAdapter.
	 * Has no effect if the Spinner is null or key is null
	 * @param spinner Spinner to set the selection of
	 * @param defaultKey key that should be selected
	 */
	public static void setSelectedValueByKey(Spinner spinner, String defaultKey) {
		if (spinner == null || defaultKey == null) {
			return;
		}
		if ( spinner.getAdapter() instanceof MapSpinnerAdapter ) {
			MapSpinnerAdapter spinnerAdapter = (MapSpinnerAdapter) spinner.getAdapter();
			int arrayCount = spinnerAdapter.getCount();
			// Keys in a map are unique, so at most one position matches and is selected.
			for (int i = 0; i < arrayCount; i++) {
				String key = spinnerAdapter.mKeys[i];
				if (defaultKey.equals(key)) {
					spinner.setSelection(i);
				}
			}
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Sets the last entry with matching value as the selection.
	 * Throws an IllegalArgumentException if the Spinner doesn't use a MapSpinnerAdapter.
	 * @param spinner Spinner to set the selection of
	 * @param defaultValue value that should be selected
	 */
	public static void setSelectedValueByValue(Spinner spinner, String defaultValue) {
		if ( spinner.getAdapter() instanceof MapSpinnerAdapter ) {
			MapSpinnerAdapter spinnerAdapter = (MapSpinnerAdapter) spinner.getAdapter();
			int arrayCount = spinnerAdapter.getCount();
			// The loop does not stop at a match, so when several keys share the value, the last
			// one is selected.
			for (int i = 0; i < arrayCount; i++) {
				Object value = spinnerAdapter.getItem(i);
				if (defaultValue.equals(value)) {
					spinner.setSelection(i);
				}
			}
		} else {
			throw new IllegalArgumentException();
		}
	}
}
