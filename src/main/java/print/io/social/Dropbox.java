package print.io.social;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import print.io.PIO;

import unnamed.AppUtils;
import unnamed.AuthCallbacks;
import unnamed.DropboxAuth;
import unnamed.LoginListener;
import unnamed.RequestListener;

/** Dropbox sign-in, folder listings, and the credentials for signed downloads. */
public class Dropbox {

	/**
	 * The service's base address; tests and the start example point it at the stand-in server.
	 * Files and thumbnails come from DropboxItem.contentUrl.
	 */
	public static String baseUrl = "https://api.dropbox.com/1";

	/**
	 * Preference key for the token. It is passed to sign-in, and getAccessToken reads the same
	 * key.
	 */
	private static final String TOKEN_KEY = "dropbox_access_token";

	/**
	 * Null when no token is kept.
	 */
	public static String getAccessToken(Context context) {
		return AppUtils.getPreferences(context).getString(TOKEN_KEY, null);
	}

	public static void login(Activity activity, LoginListener listener) {
		AuthCallbacks.login(activity, baseUrl + "/oauth2/authorize", PIO.getDropboxConsumerKey(), TOKEN_KEY, listener);
	}

	public static void logout(Context context) {
		// Drops only the kept token. commit() writes at once, so the next call signs in again.
		AppUtils.getPreferences(context).edit().remove(TOKEN_KEY).commit();
	}

	/** Lists a folder (null for the root) as metadata JSON with contents[]. */
	public static void loadFolder(Activity activity, String path, RequestListener listener) {
		String encodedPath;
		try {
			// A path-only URI escapes characters not allowed in a path while keeping "/": "/My
			// Photos" becomes "/My%20Photos". toASCIIString escapes non-ASCII as UTF-8.
			encodedPath = new URI(null, null, path == null ? "/" : path, null).toASCIIString();
		} catch (URISyntaxException e) {
			// A path that cannot form a URI falls back to listing the root.
			encodedPath = "/";
		}
		AuthCallbacks.get(baseUrl + "/metadata/auto" + encodedPath + "?list=true",
				new DropboxAuth(getAccessToken(activity)).getAuthorization(), false, listener);
	}

	/**
	 * Hands over the credentials for signed downloads, signing in first when no token is kept.
	 * Blocks while signing in, so it is called from a worker thread; no callback if sign-in fails.
	 */
	public static void authenticate(Context context, DropboxAuth.Callback callback) {
		String token = getAccessToken(context);
		// Signs in only when no token is kept; a kept token is handed over without being checked.
		if (token == null) {
			try {
				token = AuthCallbacks.authorize(context, baseUrl + "/oauth2/authorize", PIO.getDropboxConsumerKey(), TOKEN_KEY).get("access_token");
			} catch (IOException e) {
				e.printStackTrace();
				// On a sign-in error the callback is never called.
				return;
			}
		}
		callback.onAuthenticated(new DropboxAuth(token));
	}
}
