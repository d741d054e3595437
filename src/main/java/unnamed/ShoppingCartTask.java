package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.ActivitySideMenu;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.OrderPriceResult;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.Payment;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

// Asks the server for the price estimate of the cart (items and shipping) in the saved country
// and currency while the user goes on to the address step, with the coupon applied so far. Its
// savings become the last price result, from which every screen takes the cart's discount (none
// when the coupon no longer applies). The result is also the task's own (get()); it is null when
// the cart, country or currency cannot be read or the request fails.
public class ShoppingCartTask extends AsyncTask<Void, Void, OrderPriceResult> {
	private final ArrayList<CartItem> items;
	private final Context context;

	public ShoppingCartTask(ArrayList<CartItem> items, Context context) {
		// A copy, because the cart's list changes on the UI thread meanwhile.
		this.items = new ArrayList<CartItem>(items);
		// Holds the application context, so a running task keeps no activity alive.
		this.context = context.getApplicationContext();
	}

	@Override
	protected OrderPriceResult doInBackground(Void... params) {
		SharedPreferences prefs = AppUtils.getPreferences(context);
		Country country = Country.fromJsonString(prefs.getString("country", ""));
		Currency currency = Currency.fromJsonString(prefs.getString("currency", ""));
		// Without both country and currency nothing is requested, and the last price result stays
		// as it was.
		if(country == null || currency == null)
			return null;
		try {
			ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
			for(CartItem item : items) {
				// Items without a variant string are left out, as in the coupon estimate.
				if(item.getProductVariantString() != null) {
					// The SKU comes from the variant's JSON. One malformed string ends the whole
					// estimate with null.
					ProductVariant variant = new ProductVariant(new JSONObject(item.getProductVariantString()));
					// Each order item carries only the cart quantity and the variant's SKU.
					orderItems.add(new OrderItem(item.getQuantity(), variant.getSku(), 0, null));
				}
			}
			// Checked before the network call, so a cancelled task or a cart without variant items
			// sends no request.
			if(orderItems.isEmpty() || isCancelled())
				return null;
			JSONObject addressJson = new JSONObject();
			addressJson.put("CountryCode", country.getCode());
			JSONObject currencyJson = new JSONObject();
			currencyJson.put("CurrencyCode", currency.getCode());
			// Read once, so the coupon that is sent and the check after the answer refer to the
			// same result, even if the UI replaces it meanwhile.
			OrderPriceResult applied = ActivitySideMenu.priceResult;
			// An empty coupon code is sent when no coupon has been applied.
			Order order = new Order(new Address(addressJson), null, orderItems, new Payment(currencyJson), "android", false, "", applied == null ? "" : applied.getCouponCode());
			OrderPriceResult result = RestClient.priceEstimate(order, context);
			// Acts only when a coupon was applied and the server reported no error. The result
			// replaces the last one if the coupon still applies, otherwise the discount is
			// cleared. An error answer leaves the earlier result in place.
			if(applied != null && !result.isHadError())
				ActivitySideMenu.priceResult = result.isHadCouponApply() ? result : null;
			return result;
		} catch(JSONException e) {
			DebugLog.logError("ShoppingCartTask", e.toString());
		} catch(IOException e) {
			DebugLog.logError("ShoppingCartTask", e.toString());
		}
		return null;
	}
}
