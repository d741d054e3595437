package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Matrix;

public class AppUtils {
	private static final String PREFERENCES_NAME = "print_io";

	// The one preferences file of the SDK.
	public static SharedPreferences getPreferences(Context context) {
		// The Flickr and Instagram sign-in tokens are kept in this file.
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	// Shows a message box with an OK button; title and listener may be null.
	public static void showMessage(Context context, String message, String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener);
		if(title != null)
			builder.setTitle(title);
		// The dialog needs a context that can show windows, such as an Activity.
		builder.show();
	}

	public static void logMatrix(Matrix matrix, String label) {
		DebugLog.log("Matrix", label + ": " + matrix.toShortString());
	}
}
