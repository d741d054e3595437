/*
 * Parses one shipment group into its ship options and the SKUs they cover; either list is empty
 * when its key is missing.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shipment: the SKUs that ship together and the ways to ship them.
 */
public class ShipItem {

	private ArrayList<ShipOption> shipOptions = new ArrayList<>();
	private ArrayList<String> skus = new ArrayList<>();

	public ShipItem(JSONObject json) throws JSONException {
		JSONArray options = json.optJSONArray("ShipOptions");
		for (int i = 0; options != null && i < options.length(); i++) {
			// Each option parses its own price; an option element that is not a JSON object throws
			// JSONException out of this constructor.
			shipOptions.add(new ShipOption(options.getJSONObject(i)));
		}
		JSONArray skuArray = json.optJSONArray("Skus");
		for (int i = 0; skuArray != null && i < skuArray.length(); i++) {
			skus.add(skuArray.getString(i));
		}
	}

	public ArrayList<ShipOption> getShipOptions() {
		return shipOptions;
	}

	public ArrayList<String> getSkus() {
		return skus;
	}
}
