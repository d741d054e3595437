package print.io.beans.productvariants;

import org.json.JSONObject;

/**
 * The payment part of an order, kept as the JSON the caller gives (at least "CurrencyCode").
 */
public class Payment {

	private final JSONObject json;

	public Payment(JSONObject json) {
		this.json = json;
	}

	/**
	 * Returns the kept object itself, so a change to it shows in every later body.
	 */
	public JSONObject toJson() {
		return json;
	}
}
