package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One photo of a Flickr photo list, listed with the original and square-thumbnail addresses.
 */
public class FlickrPhoto extends SelectablePhoto {

	public FlickrPhoto(JSONObject json) throws JSONException {
		// url_o is required, so a photo without an original address throws.
		imageUrl = json.getString("url_o");
		width = json.optInt("width_o");
		height = json.optInt("height_o");
		// The square thumbnail falls back to the original.
		thumbnailUrl = json.optString("url_q", imageUrl);
	}
}
