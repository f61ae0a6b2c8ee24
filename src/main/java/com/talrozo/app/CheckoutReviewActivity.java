/*
 * Runs the review and confirm step of checkout. onCreate restores the cart, the payment-type map,
 * and the delivery and shipping data, then fills the heading, item rows, totals and payment
 * spinner. The proceed button either places an account order through addOrder, or starts a
 * transaction through doSetTransaction and opens PaymentActivity. That activity's result triggers
 * doGetTransaction verification. On success, viewPaymentSuccess empties the stored cart and
 * relaunches this activity with isConfirmedOrder set, so the same screen then shows the
 * confirmation state. The payment field is shared by the proceed handler, the payment page launch
 * and verification.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrozo.app.ui.MapSpinnerAdapter;
import com.talrozo.parsedobjects.Cart;
import com.talrozo.parsedobjects.CartItem;
import com.talrozo.parsedobjects.DeliveryAddress;
import com.talrozo.parsedobjects.Payment;
import com.talrozo.parsedobjects.Product;
import com.talrozo.parsedobjects.ShippingMethod;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for handling the third step in the checkout flow.
 * This is the 'Review' or 'Confirm' step.
 *
 */
public class CheckoutReviewActivity extends BaseActivity {
	protected static final String TAG = CheckoutReviewActivity.class.getSimpleName();
	
	/**
	 * Compared with the resultFunction extra of request 12012; only this value leads to
	 * transaction verification.
	 */
	public static final int DIALOG_FUNCTION_RETRY_PAYMENT = 1899;

	private Cart cart;
	/**
	 * Starts as an empty Payment so the proceed check and verifyTransaction have an object before
	 * any transaction exists. The doSetTransaction result replaces it and may be null, which the
	 * proceed click tests for.
	 */
	private Payment payment = new Payment();
    private ProductListAdapter mAdapter;
    private ShippingMethod shippingMethod;
    private DeliveryAddress deliveryAddress;
    private String deliveryAddressCell;
    /**
     * Keyed by the string read from the payment spinner; the value for the chosen key is what the
     * relaunch stores as paymentType.
     */
    private HashMap<String,String> mapPaymentType;
    
    
    private String dispatchTypeId;
    private boolean isGift;
    private String giftMessage;
    private String giftRecipient;
    private String giftTitleId;
    private String amountPaid;
    private String payerName;
    
    private String orderId;
    /**
     * True only in the instance relaunched by viewPaymentSuccess; it switches the screen to the
     * confirmation state and sends back presses home.
     */
    private boolean isConfirmedOrder;
    String paymentType;
    /**
     * Set once doSetTransaction returns a payment; from then on back presses go home instead of to
     * the previous step.
     */
    private boolean isBasketCleared;
    
