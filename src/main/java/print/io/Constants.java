package print.io;

import android.os.Environment;

/**
 * The path is built from the external storage directory once, when the class loads.
 */
public class Constants {

	/** Folder that holds the rendered product images of the cart items. */
	public static final String PREF_SAVED_IMAGES_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PIO/saved_images";
}
