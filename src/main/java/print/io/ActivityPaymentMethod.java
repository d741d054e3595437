package print.io;

import java.util.ArrayList;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.Payment;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShippingPricesResponse;
import print.io.network.RestClient;

import unnamed.DebugLog;

/**
 * Takes the payment for the cart: the order goes to the server with the chosen shipping option,
 * then the card pays it. A paid order opens ActivityOrderCompleted with "order_number",
 * "choosen_address" and "shiping_response" and returns RESULT_OK; a declined payment says so and
 * can be tried again. An address entered on ActivityShippingAddress is saved once it is paid.
 */
public class ActivityPaymentMethod extends ActivitySideMenu {

	/**
	 * CARD_FIELDS and CARD_KEYS pair by index: each field's text goes under the key at the same
	 * position, so both arrays must keep the same length and order.
	 */
	private static final int[]		CARD_FIELDS	= { R.id.edittext_card_holder, R.id.edittext_card_number, R.id.edittext_card_month, R.id.edittext_card_year,
			R.id.edittext_card_cvv };
	private static final String[]	CARD_KEYS	= { "CardHolder", "CardNumber", "ExpiryMonth", "ExpiryYear", "Cvv" };

	// Kept once the order is placed, so that a second try pays the same order.
	private String					orderNumber;
	// The address that the order ships to.
	private Address					shipTo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_method);
	}

	@Override
	protected void onResume() {
		// The cart (with its coupon discount) is loaded by the base class on resume.
		super.onResume();
		// A caller that already knows the total passes it formatted. Otherwise the total is the
		// cart total plus shipping, e.g. cart 24.00 and shipments at 4.99 and 3.50 give "32.49" in
		// the currency's pattern.
		String total = getIntent().getStringExtra("order_total_price");
		if (total == null) {
			// The shipping is the first option of every shipment that the order ships by.
			double shipping = 0;
			try {
				// A shipping response that is not valid JSON leaves shipping at 0.
				for (ShipItem item : new ShippingPricesResponse(new JSONObject(shipments())).getResult())
					shipping += item.getShipOptions().get(0).getPrice().getPrice();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			total = currency.format(String.format("%.02f", shoppingCart.getTotalPrice() + shipping));
		}
		((TextView) findViewById(R.id.textview_payment_total)).setText(getString(R.string.payment_total, total));
		((TextView) findViewById(R.id.textview_payment_address)).setText(getIntent().getStringExtra("first_name") + " "
				+ getIntent().getStringExtra("last_name") + "\n" + getIntent().getStringExtra("address1") + "\n" + getIntent().getStringExtra("city") + " "
				+ getIntent().getStringExtra("zip_code"));
	}

	public void onClickPay(View view) {
		// Any empty card field stops here with a hint, before anything is sent. The order and the
		// payment then run off the main thread.
		final JSONObject card = new JSONObject();
		try {
			for (int i = 0; i < CARD_FIELDS.length; i++) {
				String value = ((EditText) findViewById(CARD_FIELDS[i])).getText().toString().trim();
				if (value.isEmpty()) {
					Toast.makeText(this, R.string.payment_fill_card, Toast.LENGTH_SHORT).show();
					return;
				}
				card.put(CARD_KEYS[i], value);
			}
			card.put("CurrencyCode", currency.getCode());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		findViewById(R.id.textview_payment_status).setVisibility(View.GONE);
		showProgressDialog();
		new Thread(new Runnable() {

			@Override
			public void run() {
				Boolean paid;
				try {
					// An order is placed only while no order number is known. A retry after a
					// decline pays the same order again, while a failed submit is submitted again.
					if (orderNumber == null) {
						// The ship option id is -1 when none was passed.
						orderNumber = RestClient.submitOrder(buildOrder(card), getIntent().getIntExtra("ship_option_id", -1), ActivityPaymentMethod.this);
					}
					paid = RestClient.payOrder(orderNumber, new Payment(card), ActivityPaymentMethod.this);
				} catch (Exception e) {
					DebugLog.log("Order failed: " + e);
					paid = null;
				}
				// The result is true when paid, false when declined and null when any step failed.
				// The progress dialog closes in all three cases.
				final Boolean result = paid;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissProgressDialog();
						if (result == null) {
							Toast.makeText(ActivityPaymentMethod.this, R.string.please_try_again, Toast.LENGTH_SHORT).show();
						} else if (result) {
							// An address typed on the form (no "choosen_address") is saved first in the book.
							if (!getIntent().hasExtra("choosen_address")) {
								ArrayList<Address> book = Address.loadAddresses(ActivityPaymentMethod.this);
								// Index 0 puts the new address at the top of the book. shipTo was
								// set by buildOrder when the order was placed.
								book.add(0, shipTo);
								Address.saveAddresses(ActivityPaymentMethod.this, book);
							}
							openOrderCompleted();
						} else {
							findViewById(R.id.textview_payment_status).setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The address comes from the form extras. The phone joins the area number and the telephone
	 * number with no separator, e.g. "555" and "1234567" give "5551234567". Cart items without a
	 * product variant are left out. The order's payment carries only the currency code, and the
	 * coupon code goes along only when the price result says it was applied.
	 */
	private Order buildOrder(JSONObject card) throws JSONException {
		JSONObject address = new JSONObject();
		address.put("FirstName", getIntent().getStringExtra("first_name"));
		address.put("LastName", getIntent().getStringExtra("last_name"));
		address.put("Email", getIntent().getStringExtra("email"));
		address.put("Line1", getIntent().getStringExtra("address1"));
		address.put("Line2", getIntent().getStringExtra("address2"));
		address.put("City", getIntent().getStringExtra("city"));
		address.put("State", getIntent().getStringExtra("state"));
		address.put("PostalCode", getIntent().getStringExtra("zip_code"));
		address.put("Phone", getIntent().getStringExtra("area_num") + getIntent().getStringExtra("telephone_num"));
		address.put("IsBusinessAddress", getIntent().getBooleanExtra("is_business_address", false));
		address.put("CountryCode", country.getCode());
		ArrayList<OrderItem> items = new ArrayList<OrderItem>();
		for (CartItem item : shoppingCart.getItems()) {
			if (item.getProductVariantString() != null) {
				String sku = new ProductVariant(new JSONObject(item.getProductVariantString())).getSku();
				items.add(new OrderItem(item.getQuantity(), sku, item.getPrice(), null));
			}
		}
		// This is kept so that a paid order can save the address in the book.
		shipTo = new Address(address);
		return new Order(shipTo, null, items, new Payment(new JSONObject().put("CurrencyCode", card.getString("CurrencyCode"))), "android", false, "",
				priceResult != null && priceResult.isHadCouponApply() ? priceResult.getCouponCode() : null);
	}

	/**
	 * The shipments for the confirmation. From the form (no "choosen_address") each one keeps only
	 * the options of the chosen option's method, by which the order ships.
	 */
	private String shipments() {
		String response = getIntent().getStringExtra("shiping_response");
		if (response == null || getIntent().hasExtra("choosen_address"))
			return response;
		try {
			JSONObject json = new JSONObject(response);
			JSONArray shipments = json.getJSONArray("Result");
			// If no option has the chosen id, the method stays empty. Then a shipment with no
			// option of an empty method type keeps all of its options below.
			String method = "";
			for (int i = 0; i < shipments.length(); i++) {
				JSONArray options = shipments.getJSONObject(i).getJSONArray("ShipOptions");
				for (int j = 0; j < options.length(); j++)
					if (options.getJSONObject(j).getInt("Id") == getIntent().getIntExtra("ship_option_id", -1))
						method = options.getJSONObject(j).getString("MethodType");
			}
			for (int i = 0; i < shipments.length(); i++) {
				JSONArray options = shipments.getJSONObject(i).getJSONArray("ShipOptions"), kept = new JSONArray();
				for (int j = 0; j < options.length(); j++)
					if (options.getJSONObject(j).getString("MethodType").equals(method))
						kept.put(options.getJSONObject(j));
				// A shipment with no option of the method keeps all of its options, so none ends
				// up empty. Example: options Standard, Express and Standard with Express chosen
				// keep only the Express one.
				shipments.getJSONObject(i).put("ShipOptions", kept.length() > 0 ? kept : options);
			}
			return json.toString();
		} catch (JSONException e) {
			// Any unexpected structure falls back to the unfiltered response.
			return response;
		}
	}

	private void openOrderCompleted() {
		Intent intent = new Intent(this, ActivityOrderCompleted.class);
		intent.putExtra("order_number", orderNumber);
		// This is 0 when the address came from the form.
		intent.putExtra("choosen_address", getIntent().getIntExtra("choosen_address", 0));
		intent.putExtra("shiping_response", shipments());
		startActivity(intent);
		// RESULT_OK tells the address screens that the order was paid, so they close as well.
		setResult(RESULT_OK);
		finish();
	}
}
