package print.io.beans;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * An image drawn over the photos of a design (a frame or mask).
 */
public class CustomizeProductOverlay {

	public String overlayUrl;
	public ImageView imageView;
	public Bitmap bitmap;

	/**
	 * Only the address is set here; imageView and bitmap start null.
	 */
	public CustomizeProductOverlay(String overlayUrl) {
		this.overlayUrl = overlayUrl;
	}
}
