/*
 * Parses one way to ship a group into its numeric id, names, delivery days and price. The id is
 * what RestClient.submitOrder sends as ShipOptionId.
 */
package print.io.beans.productvariants;

import org.json.JSONObject;

public class ShipOption {

	private int id;
	private String name;
	private String carrierName;
	private String methodType;
	private int daysToDelivery;
	private ShipPrice price;

	public ShipOption(JSONObject json) {
		id = json.optInt("Id");
		name = json.optString("Name");
		carrierName = json.optString("CarrierName");
		methodType = json.optString("MethodType");
		daysToDelivery = json.optInt("DaysToDelivery");
		JSONObject priceJson = json.optJSONObject("Price");
		// A missing "Price" becomes a ShipPrice of 0 with text "", so getPrice never returns null.
		price = new ShipPrice(priceJson == null ? new JSONObject() : priceJson);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public String getMethodType() {
		return methodType;
	}

	public int getDaysToDelivery() {
		return daysToDelivery;
	}

	public ShipPrice getPrice() {
		return price;
	}
}
