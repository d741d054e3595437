/*
 * Lays out one row per subimage on the sticker-book screen. The constructor sizes the item from
 * the screen width and the product's print size, stores that scale on the product, then releases
 * the layout latch and starts the overlay download. getView builds each row once, keeps its views
 * in a ViewHolder tag, and binds the subimage's bitmap, the shared overlay and the quantity on
 * every call. The downloaded overlay is stored on the main thread, and recycle() keeps a late
 * download from being stored.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import print.io.ActivityStickerBook;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;

/**
 * Sticker book rows: per subimage the cropped photo centred in its item under the design overlay,
 * then the minus button, the quantity and the plus button. The buttons are direct children of the
 * row, because the activity maps them to a row through their parent.
 */
public class PhotoGridAdapter extends BaseAdapter {
	/**
	 * The context must be an ActivityStickerBook, since the constructor casts it and the row
	 * buttons call back into it.
	 */
	private ActivityStickerBook activity;
	private CustomizeProduct customizeProduct;
	private List<CustomizeProductSubimage> items;
	private int itemWidth, itemHeight, imageWidth, imageHeight;
	/**
	 * Download results are posted here, so overlay.bitmap and notifyDataSetChanged are only
	 * touched on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by recycle() and checked on the main thread before a downloaded overlay is kept.
	 */
	private boolean recycled;

	/**
	 * Per-row views kept as the row's tag; image is the item frame that holds both the photo and
	 * the overlay.
	 */
	public static class ViewHolder {
		public View image;
		ImageView photo;
		ImageView overlay;
		TextView quantity;
	}

	public PhotoGridAdapter(Context context, CustomizeProduct customizeProduct, List<CustomizeProductSubimage> items, int productId, CountDownLatch layoutLatch) {
		this.activity = (ActivityStickerBook) context;
		this.customizeProduct = customizeProduct;
		this.items = items;
		// The item (the whole design) takes half the screen width; the photo window is the
		// design's image area at the same scale, which the editor reads back as the global scale.
		itemWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
		// For example, a 1080 px wide screen gives itemWidth 540, and a print width of 1800 gives
		// a scale of 0.3. A print height of 2400 then gives itemHeight 720, and an image area from
		// x 100 to 1700 gives imageWidth 480. The int casts truncate.
		float scale = (float) itemWidth / customizeProduct.getPrintWidth();
		itemHeight = (int) (customizeProduct.getPrintHeight() * scale);
		imageWidth = (int) ((customizeProduct.getProductInfoImage().getX2() - customizeProduct.getProductInfoImage().getX1()) * scale);
		imageHeight = (int) ((customizeProduct.getProductInfoImage().getY2() - customizeProduct.getProductInfoImage().getY1()) * scale);
		customizeProduct.setGlobalScale(scale);
		// Counted down only after the sizes and the global scale are set, so a thread waiting on
		// the latch reads final values.
		layoutLatch.countDown();
		loadOverlay();
	}

	// Downloads the first overlay scaled to the item size; the activity draws it into the preview.
	private void loadOverlay() {
		if (customizeProduct.getOverlays().isEmpty()) {
			return;
		}
		final CustomizeProductOverlay overlay = customizeProduct.getOverlays().get(0);
		if (overlay.bitmap != null || overlay.overlayUrl == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(overlay.overlayUrl).openConnection().getInputStream();
					Bitmap decoded = BitmapFactory.decodeStream(in);
					in.close();
					if (decoded != null) {
						// createScaledBitmap can return the source itself when the size already
						// matches, so the decoded bitmap is recycled only when it is a different
						// object.
						bitmap = Bitmap.createScaledBitmap(decoded, itemWidth, itemHeight, true);
						if (bitmap != decoded) {
							decoded.recycle();
						}
					}
				} catch (Exception e) {
					// A download or decode failure leaves bitmap null, and the posted task then
					// stores nothing.
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result == null) {
							return;
						}
						// If the screen has closed or an overlay was set in the meantime, this
						// copy is not needed, so its memory is freed at once.
						if (recycled || overlay.bitmap != null) {
							result.recycle();
							return;
						}
						overlay.bitmap = result;
						// Rebinds the rows, so their overlay views pick up the new bitmap.
						notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getItemWidth() {
		return itemWidth;
	}

	public int getItemHeight() {
		return itemHeight;
	}

	public List<CustomizeProductSubimage> getItems() {
		return items;
	}

	/** Stops the pending overlay download from touching the product once the screen closes. */
	public void recycle() {
		recycled = true;
		// Drops a result task that is already queued; the recycled flag covers a task the download
		// thread posts after this call.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LinearLayout row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(10, 10, 10, 10);
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

			FrameLayout item = new FrameLayout(activity);
			item.setBackgroundColor(0xffffffff);
			holder.photo = new ImageView(activity);
			// The photo window is centred in the item at the scaled image-area size, while the
			// overlay below spans the whole item.
			item.addView(holder.photo, new FrameLayout.LayoutParams(imageWidth, imageHeight, Gravity.CENTER));
			holder.overlay = new ImageView(activity);
			holder.overlay.setScaleType(ImageView.ScaleType.FIT_XY);
			item.addView(holder.overlay, new FrameLayout.LayoutParams(itemWidth, itemHeight));
			row.addView(item, new LinearLayout.LayoutParams(itemWidth, itemHeight));
			holder.image = item;

			// One weighted LayoutParams is shared by all three controls, so each gets an equal
			// share of the width left after the item.
			LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			Button minus = new Button(activity);
			minus.setText("-");
			minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.onClickMinus(v);
				}
			});
			row.addView(minus, weight);
			holder.quantity = new TextView(activity);
			holder.quantity.setGravity(Gravity.CENTER);
			holder.quantity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			holder.quantity.setTextColor(0xff222222);
			row.addView(holder.quantity, weight);
			Button plus = new Button(activity);
			plus.setText("+");
			plus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.onClickPlus(v);
				}
			});
			row.addView(plus, weight);

			convertView = row;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CustomizeProductSubimage subimage = items.get(position);
		// A null subimage bitmap clears the photo view, so a reused row shows no stale photo.
		holder.photo.setImageBitmap(subimage.bitmap);
		// Null while the product has no overlay or its download has not finished.
		holder.overlay.setImageBitmap(customizeProduct.getOverlays().isEmpty() ? null : customizeProduct.getOverlays().get(0).bitmap);
		holder.quantity.setText(String.valueOf(subimage.quantity));
		return convertView;
	}
}
