// A stand-in for the Facebook SDK's Request: a GET of a graph path with the session's token,
// answered by the server at graphUrl (the stand-in server in tests).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	/** The graph's base address (also used for sign-in); tests point it at the stand-in server. */
	public static String graphUrl = "https://graph.facebook.com";

	private final Session session;
	private final String graphPath;
	private final Callback callback;

	public Request(Session session, String graphPath, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	/** The users of me/friends; an empty list on error. */
	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", new Callback() {
			@Override
			public void onCompleted(Response response) {
				List<GraphUser> users = new ArrayList<GraphUser>();
				JSONArray data = response.getJSONObject() == null ? null : response.getJSONObject().optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++)
					users.add(new GraphUser(data.optJSONObject(i)));
				callback.onCompleted(users, response);
			}
		});
	}

	/** Runs the requests on a worker thread; callbacks come on the UI thread. */
	public static void executeBatchAsync(final Request... requests) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				for (final Request request : requests) {
					final Response response = request.execute();
					if (request.callback != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								request.callback.onCompleted(response);
							}
						});
					}
				}
			}
		}.start();
	}

	private Response execute() {
		if (session == null || !session.isOpened())
			return new Response(null, new FacebookException("Session is not open"));
		try {
			String address = graphUrl + "/" + graphPath + (graphPath.contains("?") ? "&" : "?")
					+ "access_token=" + URLEncoder.encode(session.getAccessToken(), "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try {
				int status = connection.getResponseCode();
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while (in != null && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
				JSONObject json = new JSONObject(out.toString("UTF-8"));
				if (status >= 400)
					return new Response(null, new FacebookException(json.optJSONObject("error") != null ? json.optJSONObject("error").optString("message") : "HTTP " + status));
				return new Response(json, null);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return new Response(null, new FacebookException(e.toString()));
		}
	}
}
