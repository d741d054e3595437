/*
 * Shows the completed order: the order number, the chosen shipping address and one review row per
 * shipment, each with its matching cart items, arrival estimate and shipping cost. onCreate reads
 * the launch extras, binds views, shows the address and calls requestShippingPrices. That method
 * fetches prices on a worker thread unless a response was passed in, trims the ship options, and
 * posts the response to responseHandler. On the main thread the handler builds the shipment views,
 * sets the totals, notifies the PIO callback, empties and saves the cart and dismisses the loading
 * dialog. shippingResponse, shippingTotal and callbackInfo are shared between these steps.
 */
package print.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.CallbackInfo;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShippingPricesRequest;
import print.io.beans.cart.SkuQuantityPair;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipOption;
import print.io.beans.productvariants.ShippingPricesResponse;
import print.io.network.RestClient;

import unnamed.ActivityHelper;
import unnamed.LoadingDialog;

/**
 * An activity displaying the address of the purchase successfully completed.
 * This activity also sends a request for shipping prices and prints how many packages will be
 * sent and the costs of their shipping.
 */
public class ActivityOrderCompleted extends ActivitySideMenu {

	private LayoutInflater layoutInflater;
	private TextView nameView, addressView, cityZipView, countryView, phoneView, priceTextView, overallView;
	private LinearLayout shipmentContainer;
	private LoadingDialog progressDialog;
	/**
	 * Zero means the shipping sum has not been taken yet; addShipmentView sums only while it is
	 * zero.
	 */
	private double shippingTotal = 0;
	private double shippingDiscount;
	/**
	 * Filled from the launch intent when a response was passed in, so the worker thread can skip
	 * the network call.
	 */
	private ShippingPricesResponse shippingResponse = null;
	private ShippingPricesRequest shippingRequest;
	/**
	 * Distinct carrier names, taken from the first ship option of each item and refilled on every
	 * response.
	 */
	private ArrayList<String> carrierNames;
	private ActivityHelper helper;
	/**
	 * Index into the saved address list, 0 when the extra is absent.
	 */
	private int addressIndex;
	private String orderNumber, shippingResponseJson;
	private Address address;
	/**
	 * Formats the per-item timestamps, shared by all instances; the static block below sets it to
	 * UTC.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
	/**
	 * Collects the SKUs in requestShippingPrices and the totals in updateTotals before it is
	 * handed to the PIO callback.
	 */
	private CallbackInfo callbackInfo = new CallbackInfo();
	
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_completed);
		
		if (PIO.isSideMenuEnabled()) {
			if (PIO.isRightSideMenu()) {
				View v = findViewById(R.id.imageview_menu_right);
				v.setOnClickListener(this);
				v.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.layout_menu_back).setOnClickListener(this);
				findViewById(R.id.imageview_menu).setVisibility(View.VISIBLE);
			}
		}

		if (!PIO.isLogoRemovedFromPaymentScreen()) {
			TextView thanks = (TextView)findViewById(R.id.textview_thanks);
			thanks.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_logo, 0, 0, 0);
		}
		
		Intent intent = getIntent();
		if(intent != null) {
			orderNumber = intent.getStringExtra("order_number");
			// The extra keys are read exactly as spelled here, so the sender must use the same
			// strings.
			addressIndex = intent.getExtras().getInt("choosen_address", 0);
			shippingResponseJson = intent.getStringExtra("shiping_response");		
			// If the JSON does not parse, shippingResponse stays null and requestShippingPrices
			// fetches prices over the network instead.
			if (shippingResponseJson != null) try {
				shippingResponse = new ShippingPricesResponse(new JSONObject(shippingResponseJson));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
		}
		
		((TextView)findViewById(R.id.textview_order_number)).setText(getString(R.string.order_number, orderNumber));
		
		helper = new ActivityHelper(this);
		
		carrierNames = new ArrayList<String>();
		// address is set only when the index is within the saved list; otherwise it keeps its
		// previous value.
		ArrayList<Address> addresses = Address.loadAddresses(this);
		if (addresses != null && addresses.size() > addressIndex)
			address = addresses.get(addressIndex);
		
		findViewById(R.id.imageview_forward).setVisibility(View.GONE);
		findViewById(R.id.view_dummy_separator).setVisibility(View.GONE);
		// Must run before showAddress and requestShippingPrices, which use the views,
		// progressDialog and layoutInflater bound here.
		bindViews();
		
		super.onResume();
		showAddress();
		requestShippingPrices();
	}
	
	/**
	 * Created as a field during construction, so messages are handled on the main thread and views
	 * can be touched here.
	 */
	private Handler responseHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// When the activity is not visible the message is dropped, so the cart is not cleared,
			// the callback is not called and the dialog stays up.
			if (ActivityOrderCompleted.this.visible) {
				ShippingPricesResponse response = (ShippingPricesResponse)msg.obj;
				
				carrierNames.clear();
				// A failed request leaves the response null; the order is completed without shipments.
				ArrayList<ShipItem> items = response == null ? null : response.getResult();
				if (items != null) {
					for (int i = 0; i < items.size(); ++i) {
						if (items.get(i).getShipOptions().size() > 0 && !carrierNames.contains(items.get(i).getShipOptions().get(0).getCarrierName())) {
							carrierNames.add(items.get(i).getShipOptions().get(0).getCarrierName());
						}
					}
					
					for (int i = 0; i < items.size(); ++i) {
						addShipmentView(items, i, items.size(), "");
					}
				}
				
				// Totals are set here, before the cart is emptied below, so they and the callback
				// still reflect the purchased items.
				updateTotals();
				if (PIO.getPioCallback() != null)
					PIO.getPioCallback().onOrderComplete(callbackInfo);
				
				shoppingCart.removeAllItems();
				saveCart();
				
				setResult(Activity.RESULT_OK);
				
				progressDialog.dismiss();
			}
		};
	};
	
	@SuppressLint("ViewHolder")
	private void addShipmentView(ArrayList<ShipItem> shipItems, int index, int totalCount, String status) {
		View view = layoutInflater.inflate(R.layout.list_item_shipping_review, null);
		View remove = view.findViewById(R.id.button_remove_items);
		remove.setVisibility(View.GONE);
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.elements_container);
		TextView text = (TextView)view.findViewById(R.id.textview_name);
		TextView estimated = (TextView)view.findViewById(R.id.textview_est_arrival_value);
		TextView cost = (TextView)view.findViewById(R.id.textview_ship_cost_value);
		text.setText(getResources().getString(R.string.shipment) + " " + (index + 1) + " " + getResources().getString(R.string.of) + " " + totalCount);
		// The total is summed only once, on the first shipment view, over the first option of
		// every ship item that has options. For example, 4.99 + 7.50 gives 12.49.
		// requestShippingPrices resets it to 0 before each request.
		if (shippingTotal == 0) {   
			for (int j = 0; j < shipItems.size(); ++j)
				if (shipItems.get(j).getShipOptions().size() > 0)
					shippingTotal += shipItems.get(j).getShipOptions().get(0).getPrice().getPrice();
		}
		
		ShipmentState state = new ShipmentState(index);
		
		for (int i = 0; i < shipItems.get(index).getSkus().size(); ++i) {
			for (int j = 0; j < shoppingCart.getItems().size(); ++j) {
				// A cart index already in this shipment's state is skipped.
				boolean isNew = true;
				
				for (int k = 0; k < state.addedItemIndexes.size(); ++k) {
					if (state.addedItemIndexes.get(k) == j) {
						isNew = false;
						break;
					}
				}
				
				if (isNew) {	
					CartItem item = shoppingCart.getItems().get(j);
					String sku = null;
					if (item.getProductVariantString() != null)
						try {
							sku = new ProductVariant(new JSONObject(item.getProductVariantString())).getSku();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					
					boolean shouldAddView = false;
					
					// sku stays null for items without a variant string or with bad JSON, so such
					// items never match.
					if (shipItems.get(index).getSkus().get(i).equals(sku)) {
						shouldAddView = true;
					}
					
					if (shouldAddView) {
						View shoppingCartView = layoutInflater.inflate(R.layout.list_item_shopping_cart_old, null);
						ImageView photo = (ImageView)shoppingCartView.findViewById(R.id.imageview_shopping_cart);
						TextView name = (TextView)shoppingCartView.findViewById(R.id.textview_item_name);
						TextView price = (TextView)shoppingCartView.findViewById(R.id.textview_shopping_cart_price);
						TextView quantity = (TextView)shoppingCartView.findViewById(R.id.textview_shopping_cart_quantity);
						quantity.setVisibility(View.GONE);
						
						name.setSingleLine();
						name.setText(item.getProductName());
						price.setSingleLine();
						// The line price is unit price times quantity; for example 3.50 × 2 is
						// formatted as 7.00 before the currency formatting.
						price.setText(currency.format(String.format("%.02f", item.getPrice() * item.getQuantity())));
						
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						// decodeFile returns null when the file cannot be decoded, which leaves
						// the image view empty.
						Bitmap bitMap = BitmapFactory.decodeFile(item.getProductImage(), options);
						
						photo.setImageBitmap(bitMap);
						
						shoppingCartView.setPadding(0, 5, 0, 5);
						shoppingCartView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						layout.addView(shoppingCartView);
						
						// The empty check means only the first matched item fills the arrival
						// estimate and cost, both from the first ship option.
						if (estimated.getText().toString().equals("") && shipItems.get(index).getShipOptions().size() > 0) {
							estimated.setText(PIO.formatDate(shipItems.get(index).getShipOptions().get(0).getDaysToDelivery()) + "");
							cost.setText(shipItems.get(index).getShipOptions().get(0).getPrice().getFormattedPrice() + "");
						}
						
						state.addedItemIndexes.add(j);
					}
				}
			}
		}
		
		if (remove != null) {
			// The state is kept as the tag of the hidden remove button.
			remove.setTag(state);
		}
		
		shipmentContainer.addView(view);
	}
	
	@Override
	public void onClickHelp(View v) {
		// The help text lives inside the item_help container, which is made visible only if the
		// text view is found.
		TextView text = (TextView)findViewById(R.id.item_help).findViewById(R.id.textview_help);
		if (text != null) {
			text.setText(getString(R.string.pop_up_order_completed));
			findViewById(R.id.item_help).setVisibility(View.VISIBLE);
		}
	}
	
	private void bindViews() {
		View view = findViewById(R.id.layout_included_address);
		nameView = (TextView)view.findViewById(R.id.textview_name);
		addressView = (TextView)view.findViewById(R.id.textview_address);
		cityZipView = (TextView)view.findViewById(R.id.textview_city_zip);
		countryView = (TextView)view.findViewById(R.id.textview_country);
		phoneView = (TextView)view.findViewById(R.id.textview_shipping_number);
		priceTextView = (TextView)findViewById(R.id.textview_price);
		overallView = (TextView)findViewById(R.id.textview_overall);
		shipmentContainer = (LinearLayout)findViewById(R.id.shipment_review_container);
		progressDialog = new LoadingDialog(this);
		layoutInflater = getLayoutInflater();
		// In SDK demo mode the continue button reads "close", and onClickContinueShopping exits
		// the SDK.
		if (PIO.isSdkDemo())
			((Button)findViewById(R.id.button_continue_shopping)).setText(getResources().getString(R.string.close));
		
		
	}
	
	private void showAddress() {
		nameView.setText(address.getFirstName() + " " + address.getLastName());
		addressView.setText(address.getLine1());
		cityZipView.setText(address.getCity() + ", " + address.getState() + " " + address.getPostalCode());
		// The country name comes from the inherited country field, not from the address.
		countryView.setText(country.getName());
		phoneView.setText(address.getPhone());
	}
	
	/**
	 * Overall total is cart total plus shippingTotal plus a discount forced to zero; for example
	 * 20.00 + 12.49 + 0 shows 32.49. The same sum, the cart price and the shipping go into
	 * callbackInfo. Only after that is the coupon discount cleared.
	 */
	private void updateTotals() {
		ArrayList<CartItem> items = shoppingCart.getItems();
		double priceTotal = 0;
		for (int i = 0; i < items.size(); ++i)
			priceTotal += items.get(i).getPrice() * items.get(i).getQuantity();
		shippingDiscount = 0;
		overallView.setText(currency.format(String.format("%.02f", shoppingCart.getTotalPrice() + shippingTotal + shippingDiscount)));
		
		callbackInfo.setOrderTotal(shoppingCart.getTotalPrice() + shippingTotal + shippingDiscount);
		callbackInfo.setPrice(shoppingCart.getTotalPrice());
		callbackInfo.setShipping(shippingTotal);
		clearCouponDiscount();
	}
	
	/**
	 * Drops the price result and zeroes the cart discount so no coupon carries into the next
	 * order.
	 */
	protected void clearCouponDiscount() {
		priceResult = null;
		shoppingCart.setDiscountAmount(0);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the coming-soon overlay if it is showing; otherwise it acts like the
		// continue button.
		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE)
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		else
			onClickContinueShopping(null);
	}
	
	public void onClickContinueShopping(View v) {
		if (PIO.isSdkDemo()) {
			onClickExitSDK(v);
			return;
		}
		Intent intent = new Intent(this, ActivityFeaturedProducts.class);
		// CLEAR_TOP finishes any activities above an existing featured-products screen instead of
		// stacking a new one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}
	
	/**
	 * Shows the loading dialog, clears old shipment rows and resets shippingTotal to zero. It then
	 * builds SKU and quantity pairs from the cart, skipping items without a variant string or
	 * whose JSON fails to parse. The request runs on a new thread and ends by posting to
	 * responseHandler.
	 */
	private void requestShippingPrices() {
		
		progressDialog.show();
		shipmentContainer.removeAllViews();
		shippingTotal = 0;
		
		final ArrayList<CartItem> items = shoppingCart.getItems();
		Log.d(getClass().getSimpleName(), "shoppingCart items size: " + items.size());
		final ArrayList<SkuQuantityPair> skus = new ArrayList<SkuQuantityPair>();
		JSONArray jsonItems = new JSONArray();
		for (CartItem item : items) {
			String sku = null;
			if (item.getProductVariantString() != null)
				try {
					JSONObject object = new JSONObject(item.getProductVariantString());
					sku = new ProductVariant(object).getSku();
					// The SKU list in callbackInfo is appended to, so each call adds the cart's
					// SKUs again.
					callbackInfo.getSkuList().add(sku);
					skus.add(new SkuQuantityPair(sku, item.getQuantity()));
					
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("external_id", "user");
					jsonItem.put("product_id", sku);
					jsonItem.put("currency", currency.getCode());
					jsonItem.put("price", item.getPrice());
					jsonItem.put("time", dateFormat.format(Calendar.getInstance().getTimeInMillis()));
					jsonItems.put(jsonItem);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		
		// The request uses the shipping address postal code and state, plus the activity's
		// country, currency and language codes.
		shippingRequest = new ShippingPricesRequest(address.getPostalCode(), country.getCode(), address.getState(), currency.getCode(), getLanguageCode(), skus);
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A response passed in through the intent is reused without a network call.
					if (shippingResponse == null)
						shippingResponse = RestClient.getShippingPrices(shippingRequest, ActivityOrderCompleted.this);
					if (shippingResponse != null) {
						ArrayList<ShipItem> shipItems = shippingResponse.getResult();
						if (shipItems != null && shipItems.size() > 0) {
							for (int i = 0; i < shipItems.size(); ++i) {
								ArrayList<ShipOption> options = shipItems.get(i).getShipOptions();
								if (options != null) {
									// Walks backwards so removals do not shift options not yet
									// visited. Every non-Standard option is removed except the
									// last one. For example, Express, Standard, Priority becomes
									// Standard, Priority: Priority is kept as the last option,
									// Standard is kept, and Express is removed.
									for (int j = options.size() - 1; j >= 0; --j) {
										if (!options.get(j).getMethodType().equalsIgnoreCase("Standard")) {
											if (j != options.size() - 1)
												options.remove(j);
										}
									}
								}
							}
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Sent even after an exception, so the handler always runs; the message object may
				// be null.
				responseHandler.sendMessage(Message.obtain(responseHandler, 0, shippingResponse));
			}
		});
		
		thread.start();
	}
	
	/**
	 * Holds the shipment index and the cart item indexes already shown in that shipment.
	 */
	class ShipmentState {
		int shipmentIndex;
		ArrayList<Integer> addedItemIndexes;
		public ShipmentState(int index) {
			this.shipmentIndex = index;
			addedItemIndexes = new ArrayList<Integer>();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing is cancelled so it does not outlive the activity.
		helper.release();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.cancel();
	}
}
