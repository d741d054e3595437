/*
 * Walks a screen's whole view tree from the window's decor view down. It detaches every background
 * drawable from its view and clears every ImageView's drawable.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// Frees the view tree of a finished screen, so its images can be collected at once.
public class ActivityHelper {
	private Activity activity;

	public ActivityHelper(Activity activity) {
		this.activity = activity;
	}

	public void release() {
		if(activity != null && activity.getWindow() != null)
			unbind(activity.getWindow().getDecorView());
		// With the reference dropped, a second call to release does nothing.
		activity = null;
	}

	private static void unbind(View view) {
		Drawable background = view.getBackground();
		// Clearing the callback stops the drawable from keeping a reference to its view.
		if(background != null)
			background.setCallback(null);
		if(view instanceof ImageView)
			((ImageView) view).setImageDrawable(null);
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for(int i = 0; i < group.getChildCount(); i++)
				unbind(group.getChildAt(i));
		}
	}
}
