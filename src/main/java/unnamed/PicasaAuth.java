package unnamed;

import android.app.Activity;
import android.content.Context;

/** Picasa Web Albums sign-in, albums and album photos (GData JSON feeds). */
public class PicasaAuth {

	/** The service's base address; tests and the start example point it at the stand-in server. */
	public static String baseUrl = "https://picasaweb.google.com/data";

	/**
	 * The same key is handed to AuthCallbacks.login below, so getAccessToken, saveToken and login
	 * all use this one preference entry.
	 */
	private static final String TOKEN_KEY = "picasa_access_token";

	/**
	 * Null when no token has been saved or after logout.
	 */
	public static String getAccessToken(Context context) {
		return AppUtils.getPreferences(context).getString(TOKEN_KEY, null);
	}

	/** Keeps the token; null clears it. */
	public static void saveToken(Context context, String token) {
		AppUtils.getPreferences(context).edit().putString(TOKEN_KEY, token).commit();
	}

	public static void login(Activity activity, LoginListener listener) {
		AuthCallbacks.login(activity, baseUrl + "/oauth/authorize", null, TOKEN_KEY, listener);
	}

	public static void logout(Context context) {
		// Logging out only clears the saved token; nothing is sent to the service.
		saveToken(context, null);
	}

	/** Answers {"feed":{"entry":[albums]}}, or a body starting "Token invalid" when the token is refused. */
	public static void loadAlbums(Activity activity, RequestListener listener) {
		// "default" names the signed-in user, whose albums the bearer token selects.
		load(activity, "/feed/api/user/default?alt=json&kind=album", listener);
	}

	/** Answers {"feed":{"entry":[photos]}}, or a body starting "Token invalid". */
	public static void loadAlbumPhotos(Activity activity, String albumId, RequestListener listener) {
		// The album id is encoded, so ids with reserved URL characters still form one path
		// segment.
		load(activity, "/feed/api/user/default/albumid/" + AuthCallbacks.encode(albumId) + "?alt=json&kind=photo&imgmax=d", listener);
	}

	private static void load(Activity activity, String path, RequestListener listener) {
		// Error bodies go through: the callers read "Token invalid" from them.
		AuthCallbacks.get(baseUrl + path, "Bearer " + getAccessToken(activity), true, listener);
	}
}
