package print.io.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import print.io.PIO;

/** A Button in the host's light font; with no light font path set it keeps the default typeface. */
public class ButtonFontLight extends Button {

	public ButtonFontLight(Context context) {
		super(context);
		applyFont();
	}

	public ButtonFontLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
	}

	/**
	 * Runs from both constructors. A null or empty path leaves the inherited typeface.
	 */
	private void applyFont() {
		String path = PIO.getFontPathInAssetsLight();
		if(!TextUtils.isEmpty(path)) {
			setTypeface(PIO.getFont(path));
		}
	}
}
