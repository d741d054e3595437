/*
 * Holds one Facebook album's id, name and cover address, built from plain values or from a JSON
 * object whose cover address sits under picture, then data, then url.
 */
package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook photo album. The id "friends" stands for the friend list.
 */
public class FacebookAlbum {

	private String id;
	private String name;
	private String pictureUrl;

	public FacebookAlbum(String id, String name, String pictureUrl) {
		this.id = id;
		this.name = name;
		this.pictureUrl = pictureUrl;
	}

	public FacebookAlbum(JSONObject json) throws JSONException {
		id = json.getString("id");
		name = json.optString("name");
		JSONObject picture = json.optJSONObject("picture");
		JSONObject data = picture == null ? null : picture.optJSONObject("data");
		// If picture, data or url is missing, pictureUrl stays null rather than empty, since null
		// is the fallback given to optString.
		pictureUrl = data == null ? null : data.optString("url", null);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}
}
