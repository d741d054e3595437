package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** Sign-in and list calls shared by the photo-service classes. */
public class AuthCallbacks {

	/** The address a service's authorize page sends the user back to, with the token in its fragment or query. */
	public static final String REDIRECT_URI = "printio://auth-callback";

	/**
	 * The handler is bound to the main looper, so posted work runs on the UI thread whichever
	 * thread posts it.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/** Status (-1 when no answer came) and body of a GET. */
	public static class Reply {
		public final int status;
		public final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	public static void runOnUiThread(Runnable runnable) {
		uiHandler.post(runnable);
	}

	public static String encode(String value) {
		try {
			// UTF-8 is always present, so the catch is not reached. A null value is sent as an
			// empty string.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Opens a service's authorize address, reads the parameters it sends to REDIRECT_URI and keeps
	 * their access_token under tokenKey. Blocks, so it runs on a worker thread.
	 */
	public static Map<String, String> authorize(Context context, String authorizeAddress, String clientId, String tokenKey) throws IOException {
		// Parameters are appended with "&" when the address already has a query. For example,
		// ".../authorize/" becomes ".../authorize/?client_id=...".
		String address = authorizeAddress + (authorizeAddress.contains("?") ? "&" : "?") + "client_id=" + encode(clientId)
				+ "&redirect_uri=" + encode(REDIRECT_URI) + "&response_type=token";
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		// Redirects are not followed, so the Location header pointing at REDIRECT_URI can be read
		// here.
		connection.setInstanceFollowRedirects(false);
		Map<String, String> params = new HashMap<>();
		try {
			String location = connection.getHeaderField("Location");
			if(location == null || !location.startsWith(REDIRECT_URI))
				throw new IOException("Sign-in failed (" + connection.getResponseCode() + ")");
			for (String pair : location.substring(REDIRECT_URI.length()).replaceFirst("^[?#]", "").split("[&#]")) {
				int eq = pair.indexOf('=');
				// Pairs with no "=" or no name are skipped.
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		} finally {
			connection.disconnect();
		}
		String token = params.get("access_token");
		if (token == null)
			throw new IOException(params.containsKey("error_description") ? params.get("error_description") : "Sign-in failed");
		// commit writes before the listener is called, so getAccessToken sees the new token in the
		// callback.
		AppUtils.getPreferences(context).edit().putString(tokenKey, token).commit();
		return params;
	}

	/** Signs in on a worker thread and reports on the UI thread. */
	public static void login(final Context context, final String authorizeAddress, final String clientId, final String tokenKey, final LoginListener listener) {
		new Thread() {
			@Override
			public void run() {
				String message = null;
				try {
					authorize(context, authorizeAddress, clientId, tokenKey);
				} catch (IOException e) {
					// An exception with no message still gives a non-null error, so success is
					// exactly error == null.
					message = e.getMessage() == null ? "Sign-in failed" : e.getMessage();
				}
				final String error = message;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onLoginResult(error == null, error);
					}
				});
			}
		}.start();
	}

	/** A blocking GET; authorization is the Authorization header's value, or null. */
	public static Reply get(String address, String authorization) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			if (authorization != null)
				connection.setRequestProperty("Authorization", authorization);
			try {
				int status = connection.getResponseCode();
				// getInputStream throws for 4xx and 5xx answers, so the error stream is read
				// instead. It may be null, which gives an empty body.
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (in != null) {
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) != -1)
						out.write(buffer, 0, count);
					in.close();
				}
				// The body is read as UTF-8 whatever charset the answer names.
				return new Reply(status, out.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// -1 with a null body marks that no answer came.
			return new Reply(-1, null);
		}
	}

	/**
	 * GETs on a worker thread and hands the body to the listener on the UI thread. Success means a
	 * 2xx answer, or with errorBodies any answer at all (the caller reads the error text).
	 */
	public static void get(final String address, final String authorization, final boolean errorBodies, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				final Reply reply = get(address, authorization);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// For example, 204 is a success and 304 is not. With errorBodies, only -1
						// fails.
						listener.onComplete(errorBodies ? reply.status != -1 : reply.status / 100 == 2, reply.body);
					}
				});
			}
		}.start();
	}
}
