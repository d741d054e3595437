/*
 * Turns one order line into the JSON object that Order places in its "Items" array.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of an order: a SKU, its quantity, and optionally its price and image addresses.
 */
public class OrderItem {

	private int quantity;
	private String sku;
	private double price;
	private ArrayList<String> imageUrls;

	public OrderItem(int quantity, String sku, double price, ArrayList<String> imageUrls) {
		this.quantity = quantity;
		this.sku = sku;
		this.price = price;
		this.imageUrls = imageUrls;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("Quantity", quantity);
			json.put("Sku", sku);
			// Price is always sent, even when 0; the "Images" array appears only when a URL list
			// was given, and it keeps that list's order.
			json.put("Price", price);
			if (imageUrls != null) {
				json.put("Images", new JSONArray(imageUrls));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
