/*
 * Builds the JSON body of a shipping-prices request from the zip, country, state, currency and
 * language codes and a list of SKU and quantity pairs. Each pair is turned into its own object by
 * SkuQuantityPair.toJson and collected in the Items array.
 */
package print.io.beans.cart;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a shipping-prices request: where to, in which currency, and what.
 */
public class ShippingPricesRequest {

	private String zipCode;
	private String countryCode;
	private String state;
	private String currencyCode;
	private String languageCode;
	/**
	 * Must not be null when toJson runs, because the loop iterates it directly.
	 */
	private ArrayList<SkuQuantityPair> items;

	public ShippingPricesRequest(String zipCode, String countryCode, String state, String currencyCode, String languageCode, ArrayList<SkuQuantityPair> items) {
		this.zipCode = zipCode;
		this.countryCode = countryCode;
		this.state = state;
		this.currencyCode = currencyCode;
		this.languageCode = languageCode;
		this.items = items;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("ZipCode", zipCode);
			json.put("CountryCode", countryCode);
			json.put("State", state);
			json.put("CurrencyCode", currencyCode);
			json.put("LanguageCode", languageCode);
			// Items keep the list's order; an empty list gives an empty Items array.
			JSONArray itemsJson = new JSONArray();
			for (SkuQuantityPair item : items) {
				itemsJson.put(item.toJson());
			}
			json.put("Items", itemsJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
