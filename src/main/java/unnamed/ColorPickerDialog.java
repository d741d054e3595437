/*
 * Builds the dialog's layout in code: a palette that takes the spare height, a 48dp preview strip
 * and two buttons of equal width. Each touch on the palette clamps the point into the view,
 * computes its colour with colorAt, stores it as the selected colour and paints the preview. OK
 * passes the stored colour to the listener and leaves the dialog open, while Cancel dismisses it
 * without reporting. Until the palette is touched, the selected colour is the initial one.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

// A colour grid (hue across, white at the top to black at the bottom), a preview of the chosen
// colour and OK/Cancel. OK reports the colour; the caller dismisses the dialog.
public class ColorPickerDialog extends Dialog {
	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	/**
	 * Seven stops with red at both ends, so the horizontal gradient crosses the whole hue circle
	 * once, evenly spaced because no positions are given.
	 */
	private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };

	private int selectedColor;
	private final View preview;

	public ColorPickerDialog(Context context, final OnColorSelectedListener listener, int initialColor) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		selectedColor = initialColor;
		float density = context.getResources().getDisplayMetrics().density;
		// 12dp in pixels, used as the padding and as the preview's top margin.
		int pad = (int) (12 * density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		root.setBackgroundColor(Color.WHITE);
		// Height 0 with weight 1 gives the palette whatever the preview and buttons leave.
		root.addView(new PaletteView(context), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		preview = new View(context);
		preview.setBackgroundColor(initialColor);
		LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density));
		previewParams.topMargin = pad;
		root.addView(preview, previewParams);

		LinearLayout buttons = new LinearLayout(context);
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onColorSelected(selectedColor);
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	// The colour drawn at (x, y): a full hue, blended toward white above the middle and toward
	// black below it, as the two gradients of PaletteView draw it.
	private static int colorAt(float x, float y, int width, int height) {
		// Clamping to 0..1 makes points on or past an edge pick the edge colour.
		float fx = Math.max(0, Math.min(1, x / width));
		float fy = Math.max(0, Math.min(1, y / height));
		// For example, x at a third of the width gives hue 120, pure green, matching the green
		// stop in HUES.
		int hue = Color.HSVToColor(new float[] { fx * 360f, 1f, 1f });
		int target = fy < 0.5f ? 255 : 0;
		// For example, fy 0.25 gives amount 0.5 toward white, so pure red becomes (255, 128, 128);
		// fy 0.5 gives amount 0, the pure hue.
		float amount = fy < 0.5f ? 1 - 2 * fy : 2 * fy - 1;
		return Color.rgb(blend(Color.red(hue), target, amount), blend(Color.green(hue), target, amount), blend(Color.blue(hue), target, amount));
	}

	private static int blend(int from, int to, float amount) {
		// Linear interpolation rounded to the nearest channel value; amount 0 keeps from and
		// amount 1 gives to.
		return Math.round(from + (to - from) * amount);
	}

	private class PaletteView extends View {
		private final Paint huePaint = new Paint();
		private final Paint shadePaint = new Paint();
		private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * -1 means nothing has been touched yet, so onDraw draws no marker.
		 */
		private float markX = -1;
		private float markY = -1;

		PaletteView(Context context) {
			super(context);
			markPaint.setStyle(Paint.Style.STROKE);
			markPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
			markPaint.setColor(Color.DKGRAY);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The shaders span the view's size, so they are rebuilt on each size change.
			huePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
			// Two stops meet at 0.5: white fades from opaque to clear over the top half, and black
			// from clear to opaque over the bottom half, as colorAt mirrors.
			shadePaint.setShader(new LinearGradient(0, 0, 0, h, new int[] { 0xFFFFFFFF, 0x00FFFFFF, 0x00000000, 0xFF000000 },
					new float[] { 0f, 0.5f, 0.5f, 1f }, Shader.TileMode.CLAMP));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), huePaint);
			canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
			// A marker is drawn only once a touch has set a point.
			if(markX >= 0)
				canvas.drawCircle(markX, markY, getResources().getDisplayMetrics().density * 10, markPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// With no size yet, colorAt would divide by zero, so the touch is refused.
			if(getWidth() == 0 || getHeight() == 0)
				return false;
			// Down, move and up events all update the choice, so dragging tracks the finger.
			markX = Math.max(0, Math.min(getWidth(), event.getX()));
			markY = Math.max(0, Math.min(getHeight(), event.getY()));
			selectedColor = colorAt(markX, markY, getWidth(), getHeight());
			preview.setBackgroundColor(selectedColor);
			invalidate();
			return true;
		}
	}
}
