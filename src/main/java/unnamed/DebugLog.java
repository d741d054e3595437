/*
 * Sends debug and error lines to android.util.Log under the tag "PIO" or a given one;
 * String.valueOf prints a null message as "null".
 */
package unnamed;

import android.util.Log;

public class DebugLog {
	private static final String TAG = "PIO";

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
