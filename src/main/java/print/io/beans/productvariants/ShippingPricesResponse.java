package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shipments and shipping options for a set of SKUs and an address.
 */
public class ShippingPricesResponse {

	/**
	 * Kept so the answer can be stored as text and rebuilt through the constructor.
	 */
	private final JSONObject json;
	private ArrayList<ShipItem> result = new ArrayList<>();

	/**
	 * A missing "Result" gives an empty list. A shipment that is not an object throws
	 * JSONException.
	 */
	public ShippingPricesResponse(JSONObject json) throws JSONException {
		this.json = json;
		JSONArray items = json.optJSONArray("Result");
		for (int i = 0; items != null && i < items.length(); i++) {
			result.add(new ShipItem(items.getJSONObject(i)));
		}
	}

	public ArrayList<ShipItem> getResult() {
		return result;
	}

	/** The JSON this was built from; its toString() is accepted by the constructor. */
	public JSONObject getJson() {
		return json;
	}
}
