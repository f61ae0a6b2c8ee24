/*
 * Runs the delivery step of checkout, where the shopper picks a shipping method and a delivery
 * address, or marks the order as a gift, and then goes on to review. The cart, customer, shipping
 * methods, saved addresses and country names come from the launching intent or from saved state.
 * The shipping-method spinner drives the address spinner: each selection changes the delivery cost
 * and the totals, and rebuilds the address list for that dispatch type. Picking an address from
 * another country refetches the shipping methods for that country. Address, branch and gift
 * editors run as child activities, and their results return through onActivityResult. Submitting
 * builds a bundle, loads the payment types and opens CheckoutReviewActivity.
 */
package com.talrozo.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrozo.app.ui.SpinnerObjectAdapter;
import com.talrozo.parsedobjects.Cart;
import com.talrozo.parsedobjects.Customer;
import com.talrozo.parsedobjects.DeliveryAddress;
import com.talrozo.parsedobjects.DeliveryAddressGift;
import com.talrozo.parsedobjects.ShippingMethod;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CheckoutDeliveryActivity extends BaseActivity {
	public static final String TAG = CheckoutDeliveryActivity.class.getSimpleName();

	/**
	 * Dispatch type ids. They are compared against ShippingMethod.dispatchTypeId and also serve as
	 * selection keys for the shipping spinner.
	 */
	public static final String SHIPPING_MWEB = "5";
	public static final String SHIPPING_LB_OFFICE = "4";
	public static final String SHIPPING_DOOR_TO_DOOR = "3";
	public static final String SHIPPING_SPEED = "2";
	public static final String SHIPPING_POST_OFFICE = "1";
	public static final String SHIPPING_POSTNET = "7";

	/**
	 * The dispatch types that deliver to one of the customer's own addresses. Gift mode limits the
	 * shipping spinner to these, and moving between two of them keeps the current address
	 * selection.
	 */
	public static final String[] arrUserAddressShippingMethods = {SHIPPING_SPEED, SHIPPING_DOOR_TO_DOOR, SHIPPING_POST_OFFICE};

	/**
	 * Request codes that onActivityResult uses to tell the three child activities apart. Any other
	 * code, and any result that is not RESULT_OK, goes to BaseActivity.
	 */
	protected static final int REQUEST_CODE_ADD_ADDRESS = 7020;
	protected static final int REQUEST_CODE_POSTNET = 7021;

	protected static final int REQUEST_CODE_EDIT_GIFT = 7022;
	Cart cart;
	/**
	 * The full shipping-method list for currentCountryId. initShippingOptions filters it in gift
	 * mode but never changes it.
	 */
	ArrayList<ShippingMethod> arrShippingMethod;
	/**
	 * Country id to country name. It is loaded on first use when absent, and it fills countryName
	 * on addresses before they are sent on.
	 */
	HashMap<String, String> mapCountry;
	/**
	 * Gift title list, fetched the first time the gift editor is opened and reused after that.
	 */
	HashMap<String, String> mapTitle;
	/**
	 * The country that arrShippingMethod was loaded for. reloadShippingOptions compares against it
	 * to decide whether to fetch again.
	 */
	String currentCountryId = LBApplication.COUNTRY_ID;
	private SpinnerObjectAdapter<DeliveryAddress> adapterDeliveryAddressAdapter;
	/**
	 * Backing list of the address spinner. Every rebuild replaces it with a new list and then
	 * calls initDeliveryAddressSpinner.
	 */
	private ArrayList<DeliveryAddress> arrDeliveryAddress = null;
	/**
	 * The last branch search values from CheckoutPostnetActivity, passed back to it so that it can
	 * reopen where the user left off.
	 */
	private String lastPostNetAddressCity;
	private String lastPostNetPostalCode;
	private String lastPostNetPosition;
	/**
	 * The customer's saved addresses. The add/edit address result replaces this list.
	 */
	private ArrayList<DeliveryAddress> arrCustomerDeliveryAddress;
	private String deliveryAddressCell;
	DeliveryAddressGift deliveryAddressGift = null;
	private Customer customer;

	private boolean isGift;

	/**
	 * Checked by submitOrder. It is true while the address spinner shows only the "please add
	 * address" placeholder.
	 */
	boolean submitRequiresNewAddress = true;

	private String defaultDispatchTypeId = null;

	/**
	 * Customer address id to select the next time the address spinner is built. -1 means none, and
	 * initDeliveryAddressSpinner resets it to -1 after one use.
	 */
	private int defaultAddressId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout_delivery);
		loadPassedData(savedInstanceState);

		setImageLoader();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onResume() {
		super.onResume();

		// Setup runs only while the inherited firstRun flag is set, so returning from a child
		// activity does not rebuild the spinners.
		if (firstRun) {
			initShippingOptions();

			initButtons();

			// Delayed so the tab strip has been laid out. Before layout, the positions and widths
			// that initStepScrollPosition reads are zero.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					initStepScrollPosition();
				}
			}, 300);

			final TextView textCheckoutSubHeading = (TextView) findViewById(R.id.textCheckoutSubHeading);
			int productSize = cart.arrCartItem.size();
			String itemsToBuy = getString(R.string.text_item_to_buy);
			// Any count other than one uses the plural format. For example, 3 items gives the
			// plural text with 3, and 0 items also takes the plural form.
			if (productSize != 1) {
				itemsToBuy = String.format(getString(R.string.text_items_to_buy), productSize);
			}
			textCheckoutSubHeading.setText(itemsToBuy);

			// firstRun is cleared only after the first spinner selection callbacks have had time
			// to fire. The shipping listener treats its first callback differently depending on
			// this flag.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					firstRun = false;
				}
			}, 300);

		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		if (resultCode == RESULT_OK && (requestCode == REQUEST_CODE_ADD_ADDRESS || requestCode == REQUEST_CODE_POSTNET
				|| requestCode == REQUEST_CODE_EDIT_GIFT)) {
			if (requestCode == REQUEST_CODE_ADD_ADDRESS) {
				// The saved address list and the address to select are replaced together.
				// initCustomerAddresses then rebuilds the spinner and uses defaultAddressId to
				// preselect that entry.
				arrCustomerDeliveryAddress = (ArrayList<DeliveryAddress>) data.getSerializableExtra("getCustomerAddresses");
				defaultAddressId = data.getIntExtra("defaultAddressId", -1);

				initCustomerAddresses();

				Spinner spinCheckoutShippingMethod = (Spinner) findViewById(R.id.spinCheckoutShippingMethod);
				ShippingMethod shippingMethod = (ShippingMethod) spinCheckoutShippingMethod.getSelectedItem();

				// A new customer address only applies to the three user-address methods. If one of
				// the others is active, SpinnerObjectAdapter.setSelectedValueByKey is asked to
				// select SHIPPING_SPEED.
				if (!SHIPPING_SPEED.equals(shippingMethod.dispatchTypeId)
						&& !SHIPPING_DOOR_TO_DOOR.equals(shippingMethod.dispatchTypeId)
						&& !SHIPPING_POST_OFFICE.equals(shippingMethod.dispatchTypeId)) {
					SpinnerObjectAdapter.setSelectedValueByKey(spinCheckoutShippingMethod, SHIPPING_SPEED);
				}
			} else if (requestCode == REQUEST_CODE_POSTNET) {
				DeliveryAddress deliveryAddress = (DeliveryAddress) data.getSerializableExtra("deliveryAddress");
				deliveryAddressCell = data.getStringExtra("deliveryAddressCell");
				// A null address leaves the current list and the placeholder in place, so
				// submitOrder still finds the "select a branch" entry.
				if (deliveryAddress != null) {
					arrDeliveryAddress = new ArrayList<DeliveryAddress>();

					arrDeliveryAddress.add(deliveryAddress);

					// The chosen branch is a real address, so submitting needs no new address.
					submitRequiresNewAddress = false;

					initDeliveryAddressSpinner();

					lastPostNetAddressCity = data.getStringExtra("lastPostNetAddressCity");
					lastPostNetPostalCode = data.getStringExtra("lastPostNetPostalCode");
					lastPostNetPosition = data.getStringExtra("lastPostNetPosition");
				}
				// Runs even when no address came back. It fetches only if COUNTRY_ID differs from
				// currentCountryId.
				reloadShippingOptions(LBApplication.COUNTRY_ID);
			} else if (requestCode == REQUEST_CODE_EDIT_GIFT) {
				// Any failure here, including an absent gift extra that makes reading countryId
				// throw, leaves an empty gift.
				try {
					deliveryAddressGift = (DeliveryAddressGift) data.getSerializableExtra("deliveryAddressGift");
					reloadShippingOptions(deliveryAddressGift.countryId);
				} catch (Exception e) {
					deliveryAddressGift = new DeliveryAddressGift();
				}

				// If the gift is still not complete enough, this reopens the gift editor.
				initGiftDisplay();
			}
		} else {
			// Other results, such as those of GenericDialogActivity, are handled by BaseActivity.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Wires the gift checkbox, the gift edit row, the proceed button and the back button. It runs
	 * once, from onResume.
	 */
	public void initButtons() {
		CheckBox checkIsGift = (CheckBox) findViewById(R.id.checkIsGift);
		checkIsGift.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// isGift mirrors the checkbox and is read by initGiftDisplay, initShippingOptions,
				// reloadShippingOptions and submitOrder.
				isGift = isChecked;

				initGiftDisplay();

				// On unchecking, the cost, totals and address list are recomputed from the
				// shipping method now selected. initGiftDisplay has just swapped the spinner back
				// to the full method list.
				if (!isGift) {
					Spinner spinCheckoutShippingMethod = (Spinner) findViewById(R.id.spinCheckoutShippingMethod);
					ShippingMethod shippingMethod = (ShippingMethod) spinCheckoutShippingMethod.getSelectedItem();

					TextView textCheckoutDeliveryCost = (TextView) findViewById(R.id.textCheckoutDeliveryCost);

					// toPlainString avoids exponent notation. For example, a BigDecimal of 1E+2
					// becomes "100" before it is formatted.
					String strShippingCost = new BigDecimal(shippingMethod.dispatchCost).toPlainString();

					setTotalPrice(formatPrice(strShippingCost));

					strShippingCost = "R" + formatPrice(strShippingCost);

					textCheckoutDeliveryCost.setText(strShippingCost);

					initDeliveryAddressesForDispatchType(shippingMethod.dispatchTypeId);
				}
			}
		});

		final LinearLayout layoutCheckoutGiftEdit = (LinearLayout) findViewById(R.id.layoutCheckoutGiftEdit);
		layoutCheckoutGiftEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title list is loaded only once. A null result shows the loading error and
				// does not open the editor.
				if (mapTitle == null) {
					LoadTask loadTask = new LoadTask(getDataLoader(), "Loading...");
					loadTask.addRequest("getTitleList");
					loadTask.setContext(CheckoutDeliveryActivity.this);
					loadTask.setCallback(new LoadTask.LoadCallback() {
						@SuppressWarnings("unchecked")
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							mapTitle = (LinkedHashMap<String, String>) mapResults.get("getTitleList");
							if (mapTitle == null) {
								showAlertDialogOk(getString(R.string.generic_loading_error));
							} else {
								launchCheckoutGiftDialog();
							}
						}
					});
					loadTask.execute();
				} else {
					launchCheckoutGiftDialog();
				}
			}
		});

		final LinearLayout layoutCheckoutProceed = (LinearLayout) findViewById(R.id.layoutCheckoutProceed);
		layoutCheckoutProceed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitOrder();
			}
		});

		final LinearLayout layoutCheckoutBack = (LinearLayout) findViewById(R.id.layoutCheckoutBack);
		layoutCheckoutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void submitOrder() {
		// The placeholder "please add address" entry is showing, so there is nothing to send.
		if (submitRequiresNewAddress) {
			showAlertDialogOk(getString(R.string.error_delivery_address_add));
		} else {
			final Bundle bundle = new Bundle();

			Spinner spinCheckoutShippingMethod = (Spinner) findViewById(R.id.spinCheckoutShippingMethod);
			ShippingMethod shippingMethod = adapterShippingMethods.getItem(spinCheckoutShippingMethod.getSelectedItemPosition());

			Spinner spinCheckoutAddress = (Spinner) findViewById(R.id.spinCheckoutAddress);

			bundle.putString("dispatchTypeId", shippingMethod.dispatchTypeId);
			bundle.putBoolean("isGift", isGift);

			// A gift uses the gift recipient as the delivery address instead of the address
			// spinner.
			if (isGift) {
				// An incomplete gift reopens the gift editor instead of submitting.
				if (deliveryAddressGift == null || !deliveryAddressGift.isCompletedEnough()) {
					launchCheckoutGiftDialog();
					return;
				}

				bundle.putString("giftTitleId", deliveryAddressGift.titleId);
				bundle.putString("giftRecipient", deliveryAddressGift.getGiftRecipient());
				bundle.putString("giftMessage", deliveryAddressGift.deliveryMessage);

				// countryName is filled from mapCountry just before sending, because the editors
				// store only countryId.
				deliveryAddressGift.countryName = mapCountry.get(deliveryAddressGift.countryId);

				bundle.putSerializable("deliveryAddress", deliveryAddressGift);
			} else {
				// The address sent is the item at the spinner's selected position, and the branch
				// is handled by dispatch type.
				if (SHIPPING_POSTNET.equals(shippingMethod.dispatchTypeId)) {
					bundle.putString("deliveryAddressCell", deliveryAddressCell);

					DeliveryAddress tmpAddress = adapterDeliveryAddressAdapter.getItem(spinCheckoutAddress.getSelectedItemPosition());

					// The placeholder is still selected, so the add/edit button is clicked
					// instead. For this dispatch type that button opens the branch picker.
					if (getString(R.string.text_select_a_branch).equals(tmpAddress.addressLine1)) {
						findViewById(R.id.layoutCheckoutAddAddress).performClick();
						return;
					}

					tmpAddress.countryName = mapCountry.get(tmpAddress.countryId);
					bundle.putSerializable("deliveryAddress", tmpAddress);

					if (getString(R.string.text_select_a_branch).equals(tmpAddress.addressLine1)) {
						findViewById(R.id.layoutCheckoutAddAddress).performClick();
					}
				} else if (SHIPPING_DOOR_TO_DOOR.equals(shippingMethod.dispatchTypeId)) {
					DeliveryAddress tmpAddress = adapterDeliveryAddressAdapter.getItem(spinCheckoutAddress.getSelectedItemPosition());

					tmpAddress.countryName = mapCountry.get(tmpAddress.countryId);

					// A post box in the home country cannot be used for this dispatch type, so an
					// error is shown and the submit stops.
					if (tmpAddress.isPostBox() && LBApplication.COUNTRY_ID.equals(tmpAddress.countryId)) {
						showAlertDialogOk(getString(R.string.error_door_to_po_box));
						return;
					} else if (!tmpAddress.isPostBox() && !LBApplication.COUNTRY_ID.equals(tmpAddress.countryId)) {
						showAlertDialogOk(getString(R.string.error_door_to_street));
					}

					bundle.putSerializable("deliveryAddress", tmpAddress);
				} else if (SHIPPING_SPEED.equals(shippingMethod.dispatchTypeId) || SHIPPING_POST_OFFICE.equals(shippingMethod.dispatchTypeId)) {
					DeliveryAddress tmpAddress = adapterDeliveryAddressAdapter.getItem(spinCheckoutAddress.getSelectedItemPosition());

					tmpAddress.countryName = mapCountry.get(tmpAddress.countryId);

					bundle.putSerializable("deliveryAddress", tmpAddress);
				} else if (SHIPPING_LB_OFFICE.equals(shippingMethod.dispatchTypeId)) {
					DeliveryAddress tmpAddress = adapterDeliveryAddressAdapter.getItem(spinCheckoutAddress.getSelectedItemPosition());

					tmpAddress.countryName = mapCountry.get(tmpAddress.countryId);

					bundle.putSerializable("deliveryAddress", tmpAddress);
				} else if (SHIPPING_MWEB.equals(shippingMethod.dispatchTypeId)) {
					DeliveryAddress tmpAddress = adapterDeliveryAddressAdapter.getItem(spinCheckoutAddress.getSelectedItemPosition());

					tmpAddress.countryName = mapCountry.get(tmpAddress.countryId);

					bundle.putSerializable("deliveryAddress", tmpAddress);
				}
			}

			// "getPaymentTypeList" is the request whose result is read back from mapResults under
			// the same key.
			LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_submitting_order), "getPaymentTypeList");
			loadTask.setContext(this);

			// fBundle copies the address and gift extras, and adds the cart and the shipping
			// method for the review screen.
			final Bundle fBundle = new Bundle(bundle);

			fBundle.putSerializable("cart", cart);
			fBundle.putSerializable("shippingMethod", shippingMethod);

			loadTask.setCallback(new LoadTask.LoadCallback() {
				public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
					HashMap<String, String> mapPaymentType = (HashMap<String, String>) mapResults.get("getPaymentTypeList");
					// A null or empty payment-type map counts as a failed submit, and the user
					// stays on this screen.
					if (mapPaymentType == null || mapPaymentType.isEmpty()) {
						showAlertDialogOk(getString(R.string.error_order_submit));
					} else {
						Intent intent = new Intent(CheckoutDeliveryActivity.this, CheckoutReviewActivity.class);

						fBundle.putSerializable("mapPaymentType", mapPaymentType);

						intent.putExtras(fBundle);
						startActivity(intent);
					}
				}
			});
			loadTask.execute();
		}
	}

	/**
	 * Switches the screen between gift and normal delivery. It creates an empty gift when none
	 * exists yet, so later reads of deliveryAddressGift do not meet null.
	 */
	public void initGiftDisplay() {
		if (deliveryAddressGift == null) {
			deliveryAddressGift = new DeliveryAddressGift();
		}

		// Gift mode refetches shipping methods for the gift's country and limits the spinner to
		// the user-address methods. The address section is hidden and the gift section is shown.
		if (isGift) {
			reloadShippingOptions(deliveryAddressGift.countryId);

			initShippingOptions();

			final LinearLayout layoutCheckoutAddressInputContainer = (LinearLayout) findViewById(R.id.layoutCheckoutAddressInputContainer);
			layoutCheckoutAddressInputContainer.setVisibility(View.GONE);

			final LinearLayout layoutCheckoutGiftInputContainer = (LinearLayout) findViewById(R.id.layoutCheckoutGiftInputContainer);
			layoutCheckoutGiftInputContainer.setVisibility(View.VISIBLE);

			final LinearLayout layoutCheckoutGiftEdit = (LinearLayout) findViewById(R.id.layoutCheckoutGiftEdit);
			layoutCheckoutGiftEdit.setVisibility(View.VISIBLE);

			final TextView textCheckoutGiftAddress = (TextView) findViewById(R.id.textCheckoutGiftAddress);
			// The summary is shown only for a complete enough gift. Otherwise the edit row is
			// clicked, which loads the titles if needed and opens the gift editor.
			if (deliveryAddressGift.isCompletedEnough()) {
				textCheckoutGiftAddress.setText(deliveryAddressGift.getHtmlString());
			}

			if (!deliveryAddressGift.isCompletedEnough()) {
				layoutCheckoutGiftEdit.performClick();
			}
		} else {
			initShippingOptions();

			final LinearLayout layoutCheckoutAddressInputContainer = (LinearLayout) findViewById(R.id.layoutCheckoutAddressInputContainer);
			layoutCheckoutAddressInputContainer.setVisibility(View.VISIBLE);

			final LinearLayout layoutCheckoutGiftInputContainer = (LinearLayout) findViewById(R.id.layoutCheckoutGiftInputContainer);
			layoutCheckoutGiftInputContainer.setVisibility(View.GONE);

			final LinearLayout layoutCheckoutGiftEdit = (LinearLayout) findViewById(R.id.layoutCheckoutGiftEdit);
			layoutCheckoutGiftEdit.setVisibility(View.GONE);
		}
	}

	private SpinnerObjectAdapter<ShippingMethod> adapterShippingMethods;

	/**
	 * Refetches shipping methods when the country changes. A null id is ignored, and the first
	 * non-null id is only recorded when currentCountryId is null. For example, with
	 * currentCountryId equal to COUNTRY_ID, a gift to another country triggers a fetch, and later
	 * selecting a home address triggers another one.
	 */
	public void reloadShippingOptions(final String countryId) {
		if (countryId != null) {
			if (currentCountryId == null) {
				currentCountryId = countryId;
			} else if (!countryId.equals(currentCountryId)) {
				// currentCountryId is set before the request is sent, so a second call with the
				// same id does not request again, whatever the first result was.
				currentCountryId = countryId;

				LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading), "getShippingMethodList");
				// The first parameter is "1" for members and "0" otherwise. The second is the
				// country id.
				loadTask.addParam(LBApplication.isMember ? "1" : "0");
				loadTask.addParam(countryId);
				loadTask.setContext(this);
				loadTask.setCallback(new LoadTask.LoadCallback() {
					@SuppressWarnings("unchecked")
					public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
						ArrayList<ShippingMethod> tmpArrShippingMethod = (ArrayList<ShippingMethod>) mapResults.get("getShippingMethodList");
						if (success && tmpArrShippingMethod != null && tmpArrShippingMethod.size() != 0) {
							arrShippingMethod = tmpArrShippingMethod;

							Spinner spinCheckoutAddress = (Spinner) findViewById(R.id.spinCheckoutAddress);

							// The new list is written into the intent's extras, so the intent
							// carries the latest methods.
							final Bundle extras = getIntent().getExtras();
							if (extras != null) {
								extras.putSerializable("arrShippingMethod", arrShippingMethod);
								getIntent().putExtra("arrShippingMethod", arrShippingMethod);
							}

							// Remembers the selected address id so that the next rebuild of the
							// address spinner reselects it. Gift mode has no customer address to
							// keep.
							if (isGift) {
								defaultAddressId = -1;
							} else {
								defaultAddressId = Integer.parseInt(((DeliveryAddress) spinCheckoutAddress.getSelectedItem()).customerAddressId);
							}
							initShippingOptions();
						} else {
							showAlertDialog(getString(R.string.error_shipping_method_load), 2,
									getString(R.string.btn_ok_caps));
						}
					}
				});
				loadTask.execute();
			}
		}
	}

	/**
	 * Variant used when no earlier dispatch type is known. The three user-address types then
	 * always reload the customer addresses.
	 */
	private void initDeliveryAddressesForDispatchType(String dispatchTypeId) {
		initDeliveryAddressesForDispatchType(dispatchTypeId, null);
	}

	/**
	 * Rebuilds the address list, the add/edit button and the spinner's touch handling for one
	 * dispatch type. previousDispatchTypeId lets a move between two user-address types keep the
	 * current selection. A dispatch id that matches none of the branches leaves the list as it is.
	 */
	private void initDeliveryAddressesForDispatchType(String dispatchTypeId, String previousDispatchTypeId) {
		// SHIPPING_POSTNET starts with one placeholder entry whose addressLine1 is the "select a
		// branch" text. submitOrder and the selection listener both look for that text.
		if (SHIPPING_POSTNET.equals(dispatchTypeId)) {

			DeliveryAddress deliveryAddressEmpty = new DeliveryAddress();
			deliveryAddressEmpty.addressLine1 = getString(R.string.text_select_a_branch);
			deliveryAddressEmpty.addressLine2 = "";
			deliveryAddressEmpty.addressType = "";
			deliveryAddressEmpty.city = "";
			deliveryAddressEmpty.addressTypeId = DeliveryAddress.TYPE_DELIVERY_ID;
			deliveryAddressEmpty.countryId = LBApplication.COUNTRY_ID;
			deliveryAddressEmpty.customerAddressId = "0";
			deliveryAddressEmpty.deliveryDefaultFlag = "1";
			deliveryAddressEmpty.postalCode = "";
			deliveryAddressEmpty.lastUsedAddress = false;

			// Any earlier branch choice is dropped, so switching back to this type always starts
			// from the placeholder.
			arrDeliveryAddress = new ArrayList<DeliveryAddress>();

			if (arrDeliveryAddress.size() == 0 || deliveryAddressEmpty.equals(deliveryAddressEmpty)) {
				arrDeliveryAddress.add(deliveryAddressEmpty);

				Spinner spinCheckoutAddress = (Spinner) findViewById(R.id.spinCheckoutAddress);
				// Touching the address spinner opens the branch picker instead of the dropdown.
				spinCheckoutAddress.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only ACTION_UP opens the picker, so one tap starts one activity.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Intent intent = new Intent(CheckoutDeliveryActivity.this, CheckoutPostnetActivity.class);
							intent.putExtra("lastPostNetAddressCity", lastPostNetAddressCity);
							intent.putExtra("lastPostNetPostalCode", lastPostNetPostalCode);
							intent.putExtra("lastPostNetPosition", lastPostNetPosition);
							intent.putExtra("deliveryAddressCell", deliveryAddressCell);
							startActivityForResult(intent, REQUEST_CODE_POSTNET);
						}
						// Consuming every touch stops the spinner's own dropdown from opening.
						return true;
					}
				});
			}

			// Submit stays allowed here. submitOrder checks for the placeholder itself.
			submitRequiresNewAddress = false;

			TextView textCheckoutAddAddress = (TextView) findViewById(R.id.textCheckoutAddAddress);
			textCheckoutAddAddress.setText(getString(R.string.btn_edit_caps));

			ImageView imageCheckoutAddAddress = (ImageView) findViewById(R.id.imageCheckoutAddAddress);
			imageCheckoutAddAddress.setImageResource(R.drawable.ico_edit);

			LinearLayout layoutCheckoutAddAddress = (LinearLayout) findViewById(R.id.layoutCheckoutAddAddress);
			// For this dispatch type the add/edit button opens the branch picker, with the same
			// extras as the spinner touch.
			layoutCheckoutAddAddress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CheckoutDeliveryActivity.this, CheckoutPostnetActivity.class);
					intent.putExtra("lastPostNetAddressCity", lastPostNetAddressCity);
					intent.putExtra("lastPostNetPostalCode", lastPostNetPostalCode);
					intent.putExtra("lastPostNetPosition", lastPostNetPosition);
					intent.putExtra("deliveryAddressCell", deliveryAddressCell);
					startActivityForResult(intent, REQUEST_CODE_POSTNET);
				}
			});

			initDeliveryAddressSpinner();
		} else if (SHIPPING_SPEED.equals(dispatchTypeId) || SHIPPING_DOOR_TO_DOOR.equals(dispatchTypeId) || SHIPPING_POST_OFFICE.equals(dispatchTypeId)) {
			if (SHIPPING_SPEED.equals(previousDispatchTypeId)
					|| SHIPPING_DOOR_TO_DOOR.equals(previousDispatchTypeId)
					|| SHIPPING_POST_OFFICE.equals(previousDispatchTypeId)) {
				// Do nothing, leave selection as is
			} else {
				initCustomerAddresses();
			}
		} else if (SHIPPING_LB_OFFICE.equals(dispatchTypeId)) {
			// The address is a single fixed one and needs no input from the user.
			DeliveryAddress deliveryAddressOffices = new DeliveryAddress();

			// The address text depends on LBApplication.LANGUAGE. "English" picks one set of
			// strings, and any other value picks the other set.
			if (LBApplication.LANGUAGE.equals("English")) {
				deliveryAddressOffices.addressLine1 = "3rd Floor, Example House";
				deliveryAddressOffices.addressLine2 = "1 Example Street";
				deliveryAddressOffices.addressType = "Delivery";
				deliveryAddressOffices.city = "Cape Town ";
				deliveryAddressOffices.addressTypeId = DeliveryAddress.TYPE_DELIVERY_ID;

			} else {
				deliveryAddressOffices.addressLine1 = "3de Vloer";
				deliveryAddressOffices.addressLine2 = "1 Example Straat";
				deliveryAddressOffices.addressType = "Kaapstad";
				deliveryAddressOffices.city = "Cape Town ";
				deliveryAddressOffices.addressTypeId = DeliveryAddress.TYPE_DELIVERY_ID;
			}

			deliveryAddressOffices.countryId = LBApplication.COUNTRY_ID;
			deliveryAddressOffices.customerAddressId = "0";
			deliveryAddressOffices.deliveryDefaultFlag = "1";
			deliveryAddressOffices.postalCode = "8000";
			deliveryAddressOffices.lastUsedAddress = false;

			arrDeliveryAddress = new ArrayList<DeliveryAddress>();

			arrDeliveryAddress.add(deliveryAddressOffices);

			submitRequiresNewAddress = false;

			initDeliveryAddressSpinner();
		} else if (SHIPPING_MWEB.equals(dispatchTypeId)) {
			DeliveryAddress deliveryAddressMWEB = new DeliveryAddress();
			deliveryAddressMWEB.addressLine1 = "10 Example Close";
			deliveryAddressMWEB.addressLine2 = "";
			deliveryAddressMWEB.addressType = "Delivery";
			deliveryAddressMWEB.city = "Parow";
			deliveryAddressMWEB.addressTypeId = DeliveryAddress.TYPE_DELIVERY_ID;
			deliveryAddressMWEB.countryId = LBApplication.COUNTRY_ID;
			deliveryAddressMWEB.customerAddressId = "0";
			deliveryAddressMWEB.deliveryDefaultFlag = "1";
			deliveryAddressMWEB.postalCode = "7500";
			deliveryAddressMWEB.lastUsedAddress = false;

			arrDeliveryAddress = new ArrayList<DeliveryAddress>();

			arrDeliveryAddress.add(deliveryAddressMWEB);

			submitRequiresNewAddress = false;

			initDeliveryAddressSpinner();
		}

		Spinner spinCheckoutAddress = (Spinner) findViewById(R.id.spinCheckoutAddress);

		final LinearLayout layoutCheckoutEditAddress = (LinearLayout) findViewById(R.id.layoutCheckoutEditAddress);

		// The edit button starts hidden and is shown again below only for a selected user address.
		findViewById(R.id.layoutCheckoutEditAddress).setVisibility(View.GONE);

		// All other types share the add-address button, the optional edit button and normal
		// spinner touch handling.
		if (!SHIPPING_POSTNET.equals(dispatchTypeId)) {
			boolean isEdit = false;

			// Editing is offered only for the user-address types, and only when the spinner has a
			// selected item.
			if (SHIPPING_SPEED.equals(dispatchTypeId) || SHIPPING_DOOR_TO_DOOR.equals(dispatchTypeId) || SHIPPING_POST_OFFICE.equals(dispatchTypeId)) {
				if (adapterDeliveryAddressAdapter.getItem(spinCheckoutAddress.getSelectedItemPosition()) != null) {
					isEdit = true;
				} else {
					isEdit = false;
				}
			}

			TextView textCheckoutAddAddress = (TextView) findViewById(R.id.textCheckoutAddAddress);
			ImageView imageCheckoutAddAddress = (ImageView) findViewById(R.id.imageCheckoutAddAddress);

			textCheckoutAddAddress.setText(getString(R.string.btn_add_caps));
			imageCheckoutAddAddress.setImageResource(R.drawable.ico_plus);

			LinearLayout layoutCheckoutAddAddress = (LinearLayout) findViewById(R.id.layoutCheckoutAddAddress);
			// The add button resets to its "add" look and opens the address editor. The country
			// list is loaded first if it is absent.
			layoutCheckoutAddAddress.setOnClickListener(new View.OnClickListener() {
				@Override

				public void onClick(View v) {
					if (mapCountry == null) {
						LoadTask loadTask = new LoadTask(getDataLoader(), "Loading...", "getCountryList");
						loadTask.setContext(CheckoutDeliveryActivity.this);
						loadTask.setCallback(new LoadTask.LoadCallback() {
							@SuppressWarnings("unchecked")
							public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
								mapCountry = (LinkedHashMap<String, String>) mapResults.get("getCountryList");
								launchCheckoutAddressDialog();
							}
						});
						loadTask.execute();
					} else {
						launchCheckoutAddressDialog();
					}
				}
			});

			// Edit opens the same editor with the selected address, filling countryName from
			// mapCountry, which is loaded first if needed.
			if (isEdit) {
				layoutCheckoutEditAddress.setVisibility(View.VISIBLE);
				layoutCheckoutEditAddress.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mapCountry == null) {
							LoadTask loadTask = new LoadTask(getDataLoader(), "Loading...", "getCountryList");
							loadTask.setContext(CheckoutDeliveryActivity.this);
							loadTask.setCallback(new LoadTask.LoadCallback() {
								@SuppressWarnings("unchecked")
								public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
									mapCountry = (LinkedHashMap<String, String>) mapResults.get("getCountryList");

									DeliveryAddress addressForEdit = adapterDeliveryAddressAdapter.getItem(spinCheckoutAddress.getSelectedItemPosition());
									addressForEdit.countryName = mapCountry.get(addressForEdit.countryId);

									launchCheckoutAddressDialog(addressForEdit);
								}
							});
							loadTask.execute();
						} else {
							DeliveryAddress addressForEdit = adapterDeliveryAddressAdapter.getItem(spinCheckoutAddress.getSelectedItemPosition());
							addressForEdit.countryName = mapCountry.get(addressForEdit.countryId);

							launchCheckoutAddressDialog(addressForEdit);
						}
					}
				});
			}

			// Returning false replaces the branch-picker touch listener, so the spinner opens its
			// dropdown normally again.
			spinCheckoutAddress.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}

	/**
	 * Points the address spinner at the customer's saved addresses, or at a placeholder when there
	 * are none. It also sets submitRequiresNewAddress to match.
	 */
	private void initCustomerAddresses() {
		if (arrCustomerDeliveryAddress == null) {
			arrCustomerDeliveryAddress = new ArrayList<DeliveryAddress>();
		}

		// With no saved address, the list holds only the "please add address" entry and submitting
		// is blocked.
		if (arrCustomerDeliveryAddress.size() == 0) {
			DeliveryAddress emptyDeliveryAddress = new DeliveryAddress();
			emptyDeliveryAddress.addressLine1 = getString(R.string.text_please_add_address);
			emptyDeliveryAddress.addressLine2 = "";
			emptyDeliveryAddress.addressType = "Delivery";
			emptyDeliveryAddress.city = "";
			emptyDeliveryAddress.addressTypeId = DeliveryAddress.TYPE_DELIVERY_ID;
			emptyDeliveryAddress.countryId = LBApplication.COUNTRY_ID;
			emptyDeliveryAddress.customerAddressId = "0";
			emptyDeliveryAddress.deliveryDefaultFlag = "1";
			emptyDeliveryAddress.postalCode = "";
			emptyDeliveryAddress.lastUsedAddress = true;

			arrDeliveryAddress = new ArrayList<DeliveryAddress>();

			arrDeliveryAddress.add(emptyDeliveryAddress);

			submitRequiresNewAddress = true;
		} else {
			// A new list is built, so later replacements of arrDeliveryAddress leave
			// arrCustomerDeliveryAddress unchanged.
			arrDeliveryAddress = new ArrayList<DeliveryAddress>(arrCustomerDeliveryAddress);

			submitRequiresNewAddress = false;
		}

		initDeliveryAddressSpinner();
	}

	/**
	 * Binds arrDeliveryAddress to the address spinner, shows the selected address, and applies the
	 * one-time defaultAddressId selection.
	 */
	private void initDeliveryAddressSpinner() {
		adapterDeliveryAddressAdapter = new SpinnerObjectAdapter<DeliveryAddress>(this, android.R.layout.simple_spinner_item, arrDeliveryAddress);
		final Spinner spinCheckoutAddress = (Spinner) findViewById(R.id.spinCheckoutAddress);
		spinCheckoutAddress.setAdapter(adapterDeliveryAddressAdapter);
		// Every selection updates the address text and may refetch the shipping methods for that
		// address's country.
		spinCheckoutAddress.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			private boolean firstRun = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TextView textCheckoutDeliveryAddress = (TextView) findViewById(R.id.textCheckoutDeliveryAddress);

				try {
					DeliveryAddress deliveryAddress = adapterDeliveryAddressAdapter.getItem(position);
					if (deliveryAddress != null) {
						if (!getString(R.string.text_select_a_branch).equals(deliveryAddress.addressLine1)) {
							textCheckoutDeliveryAddress.setText(deliveryAddress.getHtmlString());

							// Selecting an address in another country loads that country's
							// shipping methods through reloadShippingOptions.
							reloadShippingOptions(deliveryAddress.countryId);
						} else {
							textCheckoutDeliveryAddress.setText("");
						}
					}
				} catch (IndexOutOfBoundsException iooe) {
					iooe.printStackTrace();
					textCheckoutDeliveryAddress.setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The saved id is used once and then reset. For example, 40 selects the entry with
		// customerAddressId "40", or position 0 if no such entry exists.
		if (defaultAddressId != -1) {
			int spinnerPos = getSpinnerPosition(defaultAddressId);
			spinCheckoutAddress.setSelection(spinnerPos);

			defaultAddressId = -1;
		}

	}

	/**
	 * Linear search by parsed customerAddressId. When nothing matches, the loop ends with i equal
	 * to the size and position 0 is returned. For example, with ids "12" and "40", searching 40
	 * gives 1, and searching 99 gives 0.
	 */
	private int getSpinnerPosition(int customerAddressId) {
		int i;
		for (i = 0; i < arrDeliveryAddress.size(); i++) {
			if (Integer.parseInt(arrDeliveryAddress.get(i).customerAddressId) == customerAddressId) {
				break;
			}
		}

		if (i == arrDeliveryAddress.size()) {
			i = 0;
		}

		return i;
	}

	/**
	 * Rebuilds the shipping spinner from arrShippingMethod and attaches the listener that updates
	 * the cost, the totals and the address list.
	 */
	private void initShippingOptions() {
		// Skipped while the activity is finishing, since a load callback can arrive after the
		// screen is closed.
		if (!isFinishing()) {
			Spinner spinCheckoutShippingMethod = (Spinner) findViewById(R.id.spinCheckoutShippingMethod);

			// Gift mode keeps only the user-address methods, in server order, then tries to
			// restore the previous selection by key. For example, [SPEED, LB_OFFICE, POSTNET,
			// POST_OFFICE] becomes [SPEED, POST_OFFICE].
			if (isGift) {
				String currentShippingMethod = getStringFromView(spinCheckoutShippingMethod);

				ArrayList<ShippingMethod> arrAddressOnlyShippingMethod = new ArrayList<ShippingMethod>();

				for (int i = 0; i < arrShippingMethod.size(); ++i) {
					ShippingMethod shippingMethod = arrShippingMethod.get(i);
					for (int j = 0; j < arrUserAddressShippingMethods.length; ++j) {
						if (arrUserAddressShippingMethods[j].equals(shippingMethod.dispatchTypeId)) {
							arrAddressOnlyShippingMethod.add(shippingMethod);
						}
					}
				}

				adapterShippingMethods = new SpinnerObjectAdapter<ShippingMethod>(this, android.R.layout.simple_spinner_item, arrAddressOnlyShippingMethod);
				spinCheckoutShippingMethod.setAdapter(adapterShippingMethods);

				if (currentShippingMethod != null) {
					SpinnerObjectAdapter.setSelectedValueByKey(spinCheckoutShippingMethod, currentShippingMethod);
				}
			} else {
				adapterShippingMethods = new SpinnerObjectAdapter<ShippingMethod>(this, android.R.layout.simple_spinner_item, arrShippingMethod);

				spinCheckoutShippingMethod.setAdapter(adapterShippingMethods);
			}

			// A preset dispatch type is applied once and then cleared.
			if (defaultDispatchTypeId != null) {
				SpinnerObjectAdapter.setSelectedValueByKey(spinCheckoutShippingMethod, defaultDispatchTypeId);
				defaultDispatchTypeId = null;
			}

			spinCheckoutShippingMethod.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				boolean firstRun = true;
				String previousDispatchTypeId = null;

				@Override
				public void onItemSelected(AdapterView<?> viewParent, View view, int position, long id) {
					ShippingMethod shippingMethod = adapterShippingMethods.getItem(position);

					TextView textCheckoutDeliveryCost = (TextView) findViewById(R.id.textCheckoutDeliveryCost);

					String strShippingCost = new BigDecimal(shippingMethod.dispatchCost).toPlainString();

					setTotalPrice(formatPrice(strShippingCost));

					strShippingCost = "R" + formatPrice(strShippingCost);

					textCheckoutDeliveryCost.setText(strShippingCost);

					// When the activity's startup is over, the new listener's first callback only
					// records the dispatch type, so the address list survives the rebuild. During
					// startup, the first callback builds the address list with no previous type.
					if (firstRun && !CheckoutDeliveryActivity.this.firstRun) {
						firstRun = false;
						previousDispatchTypeId = shippingMethod.dispatchTypeId;
					} else {
						firstRun = false;

						initDeliveryAddressesForDispatchType(shippingMethod.dispatchTypeId, previousDispatchTypeId);

						previousDispatchTypeId = shippingMethod.dispatchTypeId;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
	}

	/**
	 * Centers the second checkout tab in the tab strip, locks the strip and colors that tab as
	 * selected.
	 */
	public void initStepScrollPosition() {
		HorizontalScrollView hscrollCheckoutTabs = (HorizontalScrollView) findViewById(R.id.hscrollCheckoutTabs);
		LinearLayout layoutToCenter = (LinearLayout) hscrollCheckoutTabs.findViewById(R.id.layoutCheckoutTabsTwo);

		// Scrolls so that the tab's center lines up with the strip's center. For example, left
		// 300, width 200 and a strip 400 wide give 300 - 200 + 100 = 200.
		int scrollX = (layoutToCenter.getLeft() - (hscrollCheckoutTabs.getWidth() / 2)) + (layoutToCenter.getWidth() / 2);
		hscrollCheckoutTabs.scrollTo(scrollX, hscrollCheckoutTabs.getScrollY());

		// Consuming all touches stops the user from scrolling the tab strip.
		hscrollCheckoutTabs.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		TextView textCheckoutTabNumber = (TextView) layoutToCenter.findViewById(R.id.textCheckoutTabNumber);
		TextView textCheckoutTabText = (TextView) layoutToCenter.findViewById(R.id.textCheckoutTabText);

		textCheckoutTabNumber.setTextColor(getResources().getColor(R.color.text_tab_selected));
		textCheckoutTabText.setTextColor(getResources().getColor(R.color.text_tab_selected));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// loadPassedData reads these back from here when the activity is recreated.
		outState.putSerializable("cart", cart);
		outState.putSerializable("customer", customer);
		outState.putSerializable("arrShippingMethod", arrShippingMethod);
		outState.putSerializable("arrCustomerDeliveryAddress", arrCustomerDeliveryAddress);
		outState.putSerializable("mapCountry", mapCountry);
	}

	@SuppressWarnings("unchecked")
	protected void loadPassedData(Bundle savedInstanceState) {
		final Bundle extras = getIntent().getExtras();

		// The null check comes first, so a missing cart never reaches arrCartItem.
		if (cart == null || cart.arrCartItem.size() == 0) {
			if (savedInstanceState != null) {
				cart = (Cart) savedInstanceState.getSerializable("cart");
			} else {
				cart = (Cart) extras.getSerializable("cart");
			}
		}

		if (customer == null) {
			if (savedInstanceState != null) {
				customer = (Customer) savedInstanceState.getSerializable("customer");
			} else {
				customer = (Customer) extras.getSerializable("customer");
			}
		}

		if (arrShippingMethod == null || arrShippingMethod.size() == 0) {
			if (savedInstanceState != null) {
				arrShippingMethod = (ArrayList<ShippingMethod>) savedInstanceState.getSerializable("arrShippingMethod");
			} else {
				arrShippingMethod = (ArrayList<ShippingMethod>) extras.getSerializable("arrShippingMethod");
			}
		}

		if (arrCustomerDeliveryAddress == null || arrCustomerDeliveryAddress.size() == 0) {
			if (savedInstanceState != null) {
				arrCustomerDeliveryAddress = (ArrayList<DeliveryAddress>) savedInstanceState.getSerializable("arrCustomerDeliveryAddress");
			} else {
				arrCustomerDeliveryAddress = (ArrayList<DeliveryAddress>) extras.getSerializable("arrCustomerDeliveryAddress");
			}
		}

		if (mapCountry == null || mapCountry.size() == 0) {
			if (savedInstanceState != null) {
				mapCountry = (HashMap<String, String>) savedInstanceState.getSerializable("mapCountry");
			} else {
				mapCountry = (HashMap<String, String>) extras.getSerializable("mapCountry");
			}
		}
	}

	/**
	 * Shows the totals with no shipping added.
	 */
	public void setTotalPrice() {
		setTotalPrice("0");
	}

	/**
	 * Shows the member total, the saving and the regular total, each with the shipping price
	 * added, and highlights the right total in the header.
	 */
	public void setTotalPrice(final String strShippingPrice) {
		TextView textCheckoutMemberTotalPrice = (TextView) findViewById(R.id.textCheckoutMemberTotalPrice);
		TextView textCheckoutMemberTotalSavePrice = (TextView) findViewById(R.id.textCheckoutMemberTotalSavePrice);
		TextView textCheckoutRegularTotalPrice = (TextView) findViewById(R.id.textCheckoutRegularTotalPrice);
		TextView textCheckoutHeaderTotalPrice = (TextView) findViewById(R.id.textCheckoutHeaderTotalPrice);

		// Members do not see the regular total row.
		if (LBApplication.isMember) {
			findViewById(R.id.layoutCheckoutRegularTotalPrice).setVisibility(View.GONE);
		}

		if (textCheckoutMemberTotalPrice == null || textCheckoutMemberTotalSavePrice == null || textCheckoutRegularTotalPrice == null) {
			textCheckoutMemberTotalPrice.setText("?");
			textCheckoutMemberTotalSavePrice.setText("?");
			textCheckoutRegularTotalPrice.setText("?");
			textCheckoutHeaderTotalPrice.setText("?");
		} else {
			BigDecimal bdPrice;
			// Text that BigDecimal cannot parse counts as zero shipping.
			try {
				bdPrice = new BigDecimal(strShippingPrice);
			} catch (Exception e) {
				bdPrice = new BigDecimal(0);
			}

			// Shipping is added to both totals but not to the saving. For example, a member total
			// of 100.50 with shipping 60 gives 160.50 before formatting.
			String strCheckoutMemberTotal = "R " + formatPrice(new BigDecimal(cart.memberBasketTotal).add(bdPrice).toPlainString());
			String strCheckoutMemberTotalSave = getString(R.string.text_save_title) + " R "
					+ formatPrice(new BigDecimal(cart.memberBasketSaving).toPlainString());
			String strCheckoutRegularTotal = "R " + formatPrice(new BigDecimal(cart.sellingBasketTotal).add(bdPrice).toPlainString());

			textCheckoutMemberTotalPrice.setText(strCheckoutMemberTotal);
			textCheckoutMemberTotalSavePrice.setText(strCheckoutMemberTotalSave);
			textCheckoutRegularTotalPrice.setText(strCheckoutRegularTotal);

			// The header shows the member total to members and the regular total to everyone else.
			if (LBApplication.isMember) {
				String totalString = getString(R.string.text_total_title) + " " + strCheckoutMemberTotal;
				setTextViewHighlight(textCheckoutHeaderTotalPrice, totalString, strCheckoutMemberTotal, R.color.white, R.color.green);
			} else {
				String totalString = getString(R.string.text_total_title) + " " + strCheckoutRegularTotal;
				setTextViewHighlight(textCheckoutHeaderTotalPrice, totalString, strCheckoutRegularTotal, R.color.white, R.color.green);
			}
		}
	}

	/**
	 * Opens the gift editor with the current gift, titles and countries. Its result returns under
	 * REQUEST_CODE_EDIT_GIFT.
	 */
	protected void launchCheckoutGiftDialog() {
		Intent intent = new Intent(this, CheckoutGiftActivity.class);
		intent.putExtra("deliveryAddressGift", deliveryAddressGift);
		intent.putExtra("mapTitle", mapTitle);
		intent.putExtra("mapCountry", mapCountry);

		startActivityForResult(intent, REQUEST_CODE_EDIT_GIFT);

	}

	/**
	 * Opens the address editor to add a new address. isDefaultAddress is true when the customer
	 * has no saved addresses yet.
	 */
	protected void launchCheckoutAddressDialog() {
		Intent intent = new Intent(this, CheckoutAddressActivity.class);
		intent.putExtra("mapCountry", mapCountry);
		intent.putExtra("customerId", customer.customerId);
		boolean isDefaultAddress = false;
		if (arrCustomerDeliveryAddress == null || arrCustomerDeliveryAddress.size() == 0) {
			isDefaultAddress = true;
		}
		intent.putExtra("isDefaultAddress", isDefaultAddress);

		startActivityForResult(intent, REQUEST_CODE_ADD_ADDRESS);

	}

	/**
	 * Same as the add variant, but passes the address to edit. Both results return under
	 * REQUEST_CODE_ADD_ADDRESS and are handled alike.
	 */
	protected void launchCheckoutAddressDialog(DeliveryAddress deliveryAddress) {
		Intent intent = new Intent(this, CheckoutAddressActivity.class);
		intent.putExtra("mapCountry", mapCountry);
		intent.putExtra("customerId", customer.customerId);
		boolean isDefaultAddress = false;
		if (arrCustomerDeliveryAddress == null || arrCustomerDeliveryAddress.size() == 0) {
			isDefaultAddress = true;
		}
		intent.putExtra("deliveryAddress", deliveryAddress);
		intent.putExtra("isDefaultAddress", isDefaultAddress);

		startActivityForResult(intent, REQUEST_CODE_ADD_ADDRESS);
	}
}
