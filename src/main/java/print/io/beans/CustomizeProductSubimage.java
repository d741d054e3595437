package print.io.beans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * One photo slot of a design: its box in print units, the photo in it and how the photo is
 * placed (matrix from the decoded photo to the slot preview).
 */
public class CustomizeProductSubimage {

	public float left, top, right, bottom;
	public Matrix matrix = new Matrix();
	public Bitmap fullBitmap;
	public Bitmap bitmap;
	public GenericPhoto photoData;
	public boolean isPopulated;
	public int bitmapManagerScale = 1;
	public boolean isMatrixInitialized;
	public int quantity = 1;

	/**
	 * Corners are stored as given, in the order left, top, right, bottom.
	 */
	public CustomizeProductSubimage(float x1, float y1, float x2, float y2) {
		left = x1;
		top = y1;
		right = x2;
		bottom = y2;
	}

	/**
	 * The box and contents are copied, but the matrix is a new copy while the bitmaps and
	 * photoData are shared with other.
	 */
	public CustomizeProductSubimage(CustomizeProductSubimage other) {
		this(other.left, other.top, other.right, other.bottom);
		copyFrom(other);
	}

	CustomizeProductSubimage(JSONObject json) throws JSONException {
		this((float) json.getDouble("Left"), (float) json.getDouble("Top"), (float) json.getDouble("Right"), (float) json.getDouble("Bottom"));
		// Missing keys fall back to the same values clear() sets: quantity 1, scale 1, flags
		// false.
		quantity = json.optInt("Quantity", 1);
		isPopulated = json.optBoolean("IsPopulated");
		isMatrixInitialized = json.optBoolean("IsMatrixInitialized");
		bitmapManagerScale = json.optInt("BitmapManagerScale", 1);
		JSONArray values = json.optJSONArray("Matrix");
		// A Matrix array of any length other than 9 is ignored, and the identity matrix is kept.
		if (values != null && values.length() == 9) {
			float[] matrixValues = new float[9];
			for (int i = 0; i < 9; i++) {
				matrixValues[i] = (float) values.getDouble(i);
			}
			matrix.setValues(matrixValues);
		}
		JSONObject photo = json.optJSONObject("Photo");
		// photoData is null when Photo is absent or is not an object.
		photoData = photo == null ? null : new GenericPhoto(photo);
	}

	/**
	 * Bitmaps are not written, so a slot read back from this JSON has none.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Left", left);
		json.put("Top", top);
		json.put("Right", right);
		json.put("Bottom", bottom);
		json.put("Quantity", quantity);
		json.put("IsPopulated", isPopulated);
		json.put("IsMatrixInitialized", isMatrixInitialized);
		json.put("BitmapManagerScale", bitmapManagerScale);
		// All nine values go out in Matrix order, which is the order the JSON constructor reads
		// back.
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		JSONArray values = new JSONArray();
		for (float f : matrixValues) {
			values.put(f);
		}
		json.put("Matrix", values);
		if (photoData != null) {
			json.put("Photo", photoData.toJson());
		}
		return json;
	}

	/** Empties the slot; the box stays. Bitmaps are only let go, since another slot may hold them. */
	public void clear() {
		photoData = null;
		fullBitmap = null;
		bitmap = null;
		// This is a fresh identity matrix, so anyone still holding the old one does not see it
		// change.
		matrix = new Matrix();
		isPopulated = false;
		isMatrixInitialized = false;
		bitmapManagerScale = 1;
		quantity = 1;
	}

	/** Takes the photo and its placement from another slot; the box stays. */
	public void copyFrom(CustomizeProductSubimage other) {
		photoData = other.photoData;
		fullBitmap = other.fullBitmap;
		bitmap = other.bitmap;
		// The matrix is copied so that later edits to one slot's placement do not move the
		// other's.
		matrix = new Matrix(other.matrix);
		isPopulated = other.isPopulated;
		isMatrixInitialized = other.isMatrixInitialized;
		bitmapManagerScale = other.bitmapManagerScale;
		quantity = other.quantity;
	}

	/**
	 * Fits the placement taken from src to this slot's box: the same part of the photo, scaled to
	 * cover this box and centred, then renders the preview bitmap again.
	 */
	public void rescalePreviewBitmap(CustomizeProductSubimage src, float globalScale) {
		float srcWidth = (src.right - src.left) * globalScale;
		float srcHeight = (src.bottom - src.top) * globalScale;
		float width = (right - left) * globalScale;
		float height = (bottom - top) * globalScale;
		// Returns on an empty source box or a target under one pixel, leaving matrix and bitmap as
		// they were.
		if (srcWidth <= 0 || srcHeight <= 0 || width < 1 || height < 1) {
			return;
		}
		// Scaling to cover: a 100x50 source into an 80x80 box gives max(0.8, 1.6) = 1.6, so the
		// height fits and the width overflows to 160.
		float scale = Math.max(width / srcWidth, height / srcHeight);
		matrix = new Matrix(src.matrix);
		matrix.postScale(scale, scale);
		// Centring with the numbers above shifts x by (80 - 160) / 2 = -40 and y by 0.
		matrix.postTranslate((width - srcWidth * scale) / 2, (height - srcHeight * scale) / 2);
		Bitmap source = fullBitmap;
		Matrix drawMatrix = matrix;
		// src.bitmap is already drawn in src's box, so it gets only the scale and shift, not
		// src.matrix.
		if (source == null) {
			// No full photo in memory: scale the old preview instead.
			source = src.bitmap;
			drawMatrix = new Matrix();
			drawMatrix.setScale(scale, scale);
			drawMatrix.postTranslate((width - srcWidth * scale) / 2, (height - srcHeight * scale) / 2);
		}
		if (source == null) {
			return;
		}
		// The size rounds up, so a width of 80.2 gives 81 pixels.
		bitmap = Bitmap.createBitmap((int) Math.ceil(width), (int) Math.ceil(height), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawBitmap(source, drawMatrix, null);
	}
}
