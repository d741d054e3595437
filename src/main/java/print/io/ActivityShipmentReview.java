package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShippingPricesRequest;
import print.io.beans.cart.SkuQuantityPair;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipOption;
import print.io.beans.productvariants.ShippingPricesResponse;
import print.io.network.RestClient;

import unnamed.ShoppingCartAdapter;
import unnamed.LoadingDialog;
import unnamed.ShoppingCartTask;

public class ActivityShipmentReview extends ActivitySideMenu {

	private TextView textViewName;
	private TextView textViewAddress;
	private TextView textViewCityZip;
	private TextView textViewCountry;
	private TextView textViewShippingNumber;
	private TextView textViewOrderTotalPriceBig;
	private TextView textViewPrice;
	private TextView textViewItemsPrice;
	private TextView textViewShippingAndHandlingPrice;
	private TextView textViewTotalBeforeTaxPrice;
	private TextView textViewTaxPrice;
	private TextView textViewOrderTotalPrice;
	private TextView textViewCouponSavings;
	private Address address;
	private ArrayList<String> carrierNames;

	// Parent of all shipment elements.
	private LinearLayout shipmentContainer;

	private LoadingDialog progressDialog;
	private double shippingTotal = 0;
	private LayoutInflater layoutInflater;
	private double taxPrice;
	private int chosenAddressIndex;
	private ShipmentRemoval pendingRemoval;
	private ShippingPricesRequest shippingPricesRequest;
	private ShippingPricesResponse shippingPricesResponse = null;
	private View shippingPriceErrorView;
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			// Only update the UI while the activity is visible.
			if (visible) {
				// Runs on the thread that created this Handler. The response was built on the
				// worker thread in fetchShippingPrices, and this cast relies on that thread always
				// posting a ShippingPricesResponse or null.
				ShippingPricesResponse response = (ShippingPricesResponse) message.obj;
				// The discount follows the last price result, which the estimate renews after a change.
				shoppingCart.setDiscountAmount(priceResult == null ? 0 : priceResult.getCouponSavings().getPrice());
				carrierNames.clear();
				if (response != null && response.getResult() != null
						&& response.getResult().size() > 0) {

					ArrayList<ShipItem> result = response.getResult();
					if (result != null) {

						// If user has one item in cart and this item has only
						// one shipment option. Then skip forward to next
						// checkout step
						if (result.size() == 1
								&& shoppingCart.getItems().size() == 1) {
							onClickPlaceOrder(new View(ActivityShipmentReview.this));
							return;
						}

						// Collect the distinct carrier names of the first
						// ship option of every shipment.
						for (int i = 0; i < result.size(); i++) {
							if (result.get(i).getShipOptions().size() > 0
									&& !carrierNames.contains(result.get(i)
											.getShipOptions().get(0)
											.getCarrierName())) {
								carrierNames.add(result.get(i).getShipOptions()
										.get(0).getCarrierName());
							}
						}

						// Add a view for every shipment.
						for (int i = 0; i < result.size(); i++) {
							// The empty carrier name is ignored by addShipmentView.
							addShipmentView(result, i, result.size(), "");
						}
					}
					updateTotals();
					progressDialog.dismiss();

				} else {

					// If response is null or empty, show the connection
					// error popup.
					progressDialog.dismiss();
					shippingPriceErrorView = findViewById(R.id.item_shipping_price_error);
					TextView helpTextView = ((TextView) shippingPriceErrorView
							.findViewById(R.id.textview_help));
					helpTextView.setText(R.string.internet_connection_error);
					shippingPriceErrorView.setClickable(true);
					shippingPriceErrorView.setVisibility(View.VISIBLE);
					shippingPriceErrorView.findViewById(R.id.button_ok).setTag(
							true);
				}
			}
		}
	};

	private void addShipmentView(ArrayList<ShipItem> result, int i,
			int totalItems, String carrierName) {

		// Model.
		View rowView = layoutInflater.inflate(
				R.layout.list_item_shipment_review, null);
		View removeButton = rowView.findViewById(R.id.button_remove_items);
		LinearLayout elementsContainer = (LinearLayout) rowView
				.findViewById(R.id.elements_container);

		TextView textViewName = (TextView) rowView
				.findViewById(R.id.textview_name);
		TextView textViewEstArrivalValue = (TextView) rowView
				.findViewById(R.id.textview_est_arrival_value);
		TextView textViewShipCostValue = (TextView) rowView
				.findViewById(R.id.textview_ship_cost_value);

		// Set shipment number.
		textViewName.setText(getResources().getString(R.string.shipment) + " "
				+ (i + 1) + " " + getResources().getString(R.string.of) + " "
				+ totalItems);

		// Zero marks the first row of a fetch, so the sum over option 0 of every shipment is built
		// only once. fetchShippingPrices resets it to 0. If every option costs 0 it is summed
		// again, which still gives 0. Example: option prices 4.99 and 7.50 give 12.49.
		if (shippingTotal == 0) {
			// First time adding shipment options. Then add up all option prices
			// to calculate total price.
			for (int j = 0; j < result.size(); j++) {
				if (result.get(j).getShipOptions().size() > 0) {
					shippingTotal += result.get(j).getShipOptions().get(0)
							.getPrice().getPrice();
				}
			}

		}

		// Show all skus contained in shipment along with their name and image.
		// The shipment index and the matched cart item indexes are saved in
		// the removeButton to allow controlling which products to remove.

		// Keep track of which cart items are already added, so that no item
		// is added twice to the shipment.
		ShipmentRemoval shipmentRemoval = new ShipmentRemoval(i);

		// Matches each sku in this shipment against cart items by parsing their variant JSON. A
		// cart item used once is not matched again, so two shipments listing the same sku each
		// claim a cart item of their own only within their own row.
		for (int j = 0; j < result.get(i).getSkus().size(); j++) {
			for (int k = 0; k < shoppingCart.getItems().size(); k++) {

				boolean alreadyRemoved = false;
				for (int index : shipmentRemoval.removedItemIndexes) {
					if (index == k) {
						alreadyRemoved = true;
						break;
					}
				}
				if (!alreadyRemoved) {

					CartItem cartItem = shoppingCart.getItems().get(k);
					String variantString = cartItem.getProductVariantString();
					String sku = null;
					if (variantString != null) {
						try {
							JSONObject jsonObject = new JSONObject(
									variantString);
							sku = new ProductVariant(jsonObject).getSku();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Compared in this order, a null sku never matches, even when a cart item's
					// variant JSON failed to parse.
					if (result.get(i).getSkus().get(j).equals(sku)) {

						// Product Item.
						View layoutCartItem = layoutInflater.inflate(
								R.layout.list_item_shipment_review_cart_item,
								null);
						ImageView imageView = (ImageView) layoutCartItem
								.findViewById(R.id.imageview_shopping_cart);
						TextView textView = (TextView) layoutCartItem
								.findViewById(R.id.textview_item_name);
						layoutCartItem.findViewById(
								R.id.textview_shopping_cart_quantity)
								.setVisibility(View.GONE);

						// Set single line before populating the text.
						textView.setSingleLine();
						textView.setText(cartItem.getProductName());
						ShoppingCartAdapter.loadImage(
								cartItem.getProductImage(), imageView);
						layoutCartItem.setPadding(0, 5, 0, 5);

						layoutCartItem
								.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
						elementsContainer.addView(layoutCartItem);

						// Estimated Arrival.
						if (textViewEstArrivalValue.getText().toString()
								.equals("")
								&& result.get(i).getShipOptions().size() > 0) {
							textViewEstArrivalValue
									.setText(PIO.formatDate(result.get(i)
											.getShipOptions().get(0)
											.getDaysToDelivery())
											+ "");
							textViewShipCostValue.setText(result.get(i)
									.getShipOptions().get(0).getPrice()
									.getFormattedPrice()
									+ "");
						}

						// These are the cart indexes the remove button will delete. They hold at
						// the moment the row was built and go stale if the cart changes before
						// removal.
						shipmentRemoval.removedItemIndexes.add(k);
					}
				}
			}
		}

		// Now save the shipmentRemoval object into removeButton tag so that we
		// can use the data on button click.
		if (removeButton != null) {
			removeButton.setTag(shipmentRemoval);
		}

		// Add view to the container.
		shipmentContainer.addView(rowView);
	}

	private void bindViews() {

		View addressView = findViewById(R.id.layout_included_address);
		addressView.findViewById(R.id.layout_edit).setVisibility(View.GONE);
		addressView.findViewById(R.id.layout_delete).setVisibility(View.GONE);

		textViewName = (TextView) addressView.findViewById(R.id.textview_name);
		textViewAddress = (TextView) addressView
				.findViewById(R.id.textview_address);
		textViewCityZip = (TextView) addressView
				.findViewById(R.id.textview_city_zip);
		textViewCountry = (TextView) addressView
				.findViewById(R.id.textview_country);
		textViewShippingNumber = (TextView) addressView
				.findViewById(R.id.textview_shipping_number);
		textViewPrice = (TextView) findViewById(R.id.textview_price);
		textViewItemsPrice = (TextView) findViewById(R.id.textview_items_price);
		textViewShippingAndHandlingPrice = (TextView) findViewById(R.id.textview_shipping_and_handling_price);
		textViewTotalBeforeTaxPrice = (TextView) findViewById(R.id.textview_total_before_tax_price);
		textViewTaxPrice = (TextView) findViewById(R.id.textview_tax_price);
		textViewCouponSavings = (TextView) findViewById(R.id.textview_coupon_savings);

		textViewOrderTotalPrice = (TextView) findViewById(R.id.textview_order_total_price);
		textViewOrderTotalPriceBig = (TextView) findViewById(R.id.textview_order_total_price_big);
		shipmentContainer = (LinearLayout) findViewById(R.id.shipment_review_container);
		progressDialog = new LoadingDialog(this);

		layoutInflater = getLayoutInflater();
	}

	private void populateAddress() {

		textViewName.setText(address.getFirstName() + " "
				+ address.getLastName());
		textViewAddress.setText(address.getLine1());
		textViewCityZip.setText(address.getCity() + ", " + address.getState()
				+ " " + address.getPostalCode());
		textViewCountry.setText(country.getName());
		textViewShippingNumber.setText(address.getPhone());
	}

	private void updateTotals() {
		// Update total when cart changes.
		ArrayList<CartItem> items = shoppingCart.getItems();
		double totalItemsPrice = 0;
		for (int i = 0; i < items.size(); i++) {
			totalItemsPrice += items.get(i).getPrice()
					* items.get(i).getQuantity();
		}

		taxPrice = 0; // Tax is currently always 0.
		// The price field and the shipping field both show the shipping total.
		textViewPrice.setText(currency.format(String.format("%.02f",
				shippingTotal)));
		textViewShippingAndHandlingPrice.setText(currency.format(String
				.format("%.02f", shippingTotal)));
		textViewTotalBeforeTaxPrice.setText(currency.format(String.format(
				"%.02f", totalItemsPrice + shippingTotal)));
		// Uses the cart's own total, which may differ from totalItemsPrice computed above (for
		// example, a coupon), while the "before tax" line uses the raw item sum.
		textViewOrderTotalPriceBig.setText(currency.format(String.format(
				"%.02f", shoppingCart.getTotalPrice() + shippingTotal
						+ taxPrice)));
		textViewItemsPrice.setText(currency.format(String.format("%.02f",
				totalItemsPrice)));
		textViewTaxPrice.setText(currency.format(String.format("%.02f",
				taxPrice)));

		if (priceResult != null) {
			textViewCouponSavings
					.setText("-"
							+ priceResult.getCouponSavings()
									.getFormattedPrice());
			findViewById(R.id.layout_coupon_savings).setVisibility(View.VISIBLE);
		}
		textViewOrderTotalPrice.setText(currency.format(String.format("%.02f",
				shoppingCart.getTotalPrice() + shippingTotal + taxPrice)));
	}

	private void fetchShippingPrices() {

		// Fetch shipping prices for the items in the shopping cart.
		// Clear all shipments first so that previously added shipments are
		// not shown again.
		progressDialog.show();
		// Clearing the rows and the total here keeps a second fetch (onResume, removal) from
		// piling duplicate rows onto the old ones and from double-counting shipping.
		shipmentContainer.removeAllViews();
		shippingTotal = 0;

		ArrayList<CartItem> items = shoppingCart.getItems();
		Log.d(getClass().getSimpleName(), "shoppingCart items size: "
				+ items.size());
		final ArrayList<SkuQuantityPair> skus = new ArrayList<>();
		for (CartItem cartItem : items) {

			String variantString = cartItem.getProductVariantString();
			if (variantString != null) {
				try {
					JSONObject jsonObject = new JSONObject(variantString);
					ProductVariant variant = new ProductVariant(jsonObject);

					skus.add(new SkuQuantityPair(variant.getSku(), cartItem
							.getQuantity()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		String zipCode = address.getPostalCode();
		String countryCode = country.getCode();
		String stateCode = address.getState();
		String currencyCode = currency.getCode();
		String languageCode = getLanguageCode();

		shippingPricesRequest = new ShippingPricesRequest(zipCode, countryCode,
				stateCode, currencyCode, languageCode, skus);

		(new Thread(new Runnable() {
			@Override
			public void run() {

				try {

					shippingPricesResponse = RestClient.getShippingPrices(
							shippingPricesRequest, ActivityShipmentReview.this);
					if (shippingPricesResponse != null) {

						// Remove all ship options that are not "Standard",
						// except for the last one. Collect the skus of ship
						// items without any ship option.
						ArrayList<ShipItem> result = shippingPricesResponse
								.getResult();
						ArrayList<String> allShipItemSkus = new ArrayList<>();
						if (result != null) {
							for (int i = 0; i < result.size(); i++) {
								ArrayList<ShipOption> shipOptions = result
										.get(i).getShipOptions();
								ArrayList<String> skus = result.get(i)
										.getSkus();
								if (shipOptions != null) {
									if (shipOptions.size() > 0) {
										for (int j = shipOptions.size() - 1; j >= 0; j--) {
											// Walking down, a removal shifts only options already
											// tested. The last option is always kept; an
											// option list with no "Standard" entry therefore keeps
											// only its final entry.
											if (!shipOptions
													.get(j)
													.getMethodType()
													.equalsIgnoreCase("Standard")
													&& j != shipOptions.size() - 1) {
												shipOptions.remove(j);
											}
										}
									} else {
										// Ship items whose option list is empty (not null) feed
										// the error popup. A null option list is skipped here and
										// produces no message.
										for (String sku : skus) {
											if (!allShipItemSkus.contains(sku)) {
												allShipItemSkus.add(sku);
											}
										}
									}
								}
							}
						}

						if (allShipItemSkus.size() > 0) {
							// Collect the names of all products whose skus
							// have no shipping options.
							final StringBuilder names = new StringBuilder();
							for (final CartItem cartItem : shoppingCart
									.getItems()) {
								String variantString = cartItem
										.getProductVariantString();
								try {
									if (variantString != null
											&& allShipItemSkus
													.contains(new ProductVariant(
															new JSONObject(
																	variantString))
															.getSku())) {
										if (!names.toString().contains(
												cartItem.getProductName())) {
											names.append(cartItem
													.getProductName());
											names.append(",");
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							if (names.length() > 0) {
								names.deleteCharAt(names.length() - 1);
							}

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									shippingPriceErrorView = findViewById(R.id.item_shipping_price_error);
									TextView messageTextView = (TextView) shippingPriceErrorView
											.findViewById(R.id.textview_help);
									messageTextView.setText(getString(
											R.string.shipping_price_error,
											names.toString()));
									shippingPriceErrorView.setClickable(true);
									shippingPriceErrorView
											.setVisibility(View.VISIBLE);
									shippingPriceErrorView.findViewById(
											R.id.button_ok).setTag(true);
								}
							});
						}
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					shippingPricesResponse = null;
				} catch (IOException e) {
					e.printStackTrace();
					shippingPricesResponse = null;
				} catch (JSONException e) {
					e.printStackTrace();
					shippingPricesResponse = null;
				}

				// The totals wait for the cart's estimate, which renews the coupon's savings.
				try {
					if (ActivityShoppingCart.estimateTask != null)
						ActivityShoppingCart.estimateTask.get();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Always runs after the try, even when the request threw. The handler then gets a
				// null response, which shows the connection-error popup.
				handler.sendMessage(Message.obtain(handler, 0,
						shippingPricesResponse));
			}
		})).start();

	}

	/**
	 * Applies the removal chosen through onClickRemoveItems. pendingRemoval must be set before
	 * this runs.
	 */
	public void applyPendingRemoval() {

		// Loop from last to first because removing an item shifts the
		// indexes of the items that follow it.
		Collections.sort(pendingRemoval.removedItemIndexes);
		for (int j = pendingRemoval.removedItemIndexes.size() - 1; j >= 0; j--) {

			// The test skips any index beyond the current cart size.
			if (shoppingCart.getItems().size() > pendingRemoval.removedItemIndexes
					.get(j)) { // Skip indexes no longer in the cart.
				shoppingCart
						.removeItem(pendingRemoval.removedItemIndexes.get(j));
			}
		}
		saveCart();
		try {
			// There may be no view at this index.
			shipmentContainer.removeViewAt(pendingRemoval.shipmentIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Restart the estimate task for the updated shopping cart, before
		// the fetch that waits for it.
		if (ActivityShoppingCart.estimateTask == null) {
			ActivityShoppingCart.estimateTask = new ShoppingCartTask(
					shoppingCart.getItems(), getApplicationContext());
		} else {

			ActivityShoppingCart.estimateTask.cancel(true);
			ActivityShoppingCart.estimateTask = null;

			ActivityShoppingCart.estimateTask = new ShoppingCartTask(
					shoppingCart.getItems(), getApplicationContext());
		}
		ActivityShoppingCart.estimateTask.execute();

		// The fetch starts before the empty-cart check, so the thread still runs after the page
		// begins to close.
		fetchShippingPrices();

		if (shoppingCart.getItems().size() == 0) {
			onBackPressed();
			return;
		}
	}

	@Override
	public void onBackPressed() {

		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		} else {

			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	public void onClickBack(View imageButtonBack) {

		onBackPressed();
	}

	@Override
	public void onClickHelp(View view) {

		TextView textView = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help);
		if (textView != null) {
			textView.setText(getString(R.string.pop_up_shipment_review_page));
			findViewById(R.id.item_help).findViewById(R.id.button_ok).setTag(false);
			findViewById(R.id.item_help).setVisibility(View.VISIBLE);
		}
	}

	public void onClickNo(View view) {

		findViewById(R.id.item_are_you_sure).setVisibility(View.GONE);
	}

	@Override
	public void onClickOk(View view) {

		// The tag is true only on the shipping-error OK button. The help popup sets false, and it
		// must be set to some Boolean before the click, or the unboxing fails.
		if ((Boolean) view.getTag()) {
			shippingPriceErrorView.setVisibility(View.GONE);
			// Shipping prices could not be loaded, close this page.
			finish();
		} else {
			super.onClickOk(view);
		}
	}

	public void onClickPlaceOrder(View view) {

		if (shoppingCart.getItems().size() > 0) {

			// Go to next checkout page.
			Intent myIntent = new Intent(this, ActivityPaymentMethod.class);

			// Assumes a successful response arrived; shippingPricesResponse and its result are not
			// null-checked here.
			if (shippingPricesResponse.getResult().size() > 0) {
				if (shippingPricesResponse.getResult().get(0).getShipOptions().size() > 0) {
					myIntent.putExtra(
							"ship_option_id",
							shippingPricesResponse.getResult().get(0).getShipOptions().get(0)
									.getId());
				}
			}

			// Add up the prices of the first ship option of every shipment.
			double sumShippingPrices = 0;
			for (int i = 0; i < shippingPricesResponse.getResult().size(); i++) {
				if (shippingPricesResponse.getResult().get(i)
						.getShipOptions().size() > 0) {
					sumShippingPrices += shippingPricesResponse.getResult()
							.get(i).getShipOptions().get(0).getPrice()
							.getPrice();
				}
			}

			myIntent.putExtra("shipping_price", sumShippingPrices);

			myIntent.putExtra("first_name", address.getFirstName());
			myIntent.putExtra("last_name", address.getLastName());
			myIntent.putExtra("email", address.getEmail());
			myIntent.putExtra("state", address.getState());
			myIntent.putExtra("zip_code", address.getPostalCode());
			myIntent.putExtra("city", address.getCity());
			myIntent.putExtra("address1", address.getLine1());
			myIntent.putExtra("address2", address.getLine2());
			myIntent.putExtra("is_business_address", address.isBusinessAddress());
			myIntent.putExtra("area_num", "");
			myIntent.putExtra("telephone_num", address.getPhone());

			// The shipping here is sumShippingPrices, as in "shipping_price".
			myIntent.putExtra(
					"order_total_price",
					currency.format(String.format("%.02f",
							shoppingCart.getTotalPrice() + sumShippingPrices
									+ taxPrice)));

			// Pass the chosen address index on to the next page.
			myIntent.putExtra("choosen_address", chosenAddressIndex);

			// Pass the shipping prices response on to the next page.
			myIntent.putExtra("shiping_response", shippingPricesResponse.getJson().toString());

			startActivity(myIntent);
			finish();
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.shopping_cart_empty, Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickRemoveItems(View view) {

		pendingRemoval = (ShipmentRemoval) view.getTag();

		findViewById(R.id.item_are_you_sure).setVisibility(View.VISIBLE);
		
	}

	public void onClickYes(View view) {
		
		applyPendingRemoval();

		findViewById(R.id.item_are_you_sure).setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shipment_review);

		// getExtras() must be non-null: this page expects to be started with extras.
		chosenAddressIndex = getIntent().getExtras().getInt("choosen_address",
				0);

		// Save all carrier names that get added.
		carrierNames = new ArrayList<>();

		ArrayList<Address> shippingAddresses = Address.loadAddresses(this);
		// If the index is out of range, address stays null, and populateAddress in onResume would
		// then fail.
		if (shippingAddresses != null && shippingAddresses.size() > chosenAddressIndex) {
			address = shippingAddresses.get(chosenAddressIndex);
		}

		findViewById(R.id.imageview_forward).setVisibility(View.GONE);
		findViewById(R.id.view_dummy_separator).setVisibility(View.GONE);
		bindViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateAddress();
		fetchShippingPrices();
	}

	/**
	 * Links one shipment row's remove button to its row position and the cart indexes shown in it.
	 * Indexes are added in matching order, not sorted.
	 */
	class ShipmentRemoval {

		int shipmentIndex;
		ArrayList<Integer> removedItemIndexes;

		public ShipmentRemoval(int shipmentIndex) {
			this.shipmentIndex = shipmentIndex;
			removedItemIndexes = new ArrayList<Integer>();
		}
	}
}
