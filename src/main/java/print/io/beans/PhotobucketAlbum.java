/*
 * Reads one Photobucket album's id, name and photo count from JSON. Only id is required; name
 * defaults to empty and the count to 0.
 */
package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotobucketAlbum {

	private String id;
	private String name;
	private int photoCount;

	public PhotobucketAlbum(JSONObject json) throws JSONException {
		id = json.getString("id");
		name = json.optString("name");
		photoCount = json.optInt("photo_count");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getPhotoCount() {
		return photoCount;
	}
}
