/*
 * Wraps the Facebook SDK session to sign in and to fetch albums and photos with Graph requests.
 * Results replace the public static lists albums and photos, and then the listener gets the raw
 * answer as text. Only one load answer is wanted at a time: each load stores its listener in
 * pendingListener, and an answer whose listener is no longer the stored one is dropped, as is
 * every answer after deregisterCallback. login and loadAlbums open a session first when none is
 * open, while loadPhotos uses the active session as it is.
 */
package unnamed;

import android.app.Activity;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.FacebookAlbum;
import print.io.beans.FacebookPhoto;

/** Facebook albums and album photos of the active session, kept in the static lists. */
public class FacebookHelper {

	/**
	 * Set while login waits for a new session, and cleared once that session is opened or closed.
	 */
	public static boolean pendingPublishReauthorization;
	public static ArrayList<FacebookAlbum> albums = new ArrayList<>();
	public static ArrayList<FacebookPhoto> photos = new ArrayList<>();

	/** The listener whose answer is still wanted; deregisterCallback drops it. */
	private static RequestListener pendingListener;

	/** Signs in when no session is open, then reports the user's id. */
	public static void login(Activity activity, UiLifecycleHelper uiHelper, Session session, final LoginListener listener) {
		if (session != null && session.isOpened()) {
			requestMe(session, listener);
			return;
		}
		pendingPublishReauthorization = true;
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
			// The status callback may fire for many states. Only the first opened or closed state
			// reports, and states in between are ignored.
			private boolean done;

			@Override
			public void call(Session openedSession, SessionState state, Exception exception) {
				if (done || !(openedSession.isOpened() || openedSession.isClosed()))
					return;
				done = true;
				pendingPublishReauthorization = false;
				if (openedSession.isOpened())
					requestMe(openedSession, listener);
				else
					listener.onLoginResult(false, exception == null ? null : exception.getMessage());
			}
		});
	}

	private static void requestMe(Session session, final LoginListener listener) {
		Request.executeBatchAsync(Request.newGraphPathRequest(session, "me", new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getJSONObject() != null)
					listener.onLoginResult(true, response.getJSONObject().optString("id"));
				else
					listener.onLoginResult(false, response.getError().getMessage());
			}
		}));
	}

	/** Fills albums with the albums of "me" or a friend's id, signing in first if needed. */
	public static void loadAlbums(Activity activity, final String userId, final RequestListener listener) {
		pendingListener = listener;
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			requestAlbums(session, userId, listener);
			return;
		}
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
			private boolean done;

			@Override
			public void call(Session openedSession, SessionState state, Exception exception) {
				if (done || !(openedSession.isOpened() || openedSession.isClosed()))
					return;
				done = true;
				if (openedSession.isOpened())
					requestAlbums(openedSession, userId, listener);
				else if (pendingListener == listener) {
					pendingListener = null;
					listener.onComplete(false, exception == null ? null : exception.getMessage());
				}
			}
		});
	}

	private static void requestAlbums(Session session, String userId, final RequestListener listener) {
		// userId is "me" or a friend's id, so the path is for example
		// "me/albums?fields=id,name,count,picture".
		Request.executeBatchAsync(Request.newGraphPathRequest(session, userId + "/albums?fields=id,name,count,picture", new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (pendingListener != listener)
					return;
				pendingListener = null;
				ArrayList<FacebookAlbum> list = new ArrayList<>();
				try {
					JSONArray data = data(response);
					for (int i = 0; i < data.length(); i++)
						list.add(new FacebookAlbum(data.getJSONObject(i)));
				} catch (JSONException e) {
					// pendingListener is already cleared, so this failure ends the request, and
					// albums keeps its previous list.
					listener.onComplete(false, e.getMessage());
					return;
				}
				// The list is swapped only after every entry parsed, so readers never see a
				// half-filled list.
				albums = list;
				listener.onComplete(true, response.getJSONObject().toString());
			}
		}));
	}

	/** Fills photos with an album's photos. */
	public static void loadPhotos(Activity activity, String albumId, final RequestListener listener) {
		pendingListener = listener;
		// One answer holds at most 500 photos, and paging links in the answer are not read.
		Request.executeBatchAsync(Request.newGraphPathRequest(Session.getActiveSession(), albumId + "/photos?fields=id,source,width,height,picture&limit=500", new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (pendingListener != listener)
					return;
				pendingListener = null;
				ArrayList<FacebookPhoto> list = new ArrayList<>();
				try {
					JSONArray data = data(response);
					for (int i = 0; i < data.length(); i++)
						list.add(new FacebookPhoto(data.getJSONObject(i)));
				} catch (JSONException e) {
					listener.onComplete(false, e.getMessage());
					return;
				}
				photos = list;
				listener.onComplete(true, response.getJSONObject().toString());
			}
		}));
	}

	/** The data[] of a graph answer; throws on an error answer. */
	private static JSONArray data(Response response) throws JSONException {
		JSONObject json = response.getJSONObject();
		// A null JSON body marks an error answer. Its message is turned into a JSONException, so
		// both callers handle it in their one catch block.
		if (json == null)
			throw new JSONException(response.getError().getMessage());
		return json.getJSONArray("data");
	}

	/** Answers still on their way are dropped. */
	public static void deregisterCallback() {
		// Later answers, including session failures in loadAlbums, then find no matching listener
		// and call nothing.
		pendingListener = null;
	}
}
