/*
 * Shows one completed order in a full-width, content-height window: its header fields, shipping,
 * status, an optional tracking number, and one row per order item. onCreate wires the buttons,
 * reads the order passed under "order" and then fills the views from it. The back button closes
 * the screen.
 */
package com.talrozo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrozo.parsedobjects.CompletedOrder;
import com.talrozo.parsedobjects.OrderItem;

public class OrderDetailActivity extends BaseActivity {

	/**
	 * Either the order passed in the extras or a fresh CompletedOrder when none was passed.
	 */
	private CompletedOrder order;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		// The window is sized to full width but only as tall as its content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		setImageLoader();
		
		initButtons();
		
		// Must run before populateView, which reads every field of order.
		loadPassedData();
		
		//Populate view
		populateView();
		
	}

	public void initButtons() {

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				finish();
			}
		});
		
		findViewById(R.id.btnTrackOrder).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

			}
		});
	}
	
	//-------------------------------------------------------------------------------------------------
	//
	// Populate View
	//
	//-------------------------------------------------------------------------------------------------
	public void populateView(){
		
		TextView textOrderTitle = (TextView) findViewById(R.id.textOrderTitle);
		TextView textOrderDate = (TextView) findViewById(R.id.textOrderDate);
		TextView textShippingType = (TextView) findViewById(R.id.textShippingType);
		TextView textShippingCost = (TextView) findViewById(R.id.textShippingCost);
		TextView textClubMemberCost = (TextView) findViewById(R.id.textClubMemberCost);
		TextView textOrderStatus = (TextView) findViewById(R.id.textOrderStatus);
		TextView textTracking = (TextView) findViewById(R.id.textTracking);
		
		textOrderTitle.setText(order.title);
		textOrderDate.setText(getString(R.string.text_order_date_title) + " " + order.getFormattedDate());
		textShippingType.setText(order.dispatchMethod);
		// Shipping and club-member costs use a literal "R" prefix, while item rows use the
		// money-sign string resource.
		textShippingCost.setText("R" + formatPrice(order.postageAmount));
		textClubMemberCost.setText("R" + formatPrice(order.amount));
		textOrderStatus.setText(getString(R.string.text_order_status_title) + " " + order.orderStatus);
		
		// The tracking line appears only when trackTrace is non-null and non-empty; otherwise the
		// TextView is removed from the layout.
		if(order.trackTrace != null && !"".equals(order.trackTrace)){
			
			textTracking.setText(getString(R.string.text_track_and_trace_number_title) + " " + order.trackTrace);
		}
		else{
			
			textTracking.setVisibility(View.GONE);
		}
		
		
		//Insert order items
		LayoutInflater 	mLayoutInflater = getLayoutInflater();
		LinearLayout 	layoutOrderItemsWrapper = (LinearLayout) findViewById(R.id.layoutOrderItemsWrapper);
		
		// The rows come from arrOrderItem, which MyOrdersActivity fills from the order-details
		// request before starting this screen.
		for(int i = 0; i < order.arrOrderItem.size(); i++){
			
			OrderItem 	orderItem = order.arrOrderItem.get(i);
			
			//Inflate order item template
			View 		orderItemRow = mLayoutInflater.inflate(R.layout.order_item_row, null, false);
			TextView 	textTitle = (TextView) orderItemRow.findViewById(R.id.textTitle);
			TextView 	textAmount = (TextView) orderItemRow.findViewById(R.id.textAmount);
		 	
			textTitle.setText(orderItem.title);
			textAmount.setText(getString(R.string.text_money_sign) + formatPrice(orderItem.amount));
			
			layoutOrderItemsWrapper.addView(orderItemRow);
		}
		
		
	
	}
	
	//-------------------------------------------------------------------------------------------------
	//
	// Load passed data
	//
	//-------------------------------------------------------------------------------------------------
	protected void loadPassedData(){
		
		Bundle extras = getIntent().getExtras();
		
		//Create placeholder order
		order = new CompletedOrder();
		
		//Load passed data
		if(extras != null){
			
			if(extras.containsKey("order")){
				
				order = (CompletedOrder) extras.getSerializable("order");
			}
			
		}
	}

}
