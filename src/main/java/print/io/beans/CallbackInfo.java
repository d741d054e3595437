/*
 * Plain holder passed to PIOCallback.onOrderComplete: totals as doubles plus a list of SKUs.
 */
package print.io.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * What the host app is told about a completed order.
 */
public class CallbackInfo {

	/**
	 * Starts empty and has no setter, so callers fill it through the list that getSkuList returns.
	 */
	private List<String> skuList = new ArrayList<>();
	private double orderTotal;
	private double price;
	private double shipping;

	public List<String> getSkuList() {
		return skuList;
	}

	public double getOrderTotal() {
		return orderTotal;
	}

	public void setOrderTotal(double orderTotal) {
		this.orderTotal = orderTotal;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getShipping() {
		return shipping;
	}

	public void setShipping(double shipping) {
		this.shipping = shipping;
	}
}
