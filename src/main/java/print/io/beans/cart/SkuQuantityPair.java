/*
 * Pairs a SKU with a quantity and writes them as the Sku and Quantity keys of one JSON object,
 * which ShippingPricesRequest places in its Items array.
 */
package print.io.beans.cart;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuQuantityPair {

	private String sku;
	private int quantity;

	public SkuQuantityPair(String sku, int quantity) {
		this.sku = sku;
		this.quantity = quantity;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("Sku", sku);
			json.put("Quantity", quantity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
