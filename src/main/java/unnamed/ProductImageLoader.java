package unnamed;

import android.content.Context;
import android.widget.ImageView;

// Shows product option images in the phone case grid.
public class ProductImageLoader extends ImageLoader {
	/**
	 * Only renames ImageLoader's displayImage and release for the product screens.
	 */
	public ProductImageLoader(Context context) {
		super(context);
	}

	public void loadImage(String url, ImageView imageView, int placeholderRes, int size) {
		displayImage(url, imageView, placeholderRes, size);
	}

	public void clear() {
		release();
	}
}
