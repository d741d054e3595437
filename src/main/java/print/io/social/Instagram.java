package print.io.social;

import android.app.Activity;
import android.content.Context;

import print.io.PIO;

import unnamed.AppUtils;
import unnamed.AuthCallbacks;
import unnamed.LoginListener;

/** Instagram sign-in; the media list is read by ActivityImageUpload through RestClient.asyncGet. */
public class Instagram {

	/** The service's base address; tests and the start example point it at the stand-in server. */
	public static String baseUrl = "https://api.instagram.com";

	/**
	 * Key of the stored token: AuthCallbacks.login writes it under this key, and getAccessToken
	 * and logout use the same key.
	 */
	private static final String TOKEN_KEY = "instagram_access_token";

	public static String getAccessToken(Context context) {
		return AppUtils.getPreferences(context).getString(TOKEN_KEY, null);
	}

	public static void login(Activity activity, LoginListener listener) {
		// This address has no query, so authorize joins its parameters with "?".
		AuthCallbacks.login(activity, baseUrl + "/oauth/authorize/", PIO.getInstagramClientId(), TOKEN_KEY, listener);
	}

	public static void logout(Context context) {
		AppUtils.getPreferences(context).edit().remove(TOKEN_KEY).commit();
	}
}
