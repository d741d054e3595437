package unnamed;

import android.content.Context;

// Shows photo thumbnails in the editors' photo strip.
public class ThumbnailLoader extends ImageLoader {
	/**
	 * Adds nothing to ImageLoader; only the name the editors use.
	 */
	public ThumbnailLoader(Context context) {
		super(context);
	}
}
