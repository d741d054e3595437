package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A currency with its display pattern, in which "{1}" stands for the amount (e.g. "${1}").
 */
public class Currency {

	private String name;
	private String code;
	private String format;

	public Currency(String name, String code, String format) {
		this.name = name;
		this.code = code;
		this.format = format;
	}

	/**
	 * Missing fields become empty strings, so any JSON object parses. fromJsonString therefore
	 * returns null only for text that is not a JSON object.
	 */
	public Currency(JSONObject json) {
		this(json.optString("Name"), json.optString("Code"), json.optString("Format"));
	}

	/** Null when the text is empty or not a currency. */
	public static Currency fromJsonString(String jsonString) {
		try {
			return new Currency(new JSONObject(jsonString));
		} catch (JSONException e) {
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getFormat() {
		return format;
	}

	/** The amount (already formatted, e.g. "12.50") put into the display pattern. */
	public String format(String amount) {
		// Every "{1}" is replaced, e.g. "{1} kr" with "12.50" gives "12.50 kr". A pattern without
		// "{1}" comes back unchanged.
		return format.replace("{1}", amount);
	}

	public JSONObject toJson() {
		// The keys match those the JSON constructor reads, so toString round-trips through
		// fromJsonString.
		JSONObject json = new JSONObject();
		try {
			json.put("Name", name);
			json.put("Code", code);
			json.put("Format", format);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
