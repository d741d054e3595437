/*
 * Parses one build entry and keeps the source JSON, which toJson returns as the same object.
 * Numeric fields default to 0 and image addresses to null when their keys are absent.
 */
package print.io.beans.productvariants;

import org.json.JSONObject;

/**
 * One entry of a layout: the DESIGN entry gives the print size, background and overlay; every
 * other entry is a photo slot with its box.
 */
public class ProductBuildInfo {

	public enum ProductBuildInfoType {
		DESIGN, IMAGE
	}

	private final JSONObject json;
	private ProductBuildInfoType type;
	private int width, height;
	private int x1, y1, x2, y2;
	private String overlayImageUrl;
	private String backgroundImageUrl;

	public ProductBuildInfo(JSONObject json) {
		this.json = json;
		// The match ignores case, so "design" or "Design" give DESIGN; any other value, including
		// a missing Type, gives IMAGE.
		type = "DESIGN".equalsIgnoreCase(json.optString("Type")) ? ProductBuildInfoType.DESIGN : ProductBuildInfoType.IMAGE;
		width = json.optInt("Width");
		height = json.optInt("Height");
		// The box is kept as two corners; a slot from (10, 20) to (110, 220) spans 100 by 200
		// units.
		x1 = json.optInt("X1");
		y1 = json.optInt("Y1");
		x2 = json.optInt("X2");
		y2 = json.optInt("Y2");
		overlayImageUrl = json.optString("OverlayImageUrl", null);
		backgroundImageUrl = json.optString("BackgroundImageUrl", null);
	}

	public ProductBuildInfoType getType() {
		return type;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getX1() {
		return x1;
	}

	public int getY1() {
		return y1;
	}

	public int getX2() {
		return x2;
	}

	public int getY2() {
		return y2;
	}

	public String getOverlayImageUrl() {
		return overlayImageUrl;
	}

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}

	public JSONObject toJson() {
		return json;
	}
}
