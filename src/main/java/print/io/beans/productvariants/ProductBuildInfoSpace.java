/*
 * Parses one space of a layout template into its build entries, keeping their array order.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One side or page of a layout with its build entries.
 */
public class ProductBuildInfoSpace {

	private ArrayList<ProductBuildInfo> productBuildInfos = new ArrayList<>();

	public ProductBuildInfoSpace(JSONObject json) throws JSONException {
		JSONArray array = json.optJSONArray("BuildInfos");
		// No "BuildInfos" key gives an empty list; an element that is not an object throws
		// JSONException out of the constructor.
		for (int i = 0; array != null && i < array.length(); i++) {
			productBuildInfos.add(new ProductBuildInfo(array.getJSONObject(i)));
		}
	}

	public ArrayList<ProductBuildInfo> getProductBuildInfos() {
		return productBuildInfos;
	}
}
