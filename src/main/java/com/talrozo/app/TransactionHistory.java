/*
 * Shows a list of transactions, ten at a time, with a drop-down filter. The full list comes from
 * saved state or the launching intent. setDisplayTransactions refills displayTransactions, the
 * list the adapter is built on, from that full list using the current filter and row cap. The
 * load-more footer raises the cap by one page, and choosing a filter resets the cap to one page.
 * In onCreate the data must be loaded before setDisplayTransactions, and setDisplayTransactions
 * must run before createView, because the adapter wraps displayTransactions.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrozo.parsedobjects.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TransactionHistory extends BaseActivity {

	/**
	 * Full list and the source for every filtered view. It is the only state kept across
	 * recreation.
	 */
	public ArrayList<Transaction> transactions;
	/**
	 * Cleared and refilled in place, so the adapter keeps pointing at the same list object.
	 */
	public ArrayList<Transaction> displayTransactions;
	private TransactionAdapter mAdapter;
	private ListView mList;
	
	/**
	 * Page size. It is also the cap applied whenever a filter is chosen.
	 */
	private int displayAmount = 10;
	/**
	 * Current row cap; with load more it grows from 10 to 20 to 30.
	 */
	private int currentDisplayAmount = displayAmount;
	
	/**
	 * Filter codes. They are stored on the filter rows as string tags and parsed back when a row
	 * is clicked.
	 */
	private static final int FILTER_ALL = 1;
	private static final int FILTER_DEBIT = 2;
	private static final int FILTER_CREDIT = 3;
	private int currentFilter = FILTER_ALL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_transaction_history);
		setImageLoader();// do this before createView()
		
		// Order matters: transactions must exist before setDisplayTransactions reads them.
		loadPassedData(savedInstanceState);
		setDisplayTransactions(currentDisplayAmount, currentFilter);
		createView();
		
		//build the sort filter after a short delay
		final Handler handler = new Handler();
		// By the time the delay ends, layoutSortByFilter has been measured, and initSortByFilter
		// reads its measured width.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initSortByFilter();
			}
		}, 250);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the full list is saved, so the cap and filter return to their defaults after
		// recreation.
		outState.putSerializable("transactions", transactions);
	}
	
	private void setDisplayTransactions(int amount, int filter){
		if(displayTransactions == null){
			displayTransactions = new ArrayList<Transaction>();
		}else{
			// Removing the list from itself empties it in place.
			displayTransactions.removeAll(displayTransactions);
		}
		// The cap is clamped to the total, and load more hides once the cap passes it. With 25
		// transactions, a cap of 30 becomes 25 and hides the button; a cap of 20 keeps it visible.
		if(amount > transactions.size()){
			amount = transactions.size();
			setViewVisibility(R.id.btnLoadMore, View.GONE);
		}else{
			setViewVisibility(R.id.btnLoadMore, View.VISIBLE);
		}
		switch(filter){
			// Picks amounts whose first character is "-" and stops after amount matches or at the
			// end of the list. FILTER_DEBIT below takes the rest.
			case FILTER_CREDIT:
				for(int i = 0, j = 0; i < transactions.size() && j < amount; i++){
					if(transactions.get(i).amount.substring(0, 1).trim().equals("-")){
						displayTransactions.add(transactions.get(i));
						j++;
					}
				}
			break;
			case FILTER_DEBIT:
				for(int i = 0, j = 0; i < transactions.size() && j < amount; i++){
					if(!transactions.get(i).amount.substring(0, 1).trim().equals("-")){
						displayTransactions.add(transactions.get(i));
						j++;
					}
				}
			break;
			case FILTER_ALL:
			default:
				for(int i = 0; i < amount; i++){
					displayTransactions.add(transactions.get(i));
				}
			break;
		}
		// The clamped value is stored, so the next load more adds one page to it.
		currentDisplayAmount = amount;
		currentFilter = filter;
	}
	
	/**
	 * Iteration is over a HashMap, so the row order is not fixed to the order of the puts.
	 */
	public void initSortByFilter(){
		HashMap<String, String> mapSortBy = new HashMap<String, String>();
		mapSortBy.put(Integer.toString(FILTER_ALL), "Last 10");
		mapSortBy.put(Integer.toString(FILTER_DEBIT), "Debit");
		mapSortBy.put(Integer.toString(FILTER_CREDIT), "Credit");
		
		// The delayed call may arrive after the activity started finishing, so nothing is built
		// then.
		if(!isFinishing()){
			LinearLayout layoutSortByFilterItems = (LinearLayout)findViewById(R.id.layoutSortByFilterItems);
			LinearLayout.LayoutParams lpChild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 1dp converted to pixels; at density 2 this gives 2.
			int dividerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
			
			for (Map.Entry<String, String> entry : mapSortBy.entrySet()){
				String key = entry.getKey();
				View viewRow = getLayoutInflater().inflate(R.layout.inc_category_filter_row, null, false);
				TextView textTitle = (TextView)viewRow.findViewById(R.id.textTitle);
				textTitle.setText(entry.getValue());
				viewRow.setLayoutParams(lpChild);
				
				viewRow.setTag(key);
				viewRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Choosing a filter resets the cap to one page and jumps the list back to
						// the top.
						setDisplayTransactions(displayAmount, Integer.parseInt(v.getTag().toString()));
						mAdapter.notifyDataSetChanged();
						hideSortByFilter();
						mList.setSelection(0);
					}
				});
				
				View viewDivider = new View(getApplicationContext());
				viewDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight));
				viewDivider.setBackgroundColor(getResources().getColor(R.color.divider_green));
				
				layoutSortByFilterItems.addView(viewRow);
				layoutSortByFilterItems.addView(viewDivider);
			}
			
			final RelativeLayout layoutSortByFilter = (RelativeLayout)findViewById(R.id.layoutSortByFilter);
			// The drop-down starts hidden, so the first tap shows it.
			findViewById(R.id.layoutSortByFilterContainer).setVisibility(View.GONE);
			
			final RelativeLayout layoutSortByFilterContainer = (RelativeLayout)findViewById(R.id.layoutSortByFilterContainer);
			layoutSortByFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch(layoutSortByFilterContainer.getVisibility()){
						case View.GONE:{
							showSortByFilter();
						}
						break;
						default:
							hideSortByFilter();
						break;
					}
				}
			});
			
			Resources res = getResources();
			
			// The measured width is nonzero only after layout, which is why this method runs on a
			// delay. The drop-down is 8dp wider than the filter button.
			int width = layoutSortByFilter.getMeasuredWidth();
			RelativeLayout.LayoutParams lpSortByDropDown = (RelativeLayout.LayoutParams)layoutSortByFilterContainer.getLayoutParams();
			lpSortByDropDown.width = width + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
			lpSortByDropDown.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			layoutSortByFilterContainer.setLayoutParams(lpSortByDropDown);
		}
	}
	
	public void showSortByFilter() {
		View layoutSortByFilterContainer = findViewById(R.id.layoutSortByFilterContainer);

		Animation fadeAniIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadein);
		layoutSortByFilterContainer.startAnimation(fadeAniIn);

		layoutSortByFilterContainer.setVisibility(View.VISIBLE);
		findViewById(R.id.layoutSortByFilter).setBackgroundResource(R.drawable.bg_filter_green_darker);
	}

	public void hideSortByFilter() {
		View layoutSortByFilterContainer = findViewById(R.id.layoutSortByFilterContainer);
		// Hiding does nothing if the drop-down is already hidden, so the fade-out is not replayed.
		if (layoutSortByFilterContainer.getVisibility() == View.VISIBLE) {
			Animation fadeAniOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadeout);
			layoutSortByFilterContainer.startAnimation(fadeAniOut);

			layoutSortByFilterContainer.setVisibility(View.GONE);
			findViewById(R.id.layoutSortByFilter).setBackgroundResource(R.drawable.bg_filter_green);
		}
	}

	public void createView() {
		
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.inc_loadmore, null, false);
		
		mAdapter = new TransactionAdapter(getApplicationContext(), R.layout.transaction_history_row, displayTransactions);
		
		// An existing mList is reused instead of looked up again.
		mList = mList == null ? (ListView) findViewById(R.id.transactionList) : mList;
		mList.setEmptyView(findViewById(R.id.textEmptyList));
		
		if (mList != null && mAdapter != null) {
			mList.setHeaderDividersEnabled(false);//don't show header divider
			// The footer is added before setAdapter, which older Android versions require for
			// ListView footers.
			mList.addFooterView(footerView);
			mList.setAdapter(mAdapter);
			
			findViewById(R.id.btnLoadMore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Grows the cap by one page and keeps the current filter.
					setDisplayTransactions(currentDisplayAmount + displayAmount, currentFilter);
					// displayTransactions is the same object the adapter was built with and has
					// been refilled in place, so notifyDataSetChanged is what refreshes the rows.
					mAdapter.setData(displayTransactions);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Appends to the full list only; nothing is shown until setDisplayTransactions runs again.
	 */
	public void addTransaction(String date, String paymentType, String amount, String balance) {
		Transaction trans = new Transaction();
		trans.date = date;
		trans.paymentType = paymentType;
		trans.amount = amount;
		trans.accountBalance = balance;

		transactions.add(trans);
	}

	/**
	 * Source priority is saved state, then the intent extra "transactions", and otherwise an empty
	 * list.
	 */
	protected void loadPassedData(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();

		if (savedInstanceState != null) {
			transactions = (ArrayList<Transaction>) savedInstanceState.getSerializable("transactions");
		} else if (extras != null) {
			if (extras.containsKey("transactions")) {
				transactions = (ArrayList<Transaction>) extras.getSerializable("transactions");
			} else {
				transactions = new ArrayList<Transaction>();
			}
		} else {
			transactions = new ArrayList<Transaction>();
		}
	}

	public class TransactionAdapter extends ArrayAdapter<Transaction> {

		private LayoutInflater mLayoutInflater;
		private ArrayList<Transaction> transactions;

		public TransactionAdapter(Context context, int textViewResourceId, ArrayList<Transaction> transactions) {
			super(context, textViewResourceId, transactions);
			this.transactions = transactions;
			// Uses the enclosing activity's inflater, which is possible because this is an inner
			// class.
			mLayoutInflater = getLayoutInflater();
		}
		
		public void setData(ArrayList<Transaction> newData) {
	        transactions = newData;
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// getItem reads from the list handed to the ArrayAdapter constructor.
			final Transaction transaction = getItem(position);
			ViewHolder viewHolder;
			
			// A recycled row keeps its holder in the tag, so the four lookups happen only once per
			// inflated row.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.transaction_history_row, null, false);
				viewHolder.textTransactionDate = (TextView)convertView.findViewById(R.id.textTransactionDate);
				viewHolder.textTransactionPaymentType = (TextView)convertView.findViewById(R.id.textTransactionPaymentType);
				viewHolder.textTransactionAmount = (TextView)convertView.findViewById(R.id.textTransactionAmount);
				viewHolder.textAccountBalance = (TextView)convertView.findViewById(R.id.textAccountBalance);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			viewHolder.textTransactionDate.setText(transaction.getFormattedDate());
			viewHolder.textTransactionPaymentType.setText(transaction.paymentType);
			// The amount and balance are each shown as the money-sign resource followed by
			// formatPrice's output.
			viewHolder.textTransactionAmount.setText(new StringBuilder(getResources().getString(R.string.text_money_sign)).append(formatPrice(transaction.amount)).toString());
			viewHolder.textAccountBalance.setText(new StringBuilder(getResources().getString(R.string.text_money_sign)).append(formatPrice(transaction.accountBalance)).toString());

			return convertView;
		}
	}

	static class ViewHolder {
		TextView textTransactionDate;
		TextView textTransactionPaymentType;
		TextView textTransactionAmount;
		TextView textAccountBalance;
	}
}
