/*
 * Adapts a list of SpinnerObject items to a Spinner, showing each item's value and keeping its key
 * on the view. The list passed in is held by the ArrayAdapter base and also as mData, and count,
 * item and view lookups all read mData. Drop-down rows use a multi-line layout unless
 * setMultiLine(false) is called. Static helpers select an entry by key or by value.
 */
package com.talrozo.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talrozo.app.R;
import com.talrozo.parsedobjects.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class SpinnerObjectAdapter<T> extends ArrayAdapter<T> implements SpinnerAdapter {
	private static final String	TAG	= SpinnerObjectAdapter.class.getSimpleName();
	private ArrayList<SpinnerObject> mData = new ArrayList<SpinnerObject>();
	private LayoutInflater mInflater;
	private int mTextViewResource;
	private boolean multiLine = true;

	public SpinnerObjectAdapter(Context context, int resourceId,
			List<T> data) {
		super(context, resourceId, data);
		
		// The list must be an ArrayList at runtime or this cast throws ClassCastException, and its
		// elements must be SpinnerObject, because the view methods cast them to it.
		mData = (ArrayList) data;
		mInflater = LayoutInflater.from(context);
		mTextViewResource = resourceId;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		return (T) mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end is clamped to the last item: with three items, position 5 is
		// shown as position 2.
		if(position>=getCount()) {
			position = getCount()-1;
		}

		String key = ((SpinnerObject)getItem(position)).getKey();
		String value = ((SpinnerObject)getItem(position)).getValue();

		if (convertView == null) {
			convertView = mInflater.inflate(mTextViewResource, parent, false);
		}

		((TextView) convertView).setText(value);
		convertView.setTag(key);
		convertView.setId(position);

		return convertView;
	}
	
	public String getKeyAtPosition(int position) {
		// -1 is AdapterView's no-selection value and maps to a null key.
		if (position == -1) {
			return null;
		}
		return ((SpinnerObject)getItem(position)).getKey();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// multiLine starts as true, so the app's multi-line layout is used until
		// setMultiLine(false) switches to the platform single-line item.
		if (multiLine) {
			return createViewFromResource(position, convertView, parent, R.layout.multiline_spinner_dropdown_item);
		}
		return createViewFromResource(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		String value = ((SpinnerObject)getItem(position)).getValue();

		if (convertView == null) {
			convertView = mInflater.inflate(resource, parent, false);
		}

		((TextView) convertView).setText(value);
		convertView.setId(position);

		return convertView;
	}
	
	/**
	 * Sets the last entry with matching key as the selection.
	 * Throws an IllegalArgumentException if the Spinner doesn't use a SpinnerObjectAdapter.
	 * @param spinner Spinner to set the selection of
	 * @param defaultKey key that should be selected
	 */
	public static void setSelectedValueByKey(Spinner spinner, String defaultKey) {
		if ( spinner.getAdapter() instanceof SpinnerObjectAdapter) {
			SpinnerObjectAdapter<SpinnerObject> spinnerAdapter = (SpinnerObjectAdapter<SpinnerObject>) spinner.getAdapter(); 
			int arrayCount = spinnerAdapter.getCount();
			for (int i = 0; i < arrayCount; i++) {
				String key = spinnerAdapter.getItem(i).getKey();
				// Every match calls setSelection, so if keys repeat, the last matching position
				// ends up selected.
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
	 * Throws an IllegalArgumentException if the Spinner doesn't use a SpinnerObjectAdapter.
	 * @param spinner Spinner to set the selection of
	 * @param defaultValue value that should be selected
	 */
	public static void setSelectedValueByValue(Spinner spinner, String defaultValue) {
		if ( spinner.getAdapter() instanceof SpinnerObjectAdapter ) {
			SpinnerObjectAdapter<SpinnerObject> spinnerAdapter = (SpinnerObjectAdapter<SpinnerObject>) spinner.getAdapter();
			int arrayCount = spinnerAdapter.getCount();
			for (int i = 0; i < arrayCount; i++) {
				String value = spinnerAdapter.getItem(i).getValue();
				if (defaultValue.equals(value)) {
					spinner.setSelection(i);
				}
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Only drop-down rows built or rebound after this call use the new setting.
	 */
	public void setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
	}
}
