/*
 * Reads an Instagram media item, taking its standard-resolution image and size; a missing images
 * or standard_resolution object throws JSONException.
 */
package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One media item of an Instagram feed.
 */
public class InstagramPhoto extends SelectablePhoto {

	public InstagramPhoto(JSONObject json) throws JSONException {
		JSONObject images = json.getJSONObject("images");
		JSONObject standard = images.getJSONObject("standard_resolution");
		imageUrl = standard.getString("url");
		width = standard.optInt("width");
		height = standard.optInt("height");
		JSONObject thumbnail = images.optJSONObject("thumbnail");
		// Falls back to the full image address when the thumbnail object or its url is absent.
		thumbnailUrl = thumbnail == null ? imageUrl : thumbnail.optString("url", imageUrl);
	}
}
