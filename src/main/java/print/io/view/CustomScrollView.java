/*
 * Extends the platform scroll view so that one registered listener hears each change of scroll
 * offset, after the base class has handled it. The listener is optional and can be replaced, and
 * passing null to the setter stops the reports.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that reports its scroll changes to a listener. */
public class CustomScrollView extends ScrollView {

	public interface ScrollViewChangedListener {
		void onScrollChanged(int x_new, int y_new, int x_old, int y_old);
	}

	private ScrollViewChangedListener scrollViewChangedListener;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewChangedListener(ScrollViewChangedListener listener) {
		this.scrollViewChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(scrollViewChangedListener != null) {
			// The arguments pass in the base class order: new left, new top, old left, old top.
			scrollViewChangedListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
