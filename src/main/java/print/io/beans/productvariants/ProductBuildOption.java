/*
 * Parses one layout template into its preview image address and the spaces it is built from, each
 * parsed by ProductBuildInfoSpace.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One layout template of a variant, with its preview image.
 */
public class ProductBuildOption {

	private String imageUrl;
	private ArrayList<ProductBuildInfoSpace> productBuildInfoSpaces = new ArrayList<>();

	public ProductBuildOption(JSONObject json) throws JSONException {
		// Stays null when the template has no preview image; a missing "Spaces" array leaves the
		// space list empty rather than null.
		imageUrl = json.optString("ImageUrl", null);
		JSONArray array = json.optJSONArray("Spaces");
		for (int i = 0; array != null && i < array.length(); i++) {
			productBuildInfoSpaces.add(new ProductBuildInfoSpace(array.getJSONObject(i)));
		}
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public ArrayList<ProductBuildInfoSpace> getProductBuildInfoSpaces() {
		return productBuildInfoSpaces;
	}
}
