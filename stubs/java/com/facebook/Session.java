// A stand-in for the Facebook SDK's Session: opening it fetches the sign-in address under
// Request.graphUrl, which answers at once with a redirect carrying a token; the token is kept in
// the app's own preferences file "facebook_session" until closeAndClearTokenInformation.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public static class OpenRequest {
		List<String> permissions = new ArrayList<String>();
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static final String REDIRECT_URI = "fbconnect://success";
	private static Session activeSession;

	private final SharedPreferences cache;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private StatusCallback callback;

	public Session(Context context) {
		cache = context.getApplicationContext().getSharedPreferences("facebook_session", Context.MODE_PRIVATE);
		accessToken = cache.getString("access_token", null);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Opens from the kept token, or with allowLoginUI through sign-in; otherwise returns null. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		if (session.accessToken == null && !allowLoginUI)
			return null;
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		callback = request.callback;
		permissions.addAll(request.permissions);
		if (accessToken != null) {
			setState(SessionState.OPENED, null);
			return;
		}
		setState(SessionState.OPENING, null);
		new Thread() {
			@Override
			public void run() {
				String token = null;
				Exception error = null;
				try {
					token = signIn();
				} catch (Exception e) {
					error = e;
				}
				final String newToken = token;
				final Exception exception = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (state != SessionState.OPENING)
							return;
						if (newToken == null) {
							setState(SessionState.CLOSED_LOGIN_FAILED, exception);
							return;
						}
						accessToken = newToken;
						cache.edit().putString("access_token", newToken).commit();
						setState(SessionState.OPENED, null);
					}
				});
			}
		}.start();
	}

	/** The sign-in address answers with a redirect to REDIRECT_URI#access_token=... */
	private String signIn() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(Request.graphUrl + "/oauth/authorize?type=user_agent&redirect_uri="
				+ REDIRECT_URI + "&scope=" + android.text.TextUtils.join(",", permissions)).openConnection();
		connection.setInstanceFollowRedirects(false);
		try {
			String location = connection.getHeaderField("Location");
			if (location == null || !location.startsWith(REDIRECT_URI))
				throw new FacebookException("Sign-in failed (" + connection.getResponseCode() + ")");
			for (String pair : location.substring(location.indexOf('#') + 1).split("&")) {
				if (pair.startsWith("access_token="))
					return URLDecoder.decode(pair.substring(13), "UTF-8");
			}
			throw new FacebookException("Sign-in failed");
		} finally {
			connection.disconnect();
		}
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		if (callback != null) {
			final StatusCallback target = callback;
			handler.post(new Runnable() {
				@Override
				public void run() {
					target.call(Session.this, newState, exception);
				}
			});
		}
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return isOpened() ? accessToken : null;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	/** The stand-in grants asked permissions at once. */
	public void requestNewReadPermissions(NewPermissionsRequest request) {
		if (!isOpened())
			throw new FacebookException("Session is not open");
		permissions.addAll(request.permissions);
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void close() {
		if (!isClosed())
			setState(SessionState.CLOSED, null);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		cache.edit().remove("access_token").commit();
		close();
	}
}
