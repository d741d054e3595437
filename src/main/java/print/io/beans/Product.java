/*
 * Parses a catalogue product from JSON into its id, name, flags, categories, prices, images and
 * info entries. The source object is kept so that toString returns its text. Only Id is required;
 * other keys fall back to empty, false, null or empty collections. The nested ProductImage and
 * ProductInfo classes each parse their own sub-objects, called from this constructor.
 */
package print.io.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.productvariants.PriceInfo;

/**
 * A product of the feed, kept with the JSON it was read from.
 */
public class Product {

	/**
	 * The same object that was passed in, not a copy. Later changes made to it through another
	 * reference show up in toString.
	 */
	private final JSONObject json;
	private int id;
	private String name;
	private String imageUrl;
	private boolean featured;
	private boolean comingSoon;
	private Category[] categoryArray;
	private PriceInfo priceInfo;
	private PriceInfo retailPrice;
	private ArrayList<ProductImage> productImages = new ArrayList<>();
	private ArrayList<ProductInfo> info = new ArrayList<>();

	public Product(JSONObject json) throws JSONException {
		this.json = json;
		id = json.getInt("Id");
		name = json.optString("Name");
		imageUrl = json.optString("ImageUrl", null);
		featured = json.optBoolean("IsFeatured");
		comingSoon = json.optBoolean("IsComingSoon");
		JSONArray categories = json.optJSONArray("Categories");
		// The array is sized before the loop, so with no Categories key it is empty rather than
		// null. The loop body is never reached while categories is null.
		categoryArray = new Category[categories == null ? 0 : categories.length()];
		for (int i = 0; i < categoryArray.length; i++) {
			JSONObject category = categories.getJSONObject(i);
			// Category is an inner, non-static class, so each instance is created through and tied
			// to this Product.
			categoryArray[i] = new Category(category.optInt("Id"), category.optString("Name"));
		}
		JSONObject price = json.optJSONObject("PriceInfo");
		// priceInfo is never null: a missing PriceInfo key is parsed from an empty object. A
		// missing RetailPrice, in contrast, stays null.
		priceInfo = new PriceInfo(price == null ? new JSONObject() : price);
		JSONObject retail = json.optJSONObject("RetailPrice");
		retailPrice = retail == null ? null : new PriceInfo(retail);
		JSONArray images = json.optJSONArray("Images");
		for (int i = 0; images != null && i < images.length(); i++) {
			productImages.add(new ProductImage(images.getJSONObject(i)));
		}
		JSONArray infoArray = json.optJSONArray("Info");
		for (int i = 0; infoArray != null && i < infoArray.length(); i++) {
			info.add(new ProductInfo(infoArray.getJSONObject(i)));
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The list and tile image. */
	public String getImageUrl() {
		return imageUrl;
	}

	public boolean isFeatured() {
		return featured;
	}

	public boolean isComingSoon() {
		return comingSoon;
	}

	public Category[] getCategoryArray() {
		return categoryArray;
	}

	public PriceInfo getPriceInfo() {
		return priceInfo;
	}

	/** The price before any reduction; null when the product has none. */
	public PriceInfo getRetailPrice() {
		return retailPrice;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it alter this product.
	 */
	public List<ProductImage> getProductImage() {
		return productImages;
	}

	public List<ProductInfo> getInfo() {
		return info;
	}

	@Override
	public String toString() {
		return json.toString();
	}

	public class Category {
		private final int id;
		private final String name;

		public Category(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	public static class ProductImage {
		private String url;
		private ArrayList<String> types = new ArrayList<>();

		ProductImage(JSONObject json) throws JSONException {
			url = json.optString("Url");
			JSONArray array = json.optJSONArray("Types");
			for (int i = 0; array != null && i < array.length(); i++) {
				types.add(array.getString(i));
			}
		}

		public String getUrl() {
			return url;
		}

		/** For example "AppDetails" for the images of the details page. */
		public List<String> getTypes() {
			return types;
		}
	}

	public static class ProductInfo {
		private String contentType;
		private String key;
		private String[] content;

		ProductInfo(JSONObject json) throws JSONException {
			contentType = json.optString("ContentType");
			// Passing null as the fallback makes an absent Key give null rather than an empty
			// string.
			key = json.optString("Key", null);
			JSONArray array = json.optJSONArray("Content");
			// Sized from the array first, so a missing Content key yields an empty array and the
			// loop never reads from a null array.
			content = new String[array == null ? 0 : array.length()];
			for (int i = 0; i < content.length; i++) {
				content[i] = array.getString(i);
			}
		}

		/** "Text" or "List". */
		public String getContentType() {
			return contentType;
		}

		/** May be null. */
		public String getKey() {
			return key;
		}

		public String[] getContent() {
			return content;
		}
	}
}
