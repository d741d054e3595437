package print.io.beans.productvariants;

import org.json.JSONObject;

/**
 * Shipping days and the lowest shipping price of one product.
 */
public class ShipPriceEstimate {

	private String estShipDays;
	private ShipPrice minPrice;

	public ShipPriceEstimate(JSONObject json) {
		// A missing EstShipDays reads as "".
		estShipDays = json.optString("EstShipDays");
		JSONObject min = json.optJSONObject("MinPrice");
		// Unlike ShipOption, a missing MinPrice stays null rather than becoming a zero price.
		minPrice = min == null ? null : new ShipPrice(min);
	}

	public String getEstShipDays() {
		return estShipDays;
	}

	/** May be null. */
	public ShipPrice getMinPrice() {
		return minPrice;
	}
}
