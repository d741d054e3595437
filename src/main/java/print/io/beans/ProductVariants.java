/*
 * Parses a product's variants and options from two JSON arrays into lists. Each entry is built by
 * the ProductVariant or ProductOption constructor. A missing array gives an empty list. An entry
 * that is not an object throws JSONException and stops the whole parse.
 */
package print.io.beans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;

/**
 * All variants of one product and the options they are made of.
 */
public class ProductVariants {

	private ArrayList<ProductVariant> productVariants = new ArrayList<>();
	private ArrayList<ProductOption> productOptions = new ArrayList<>();

	public ProductVariants(JSONObject json) throws JSONException {
		JSONArray variants = json.optJSONArray("ProductVariants");
		for (int i = 0; variants != null && i < variants.length(); i++) {
			productVariants.add(new ProductVariant(variants.getJSONObject(i)));
		}
		JSONArray options = json.optJSONArray("ProductOptions");
		for (int i = 0; options != null && i < options.length(); i++) {
			productOptions.add(new ProductOption(options.getJSONObject(i)));
		}
	}

	/**
	 * Returns the live list, so changes a caller makes reach this object.
	 */
	public ArrayList<ProductVariant> getProductVariants() {
		return productVariants;
	}

	public ArrayList<ProductOption> getProductOptions() {
		return productOptions;
	}
}
