/*
 * Talks to the Photobucket API from background threads. login runs the authorize flow and stores
 * the username, and the load methods send a bearer-token GET, unwrap the content object and parse
 * albums or media into beans. The token and username come from the app preferences, falling back
 * to values set on PIO, and logout clears both. A missing token or username, a non-200 answer, a
 * non-OK status or bad JSON each end as a failed call with an empty list.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.PIO;
import print.io.beans.PhotobucketAlbum;
import print.io.beans.PhotobucketPhoto;

/** Photobucket sign-in, albums and pages of album photos. Listeners are called on a worker thread. */
public class PhotobucketAuth {

	public interface AlbumsListener {
		void onAlbumsLoaded(boolean success, int status, ArrayList<PhotobucketAlbum> albums);
	}

	public interface PhotosListener {
		void onPhotosLoaded(boolean success, int status, ArrayList<PhotobucketPhoto> photos);
	}

	private static final String DEFAULT_API_URL = "https://api.photobucket.com";
	private static final String TOKEN_KEY = "photobucket_access_token";
	private static final String USERNAME_KEY = "photobucket_username";

	/** PIO.setPhotobucketBaseApiUrl, else the public address. */
	private static String apiUrl() {
		return PIO.getPhotobucketBaseApiUrl() != null ? PIO.getPhotobucketBaseApiUrl() : DEFAULT_API_URL;
	}

	/** The token of the last sign-in, else the one the host app set. */
	public static String getAccessToken(Context context) {
		return AppUtils.getPreferences(context).getString(TOKEN_KEY, PIO.getPhotobucketAccessToken());
	}

	private static String getUsername(Context context) {
		return AppUtils.getPreferences(context).getString(USERNAME_KEY, PIO.getPhotobucketUsername());
	}

	public static void login(final Activity activity, final PhotobucketLogin.LoginListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Blocks this worker thread until the authorize flow returns; the username
					// from its parameters is saved so that the album path can be built later.
					Map<String, String> params = AuthCallbacks.authorize(activity, apiUrl() + "/oauth/authorize", PIO.getPhotobucketClientId(), TOKEN_KEY);
					AppUtils.getPreferences(activity).edit().putString(USERNAME_KEY, params.get("username")).commit();
					listener.onLogin(true, null);
				} catch (IOException e) {
					// An exception without a message still gives the listener a text to show.
					listener.onLogin(false, e.getMessage() == null ? "Sign-in failed" : e.getMessage());
				}
			}
		}.start();
	}

	public static void logout(Context context) {
		AppUtils.getPreferences(context).edit().remove(TOKEN_KEY).remove(USERNAME_KEY).commit();
		// Also clears the host-set token; otherwise getAccessToken would fall back to it after
		// sign-out.
		PIO.setPhotobucketAccessToken(null);
	}

	/** Status -1 means no answer or no sign-in, 401 a refused token; the list is never null. */
	public static void loadAlbums(final Activity activity, final AlbumsListener listener) {
		new Thread() {
			@Override
			public void run() {
				ArrayList<PhotobucketAlbum> albums = new ArrayList<>();
				String username = getUsername(activity);
				// With no stored username the path is null, so load answers -1 and the listener
				// gets an empty, failed result.
				AuthCallbacks.Reply reply = load(activity, username == null ? null : "/user/" + AuthCallbacks.encode(username) + "/albums");
				boolean success = false;
				try {
					JSONArray albumsJson = content(reply).getJSONArray("albums");
					for (int i = 0; i < albumsJson.length(); i++)
						albums.add(new PhotobucketAlbum(albumsJson.getJSONObject(i)));
					success = true;
				} catch (JSONException e) {
					// A parse error partway through leaves no half-filled list behind.
					albums.clear();
				}
				listener.onAlbumsLoaded(success, reply.status, albums);
			}
		}.start();
	}

	/** One page of an album's photos, pageSize long from offset; an empty page is the end. */
	public static void loadAlbumPhotos(final Activity activity, final String albumId, final int pageSize, final int offset, final PhotosListener listener) {
		new Thread() {
			@Override
			public void run() {
				ArrayList<PhotobucketPhoto> photos = new ArrayList<>();
				// E.g. a pageSize of 20 and an offset of 40 request
				// "/album/<id>/media?limit=20&offset=40", the third page.
				AuthCallbacks.Reply reply = load(activity, "/album/" + AuthCallbacks.encode(albumId) + "/media?limit=" + pageSize + "&offset=" + offset);
				boolean success = false;
				try {
					JSONArray mediaJson = content(reply).getJSONArray("media");
					for (int i = 0; i < mediaJson.length(); i++)
						photos.add(new PhotobucketPhoto(mediaJson.getJSONObject(i)));
					success = true;
				} catch (JSONException e) {
					photos.clear();
				}
				listener.onPhotosLoaded(success, reply.status, photos);
			}
		}.start();
	}

	/** A signed GET; without a token (or path) it answers -1 so that the caller signs in. */
	private static AuthCallbacks.Reply load(Context context, String path) {
		String token = getAccessToken(context);
		if (token == null || path == null)
			return new AuthCallbacks.Reply(-1, null);
		return AuthCallbacks.get(apiUrl() + path, "Bearer " + token);
	}

	/** The "content" of an answer {"status":"OK","content":{...}}. */
	private static JSONObject content(AuthCallbacks.Reply reply) throws JSONException {
		// Turns each failed reply into a JSONException, so callers handle every failure in one
		// catch; a status of -1 from load also ends up here.
		if (reply.status != 200 || reply.body == null)
			throw new JSONException("status " + reply.status);
		JSONObject json = new JSONObject(reply.body);
		if (!"OK".equals(json.optString("status")))
			throw new JSONException(json.optString("message"));
		return json.getJSONObject("content");
	}
}
