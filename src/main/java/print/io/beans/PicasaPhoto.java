/*
 * Reads a Picasa photo entry. content.src is required. Width and height come from the $t of
 * gphoto$width and gphoto$height, or 0 when those are missing. The thumbnail lookup is shared with
 * PicasaAlbum through thumbnailOf.
 */
package print.io.beans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One photo entry of a Picasa album feed.
 */
public class PicasaPhoto extends SelectablePhoto {

	public PicasaPhoto(JSONObject json) throws JSONException {
		imageUrl = json.getJSONObject("content").getString("src");
		JSONObject widthJson = json.optJSONObject("gphoto$width");
		width = widthJson == null ? 0 : widthJson.optInt("$t");
		JSONObject heightJson = json.optJSONObject("gphoto$height");
		height = heightJson == null ? 0 : heightJson.optInt("$t");
		thumbnailUrl = thumbnailOf(json);
		// thumbnailOf returns null on any missing level, so the full image address stands in.
		if (thumbnailUrl == null) {
			thumbnailUrl = imageUrl;
		}
	}

	/** The first media$group thumbnail of a feed entry, or null. */
	static String thumbnailOf(JSONObject entry) {
		JSONObject group = entry.optJSONObject("media$group");
		JSONArray thumbnails = group == null ? null : group.optJSONArray("media$thumbnail");
		// optJSONObject(0) gives null for an empty array, so no index error is thrown and the
		// result is null.
		JSONObject first = thumbnails == null ? null : thumbnails.optJSONObject(0);
		return first == null ? null : first.optString("url", null);
	}
}
