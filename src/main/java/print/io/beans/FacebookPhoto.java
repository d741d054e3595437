/*
 * Reads one album photo from JSON into the fields that SelectablePhoto exposes.
 */
package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One photo of a Facebook album.
 */
public class FacebookPhoto extends SelectablePhoto {

	public FacebookPhoto(JSONObject json) throws JSONException {
		imageUrl = json.getString("source");
		width = json.optInt("width");
		height = json.optInt("height");
		// Without a picture entry, the full image address also serves as the thumbnail.
		thumbnailUrl = json.optString("picture", imageUrl);
	}
}
