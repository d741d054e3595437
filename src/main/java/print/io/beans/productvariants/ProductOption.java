/*
 * Parses one option name with its values and keeps the source JSON for toString.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product option (for example "Shape") with all its values.
 */
public class ProductOption {

	private final JSONObject json;
	private String name;
	private ArrayList<Option> values;

	public ProductOption(JSONObject json) throws JSONException {
		this.json = json;
		name = json.optString("Name");
		JSONArray array = json.optJSONArray("Values");
		// The list is created only when "Values" is present, so a missing key leaves values null
		// while an empty array gives an empty list.
		if (array != null) {
			values = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				values.add(new Option(array.getJSONObject(i)));
			}
		}
	}

	public String getName() {
		return name;
	}

	/** May be null. */
	public ArrayList<Option> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
