package unnamed;

import android.content.Context;

// Shows remote images such as the country flag in the side menu.
public class RemoteImageLoader extends ImageLoader {
	public RemoteImageLoader(Context context) {
		super(context);
	}

	/**
	 * Releases through ImageLoader.release, under the name the side menu uses.
	 */
	public void clearCache() {
		release();
	}
}
