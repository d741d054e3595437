package unnamed;

/** Credentials for signed Dropbox requests (file downloads, thumbnails, folder listings). */
public class DropboxAuth {

	/** Receives the credentials; may be called off the UI thread. */
	public interface Callback {
		void onAuthenticated(DropboxAuth auth);
	}

	/**
	 * Fixed at construction; a new token needs a new DropboxAuth, as DropboxAdapter builds on a
	 * change.
	 */
	private final String accessToken;

	public DropboxAuth(String accessToken) {
		this.accessToken = accessToken;
	}

	/** The Authorization header value for a signed request. */
	public String getAuthorization() {
		return "Bearer " + accessToken;
	}
}
