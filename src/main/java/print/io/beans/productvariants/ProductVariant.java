/*
 * Parses one variant into its SKU, photo limit, price and option values. It keeps the source JSON
 * so that toString reflects later changes made by changeMaxImagesCountInJson.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One orderable variant (SKU) of a product with its option values and price.
 */
public class ProductVariant {

	private final JSONObject json;
	private String sku;
	private int maxImages;
	private PriceInfo priceInfo;
	private ArrayList<Option> options = new ArrayList<>();

	public ProductVariant(JSONObject json) throws JSONException {
		this.json = json;
		// Sku is the only required key: getString throws JSONException when it is absent, which
		// fails the whole variant.
		sku = json.getString("Sku");
		maxImages = json.optInt("MaxImages", 1);
		JSONObject price = json.optJSONObject("PriceInfo");
		// A missing "PriceInfo" is parsed as an empty object, giving price 0 and text "", so
		// getPriceInfo never returns null.
		priceInfo = new PriceInfo(price == null ? new JSONObject() : price);
		JSONArray array = json.optJSONArray("Options");
		for (int i = 0; array != null && i < array.length(); i++) {
			options.add(new Option(array.getJSONObject(i)));
		}
	}

	public String getSku() {
		return sku;
	}

	public ArrayList<Option> getOptions() {
		return options;
	}

	public PriceInfo getPriceInfo() {
		return priceInfo;
	}

	public int getMaxImages() {
		return maxImages;
	}

	/** Sets the photo limit, also in the JSON that toString() returns. */
	public void changeMaxImagesCountInJson(int count) {
		maxImages = count;
		try {
			// This is the same object the constructor received, so anything else holding it sees
			// the new count too.
			json.put("MaxImages", count);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
