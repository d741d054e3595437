/*
 * Collects a shipping address from a form, asks the server for shipping prices for the cart's
 * SKUs, and lists the returned shipping options as tappable rows. onClickFindShippingMethod checks
 * the fields and builds the request, then fetches prices on a worker thread. The handler draws one
 * row per option on the thread that built the activity. A tapped row opens the payment screen with
 * the address, the chosen option and the serialized response. A successful result from that screen
 * finishes this activity with RESULT_OK. The address fields and shippingPricesResponse are filled
 * by the price search, so a row can only be tapped after that search succeeds.
 */
package print.io;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShippingPricesRequest;
import print.io.beans.cart.SkuQuantityPair;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipOption;
import print.io.beans.productvariants.ShipPrice;
import print.io.beans.productvariants.ShippingPricesResponse;
import print.io.network.RestClient;

import unnamed.LoadingDialog;

public class ActivityShippingAddress extends ActivitySideMenu {
	/**
	 * Address values are copied from the form only in onClickFindShippingMethod, and only up to
	 * the first empty required field; onClickShippingMethod forwards whatever these hold at that
	 * moment.
	 */
	private String firstName;
	private String lastName;
	private String email;
	private String state;
	private String zipCode;
	private String city;
	private String address1;
	private String address2;
	private boolean isBusinessAddress;
	private String areaNum;
	private String telephoneNum;

	private LoadingDialog progressDialog;
	/**
	 * The request is built on the UI thread and read by the worker thread; the response is written
	 * by the worker and read by the handler only after the worker's message arrives.
	 */
	private ShippingPricesRequest shippingPricesRequest;
	private ShippingPricesResponse shippingPricesResponse;

	private LinearLayout shippingMethodsContainer;
	private EditText editFirstName;
	private EditText editLastName;
	private EditText editEmail;
	private EditText editState;
	private EditText editZipCode;
	private EditText editCity;
	private EditText editAddress1;
	private EditText editAddress2;
	private CheckBox checkBusinessAddress;
	private EditText editAreaNum;
	private EditText editTelephoneNum;

