/*
 * Collects the parts of an order and turns them into the request JSON that RestClient posts for
 * price estimates and submissions. Each nested part serializes itself through its own toJson, and
 * the items keep their list order in the "Items" array.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order or price-estimate request as sent to the server.
 */
public class Order {

	private Address shipTo;
	private Address billTo;
	private ArrayList<OrderItem> items;
	private Payment payment;
	private String source;
	private boolean gift;
	private String giftMessage;
	private String couponCode;

	public Order(Address shipTo, Address billTo, ArrayList<OrderItem> items, Payment payment, String source, boolean gift, String giftMessage, String couponCode) {
		this.shipTo = shipTo;
		this.billTo = billTo;
		this.items = items;
		this.payment = payment;
		this.source = source;
		this.gift = gift;
		this.giftMessage = giftMessage;
		this.couponCode = couponCode;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// shipTo, items and payment are used directly and must be non-null; only billTo and
			// couponCode may be null, and then their keys are left out.
			json.put("ShipToAddress", shipTo.toJson());
			if (billTo != null) {
				json.put("BillingAddress", billTo.toJson());
			}
			JSONArray itemsJson = new JSONArray();
			for (OrderItem item : items) {
				itemsJson.put(item.toJson());
			}
			json.put("Items", itemsJson);
			json.put("Payment", payment.toJson());
			json.put("Source", source);
			json.put("IsGift", gift);
			json.put("GiftMessage", giftMessage);
			if (couponCode != null) {
				json.put("CouponCode", couponCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
