package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.GridView;
import android.widget.ListAdapter;

/** A GridView whose cells fade in one after another each time a new adapter is set. */
public class GridViewAnim extends GridView {

	public GridViewAnim(Context context) {
		super(context);
		init();
	}

	public GridViewAnim(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Delays are fractions of the fade's duration, so each column and row starts a tenth of a
		// fade later than the one before.
		setLayoutAnimation(new GridLayoutAnimationController(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in), 0.1f, 0.1f));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// A layout animation plays once per schedule, so every new adapter replays the fade.
		scheduleLayoutAnimation();
	}
}
