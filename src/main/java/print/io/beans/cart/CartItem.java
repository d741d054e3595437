/*
 * Holds one cart line as plain values and strings. The design, product and variant are kept as
 * saved text rather than parsed objects. toJson and the JSON constructor use the same keys. Parcel
 * transfer goes through that JSON text, so the two forms cannot drift apart. The two
 * selected-photo lists are not constructor parameters and are filled by the JSON constructor or
 * the setters.
 */
package print.io.beans.cart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One designed product in the cart: its rendered image, design, variant and chosen photos.
 */
public class CartItem implements Parcelable {

	private int productId;
	private String productName;
	private String productImage;
	private String productImageBack;
	private int quantity;
	private double price;
	/**
	 * May be null when the item is built directly; toJson then writes an empty array, and the JSON
	 * constructor always gives a list.
	 */
	private ArrayList<String> customizeProductStringArray;
	private String productString;
	private String productVariantString;
	private int selectedColor;
	private int selectedColorType;
	private int productType;
	private ArrayList<String> selectedPhotosNames = new ArrayList<>();
	private ArrayList<String> selectedPhotosJson = new ArrayList<>();

	public CartItem(int productId, String productName, String productImage, String productImageBack, int quantity, double price,
			ArrayList<String> customizeProductStringArray, String productString, String productVariantString, int selectedColor,
			int selectedColorType, int productType) {
		this.productId = productId;
		this.productName = productName;
		this.productImage = productImage;
		this.productImageBack = productImageBack;
		this.quantity = quantity;
		this.price = price;
		this.customizeProductStringArray = customizeProductStringArray;
		this.productString = productString;
		this.productVariantString = productVariantString;
		this.selectedColor = selectedColor;
		this.selectedColorType = selectedColorType;
		this.productType = productType;
	}

	public CartItem(JSONObject json) throws JSONException {
		// Defaults for absent keys: quantity 1, price 0, selected color -2, color type -1, product
		// type -1. Only ProductId is required, and a missing one throws JSONException.
		this(json.getInt("ProductId"), json.optString("ProductName"), json.optString("ProductImage", null),
				json.optString("ProductImageBack", null), json.optInt("Quantity", 1), json.optDouble("Price", 0),
				toList(json.optJSONArray("CustomizeProducts")), json.optString("Product", null),
				json.optString("ProductVariant", null), json.optInt("SelectedColor", -2), json.optInt("SelectedColorType", -1),
				json.optInt("ProductType", -1));
		// These two lists are not constructor parameters, so they are filled here, after this(...)
		// has run.
		selectedPhotosNames = toList(json.optJSONArray("SelectedPhotosNames"));
		selectedPhotosJson = toList(json.optJSONArray("SelectedPhotosJson"));
	}

	/**
	 * Returns an empty list for a null array, so lists built from JSON are never null.
	 */
	private static ArrayList<String> toList(JSONArray array) throws JSONException {
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("ProductId", productId);
			json.put("ProductName", productName);
			json.put("ProductImage", productImage);
			json.put("ProductImageBack", productImageBack);
			json.put("Quantity", quantity);
			json.put("Price", price);
			// A null design list is written as an empty array, so reading it back gives an empty
			// list.
			json.put("CustomizeProducts", new JSONArray(customizeProductStringArray == null ? new ArrayList<String>() : customizeProductStringArray));
			json.put("Product", productString);
			json.put("ProductVariant", productVariantString);
			json.put("SelectedColor", selectedColor);
			json.put("SelectedColorType", selectedColorType);
			json.put("ProductType", productType);
			json.put("SelectedPhotosNames", new JSONArray(selectedPhotosNames));
			json.put("SelectedPhotosJson", new JSONArray(selectedPhotosJson));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public int getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	/** Path of the rendered front image (a local PNG). */
	public String getProductImage() {
		return productImage;
	}

	public String getProductImageBack() {
		return productImageBack;
	}

	public int getQuantity() {
		return quantity;
	}

	/**
	 * ShoppingCart.getTotalPrice multiplies this by the unit price. For example, price 4.5 and
	 * quantity 3 add 13.5 before the discount.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/** Unit price. */
	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	/** [0] is the front design, [1] the back one where there is one. */
	public ArrayList<String> getCustomizeProductStringArray() {
		return customizeProductStringArray;
	}

	public void setCustomizeProductStringArray(ArrayList<String> customizeProductStringArray) {
		this.customizeProductStringArray = customizeProductStringArray;
	}

	public String getProductString() {
		return productString;
	}

	public void setProductString(String productString) {
		this.productString = productString;
	}

	/** May be null. */
	public String getProductVariantString() {
		return productVariantString;
	}

	public void setProductVariantString(String productVariantString) {
		this.productVariantString = productVariantString;
	}

	public int getSelectedColor() {
		return selectedColor;
	}

	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
	}

	public int getSelectedColorType() {
		return selectedColorType;
	}

	public void setSelectedColorType(int selectedColorType) {
		this.selectedColorType = selectedColorType;
	}

	public int getProductType() {
		return productType;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getSelectedPhotosNames() {
		return selectedPhotosNames;
	}

	public void setSelectedPhotosNames(ArrayList<String> selectedPhotosNames) {
		this.selectedPhotosNames = selectedPhotosNames;
	}

	public List<String> getSelectedPhotosJson() {
		return selectedPhotosJson;
	}

	public void setSelectedPhotosJson(ArrayList<String> selectedPhotosJson) {
		this.selectedPhotosJson = selectedPhotosJson;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel holds nothing but toJson's text, so createFromParcel must read it back with
		// the JSON constructor. Any field toJson does not write is not carried.
		dest.writeString(toJson().toString());
	}

	public static final Parcelable.Creator<CartItem> CREATOR = new Parcelable.Creator<CartItem>() {
		@Override
		public CartItem createFromParcel(Parcel in) {
			try {
				// A string that is not valid JSON, or that lacks ProductId, becomes an
				// IllegalStateException, since createFromParcel cannot throw the checked
				// JSONException.
				return new CartItem(new JSONObject(in.readString()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public CartItem[] newArray(int size) {
			return new CartItem[size];
		}
	};
}
