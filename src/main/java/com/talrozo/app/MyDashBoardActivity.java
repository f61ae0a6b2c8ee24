/*
 * Shows a dashboard list of account screens and opens the chosen one once its data has loaded.
 * setOptions builds the rows in a fixed order, and the Account row is added only for members.
 * Tapping a row starts a LoadTask that runs several named requests and returns a map of results
 * keyed by those names. If the needed results arrived, they are passed as extras to the matching
 * activity; otherwise an error alert is shown. The unread-message badge comes from the static
 * messageUnreadCount. It is seeded at creation, recounted when messages load, and updated again
 * from the messages screen's result.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrozo.parsedobjects.Account;
import com.talrozo.parsedobjects.CompletedOrder;
import com.talrozo.parsedobjects.Customer;
import com.talrozo.parsedobjects.DashOption;
import com.talrozo.parsedobjects.Library;
import com.talrozo.parsedobjects.Message;
import com.talrozo.parsedobjects.PendingOrder;
import com.talrozo.parsedobjects.Transaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MyDashBoardActivity extends BaseActivity {

	private ListView mList;
	private MyDashAdapter mAdapter;
	private ArrayList<DashOption> dashOptions;

	private final static int OPTION_MY_ACCOUNT = 1;
	private final static int OPTION_MY_PROFILE = 2;
	private final static int OPTION_MY_MESSAGES = 3;
	private final static int OPTION_MY_ORDERS = 4;
	private final static int OPTION_MY_LIBRARY = 5;
	
	/**
	 * Shared across all instances and kept for the life of the process, so a later dashboard
	 * starts from the last known count; -1 means no value has been set yet.
	 */
	public static int messageUnreadCount = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_dashboard);
		setImageLoader();

		// Must run before setOptions, because the messages row copies messageUnreadCount into its
		// own count when it is built and does not read the static again.
		loadPassedData(savedInstanceState);

		dashOptions = new ArrayList<DashOption>();
		setOptions();
		createView();

	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}


	/**
	 * Intent extras take precedence over the saved state. If neither holds the key, the previous
	 * static value is kept.
	 */
	protected void loadPassedData(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("unreadMessageCount")){
			MyDashBoardActivity.messageUnreadCount = extras.getInt("unreadMessageCount",-1);
		}else{
			if (savedInstanceState != null && savedInstanceState.containsKey("unreadMessageCount"))
				MyDashBoardActivity.messageUnreadCount = savedInstanceState.getInt("unreadMessageCount",-1);
		}	
		
		// A value of -1 is turned into 0 so the messages row always shows a badge. For example, a
		// first launch with no extras and no saved state goes from -1 to 0, and the badge reads
		// "0".
		if(MyDashBoardActivity.messageUnreadCount == -1)
			MyDashBoardActivity.messageUnreadCount = 0;

	}

	/**
	 * The order of these calls sets the row positions, and onActivityResult depends on it:
	 * Messages is index 2 for members and index 1 otherwise. A count of -1 hides a row's badge.
	 */
	private void setOptions() {

		if (LBApplication.isMember)
			setOption(R.string.text_my_account_title, R.string.text_account_description,R.drawable.ico_user_grey, OPTION_MY_ACCOUNT,-1);
		
		setOption(R.string.text_profile_title, R.string.text_profile_description,R.drawable.ico_edit_profile, OPTION_MY_PROFILE,-1);
		
		setOption(R.string.text_messages_title, R.string.text_messages_description,R.drawable.ico_messages, OPTION_MY_MESSAGES,MyDashBoardActivity.messageUnreadCount);
		setOption(R.string.text_orders_title, R.string.text_orders_description,R.drawable.ico_orders, OPTION_MY_ORDERS,-1);
		setOption(R.string.text_library_title, R.string.text_library_description,R.drawable.ico_library, OPTION_MY_LIBRARY,-1);
	}

	public void createView() {

		// A new adapter is built on every call, while an already found ListView is reused.
		mAdapter = new MyDashAdapter(getApplicationContext(),R.layout.my_dashboard_row, dashOptions);
		mList = mList == null ? (ListView) findViewById(R.id.listOptions) : mList;
		mList.setEmptyView(findViewById(R.id.textEmptyList));
		if (mList != null && mAdapter != null) {
			mList.setHeaderDividersEnabled(false);
			mList.setAdapter(mAdapter);

			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

					final DashOption dashOption = mAdapter.getItem(position);

					// The switch uses the row's action constant rather than its position, so
					// hiding the Account row does not change which screen a tap opens.
					switch (dashOption.action) {

					case OPTION_MY_ACCOUNT:

						// The string passed in is shown while loading. Each addRequest name
						// becomes a key in mapResults, which the callback reads back with the same
						// name.
						LoadTask loadTaskAccount = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_account));
						loadTaskAccount.addRequest("getAccountInfo");
						loadTaskAccount.addRequest("getPaymentTypeList");
						loadTaskAccount.addRequest("getTransactionHistory");
						loadTaskAccount.setContext(MyDashBoardActivity.this);
						loadTaskAccount.setCallback(new LoadTask.LoadCallback() {

							@Override
							public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {

								Account account = (Account) mapResults.get("getAccountInfo");
								LinkedHashMap<String, String> paymentTypes = (LinkedHashMap<String, String>) mapResults.get("getPaymentTypeList");
								ArrayList<Transaction> transactions = (ArrayList<Transaction>) mapResults.get("getTransactionHistory");

								// Only the account and the transaction list must be non-null.
								// paymentTypes is passed on whatever its value.
								if (success && account != null && transactions != null) {
									Intent intent = new Intent(getApplicationContext(), MyAccountActivity.class);
									intent.putExtra("account", account);
									intent.putExtra("paymentTypes", paymentTypes);
									intent.putExtra("transactions", transactions);
									startActivity(intent);
								} else {
									showAlertDialogOk(getString(R.string.generic_loading_error));
								}

							}
						});
						loadTaskAccount.execute();
						break;

					case OPTION_MY_PROFILE:

						LoadTask loadTaskProfile = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_profile));
						loadTaskProfile.addRequest("getCustomerByGuid");
						loadTaskProfile.addRequest("getTitleList");
						loadTaskProfile.addRequest("getCountryList");
						loadTaskProfile.setContext(MyDashBoardActivity.this);
						loadTaskProfile.setCallback(new LoadTask.LoadCallback() {

							@Override
							public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {

								Customer customer = (Customer) mapResults.get("getCustomerByGuid");
								LinkedHashMap<String, String> mapTitle = (LinkedHashMap<String, String>) mapResults.get("getTitleList");
								LinkedHashMap<String, String> mapCountry = (LinkedHashMap<String, String>) mapResults.get("getCountryList");

								// All three results are required before the profile screen opens.
								if (success && customer != null && mapTitle != null && mapCountry != null) {
									Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
									intent.putExtra("mapTitle", mapTitle);
									intent.putExtra("mapCountry", mapCountry);
									intent.putExtra("customer", customer);
									startActivity(intent);
								} else {
									showAlertDialogOk(getString(R.string.generic_loading_error));
								}
							}
						});
						loadTaskProfile.execute();
						break;

					case OPTION_MY_MESSAGES:
						LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_messages));
						loadTask.addRequest("getSentMessages");
						loadTask.addRequest("getRecievedMessages");
						loadTask.setContext(MyDashBoardActivity.this);
						loadTask.setCallback(new LoadTask.LoadCallback() {

							@Override
							public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {

								ArrayList<Message> sentMessages = (ArrayList<Message>) mapResults.get("getSentMessages");
								ArrayList<Message> recievedMessages = (ArrayList<Message>) mapResults.get("getRecievedMessages");

								if (success && sentMessages != null && recievedMessages != null) {
									Intent intent = new Intent(getApplicationContext(), MyMessagesActivity.class);
									
									// The unread count is recomputed from the freshly loaded
									// received messages rather than trusted from earlier. For
									// example, 5 received messages with 2 not read give a count of
									// 2.
									Bundle extras = new Bundle();
									int tmpMessageCount = 0;
									for(int i=0; i < recievedMessages.size(); i++){
										if(!recievedMessages.get(i).read)
											tmpMessageCount++;
									}
									// The static is updated before launch so the messages screen
									// receives the same value through its extras.
									MyDashBoardActivity.messageUnreadCount = tmpMessageCount;
									extras.putInt("unreadMessageCount",MyDashBoardActivity.messageUnreadCount);								
							    	extras.putSerializable("recievedMessages", recievedMessages);
							    	extras.putSerializable("sentMessages", sentMessages);							    	
								    intent.putExtras(extras);
									// Request code 1 is the one onActivityResult checks to refresh
									// the badge when this screen returns.
									startActivityForResult(intent, 1);
								} else {
									showAlertDialogOk(getString(R.string.generic_loading_error));
								}
								
							}
						});
						loadTask.execute();
						break;
						
					case OPTION_MY_ORDERS:
						LoadTask loadTaskOrders = new LoadTask(getDataLoader(),getString(R.string.dialog_loading));
						loadTaskOrders.addRequest("getCompletedOrders");
						loadTaskOrders.addRequest("getPendingOrders");
						loadTaskOrders.setContext(MyDashBoardActivity.this);
						loadTaskOrders.setCallback(new LoadTask.LoadCallback() {
							@Override
							public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {

							    ArrayList<CompletedOrder> completedOrders = (ArrayList<CompletedOrder>) mapResults.get("getCompletedOrders");
								ArrayList<PendingOrder> pendingOrders = (ArrayList<PendingOrder>) mapResults.get("getPendingOrders");

								// Both order lists must be non-null; empty lists still open the
								// screen.
								if (success && completedOrders != null && pendingOrders != null) {
									Intent intent = new Intent(getApplicationContext(), MyOrdersActivity.class);
									intent.putExtra("completedOrders", completedOrders);
									intent.putExtra("pendingOrders", pendingOrders);
									startActivity(intent);
								} else {
									showAlertDialogOk(getString(R.string.generic_loading_error));
								}
							}
						});
						loadTaskOrders.execute();
						break;	
					case OPTION_MY_LIBRARY:
						LoadTask loadTaskLibrary = new LoadTask(getDataLoader(),getString(R.string.dialog_loading));
						loadTaskLibrary.addRequest("getLibrary");
						loadTaskLibrary.setContext(MyDashBoardActivity.this);
						loadTaskLibrary.setCallback(new LoadTask.LoadCallback() {
							@Override
							public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {

							    Library library = (Library) mapResults.get("getLibrary");

								// A single request; only a non-null Library is needed to open the
								// screen.
								if (success && library != null) {
									Intent intent = new Intent(getApplicationContext(), MyLibraryActivity.class);
									intent.putExtra("library", library);
									startActivity(intent);
								} else {
									showAlertDialogOk(getString(R.string.generic_loading_error));
								}
							}
						});
						loadTaskLibrary.execute();
						break;

					}

				}

			});

		}

	}

	/**
	 * Appends one row to dashOptions, so rows appear in call order. A count below 0 means no badge
	 * is shown.
	 */
	private void setOption(int resTitle, int resDescription,int image, int action, int count) {

		DashOption dashOption = new DashOption();
		dashOption.titleResId = resTitle;
		dashOption.descriptionResId = resDescription;
		dashOption.imageResId = image;
		dashOption.action = action;
		dashOption.count = count;

		dashOptions.add(dashOption);

	}

	/**
	 * Holds a row's child views as the row's tag, so a recycled row does not repeat its
	 * findViewById lookups.
	 */
	static class ViewHolder {
	    ImageView imageTitle;
	    TextView textTitle;
	    TextView textDescription;
	    RelativeLayout layoutCounter;
	    TextView textCounter;
	    
	}
	
	/**
	 * Binds each DashOption to a dashboard row using the ViewHolder pattern.
	 */
	public class MyDashAdapter extends ArrayAdapter<DashOption> {

		private ArrayList<DashOption> dashOptions;
		private LayoutInflater mLayoutInflater;
		private SharedPreferences prefs;
		
		/**
		 * The list passed to super is the one getItem and getCount read from, and it is the same
		 * dashOptions the activity edits in onActivityResult.
		 */
		public MyDashAdapter(Context context, int textViewResourceId, ArrayList<DashOption> dashOptions) {
			super(context, textViewResourceId, dashOptions);
	        this.dashOptions = dashOptions;
	        mLayoutInflater = getLayoutInflater();
	        prefs = getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);
		}
		
        public void setData(ArrayList<DashOption> newDashOption) {
        	this.dashOptions = newDashOption;
        }		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			DashOption dashOption = getItem(position);
			
	        ViewHolder viewHolder;
	        
	        // The row is inflated and its views are looked up only when there is no recycled view;
	        // a recycled view brings its holder through the tag.
	        if (convertView == null) {
	            viewHolder = new ViewHolder();	            
	            convertView = mLayoutInflater.inflate(R.layout.my_dashboard_row, null,false);
	            viewHolder.imageTitle = (ImageView) convertView.findViewById(R.id.imageTitle);
	            viewHolder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
	            viewHolder.textDescription = (TextView) convertView.findViewById(R.id.textDescription);
	            viewHolder.layoutCounter = (RelativeLayout) convertView.findViewById(R.id.layoutCounter);
	            viewHolder.textCounter = (TextView) convertView.findViewById(R.id.textCounter);
	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }	   
	        
	        viewHolder.imageTitle.setImageResource(dashOption.imageResId);
	        viewHolder.textTitle.setText(getString(dashOption.titleResId));
	        viewHolder.textDescription.setText(getString(dashOption.descriptionResId));
	        
	        // The badge is shown for any count of 0 or more, so 0 shows "0" and -1 hides the
	        // counter layout.
	        if(dashOption.count >= 0){
	        	viewHolder.layoutCounter.setVisibility(View.VISIBLE);
	        	viewHolder.textCounter.setText(Integer.toString(dashOption.count));
	        }else{
	        	viewHolder.layoutCounter.setVisibility(View.GONE);
	        }
	        
			return convertView;
			
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 is handled, which is the messages screen, and only when it returns
		// RESULT_OK.
		switch (requestCode) {
		case 1:  
			switch (resultCode) {
			case RESULT_OK:
				// the messages row moves down by one when the account row is shown
				int messagePos;
				if (LBApplication.isMember)
					messagePos = OPTION_MY_MESSAGES-1;
				else
					messagePos = OPTION_MY_MESSAGES-2;
				// Falls back to the current count when the result does not carry the key. For
				// example, a member with a returned count of 3 sets dashOptions[2].count to 3.
				MyDashBoardActivity.messageUnreadCount = data.getIntExtra("unreadMessageCount",MyDashBoardActivity.messageUnreadCount);
				dashOptions.get(messagePos).count = MyDashBoardActivity.messageUnreadCount;
				// The row's count is changed in place, so the adapter must be told before the
				// badge redraws.
				mAdapter.notifyDataSetChanged();
				break;
				}
			break;
		}
	}
	
}