	private LayoutInflater layoutInflater;

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shipping_address);

		// Kept so the handler can inflate one row per shipping option.
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		shippingMethodsContainer = (LinearLayout) findViewById(R.id.layout_shipping_methods_container);
		editFirstName = (EditText) findViewById(R.id.edittext_first_name);
		editLastName = (EditText) findViewById(R.id.edittext_last_name);
		editEmail = (EditText) findViewById(R.id.edittext_email);
		editState = (EditText) findViewById(R.id.edittext_state);
		editZipCode = (EditText) findViewById(R.id.edittext_zip_code);
		editCity = (EditText) findViewById(R.id.edittext_city);
		editAddress1 = (EditText) findViewById(R.id.edittext_address_1);
		editAddress2 = (EditText) findViewById(R.id.edittext_address_2);
		checkBusinessAddress = (CheckBox) findViewById(R.id.checkbox_business_address);
		editAreaNum = (EditText) findViewById(R.id.edittext_area_num);
		editTelephoneNum = (EditText) findViewById(R.id.edittext_telephone_num);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 52428 is the request code used when starting the payment method screen
		if (requestCode == 52428) {
			// Only RESULT_OK from the payment screen closes this screen too; any other result
			// leaves the user here to pick another option.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			// Returning here keeps the superclass from also handling the payment request code.
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the coming-soon overlay if it is showing, and leaves the screen only
		// when it is hidden.
		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE)
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	public void onClickFeatureProducts(View v) {
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}

	/**
	 * Required fields are checked in a fixed order, and the first empty one gets a toast and stops
	 * the search. For example, first name "Ann" with an empty last name shows empty_last_name, and
	 * email is never read. address2 and the business checkbox are optional.
	 */
	public void onClickFindShippingMethod(View view) {
		firstName = editFirstName.getText().toString();
		if (firstName.length() == 0) {
			showToast(getString(R.string.empty_first_name));
			return;
		}

		lastName = editLastName.getText().toString();
		if (lastName.length() == 0) {
			showToast(getString(R.string.empty_last_name));
			return;
		}

		email = editEmail.getText().toString();
		if (email.length() == 0) {
			showToast(getString(R.string.empty_email));
			return;
		}

		state = editState.getText().toString();
		if (state.length() == 0) {
			showToast(getString(R.string.empty_state));
			return;
		}

		zipCode = editZipCode.getText().toString();
		if (zipCode.length() == 0) {
			showToast(getString(R.string.empty_zip_code));
			return;
		}

		city = editCity.getText().toString();
		if (city.length() == 0) {
			showToast(getString(R.string.empty_city));
			return;
		}

		address1 = editAddress1.getText().toString();
		if (address1.length() == 0) {
			showToast(getString(R.string.empty_address1));
			return;
		}

		address2 = editAddress2.getText().toString();

		isBusinessAddress = checkBusinessAddress.isChecked();

		areaNum = editAreaNum.getText().toString();
		if (areaNum.length() == 0) {
			showToast(getString(R.string.empty_area_num));
			return;
		}

		telephoneNum = editTelephoneNum.getText().toString();
		if (telephoneNum.length() == 0) {
			showToast(getString(R.string.empty_telephone_num));
			return;
		}

		ArrayList<CartItem> items = shoppingCart.getItems();
		ArrayList<SkuQuantityPair> skuQuantityPairs = new ArrayList<SkuQuantityPair>();
		// Items with no variant string are skipped, as are items whose JSON fails to parse. A cart
		// of three items where one has a null variant therefore yields two SKU/quantity pairs.
		for (CartItem cartItem : items)
			if (cartItem.getProductVariantString() != null) {
				try {
					ProductVariant pv = new ProductVariant(new JSONObject(cartItem.getProductVariantString()));
					skuQuantityPairs.add(new SkuQuantityPair(pv.getSku(), cartItem.getQuantity()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		// country, currency, shoppingCart and getLanguageCode are not declared in this class and
		// come from ActivitySideMenu.
		shippingPricesRequest = new ShippingPricesRequest(zipCode, country.getCode(), state, currency.getCode(), getLanguageCode(),
				skuQuantityPairs);

		// The network call runs off the UI thread. Its outcome is passed back through the handler,
		// which was created with the looper of the thread that constructed the activity, so the
		// row views are touched on that thread.
		new Thread() {
			@Override
			public void run() {
				// arg1 stays 0 on any caught exception. The handler then dismisses the dialog, says so
				// and shows the search button again, adding no options.
				Message msgSuccess = new Message();
				try {
					shippingPricesResponse = RestClient.getShippingPrices(shippingPricesRequest, ActivityShippingAddress.this);
					msgSuccess.arg1 = 1;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendMessage(msgSuccess);
			}
		}.start();

		// The dialog is dismissed by the handler on both success and failure.
		progressDialog = new LoadingDialog(this);
		progressDialog.show();

		// Hiding the button stops repeated requests while results are pending. onResume or a failed
		// request shows it again.
		findViewById(R.id.button_find_shipping_method).setVisibility(View.GONE);
	}

	public void onClickProceed(View view) {
		Log.d(getClass().getSimpleName(), "onClickProceed, needs to be implemented");
	}

	/**
	 * The tag is the ShipOption the handler attached to the row. With no tag, the option id and
	 * price extras are left out, but the address and response are still sent.
	 */
	public void onClickShippingMethod(View view) {
		ShipOption shipOption = (ShipOption) view.getTag();
		Intent intent = new Intent(this, ActivityPaymentMethod.class);
		if (shipOption != null) {
			intent.putExtra("ship_option_id", shipOption.getId());
			intent.putExtra("shipping_price", shipOption.getPrice().getPrice());
		}
		intent.putExtra("first_name", firstName);
		intent.putExtra("last_name", lastName);
		intent.putExtra("email", email);
		intent.putExtra("state", state);
		intent.putExtra("zip_code", zipCode);
		intent.putExtra("city", city);
		intent.putExtra("address1", address1);
		intent.putExtra("address2", address2);
		intent.putExtra("is_business_address", isBusinessAddress);
		intent.putExtra("area_num", areaNum);
		intent.putExtra("telephone_num", telephoneNum);
		// The response goes to the payment screen as a JSON string under the key
		// "shiping_response", spelled exactly as the receiver must read it.
		intent.putExtra("shiping_response", shippingPricesResponse.getJson().toString());

		// 52428 is the request code that onActivityResult checks for.
		startActivityForResult(intent, 52428);
	}

	@Override
	public void onClickShoppingCart(View v) {
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return to this screen, for example back from the
		// payment screen. It clears old option rows, so the user must search again to see fresh
		// prices.
		shippingMethodsContainer.removeAllViews();
		findViewById(R.id.button_find_shipping_method).setVisibility(View.VISIBLE);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// While the screen is not visible, the message is dropped before the dialog is
			// dismissed and before any rows are added.
			if (visible == false)
				return;
			progressDialog.dismiss();
			switch (msg.arg1) {
			case 1:
				// Each ship option of each ship item becomes a row, so two items with 2 and 3
				// options give 5 rows. After a success the search button stays hidden until
				// onResume.
				ArrayList<ShipItem> shipItems = shippingPricesResponse.getResult();
				if (shipItems != null) {
					for (ShipItem shipItem : shipItems) {

						List<ShipOption> shipOptions = shipItem.getShipOptions();
						for (ShipOption shipOption : shipOptions) {
							View item = layoutInflater.inflate(R.layout.list_item_shipping_option, null);
							TextView textViewName = (TextView) item.findViewById(R.id.textview_name);
							textViewName.setText(shipOption.getName());
							ShipPrice shipPrice = shipOption.getPrice();
							// An option without a price still gets a row with its name, but its
							// price text is left as the layout sets it.
							if (shipPrice != null) {
								TextView textViewPrice = (TextView) item.findViewById(R.id.textview_price);
								textViewPrice.setText(shipPrice.getFormattedPrice());
							}
							item.setTag(shipOption);
							item.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									onClickShippingMethod(v);
								}
							});
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							// Layout margins are in pixels, so this 10 is not scaled by screen
							// density.
							layoutParams.bottomMargin = 10;
							shippingMethodsContainer.addView(item, layoutParams);
						}
					}
				}
				break;
			default:
				// Any failure code shows a connection error and brings the search button back so
				// the user can retry.
				showToast(getString(R.string.internet_connection_error));
				findViewById(R.id.button_find_shipping_method).setVisibility(View.VISIBLE);
			}
		}
	};
}
