package unnamed;

/** Result of a photo-service sign-in; called on the UI thread. */
public interface LoginListener {
	/**
	 * Implementations should return quickly, since the call arrives on the UI thread.
	 */
	void onLoginResult(boolean success, String message);
}
