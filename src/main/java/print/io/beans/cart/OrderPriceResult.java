package print.io.beans.cart;

import org.json.JSONObject;

import print.io.beans.productvariants.PriceInfo;

/**
 * The server's price check of an order: errors, and what an applied coupon saves.
 */
public class OrderPriceResult {

	private boolean hadError;
	private boolean hadCouponApply;
	private PriceInfo couponSavings;
	private String couponCode;

	/**
	 * Missing flags read as false; savings and code are null when absent.
	 */
	public OrderPriceResult(JSONObject json) {
		hadError = json.optBoolean("HadError");
		hadCouponApply = json.optBoolean("HadCouponApply");
		JSONObject savings = json.optJSONObject("CouponSavings");
		couponSavings = savings == null ? null : new PriceInfo(savings);
		// The null fallback makes an absent code null, not "".
		couponCode = json.optString("CouponCode", null);
	}

	public boolean isHadError() {
		return hadError;
	}

	public boolean isHadCouponApply() {
		return hadCouponApply;
	}

	public PriceInfo getCouponSavings() {
		return couponSavings;
	}

	/** The applied coupon's code, which the placed order carries; null when none applied. */
	public String getCouponCode() {
		return couponCode;
	}
}
