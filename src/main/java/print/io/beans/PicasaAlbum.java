/*
 * Reads one Picasa album entry into its id, title and first thumbnail address.
 */
package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One album entry of a Picasa album feed.
 */
public class PicasaAlbum {

	private String id;
	private String title;
	private String thumbnailUrl;

	public PicasaAlbum(JSONObject json) throws JSONException {
		// The id is the $t text inside gphoto$id; if either is missing, the constructor throws
		// JSONException.
		id = json.getJSONObject("gphoto$id").getString("$t");
		JSONObject titleJson = json.optJSONObject("title");
		// A missing title gives an empty string. The thumbnail may stay null, since thumbnailOf
		// returns null when any level is missing.
		title = titleJson == null ? "" : titleJson.optString("$t");
		thumbnailUrl = PicasaPhoto.thumbnailOf(json);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
}
