package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Photobucket photo; its file address is both the image address and the selection key.
 */
public class PhotobucketPhoto extends SelectablePhoto {

	/**
	 * Width and height are not read and stay 0.
	 */
	public PhotobucketPhoto(JSONObject json) throws JSONException {
		imageUrl = json.getString("url");
		// The full image stands in when thumb is missing.
		thumbnailUrl = json.optString("thumb", imageUrl);
	}

	public String getFileUrl() {
		return imageUrl;
	}
}
