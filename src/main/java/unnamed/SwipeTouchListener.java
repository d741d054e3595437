package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import print.io.ActivityShoppingCart;

// Drags a cart row sideways to uncover its edit and delete panes; a tap previews the item.
public class SwipeTouchListener implements View.OnTouchListener {
	private final ActivityShoppingCart activity;
	private final int position;
	private final int touchSlop;
	private float downX;
	private float downY;
	private float lastX;
	private boolean swiping;

	public SwipeTouchListener(ActivityShoppingCart activity, int position) {
		this.activity = activity;
		this.position = position;
		// The slop is in pixels for this display.
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getRawX();
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only horizontal distance drives the swipe; downY serves only to tell a swipe from a
			// vertical scroll.
			downX = lastX = x;
			downY = event.getRawY();
			swiping = false;
			// Consuming the down event is what makes the later moves arrive here.
			return true;
		case MotionEvent.ACTION_MOVE:
			// A swipe needs more than the slop horizontally and more horizontal than vertical
			// travel; anything else is left to the list.
			if(!swiping && Math.abs(x - downX) > touchSlop && Math.abs(x - downX) > Math.abs(event.getRawY() - downY)) {
				// From here on the list must not take the gesture for a scroll.
				swiping = true;
				// Restarting from here means the row does not jump by the slop distance already
				// moved.
				lastX = x;
				activity.setInterceptTouchDisallowed(true);
			}
			if(swiping) {
				// The delta is positive leftward: a move from 300 to 280 passes 20.
				activity.swipeItem(lastX - x, position);
				lastX = x;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if(swiping)
				activity.toggleSwipe(position);
			else if(activity.swipeOpen && activity.swipedPosition == position) {
				// A tap on the open row closes it.
				v.setX(0);
				activity.toggleSwipe(position);
			}
			else
				activity.onClickEditItem(position, true);
			// Every release gives interception back to the list, whether or not a swipe happened.
			activity.setInterceptTouchDisallowed(false);
			swiping = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if(swiping)
				activity.toggleSwipe(position);
			activity.setInterceptTouchDisallowed(false);
			swiping = false;
			return true;
		}
		// Other actions are not consumed.
		return false;
	}
}
