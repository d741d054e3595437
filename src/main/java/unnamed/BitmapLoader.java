package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import print.io.superactivities.SuperActivityCustomizeProduct;

// Decodes local photo files off the UI thread, sampled down by a power of two until both sides
// fit the maximum size. The ImageView form tags the view with a Bundle of "path" and "scale"
// (the sample factor), sets the bitmap and calls the listener on the UI thread, and caches what
// it shows; the callback forms decode afresh (their callers keep and recycle the bitmaps) and
// call back on the loading thread. With noCache set the ImageView form bypasses the cache.
public class BitmapLoader {
	/**
	 * The cache holds up to an eighth of the heap, counted in bytes. A 64 MB heap allows 8 MB of
	 * bitmaps.
	 */
	private static final LruCache<String, Decoded> cache = new LruCache<String, Decoded>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Decoded value) {
			return value.bytes;
		}
	};
	/**
	 * Volatile because it may be set from any thread. Each request reads it once.
	 */
	private static volatile int maxSize = 600;
	private static ExecutorService executor;

	private static class Decoded {
		final Bitmap bitmap;
		final int scale;
		// The size when decoded: a bitmap recycled while cached reports 0 bytes.
		final int bytes;

		Decoded(Bitmap bitmap, int scale) {
			this.bitmap = bitmap;
			this.scale = scale;
			this.bytes = bitmap == null ? 0 : bitmap.getByteCount();
		}
	}

	public static void setMaxSize(int size) {
		maxSize = size;
	}

	public static void setMaxImageSize(int size) {
		// Same effect as setMaxSize.
		maxSize = size;
	}

	public static void loadBitmap(Context context, final String path, final ImageView target, int placeholderRes, final boolean noCache, final SuperActivityCustomizeProduct.ProductsListener listener) {
		final Bundle tag = new Bundle();
		tag.putString("path", path);
		// The scale stays 1 until a decode finishes for this view.
		tag.putInt("scale", 1);
		target.setTag(tag);
		if(placeholderRes != 0)
			target.setImageResource(placeholderRes);
		final int size = maxSize;
		submit(new Runnable() {
			@Override
			public void run() {
				// The key includes the size limit, so one path decoded at two limits gives two
				// entries.
				String key = path + "#" + size;
				Decoded cached = noCache ? null : cache.get(key);
				// A cached bitmap recycled elsewhere is dropped and decoded again.
				if(cached != null && cached.bitmap.isRecycled()) {
					cache.remove(key);
					cached = null;
				}
				final Decoded result = cached != null ? cached : decode(path, size);
				// Failed decodes are not cached, so the next request tries again.
				if(result.bitmap != null && !noCache)
					cache.put(key, result);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// A view loaded again meanwhile keeps its newer request.
						if(target.getTag() == tag && result.bitmap != null) {
							tag.putInt("scale", result.scale);
							target.setImageBitmap(result.bitmap);
						}
						// The listener is called even when the view moved on or the decode failed.
						if(listener != null)
							listener.onComplete();
					}
				});
			}
		});
	}

	public static void loadBitmap(Context context, final String path, boolean noCache, final BitmapLoadCallback callback) {
		final int size = maxSize;
		submit(new Runnable() {
			@Override
			public void run() {
				// The bitmap may be null.
				callback.onBitmapLoaded(decode(path, size).bitmap, callback.subimage.photoData.getId());
			}
		});
	}

	public static void load(Context context, final String path, boolean noCache, final BitmapCallback callback) {
		final int size = maxSize;
		submit(new Runnable() {
			@Override
			public void run() {
				Decoded result = decode(path, size);
				callback.onBitmapLoaded(result.bitmap, result.scale);
			}
		});
	}

	public static void clearCache() {
		cache.evictAll();
	}

	/**
	 * shutdownNow interrupts running decodes and drops queued ones, whose callbacks then never
	 * run. The next submit starts a new pool.
	 */
	public static synchronized void stopTasks() {
		if(executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	private static synchronized void submit(Runnable task) {
		if(executor == null)
			executor = Executors.newFixedThreadPool(2);
		executor.execute(task);
	}

	private static Decoded decode(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		// A size of 0 or less decodes at full size.
		if(size > 0) {
			// For example, a 3000x2000 photo with size 600 gives 3000, 1500, 750, then 375, so
			// scale 8.
			while(Math.max(options.outWidth, options.outHeight) / scale > size)
				scale *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		// outWidth stays at or below 0 when the bounds cannot be read, so the full decode is
		// skipped.
		Bitmap bitmap = options.outWidth > 0 ? BitmapFactory.decodeFile(path, options) : null;
		if(bitmap == null)
			DebugLog.logError("BitmapLoader", "cannot decode " + path);
		return new Decoded(bitmap, scale);
	}
}
