package unnamed;

/**
 * Only holds the listener type; it has no state.
 */
public class PhotobucketLogin {

	/** Result of a Photobucket sign-in; may be called off the UI thread. */
	public interface LoginListener {
		void onLogin(boolean success, String message);
	}
}
