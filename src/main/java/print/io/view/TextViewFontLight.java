package print.io.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import print.io.PIO;

/** A TextView in the host's light font; with no light font path set it keeps the default typeface. */
public class TextViewFontLight extends TextView {

	public TextViewFontLight(Context context) {
		super(context);
		applyFont();
	}

	public TextViewFontLight(Context context, AttributeSet attrs) {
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
