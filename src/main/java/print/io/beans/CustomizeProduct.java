/*
 * A design model that round-trips through JSON: the JSONObject constructor reads the keys that
 * toJson writes, so a design saved as a string is rebuilt by the String constructor. Width and
 * Height are required; every other key is optional and has a default. The subimage and overlay
 * lists are handed out directly, so screens edit a design in place and then serialize it again.
 */
package print.io.beans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.productvariants.ProductBuildInfo;

/**
 * A design: print size, base image, photo slots and overlays, kept as JSON between screens and
 * in the cart.
 */
public class CustomizeProduct {

	private String id;
	private int printWidth;
	private int printHeight;
	private String backgroundUrl;
	private float globalScale;
	private ProductBuildInfo productInfoImage;
	private ProductBuildInfo productInfoDesign;
	private ArrayList<CustomizeProductSubimage> subimages = new ArrayList<>();
	private ArrayList<CustomizeProductOverlay> overlays = new ArrayList<>();

	public CustomizeProduct(String id, int printWidth, int printHeight, String backgroundUrl, ProductBuildInfo productInfoImage, ProductBuildInfo productInfoDesign) {
		this.id = id;
		this.printWidth = printWidth;
		this.printHeight = printHeight;
		this.backgroundUrl = backgroundUrl;
		this.productInfoImage = productInfoImage;
		this.productInfoDesign = productInfoDesign;
	}

	/**
	 * Throws JSONException when the text is not a JSON object or lacks Width or Height.
	 */
	public CustomizeProduct(String json) throws JSONException {
		this(new JSONObject(json));
	}

	public CustomizeProduct(JSONObject json) throws JSONException {
		id = json.optString("Id");
		printWidth = json.getInt("Width");
		printHeight = json.getInt("Height");
		backgroundUrl = json.optString("BackgroundUrl", null);
		// A missing scale reads as 0.
		globalScale = (float) json.optDouble("GlobalScale", 0);
		JSONObject info = json.optJSONObject("ImageInfo");
		productInfoImage = info == null ? null : new ProductBuildInfo(info);
		info = json.optJSONObject("DesignInfo");
		productInfoDesign = info == null ? null : new ProductBuildInfo(info);
		JSONArray array = json.optJSONArray("Subimages");
		// The null test sits in the loop condition, so an absent array just leaves the list empty.
		for (int i = 0; array != null && i < array.length(); i++) {
			subimages.add(new CustomizeProductSubimage(array.getJSONObject(i)));
		}
		array = json.optJSONArray("Overlays");
		for (int i = 0; array != null && i < array.length(); i++) {
			// A JSON null entry becomes an overlay with a null URL. toJson writes it back as
			// JSONObject.NULL, so every entry keeps its position.
			overlays.add(new CustomizeProductOverlay(array.isNull(i) ? null : array.getString(i)));
		}
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("Id", id);
			json.put("Width", printWidth);
			json.put("Height", printHeight);
			// A null backgroundUrl makes put drop the key. On reading, optString's null fallback
			// restores null.
			json.put("BackgroundUrl", backgroundUrl);
			json.put("GlobalScale", globalScale);
			if (productInfoImage != null) {
				json.put("ImageInfo", productInfoImage.toJson());
			}
			if (productInfoDesign != null) {
				json.put("DesignInfo", productInfoDesign.toJson());
			}
			JSONArray array = new JSONArray();
			for (CustomizeProductSubimage subimage : subimages) {
				array.put(subimage.toJson());
			}
			json.put("Subimages", array);
			array = new JSONArray();
			for (CustomizeProductOverlay overlay : overlays) {
				array.put(overlay.overlayUrl == null ? JSONObject.NULL : overlay.overlayUrl);
			}
			json.put("Overlays", array);
		} catch (JSONException e) {
			// On failure, the object filled so far is still returned.
			e.printStackTrace();
		}
		return json;
	}

	public ArrayList<CustomizeProductSubimage> getSubimages() {
		return subimages;
	}

	public ArrayList<CustomizeProductOverlay> getOverlays() {
		return overlays;
	}

	public int getPrintWidth() {
		return printWidth;
	}

	public int getPrintHeight() {
		return printHeight;
	}

	public float getGlobalScale() {
		return globalScale;
	}

	public void setGlobalScale(float globalScale) {
		this.globalScale = globalScale;
	}

	/** The base image of the design, which the view recolours. */
	public String getBackgroundUrl() {
		return backgroundUrl;
	}

	/** The photo-slot build entry of the layout. */
	public ProductBuildInfo getProductInfoImage() {
		return productInfoImage;
	}

	/** The DESIGN build entry of the layout. */
	public ProductBuildInfo getProductInfoDesign() {
		return productInfoDesign;
	}
}
