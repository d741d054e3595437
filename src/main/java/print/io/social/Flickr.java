package print.io.social;

import android.app.Activity;
import android.content.Context;

import print.io.PIO;

import unnamed.AppUtils;
import unnamed.AuthCallbacks;
import unnamed.LoginListener;
import unnamed.RequestListener;

/** Flickr sign-in and the signed-in user's photos. */
public class Flickr {

	/** The service's base address; tests and the start example point it at the stand-in server. */
	public static String baseUrl = "https://api.flickr.com/services";

	/**
	 * Key of the stored token: AuthCallbacks.login writes it, and getAccessToken and logout use
	 * the same key.
	 */
	private static final String TOKEN_KEY = "flickr_access_token";

	public static String getAccessToken(Context context) {
		return AppUtils.getPreferences(context).getString(TOKEN_KEY, null);
	}

	public static void login(Activity activity, LoginListener listener) {
		AuthCallbacks.login(activity, baseUrl + "/oauth/authorize", PIO.getFlickrConsumerKey(), TOKEN_KEY, listener);
	}

	public static void logout(Context context) {
		AppUtils.getPreferences(context).edit().remove(TOKEN_KEY).commit();
	}

	/** Answers {"stat":"ok","photos":{"photo":[...]}} with the url_o and url_q sizes. */
	public static void loadPhotos(Activity activity, RequestListener listener) {
		// The token is read when the address is built. With no stored token, encode sends an empty
		// oauth_token. Only a 2xx answer counts as success here.
		AuthCallbacks.get(baseUrl + "/rest/?method=flickr.people.getPhotos&user_id=me&extras=url_o,url_q&per_page=500&format=json&nojsoncallback=1"
				+ "&api_key=" + AuthCallbacks.encode(PIO.getFlickrConsumerKey()) + "&oauth_token=" + AuthCallbacks.encode(getAccessToken(activity)),
				null, false, listener);
	}
}
