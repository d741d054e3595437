package print.io.beans.productvariants;

import org.json.JSONObject;

/**
 * A price in the asked currency, with its display text made by the server.
 */
public class PriceInfo {

	protected double price;
	protected String formattedPrice;

	public PriceInfo(JSONObject json) {
		// A missing or non-numeric Price reads as 0, and a missing FormattedPrice reads as "".
		price = json.optDouble("Price", 0);
		formattedPrice = json.optString("FormattedPrice");
	}

	/**
	 * For subclasses that rebuild a price from stored values, as ShipPrice does from a Parcel.
	 */
	protected PriceInfo(double price, String formattedPrice) {
		this.price = price;
		this.formattedPrice = formattedPrice;
	}

	public double getPrice() {
		return price;
	}

	public String getFormattedPrice() {
		return formattedPrice;
	}

	/** Same as getFormattedPrice(); some callers spell it so. */
	public String getFormatedPrice() {
		return formattedPrice;
	}
}
