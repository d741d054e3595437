package unnamed;

import android.graphics.Bitmap;

public interface BitmapCallback {
	// scale is the sample factor the file was decoded with; bitmap is null when it failed.
	void onBitmapLoaded(Bitmap bitmap, int scale);
}
