/*
 * Shows the user's completed and pending orders as two collapsible sections, built from order
 * lists passed in the launching intent's extras. onCreate reads the lists, inflates one row per
 * order into each section's content layout, then wires the two section headers so that at most one
 * section is open at a time. The selectedId field tracks the open header; openSection and
 * closeSection flip its highlight, icon, divider and shadow views. Tapping a completed order row
 * fetches its items through a LoadTask and, on success, opens OrderDetailActivity with the order
 * attached.
 */
package com.talrozo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrozo.parsedobjects.CompletedOrder;
import com.talrozo.parsedobjects.OrderItem;
import com.talrozo.parsedobjects.PendingOrder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MyOrdersActivity extends BaseActivity {
	
	/**
	 * Set by loadPassedData to the list passed under "completedOrders", or to a new empty list
	 * when the extras or the key are absent.
	 */
	private ArrayList<CompletedOrder> completedOrders;
	/**
	 * Filled the same way as completedOrders, from the "pendingOrders" extra.
	 */
	private ArrayList<PendingOrder> pendingOrders;
	
	/**
	 * View id of the section opened last; set to 0 by init and to the header id by openSection.
	 */
	private int 	openTab;
	/**
	 * View id of the currently open section header, or 0 when both are closed; the header click
	 * listeners compare it with the tapped view to choose between opening and closing.
	 */
	public int 		selectedId;
	
	//-------------------------------------------------------------------------------------------------
	//
	// On Create
	//
	//-------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		// The order of the steps below matters: both row builders loop over the lists, so
		// loadPassedData must run first, and init reads pendingOrders.size() for the counter.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_orders);
		
		setImageLoader();
		
		//Load passed data
		loadPassedData();
		
		//Create view for completed orders
		createViewCompletedOrders();
		
		//Create view for pending orders
		createViewPendingOrders();
		
		//Initialize view
		init();
	}//onCreate
	
	//-------------------------------------------------------------------------------------------------
	//
	// Init Vars
	//
	//-------------------------------------------------------------------------------------------------
	private void init(){
		
		// Both sections start closed, and selectedId is still 0 here.
		openTab = 0;
		
		//Set pending orders counter
		TextView textCounter = (TextView) findViewById(R.id.textCounter);
		// The badge shows the number of pending orders; for example, three passed pending orders
		// display "3".
		textCounter.setText(Integer.toString(pendingOrders.size()));
		
		
		//Completed orders click listener
		RelativeLayout layoutCompletedOrders = (RelativeLayout) findViewById(R.id.layoutCompletedOrders);
		// A tap on a closed header opens it and closes the other header; a tap on the open header
		// closes it.
		layoutCompletedOrders.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(selectedId != v.getId()){
					
					// Checks whether there are any completed orders to show before expanding the
					// section.
					boolean error = completedOrders == null | completedOrders.size() == 0;
					
					//Show no completed orders dialog
					if(error){
						
						// With nothing to list, a dialog is shown and the section stays closed.
						showAlertDialogOk(getString(R.string.dialog_no_completed_orders));
					}
					else{
						
						//Open section
						openSection(v);
						
						//Close other section
						closeSection(findViewById(R.id.layoutPendingOrders));
					}
					
				}//if(selectedId != v.getId())
				else{
					
					//Close this section
					closeSection(v);
				}
				
			}
		});
		
		
		//Pending orders click listener
		RelativeLayout layoutPendingOrders = (RelativeLayout) findViewById(R.id.layoutPendingOrders);
		layoutPendingOrders.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Mirrors the completed-orders listener, using the pending section's views and
				// dialog text.
				if(selectedId != v.getId()){
					
					boolean error = pendingOrders == null | pendingOrders.size() == 0;
					
					//Show no pending orders dialog
					if(error){
						
						showAlertDialogOk(getString(R.string.dialog_no_pending_orders));
					}
					else{
				
						//Open section
						openSection(v);
						
						//Close other section
						closeSection(findViewById(R.id.layoutCompletedOrders));
					}
					
				}//if(selectedId != v.getId())
				else{

					//Close this section
					closeSection(v);
				}
				
			}
		});
	}
	
	//-------------------------------------------------------------------------------------------------
	//
	// Close section
	//
	//-------------------------------------------------------------------------------------------------
	private void closeSection(View v){
		
		//Switch highlight to off
		v.setBackgroundResource(R.color.background);
		
		//Change image and text color
		((ImageView) v.findViewById(R.id.imageExpandIcon)).setImageResource(R.drawable.plus_grey);
		((TextView) v.findViewById(R.id.textTitle)).setTextColor(getResources().getColor(R.color.black));
		
		//Reset selected section id
		if(v.getId() == selectedId){
			
			// The id is reset only when the view being closed is the selected one. When a header
			// opens, openSection sets selectedId first and then closes the other header, so that
			// call leaves the new selection in place.
			selectedId = 0;
		}
		
		//Close selected section
		switch(v.getId()){
		
			// Hides the rows and restores the divider that the open state replaced with the
			// inverted shadow.
			case R.id.layoutCompletedOrders:
				
				//Hide content
				findViewById(R.id.layoutCompletedOrdersContent).setVisibility(View.GONE);
				
				//Show divider
				findViewById(R.id.dividerOne).setVisibility(View.VISIBLE);
				findViewById(R.id.imageShadowInvertOne).setVisibility(View.GONE);
				
				break;
				
			// Besides hiding the rows, the pending header also puts its counter back to the plain
			// circle with green text.
			case R.id.layoutPendingOrders:
				
				//Hide content
				findViewById(R.id.layoutPendingOrdersContent).setVisibility(View.GONE);
				
				//Change counter circle image
				((ImageView) v.findViewById(R.id.imageCounter)).setImageResource(R.drawable.counter_circle);
				((TextView) v.findViewById(R.id.textCounter)).setTextColor(getResources().getColor(R.color.green));
				
				//Show divider
				findViewById(R.id.dividerTwo).setVisibility(View.VISIBLE);
				findViewById(R.id.imageShadowInvertTwo).setVisibility(View.GONE);
				
				break;
				
		}//switch(v.getId())
		
	}
	
	//-------------------------------------------------------------------------------------------------
	//
	// Open section
	//
	//-------------------------------------------------------------------------------------------------
	private void openSection(View v){
		
		//Switch highlight to on
		v.setBackgroundResource(R.color.green);
		
		//Change image and text color
		((ImageView) v.findViewById(R.id.imageExpandIcon)).setImageResource(R.drawable.minus_highlight_green);
		((TextView) v.findViewById(R.id.textTitle)).setTextColor(getResources().getColor(R.color.white));
		
		//Update selected section id
		selectedId = v.getId();
		
		//Update open tab variable value
		openTab = v.getId();
		
		// The header highlight and selectedId are already updated above; the cases below only show
		// the matching content.
		switch(v.getId()){
		
			case R.id.layoutCompletedOrders:
				
				// The content is shown only when there are completed orders, the same condition
				// the header listener checks before calling here.
				if(completedOrders != null && completedOrders.size() != 0){
					
					//Show content
					findViewById(R.id.layoutCompletedOrdersContent).setVisibility(View.VISIBLE);
					
					//Hide divider
					findViewById(R.id.dividerOne).setVisibility(View.GONE);
					findViewById(R.id.imageShadowInvertOne).setVisibility(View.VISIBLE);
				}
				
				break;
				
			// No emptiness check here, because the pending header listener opens this section only
			// when pendingOrders has entries.
			case R.id.layoutPendingOrders:
				
				//Show content
				findViewById(R.id.layoutPendingOrdersContent).setVisibility(View.VISIBLE);
				
				//Change counter circle image
				((ImageView) v.findViewById(R.id.imageCounter)).setImageResource(R.drawable.counter_circle_highlight);
				((TextView) v.findViewById(R.id.textCounter)).setTextColor(getResources().getColor(R.color.white));
				
				//Hide divider
				findViewById(R.id.dividerTwo).setVisibility(View.GONE);
				findViewById(R.id.imageShadowInvertTwo).setVisibility(View.VISIBLE);
				
				break;
				
		}//switch(v.getId())
		
	}
	
	//-------------------------------------------------------------------------------------------------
	//
	// Load passed data
	//
	//-------------------------------------------------------------------------------------------------
	protected void loadPassedData(){
		
		// When no extras are present at all, both lists become empty, so no rows are built, the
		// counter reads 0 and either header tap shows its "no orders" dialog.
		Bundle extras = getIntent().getExtras();
		
		//Load passed data
		if(extras != null){
			
			if(extras.containsKey("completedOrders")){
				
				// An unchecked cast: the extra is expected to hold an ArrayList of CompletedOrder.
				completedOrders = (ArrayList<CompletedOrder>) extras.getSerializable("completedOrders");
			}
			else{
				
				completedOrders = new ArrayList<CompletedOrder>();
			}
			
			if(extras.containsKey("pendingOrders")){
				
				pendingOrders = (ArrayList<PendingOrder>) extras.getSerializable("pendingOrders");
			}
			else{
				
				pendingOrders = new ArrayList<PendingOrder>();
			}
		}
		else{
			
			completedOrders = new ArrayList<CompletedOrder>();
			pendingOrders = new ArrayList<PendingOrder>();
		}
	}
	
	//-------------------------------------------------------------------------------------------------
	//
	// Create completed orders view from passed data
	//
	//-------------------------------------------------------------------------------------------------
	public void createViewCompletedOrders(){
		
		LayoutInflater 	mLayoutInflater = getLayoutInflater();
		// Rows are appended to this layout, which closeSection and openSection hide and show.
		LinearLayout 	layoutCompletedOrdersContent = (LinearLayout) findViewById(R.id.layoutCompletedOrdersContent);
		
		//Create views for each completed order row 
		for(int i = 0; i < completedOrders.size(); i++){
			
			// Declared final so that the row's click listener below can capture this order.
			final CompletedOrder 	completedOrder = completedOrders.get(i);
			
			//Inflate completed order template
			View 		completedOrderRow = mLayoutInflater.inflate(R.layout.completed_order_row, null, false);
			TextView 	textTitle = (TextView) completedOrderRow.findViewById(R.id.textTitle);
			TextView 	textDate = (TextView) completedOrderRow.findViewById(R.id.textDate);
			TextView 	textAmount = (TextView) completedOrderRow.findViewById(R.id.textAmount);
		
			textTitle.setText(completedOrder.title);
			textDate.setText(completedOrder.getFormattedDate());
			// The amount is shown as the money-sign string followed by formatPrice's output.
			textAmount.setText(getString(R.string.text_money_sign) + formatPrice(completedOrder.amount));
			
			// Stores the row's position in the list on the view.
			completedOrderRow.setTag(i);
			
			//Hide divider for last item
			if(i == completedOrders.size() - 1){
			
				// Only the last row drops its bottom divider; with three orders, the row at i == 2
				// hides it.
				completedOrderRow.findViewById(R.id.dividerZero).setVisibility(View.GONE);
			}
			
			//Click listener
			completedOrderRow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					//Construct request
					LoadTask loadTaskOrderDetails = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_account));
					loadTaskOrderDetails.addRequest("getOrderDetails");
					loadTaskOrderDetails.addParam(completedOrder.id);
					loadTaskOrderDetails.addParam(completedOrder.date);
					loadTaskOrderDetails.setContext(MyOrdersActivity.this);
					
					//Set load callback listener
					loadTaskOrderDetails.setCallback(new LoadTask.LoadCallback() {
						
						@Override
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							
							// The results map is keyed by request name, so the item list is read
							// under the same "getOrderDetails" key added above.
							ArrayList<OrderItem> arrOrderItems = (ArrayList<OrderItem>) mapResults.get("getOrderDetails");
							
							// An empty item list counts as a failure, just as an unsuccessful load
							// does, and shows the generic loading error.
							if(success && arrOrderItems != null && arrOrderItems.size() != 0){
								
								//Assign order item list to selected completed order
								completedOrder.arrOrderItem = arrOrderItems;
								
								Intent intent = new Intent(getApplicationContext(), OrderDetailActivity.class);
								// The whole order, items included, travels as a Serializable extra
								// under "order", the key OrderDetailActivity looks for.
								intent.putExtra("order", completedOrder);
								startActivity(intent);
								
							}//if(success && arrOrderItems != null && arrOrderItems.size() != 0)
							else{
								
								showAlertDialogOk(getString(R.string.generic_loading_error));
							}
							
						}
					});
					loadTaskOrderDetails.execute();
					
				}
			});
			
			layoutCompletedOrdersContent.addView(completedOrderRow);
		}
	}
	
	//-------------------------------------------------------------------------------------------------
	//
	// Create pending orders view from passed data
	//
	//-------------------------------------------------------------------------------------------------
	public void createViewPendingOrders(){
		
		LayoutInflater 	mLayoutInflater = getLayoutInflater();
		LinearLayout 	layoutPendingOrdersContent = (LinearLayout) findViewById(R.id.layoutPendingOrdersContent);
		
		//Create views for each pending order row 
		for(int i = 0; i < pendingOrders.size(); i++){
			
			// Pending rows are display-only: no click listener is attached.
			PendingOrder 	pendingOrder = pendingOrders.get(i);
			
			//Inflate pending order template
			View 		pendingOrderRow = mLayoutInflater.inflate(R.layout.pending_order_row, null, false);
			TextView 	textDescription = (TextView) pendingOrderRow.findViewById(R.id.textDescription);
			TextView 	textQuantity = (TextView) pendingOrderRow.findViewById(R.id.textQuantity);
			TextView 	textDate = (TextView) pendingOrderRow.findViewById(R.id.textDate);
			TextView 	textAmount = (TextView) pendingOrderRow.findViewById(R.id.textAmount);
			TextView 	textStatus = (TextView) pendingOrderRow.findViewById(R.id.textStatus);
		
			textDescription.setText(pendingOrder.description);
			// The quantity is shown as a multiplier before the description; for example, 2 becomes
			// "2 x ".
			textQuantity.setText(pendingOrder.quantity + " x ");
			textDate.setText(pendingOrder.getFormattedDate());
			textAmount.setText(getString(R.string.text_money_sign) + formatPrice(pendingOrder.amount));
			textStatus.setText(pendingOrder.status);
			
			//Hide divider for last item
			if(i == pendingOrders.size() - 1){
			
				// As with completed orders, the last row hides its bottom divider.
				pendingOrderRow.findViewById(R.id.dividerZero).setVisibility(View.GONE);
			}
			
			layoutPendingOrdersContent.addView(pendingOrderRow);
		}
	}
}
