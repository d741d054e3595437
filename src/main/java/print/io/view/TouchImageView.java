package print.io.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import print.io.beans.CustomizeProductSubimage;

/**
 * The crop editor for one slot. It shows the slot's full photo under a frame the size of the
 * slot's preview bitmap (scaled to fit the view) and lets the user pan, pinch-zoom and rotate it.
 * The edit works on a copy of the subimage's matrix (full photo -> preview pixels); only
 * getCroppedBitmap() writes the matrix and a new preview bitmap back into the subimage.
 */
public class TouchImageView extends ImageView {

	private CustomizeProductSubimage subimage;
	private final Matrix editMatrix = new Matrix();
	private final Matrix loadedMatrix = new Matrix();
	// When set, the product shows a colour behind the photo, so the photo may leave gaps in the slot.
	private boolean showBackground;
	private int backgroundColor;

	private float slotWidth;
	private float slotHeight;
	// Slot frame in view coordinates: preview pixel p is shown at frameLeft + p * frameScale.
	private float frameScale;
	private float frameLeft;
	private float frameTop;

	private final ScaleGestureDetector scaleDetector;
	private float lastX;
	private float lastY;

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint shadePaint = new Paint();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint();

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Translicent black for the area outside the slot.
		shadePaint.setColor(0x99000000);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		// A 2 dp outline, scaled by screen density.
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float f = detector.getScaleFactor();
				// The focus point is turned from view pixels into preview pixels, the space
				// editMatrix maps into, so the zoom stays centred under the fingers.
				editMatrix.postScale(f, f, (detector.getFocusX() - frameLeft) / frameScale, (detector.getFocusY() - frameTop) / frameScale);
				return true;
			}
		});
	}

	/**
	 * Opens the editor on a slot. The slot size is that of its preview bitmap, which the matrix
	 * already maps to (so globalScale is not needed here). When showBackground is set, the
	 * colour is drawn behind the photo and the photo need not cover the slot.
	 */
	public void loadSubimage(CustomizeProductSubimage subimage, float globalScale, boolean showBackground, int backgroundColor) {
		this.subimage = subimage;
		this.showBackground = showBackground;
		this.backgroundColor = backgroundColor;
		// The slot takes its size from the preview bitmap, so subimage.bitmap must be set before
		// loading.
		slotWidth = subimage.bitmap.getWidth();
		slotHeight = subimage.bitmap.getHeight();
		// With no stored matrix, the photo starts unscaled at the slot's top-left corner.
		if(subimage.matrix != null) {
			loadedMatrix.set(subimage.matrix);
		} else {
			loadedMatrix.reset();
		}
		// The edit works on a copy, so cancelEdit can return to loadedMatrix.
		editMatrix.set(loadedMatrix);
		invalidate();
	}

	/** Drops the edit: back to the crop held when the subimage was loaded (or last saved). */
	public void cancelEdit() {
		editMatrix.set(loadedMatrix);
		invalidate();
	}

	/** Turns the photo a quarter turn clockwise about the slot centre. */
	public void rotate() {
		if(subimage == null)
			return;
		// A quarter turn swaps the photo's width and height, so fit runs again to keep the slot
		// covered.
		editMatrix.postRotate(90, slotWidth / 2, slotHeight / 2);
		fit();
		invalidate();
	}

	/** Writes the edited matrix and a new preview bitmap into the loaded subimage and returns the bitmap. */
	public Bitmap getCroppedBitmap() {
		if(subimage == null)
			return null;
		Bitmap bitmap = Bitmap.createBitmap((int) slotWidth, (int) slotHeight, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawBitmap(subimage.fullBitmap, editMatrix, bitmapPaint);
		// A copy is stored, so later edits do not change the saved crop.
		subimage.matrix = new Matrix(editMatrix);
		subimage.isMatrixInitialized = true;
		subimage.bitmap = bitmap;
		// The saved crop becomes the one cancelEdit returns to.
		loadedMatrix.set(editMatrix);
		return bitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(subimage == null)
			return super.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);

		// Pans by the movement of the pointers' centre, leaving out a pointer that is going up.
		int action = event.getActionMasked();
		// A lifting pointer is still in its ACTION_POINTER_UP event but not in the next one.
		// Leaving it out now keeps lastX and lastY matching the next move, so the photo does not
		// jump.
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float sumX = 0, sumY = 0;
		int count = 0;
		for(int i = 0; i < event.getPointerCount(); i++) {
			if(i != skip) {
				sumX += event.getX(i);
				sumY += event.getY(i);
				count++;
			}
		}
		// At most one pointer is skipped, and only when two or more are down, so count is at least
		// 1.
		float x = sumX / count;
		float y = sumY / count;

		// Down and pointer changes only store the new centre, so the first move after a finger
		// lands or lifts starts from there.
		switch(action) {
			case MotionEvent.ACTION_MOVE:
				// View movement is divided by frameScale to get preview pixels. With frameScale 2,
				// a 10 px drag moves the photo 5 preview pixels.
				editMatrix.postTranslate((x - lastX) / frameScale, (y - lastY) / frameScale);
				fit();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				fit();
				invalidate();
				break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	// Unless a background colour shows through, keeps the photo covering the whole slot.
	private void fit() {
		// With a background colour, gaps may show, so the photo is not clamped.
		if(showBackground)
			return;
		RectF r = mappedPhoto();
		if(r.width() < slotWidth || r.height() < slotHeight) {
			// For example, a photo mapped to 300x200 in a 400x400 slot gives f = max(1.33, 2) = 2.
			// It then covers 600x400.
			float f = Math.max(slotWidth / r.width(), slotHeight / r.height());
			editMatrix.postScale(f, f, r.centerX(), r.centerY());
			r = mappedPhoto();
		}
		// After scaling, the photo is at least slot-sized, so each axis can have a gap on one side
		// only. A left edge at 10 moves by -10.
		float dx = r.left > 0 ? -r.left : (r.right < slotWidth ? slotWidth - r.right : 0);
		float dy = r.top > 0 ? -r.top : (r.bottom < slotHeight ? slotHeight - r.bottom : 0);
		editMatrix.postTranslate(dx, dy);
	}

	private RectF mappedPhoto() {
		// Needs subimage.fullBitmap to be loaded.
		RectF r = new RectF(0, 0, subimage.fullBitmap.getWidth(), subimage.fullBitmap.getHeight());
		editMatrix.mapRect(r);
		return r;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(subimage == null || subimage.fullBitmap == null) {
			super.onDraw(canvas);
			return;
		}
		// The slot fills at most 90% of the view, centred.
		float w = getWidth();
		float h = getHeight();
		// For example, a 1000x800 view and a 400x200 slot give min(2.25, 3.6) = 2.25. The frame is
		// then 900x450 at (50, 175). Touch handling reuses these values.
		frameScale = Math.min(w * 0.9f / slotWidth, h * 0.9f / slotHeight);
		frameLeft = (w - slotWidth * frameScale) / 2;
		frameTop = (h - slotHeight * frameScale) / 2;
		float frameRight = frameLeft + slotWidth * frameScale;
		float frameBottom = frameTop + slotHeight * frameScale;

		// The colour goes in first, so the photo is drawn over it.
		if(showBackground) {
			fillPaint.setColor(backgroundColor);
			canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, fillPaint);
		}
		// Translating and then scaling maps preview pixel p to frameLeft + p * frameScale. These
		// are the same numbers the touch code divides by.
		canvas.save();
		canvas.translate(frameLeft, frameTop);
		canvas.scale(frameScale, frameScale);
		// The photo is not clipped to the frame. Its outer parts stay visible under the shade.
		canvas.drawBitmap(subimage.fullBitmap, editMatrix, bitmapPaint);
		canvas.restore();

		// The photo outside the slot is shaded.
		canvas.drawRect(0, 0, w, frameTop, shadePaint);
		canvas.drawRect(0, frameBottom, w, h, shadePaint);
		canvas.drawRect(0, frameTop, frameLeft, frameBottom, shadePaint);
		canvas.drawRect(frameRight, frameTop, w, frameBottom, shadePaint);
		// The outline is drawn last, so it sits over the shade and the photo.
		canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, framePaint);
	}
}
