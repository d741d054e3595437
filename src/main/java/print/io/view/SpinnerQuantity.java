package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * The cart's quantity spinner. It holds its own entries: position 0 is "Remove", position n is
 * quantity n. It tells its listener when the drop-down is opened.
 */
public class SpinnerQuantity extends Spinner {

	public interface OnSpinnerOpenListener {
		void onSpinnerOpen(View v);
	}

	private static final int MAX_QUANTITY = 99;

	private OnSpinnerOpenListener spinnerOpenListener;

	public SpinnerQuantity(Context context) {
		super(context);
		init();
	}

	public SpinnerQuantity(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// One entry for "Remove" plus quantities 1 to 99, so a position equals its quantity.
		String[] entries = new String[MAX_QUANTITY + 1];
		entries[0] = "Remove";
		for(int i = 1; i <= MAX_QUANTITY; i++) {
			entries[i] = String.valueOf(i);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, entries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	public void setSpinnerOpenListener(OnSpinnerOpenListener listener) {
		this.spinnerOpenListener = listener;
	}

	@Override
	public boolean performClick() {
		// Runs before the base class opens the drop-down, so the listener acts before the list
		// shows.
		if(spinnerOpenListener != null) {
			spinnerOpenListener.onSpinnerOpen(this);
		}
		return super.performClick();
	}
}
