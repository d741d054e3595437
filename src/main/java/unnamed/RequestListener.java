package unnamed;

/** Result of a photo-service call; called on the UI thread with the answer's body. */
public interface RequestListener {
	/**
	 * PicasaAuth passes error bodies here too, so callers check the text as well as the flag.
	 */
	void onComplete(boolean networkSuccess, String response);
}
