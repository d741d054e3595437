/*
 * Parses a build-info reply into its list of layout templates. Each template in turn parses its
 * spaces, and each space parses its build entries.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout templates of one variant.
 */
public class ProductBuildInfoResponse {

	private ArrayList<ProductBuildOption> options = new ArrayList<>();

	public ProductBuildInfoResponse(JSONObject json) throws JSONException {
		JSONArray array = json.optJSONArray("Options");
		// A missing "Options" array leaves the list empty instead of null.
		for (int i = 0; array != null && i < array.length(); i++) {
			options.add(new ProductBuildOption(array.getJSONObject(i)));
		}
	}

	public ArrayList<ProductBuildOption> getOptions() {
		return options;
	}
}
