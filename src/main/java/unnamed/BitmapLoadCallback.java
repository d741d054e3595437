package unnamed;

import android.graphics.Bitmap;

import print.io.beans.CustomizeProductSubimage;

public abstract class BitmapLoadCallback {
	/**
	 * The subimage whose photo id is passed back with the bitmap.
	 */
	final CustomizeProductSubimage subimage;

	public BitmapLoadCallback(CustomizeProductSubimage subimage) {
		this.subimage = subimage;
	}

	// photoId is the id of the subimage's photo; bitmap is null when the file could not be decoded.
	public abstract void onBitmapLoaded(Bitmap bitmap, int photoId);
}
