package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

import android.net.Uri;

/**
 * A folder or photo of a Dropbox folder listing. A folder's image address is its path.
 */
public class DropboxItem extends SelectablePhoto {

	/** Base address of the Dropbox file and thumbnail downloads. */
	public static String contentUrl = "https://api-content.dropbox.com/1/";

	private boolean dir;
	private String path;

	/**
	 * Fields are taken as given; unlike the JSON constructor, no addresses are derived from path.
	 */
	public DropboxItem(boolean dir, boolean thumbExists, String path, String imageUrl, String thumbnailUrl, int width, int height, boolean selected) {
		this.dir = dir;
		this.path = path;
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.width = width;
		this.height = height;
		setSelected(selected);
	}

	public DropboxItem(JSONObject json) throws JSONException {
		path = json.getString("path");
		// A missing is_dir reads as a file.
		dir = json.optBoolean("is_dir");
		// Folders get no thumbnail address, which stays null.
		if (dir) {
			imageUrl = path;
		} else {
			// '/' is kept so the path segments stay apart, e.g. "/My Photos/a.jpg" becomes
			// "/My%20Photos/a.jpg".
			String encodedPath = Uri.encode(path, "/");
			imageUrl = contentUrl + "files/auto" + encodedPath;
			thumbnailUrl = contentUrl + "thumbnails/auto" + encodedPath + "?size=l";
		}
	}

	public boolean isDir() {
		return dir;
	}

	public String getPath() {
		return path;
	}
}
