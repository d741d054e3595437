package unnamed;

import android.widget.RelativeLayout;

public class SwipeAnimator {
	private static final long DURATION_MS = 200;

	// Slides a swiped cart row back over its edit and delete panes.
	public static void animateClose(RelativeLayout row) {
		// x 0 is the row's resting position; the slide back takes 200 ms.
		row.animate().x(0).setDuration(DURATION_MS).start();
	}
}
