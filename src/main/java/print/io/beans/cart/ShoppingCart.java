package print.io.beans.cart;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cart, saved as JSON in the preferences. The coupon discount is not saved: it is applied
 * again from the last price result on every resume.
 */
public class ShoppingCart {

	private ArrayList<CartItem> items = new ArrayList<>();
	/**
	 * toString does not write this, so a cart read back starts with a discount of 0.
	 */
	private double discountAmount;

	/** An empty cart for "" or unreadable text, never null. */
	public static ShoppingCart fromJson(String jsonString) {
		ShoppingCart cart = new ShoppingCart();
		try {
			JSONObject json = new JSONObject(jsonString);
			JSONArray array = json.optJSONArray("Items");
			for (int i = 0; array != null && i < array.length(); i++) {
				cart.items.add(new CartItem(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			// Items read before a bad entry are dropped too, so a partly bad cart comes back
			// empty, not partial.
			cart.items.clear();
		}
		return cart;
	}

	public ArrayList<CartItem> getItems() {
		return items;
	}

	public void addItem(CartItem item) {
		items.add(item);
	}

	/**
	 * position must lie in 0..size, else IndexOutOfBoundsException.
	 */
	public void addItem(CartItem item, int position) {
		items.add(position, item);
	}

	public void removeItem(int index) {
		items.remove(index);
	}

	public void removeAllItems() {
		items.clear();
	}

	/** Sum of unit price times quantity, less the discount. */
	public double getTotalPrice() {
		double total = 0;
		for (CartItem item : items) {
			total += item.getPrice() * item.getQuantity();
		}
		// Example: 4.50 x 2 plus 10.00 x 1 with a discount of 3.00 gives 9.00 + 10.00 - 3.00 =
		// 16.00.
		return total - discountAmount;
	}

	public double getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(double discountAmount) {
		this.discountAmount = discountAmount;
	}

	@Override
	public String toString() {
		// Writes only Items, the one key fromJson reads.
		JSONObject json = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (CartItem item : items) {
				array.put(item.toJson());
			}
			json.put("Items", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
