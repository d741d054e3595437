package print.io.beans;

import org.json.JSONObject;

/**
 * An amount converted into another currency.
 */
public class ConvertedCurrency {

	private double price;

	public ConvertedCurrency(JSONObject json) {
		// A missing or non-numeric Price reads as 0.
		price = json.optDouble("Price", 0);
	}

	public double getPrice() {
		return price;
	}
}