    LinearLayout layoutToCenter;
    LinearLayout mList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_review);
        setImageLoader();
        
        // Must run before the init and populate calls, because they dereference cart,
        // shippingMethod and mapPaymentType, which are loaded here.
        loadPassedData(savedInstanceState);
        initHeading();
        initButtons();
        initList();
        setPrices();
        populateView();

        //Delay to let UI draw before scrolling
        final Handler handler = new Handler();
        // The 150 ms delay lets layout happen first, since initStepScrollPosition reads view
        // positions and widths that are zero before layout. showSuccess must come after it because
        // it uses the layoutToCenter that call assigns.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
              initStepScrollPosition(R.id.layoutCheckoutTabsThree);
              //Show confirmation
              if(isConfirmedOrder)
              {
            	  showSuccess();
              }
          }
        }, 150);
    }

    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
		// Results for 12012 carry a resultFunction extra. Only the retry value runs
		// verifyTransaction, and both paths still hand the result to super.
		if (requestCode == 12012 && resultCode == RESULT_OK ) {
			int resultFunction = data.getExtras().getInt( "resultFunction", -1 );
    		if( DIALOG_FUNCTION_RETRY_PAYMENT != resultFunction ) {
    			super.onActivityResult( requestCode, resultCode, data );
    			return;
    		}
			verifyTransaction();
			super.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 1723) {
			if( data != null) {
				String message = data.getStringExtra( "message" );
				if( resultCode == RESULT_OK ) {
					verifyTransaction();
					return;
				}
				if( message == null || "".equals( message )) {
					message =  getString( R.string.generic_order_create_error );
				}
				showAlertDialogOk( message );
			} //TODO case no response?	
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}
    
    /**
     * Calls GetTransaction in order to verify if the transaction was valid and paid in full.<br>
     * This occurs AFTER the PayU web site had submitted the response 
     */
    public void verifyTransaction() {

		// Queries doGetTransaction for a CustomerOrder with the reference from the current
		// payment. The callback ignores its success flag and judges only the returned Payment: its
		// success field must equal "1". The merchant reference then becomes the order id shown on
		// the confirmation screen.
		LoadTask loadTask = new LoadTask( getDataLoader(), getString( R.string.dialog_finalizing_transaction ), "doGetTransaction" );
		loadTask.addParam( "CustomerOrder" );
		loadTask.addParam( payment.payUReferenceField );
		loadTask.setContext( this );
		loadTask.setCallback( new LoadTask.LoadCallback( ) {
			@Override
			public void onLoadTaskCompleted( int loadingTaskId, boolean success ,HashMap<String,Serializable> mapResults ) {
				Payment paymentResult = ( Payment ) mapResults.get( "doGetTransaction" );
				if( paymentResult != null && paymentResult.success != null && "1".equals( paymentResult.success ))
				{
				   viewPaymentSuccess( payment.merchantReferenceField );
				} 
				else 
				{
					showAlertDialog( getString( R.string.dialog_payment_failed ), 3, getString( R.string.btn_ok_caps ));
				}
			}
		});
		loadTask.execute();
    }
    
    /**
     * Dispays the success message when the payment data has been sent to us by Payu and relaunches this activity
     * @param orderId 
     */
    public void viewPaymentSuccess( final String orderId ) {
    	
    	//Clear session cart
    	SharedPreferences prefs = getSharedPreferences( "com.talrozo", MODE_PRIVATE );
		// commit writes synchronously, so the empty CartCSV value is stored before this activity
		// relaunches and finishes.
		prefs.edit().putString("CartCSV", "").commit();
    	
    	//Relaunch self with success message and orderId
    	Intent intent = new Intent( this, CheckoutReviewActivity.class );
		Bundle bundle = new Bundle();
		// Copies every original extra so the relaunched instance reloads the cart, address and
		// shipping data through loadPassedData, plus the three confirmation values added below.
		bundle.putAll(getIntent().getExtras());
		bundle.putBoolean( "isConfirmedOrder", true );
		// Stores the map value for the selected spinner entry, which showSuccess prints after the
		// paid label.
		bundle.putString( "paymentType", mapPaymentType.get( getStringFromView( R.id.spinPaymentType )));
		bundle.putString( "orderId", orderId);
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
    }
    
    @Override
    public void onBackPressed() {
    	//disable backpress and move back home if order confirmed
		if (!isConfirmedOrder && !isBasketCleared ) {
			super.onBackPressed();
		} else {
	    	launchHomeScreenActivity();
		}
	}
    
    @Override
    protected void onSaveInstanceState( Bundle outState ) {
    	super.onSaveInstanceState( outState );
    	// loadPassedData reads these back from here when the activity is recreated.
    	outState.putSerializable( "cart", cart );
    	outState.putSerializable( "mapPaymentType", mapPaymentType );
    }
    
    protected void loadPassedData( Bundle savedInstanceState ) {
    	
    	Bundle extras = getIntent().getExtras();
    	
    	// The cart and the payment map are filled only while empty. On recreation the saved state
    	// is preferred over the intent; every other field below is always read from the intent
    	// extras.
    	if( cart == null || cart.arrCartItem.size() == 0 ) 
    	{
    		if( savedInstanceState != null  ) 
    		{
    			cart = ( Cart ) savedInstanceState.getSerializable( "cart" );
    		}
    		else 
    		{
    			cart = ( Cart ) extras.getSerializable( "cart" );
    		}
    	}
    	
    	if( mapPaymentType == null || mapPaymentType.size() == 0 )
    	{
    		if( savedInstanceState != null ) 
    		{
    			mapPaymentType = ( HashMap<String,String> ) savedInstanceState.getSerializable( "mapPaymentType" );
    		}
    		else 
    		{
    			mapPaymentType = ( HashMap<String,String> ) extras.getSerializable( "mapPaymentType" );
    		}
    	}
    	
    	// For non-members the Account entry is dropped from the map itself, so it is missing from
    	// the spinner and from the map saved in onSaveInstanceState.
    	if( !LBApplication.isMember ) 
    	{
    		mapPaymentType.remove( "Account" );	
    	}

    	dispatchTypeId = extras.getString( "dispatchTypeId" );
    	deliveryAddress = (DeliveryAddress) extras.getSerializable( "deliveryAddress" );
    	// The delivery cell number is read only for PostNet, and the gift fields only
    	// when isGift is set; otherwise they stay null.
    	if( CheckoutDeliveryActivity.SHIPPING_POSTNET.equals( dispatchTypeId) ) 
    	{
    		deliveryAddressCell = extras.getString( "deliveryAddressCell" );
    	}
    	amountPaid = extras.getString( "amountPaid" );
    	payerName = extras.getString( "payerName" );
    	isGift = extras.getBoolean( "isGift" );
    	if( isGift )
    	{
    		giftMessage = extras.getString( "giftMessage" );
    		giftRecipient = extras.getString( "giftRecipient" );
    		giftTitleId = extras.getString( "giftTitleId" );
    	}
    	
    	shippingMethod = (ShippingMethod) extras.getSerializable( "shippingMethod" );
    	isConfirmedOrder = extras.getBoolean( "isConfirmedOrder", false ); 
    	paymentType = extras.getString( "paymentType");
    	orderId = extras.getString( "orderId" );
    }
    
    /**
     * Rows are built by calling the adapter's getView directly and added to a plain LinearLayout,
     * not to a list view. The isFinishing guard skips the build while the activity is closing.
     */
    public void initList( ) {
    	
    	if( isFinishing() ) 
    	{
    		return;
    	}
    	mAdapter = new ProductListAdapter( getApplicationContext(), R.layout.product_list_row, cart.arrCartItem );
    	
		mList = ( mList == null ) ? ( LinearLayout ) findViewById(R.id.layoutOrderItemsWrapper) : mList;
		if(mList != null && mAdapter != null) 
		{
			// Clearing first keeps a repeated call from adding a second set of rows.
			mList.removeAllViews();
			for( int i = 0; i < cart.arrCartItem.size(); i++ ) 
			{
				View rowView = mAdapter.getView( i, null, mList );
				LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				lpRow.weight = 1.0f;
				rowView.setLayoutParams( lpRow );
				mList.addView( rowView, i );
			}
			// An empty cart leaves the sub-heading unchanged. One item uses the singular text; any
			// other count fills the plural format, so 3 items gives text_items_to_buy formatted
			// with 3.
			if( cart.arrCartItem.size() > 0 )
			{
	    		TextView textCheckoutSubHeading = (TextView) findViewById( R.id.textCheckoutSubHeading );
	    		int productSize = cart.arrCartItem.size(); 
	    		String itemsToBuy = getString( R.string.text_item_to_buy );
	    		if( productSize != 1) 
	    		{
	    			itemsToBuy = String.format( getString( R.string.text_items_to_buy ), productSize );
	    		}
	    		textCheckoutSubHeading.setText( itemsToBuy );
	    	}
		}
    }
    
    /**
     * Total equals dispatchCost plus the member or selling basket total, added as BigDecimal. For
     * example, a cost of 50 and a basket total of 200 give "250", passed to formatPrice and shown
     * after "R ". Members get green text and the club caption; others get red text.
     */
    public void setPrices() {
    	
    	//Update Price
    	TextView textCheckoutTotalPrice = (TextView) findViewById( R.id.textCheckoutTotalPrice );
    	TextView textCheckoutTotalCaption = (TextView) findViewById( R.id.textCheckoutTotalCaption );
		String strTotalPrice;
		BigDecimal bdShipping = new BigDecimal( shippingMethod.dispatchCost );
		if( LBApplication.isMember ) {
			textCheckoutTotalPrice.setTextColor( getResources().getColor( R.color.green ));
			strTotalPrice = "R " + formatPrice(bdShipping.add( new BigDecimal ( cart.memberBasketTotal )).toPlainString());
			textCheckoutTotalCaption.setText( R.string.text_total_for_club_member );
		} else {
			textCheckoutTotalPrice.setTextColor( getResources().getColor( R.color.red ));
			strTotalPrice = "R " + formatPrice(bdShipping.add( new BigDecimal ( cart.sellingBasketTotal )).toPlainString());
			textCheckoutTotalCaption.setText( R.string.text_total_for_non_member );
		}
		textCheckoutTotalPrice.setText( strTotalPrice );
    }
    
    public void initButtons() {
    	
    	findViewById( R.id.layoutCheckoutProceed ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
				//If the payu redirect URL is set, go directly to the PayU payment view
				if(  payment == null || payment.payURedirectUrl == null || !payment.payURedirectUrl.startsWith( "http" )) 
				{
					String loadingMessage;
					//Show different loading message
					if( "Account".equals( getStringFromView( R.id.spinPaymentType ))) 
					{
						loadingMessage = getString( R.string.dialog_loading );
					} else {
						loadingMessage = getString( R.string.dialog_submitting_payment );
					}
					// Account orders call addOrder under task id 1; every other type calls
					// doSetTransaction under task id 110. The callback tells the two apart by that
					// id.
					LoadTask loadTask = new LoadTask( getDataLoader(), loadingMessage );
					if( "Account".equals( getStringFromView( R.id.spinPaymentType ))) 
					{
						loadTask.addRequest( "addOrder" );
						loadTask.setLoadingTaskId( 1 );
					}
					else
					{
						loadTask.addRequest( "doSetTransaction" );
						loadTask.setLoadingTaskId( 110 );
					}
					// The request receives the launching intent's extras plus the chosen payment
					// type and the CustomerOrder transaction type.
					Bundle bundle = getIntent().getExtras();
					bundle.putString( "paymentType", getStringFromView( R.id.spinPaymentType ));
					bundle.putString( "transactionType", "CustomerOrder" );
					loadTask.addParam( bundle );
					loadTask.setContext( CheckoutReviewActivity.this );
					loadTask.setCallback( new LoadTask.LoadCallback( ) {
						@Override
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							if( loadingTaskId == 110 ) 
							{
								payment = ( Payment )mapResults.get( "doSetTransaction" );
								// Any returned payment locks the spinner, hides the back button
								// and sets isBasketCleared, even when the checks below then report
								// an error.
								if( payment != null ) 
								{
									isBasketCleared = true;
						    		Spinner spinPaymentType = (Spinner) findViewById( R.id.spinPaymentType );
						    		spinPaymentType.setEnabled( false );
						    		spinPaymentType.setClickable( false );
									findViewById( R.id.layoutCheckoutBack ).setVisibility( View.GONE );
								}
								if( success && payment != null ) 
								{  
									// A null or empty redirect URL is reported as an order error;
									// otherwise the payment page opens.
									if( payment.payURedirectUrl == null || 
										( "".equals( payment.payURedirectUrl ) && !"Account".equals( payment ))) 
									{
										showAlertDialogOk( getString( R.string.generic_order_create_error ));
									} else {
										showPaymentWebView();
									}
								} else {
									showAlertDialogOk( getString( R.string.generic_order_create_error ));
								}
							} else {
								// addOrder yields the new order id; only a non-empty id counts as
								// a placed order.
								String orderId = (String) mapResults.get( "addOrder" );
								if( orderId != null && !"".equals( orderId ))
								{
									viewPaymentSuccess( orderId );
								} else {
									showAlertDialogOk( getString( R.string.generic_order_create_error ));
								}
								
							}
						}
					});
					loadTask.execute();
				} else {
					showPaymentWebView();
				}
			}
    	});
    	
    	findViewById( R.id.layoutCheckoutBack ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish( );
			}
    	});
    	
    	findViewById( R.id.btnDone ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	launchHomeScreenActivity();
			}
    	});
    	
    }
    
    /**
     * Used by populateView when no delivery address was passed.
     */
    public void hideShippingDetails() {
    	//Hide shipping details
    	findViewById( R.id.textShippingTitle ).setVisibility( View.GONE );
    	findViewById( R.id.layoutShippingTitle ).setVisibility( View.GONE );
    	findViewById( R.id.layoutDeliveryAddress ).setVisibility( View.GONE );
    }
    
    public void showPaymentWebView() {
    	//Switch to PayU web view
    	Intent intent = new Intent( this , PaymentActivity.class );
		
    	Bundle bundle = new Bundle();
		bundle.putSerializable( "payment", payment);
		intent.putExtras(bundle);
		
		// Only the payment object is passed on; the 1723 result is handled in onActivityResult.
		startActivityForResult(intent, 1723);
    }
    
    /**
     * Precondition: layoutToCenter still holds the step-three tab from the earlier
     * initStepScrollPosition call. Its colours are reset before the call below reassigns it to
     * step four. paymentType comes from the relaunch extras and must be set.
     */
    public void showSuccess() {
    	//Update progress bar to confirmed
    	TextView textCheckoutTabNumber = (TextView) layoutToCenter.findViewById( R.id.textCheckoutTabNumber );
    	TextView textCheckoutTabText   = (TextView) layoutToCenter.findViewById( R.id.textCheckoutTabText   );
    	textCheckoutTabNumber.setTextColor( getResources().getColor( R.color.text_tab_unselected ));
    	textCheckoutTabText.setTextColor  ( getResources().getColor( R.color.text_tab_unselected )); 	
		initStepScrollPosition( R.id.layoutCheckoutTabsFour );
    	
    	//Move the tab arrow
		ImageView imageTabArrow = ( ImageView ) findViewById( R.id.imageTabArrow );
		RelativeLayout.LayoutParams params = ( RelativeLayout.LayoutParams ) imageTabArrow.getLayoutParams();
		params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		params.setMargins( 0, 0, 50, 0 );                           //TODO magic numbers for alignment
		imageTabArrow.setLayoutParams( params );
    	
		//Update sub-heading
		TextView textCheckoutSubHeading = ( TextView ) findViewById( R.id.textCheckoutSubHeading );
		textCheckoutSubHeading.setText( getString( R.string.text_checkout_sub_heading_confirmation ) );
		
		//Show order ID
		TextView textOrderId = ( TextView ) findViewById( R.id.textOrderId );
		textOrderId.setVisibility( View.VISIBLE );
		textOrderId.setText( getString( R.string.text_order_id_title ) + " " + orderId );
		
		//Swap the payment method so that it displays like 'paid'
		findViewById( R.id.dividerPaymentMethod ).setVisibility( View.GONE );
		findViewById( R.id.layoutPaymentMethodWrapper ).setVisibility( View.GONE );
		findViewById( R.id.layoutPaidWrapper ).setVisibility( View.VISIBLE );
		
		TextView textPaid = ( TextView ) findViewById( R.id.textPaid );
		textPaid.setText( getString( R.string.text_payment_method_title ) + " " + paymentType );

		//Toggle review/confirmation button wrappers
		findViewById( R.id.layoutReviewButtonWrapper ).setVisibility( View.GONE );
		findViewById( R.id.layoutConfirmButtonWrapper ).setVisibility( View.VISIBLE );
		
		// The paid notice is skipped when the payment type text contains either substring.
		if ( !paymentType.contains( "ekening" ) && !paymentType.contains( "ccount" )) {
			//Display a success message dialog
			showAlertDialogOk( getString( R.string.dialog_paid_sucess_notice ));
		} 
    }

    /**
     * Shipping details are hidden when there is no delivery address. The shipping type is shown
     * only when a dispatch type is set, while the delivery cost is always shown.
     */
    public void populateView() {
    	
    	TextView textShippingType    = (TextView) findViewById( R.id.textShippingType    );
    	TextView textShippingCost    = (TextView) findViewById( R.id.textShippingCost    );
    	TextView textDeliveryAddress = (TextView) findViewById( R.id.textDeliveryAddress );

    	//Shipping Information
    	if( deliveryAddress != null ) {
    		textDeliveryAddress.setText( deliveryAddress.getHtmlString() );
    	} else {
    		hideShippingDetails(); 
    	}
    	
    	//Populate payment options
    	final Spinner spinPaymentType = ( Spinner ) findViewById( R.id.spinPaymentType );
		// Binds the spinner to mapPaymentType, whose entries were already filtered for non-members
		// in loadPassedData.
		MapSpinnerAdapter adapterPaymentType = new MapSpinnerAdapter( this, android.R.layout.simple_spinner_item, mapPaymentType );
		spinPaymentType.setAdapter( adapterPaymentType );
    	
		//Show the shipping type if a dispatch type is set
    	if ( dispatchTypeId != null ) {
    		textShippingType.setText( shippingMethod.getValue()); 		
    	} 
    	
    	//Show the delivery cost
    	textShippingCost.setText( "R" + formatPrice( new BigDecimal ( shippingMethod.dispatchCost ).toPlainString( )));
    	
    }

    
    public void initHeading() {
    	//Hide order title and total price - not needed at this stage
    	findViewById( R.id.layoutOrderTitle                          ).setVisibility( View.GONE );
    	findViewById( R.id.textCheckoutHeaderTotalPriceTitle         ).setVisibility( View.GONE );
    	findViewById( R.id.textCheckoutHeaderTotalPrice              ).setVisibility( View.GONE );
    }
    
   /**
    * Sets the progress bar to the specified tab step
    * @param step the view id of the tab layout
    */
    public void initStepScrollPosition( int step ) {
    	
        //Update the progress bar scrollbar position
        HorizontalScrollView hscrollCheckoutTabs = (HorizontalScrollView)findViewById( R.id.hscrollCheckoutTabs );
        layoutToCenter = ( LinearLayout ) hscrollCheckoutTabs.findViewById( step );
        // Centres the tab in the viewport. For example, a tab at left 600 with width 200 in a
        // 480-wide scroll view gives 600 - 240 + 100 = 460.
        int scrollX = layoutToCenter.getLeft() - hscrollCheckoutTabs.getWidth()/2 + layoutToCenter.getWidth()/2;
        hscrollCheckoutTabs.scrollTo(scrollX, hscrollCheckoutTabs.getScrollY());
        // Returning true consumes every touch, so the tab strip can only be moved by this code,
        // not by the user.
        hscrollCheckoutTabs.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				return true;
			}
        });
        
        //Update the progress bar tab text
    	TextView textCheckoutTabNumber = (TextView) layoutToCenter.findViewById( R.id.textCheckoutTabNumber );
    	TextView textCheckoutTabText   = (TextView) layoutToCenter.findViewById( R.id.textCheckoutTabText   );
    	textCheckoutTabNumber.setTextColor( getResources().getColor( R.color.text_tab_selected ));
    	textCheckoutTabText.setTextColor  ( getResources().getColor( R.color.text_tab_selected ));
    }

    /**
     * Cached in each row's tag so getView can reach the child views of a reused row without
     * looking them up again.
     */
    static class ViewHolder{
        TextView textProductTitle;
        TextView textProductRoleValue;
        TextView textProductPrice;
        View viewDivider;
    }

    // Custom array adapter to allow customization of list items
    public class ProductListAdapter extends ArrayAdapter<CartItem> {

        private ArrayList<CartItem> mProducts;
        private LayoutInflater mLayoutInflater;

        /**
         * Wraps the cart's own item list, so changes made through getItem, such as setItemPrice
         * writing back the quantity, touch the cart's items.
         */
        public ProductListAdapter( Context context, int textViewResourceId, ArrayList<CartItem> arrProducts ) {
            super( context, textViewResourceId, arrProducts );
            mProducts = arrProducts;
            mLayoutInflater = getLayoutInflater();
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            CartItem cartItem = getItem( position );

            Product product = cartItem.product;

            ViewHolder viewHolder;

            if( convertView == null ) {
                viewHolder = new ViewHolder();
                // Inflated without a parent; initList then sets the row's layout params itself.
                // initList always passes a null convertView, so every row is freshly inflated.
                convertView = mLayoutInflater.inflate( R.layout.checkout_product_row, null, false );
                viewHolder.textProductTitle = (TextView)convertView.findViewById( R.id.textProductTitle );
                viewHolder.textProductRoleValue = (TextView) convertView.findViewById( R.id.textProductRoleValue );
                viewHolder.textProductPrice = (TextView) convertView.findViewById( R.id.textProductPrice );
                viewHolder.viewDivider = convertView.findViewById( R.id.viewDivider );
                convertView.setTag( viewHolder );
            }
            else {
                viewHolder = ( ViewHolder ) convertView.getTag();
            }

            // Produces, for example, "<b>2 x Title</b> &nbsp; <font size="-2">[CD]</font>". A null
            // format becomes the text "NULL" through the string concatenation and toUpperCase.
            String strTitle = String.format( "<b>%s x %s</b> &nbsp; <font size=\"-2\">[%s]</font>", cartItem.quantity, product.title, (product.format + "").toUpperCase() );

            viewHolder.textProductTitle.setText( Html.fromHtml( strTitle ));

            viewHolder.textProductRoleValue.setText( product.productRoleValue );

            String strPrice;
            if( LBApplication.isMember ) {
            	strPrice = "R " + formatPrice(product.memberPrice);
            } else {
            	strPrice = "R " + formatPrice(product.sellingPrice);
            }

            // The unit price set here is overwritten by setItemPrice with the line total.
            viewHolder.textProductPrice.setText( strPrice );
            // Only the last row hides its divider.
            if( position == getCount() - 1 ) {
            	viewHolder.viewDivider.setVisibility( View.GONE );
            }

            setItemPrice( position, cartItem.quantity, viewHolder );

            return convertView;
        }

        /**
         * Works in whole cents: the unit price is moved two places right, truncated by longValue,
         * multiplied by quantity, and moved back. For example, 12.50 × 3 gives 1250 × 3 = 3750
         * cents, shown as "R " plus formatPrice of "37.50".
         */
        public void setItemPrice( int position, int quantity, ViewHolder viewHolder ) {
    		CartItem cartItem = getItem( position );
    		Product product = cartItem.product;
        	cartItem.quantity = quantity;
        	long centPrice;
        	
            if( LBApplication.isMember ) {
            	centPrice = new BigDecimal( product.memberPrice ).movePointRight( 2 ).longValue( ); 
            } else {
            	centPrice = new BigDecimal( product.sellingPrice ).movePointRight( 2 ).longValue( );
            }
    		centPrice = ( centPrice * cartItem.quantity );
    		String strPrice =  "R " + formatPrice(new BigDecimal( centPrice ).movePointLeft( 2 ).toPlainString( ));
    		
            viewHolder.textProductPrice.setText( strPrice );
        }
    }
    
}
