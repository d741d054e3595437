/*
 * displayImage first checks the memory cache. On a miss it shows the placeholder and queues load
 * on a pool of three threads, which downloads remote files through fetch, decodes with
 * power-of-two sampling and a final exact scale, then posts show to the main thread. The requests
 * map ties each view to its last key, url + "#" + size, so the same URL at two sizes is cached
 * twice and a reused view ignores stale results. release can be called at any time, because
 * executor() creates a new pool on the next load.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import print.io.view.CustomizeProductView;

// Loads images by URL (http/https, file or content URI) or file path off the UI thread, scales
// them to fit the requested size (0 = as they are), keeps them in a memory LRU cache and keeps
// remote files in the app cache dir. The result is set on the ImageView on the UI thread; a view
// whose tag is a ProgressBar gets it hidden when the load ends.
public class ImageLoader {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final File cacheDir;
	private final LruCache<String, Cached> memoryCache;
	// The last request of each view, so a late result never replaces a newer one.
	private final Map<ImageView, String> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executor;

	public ImageLoader(Context context) {
		this.context = context.getApplicationContext();
		cacheDir = new File(context.getCacheDir(), "images");
		// The budget is an eighth of the maximum heap, counted in bytes through sizeOf: a 256 MB
		// heap allows 32 MB of bitmaps.
		memoryCache = new LruCache<String, Cached>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Cached value) {
				return value.bytes;
			}
		};
	}

	// A cached bitmap with its size when stored: a bitmap recycled while cached reports 0 bytes.
	private static class Cached {
		final Bitmap bitmap;
		/**
		 * The size is stored once, so sizeOf returns the same value on put and on eviction, which
		 * LruCache needs to keep its total right.
		 */
		final int bytes;

		Cached(Bitmap bitmap) {
			this.bitmap = bitmap;
			this.bytes = bitmap.getByteCount();
		}
	}

	public void displayImage(String url, ImageView imageView, int placeholderRes, int size) {
		displayImage(url, imageView, placeholderRes, size, null);
	}

	public void displayImage(final String url, final ImageView imageView, final int placeholderRes, final int size, final CustomizeProductView.LoadListener listener) {
		// A null url gives the key "null#" plus the size; load is then skipped and show gets a
		// null bitmap.
		final String key = url + "#" + size;
		requests.put(imageView, key);
		Cached entry = memoryCache.get(key);
		final Bitmap cached = entry == null ? null : entry.bitmap;
		// A recycled bitmap still in the cache counts as a miss and is loaded again.
		if(cached != null && !cached.isRecycled()) {
			// On the UI thread a hit is shown before displayImage returns; from another thread it
			// is posted.
			onUiThread(new Runnable() {
				@Override
				public void run() {
					show(imageView, key, cached, listener);
				}
			});
			return;
		}
		if(placeholderRes != 0) {
			onUiThread(new Runnable() {
				@Override
				public void run() {
					// The placeholder is set only if no later call has claimed this view in the
					// meantime.
					if(key.equals(requests.get(imageView)))
						imageView.setImageResource(placeholderRes);
				}
			});
		}
		executor().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				if(url != null) {
					try {
						bitmap = load(url, size);
					} catch(IOException e) {
						DebugLog.logError("ImageLoader", url + ": " + e);
					}
				}
				// Only successes are cached, so a failed URL is tried again on the next call.
				if(bitmap != null)
					memoryCache.put(key, new Cached(bitmap));
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						show(imageView, key, result, listener);
					}
				});
			}
		});
	}

	// Stops pending loads and empties the memory cache; the loader stays usable.
	public synchronized void release() {
		if(executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		memoryCache.evictAll();
		// Clearing requests makes results still on their way fail the key check in show, so they
		// are not set on a view. Their listener is still called.
		requests.clear();
	}

	/**
	 * It is synchronized with release, so a display that races a release gets a live pool, not a
	 * shut one.
	 */
	private synchronized ExecutorService executor() {
		if(executor == null)
			executor = Executors.newFixedThreadPool(3);
		return executor;
	}

	private void onUiThread(Runnable r) {
		if(Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mainHandler.post(r);
	}

	private void show(ImageView imageView, String key, Bitmap bitmap, CustomizeProductView.LoadListener listener) {
		// The entry is removed after a match so the map stops tracking a finished view. The
		// listener is called whether or not the view still wanted this key.
		if(key.equals(requests.get(imageView))) {
			requests.remove(imageView);
			if(bitmap != null)
				imageView.setImageBitmap(bitmap);
			if(imageView.getTag() instanceof ProgressBar)
				((ProgressBar) imageView.getTag()).setVisibility(View.GONE);
		}
		if(listener != null) {
			if(bitmap != null)
				listener.onLoaded();
			else
				listener.onLoadFailed();
		}
	}

	private Bitmap load(String url, int size) throws IOException {
		// A remote URL is replaced by the path of its cached file. File paths and file or content
		// URIs go to decode as they are.
		String source = url.startsWith("http://") || url.startsWith("https://") ? fetch(url).getAbsolutePath() : url;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(source, options);
		// If the bounds pass cannot read a size, the source is not an image.
		if(options.outWidth <= 0 || options.outHeight <= 0)
			throw new IOException("not an image");
		int longest = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		if(size > 0) {
			// Sampling uses the longest side. For 4000x3000 and size 1000 the sample goes 2, then
			// 4, and stops when 4000/8 is 500, so the decode is 1000x750 and needs no further
			// scaling.
			while(longest / (options.inSampleSize * 2) >= size)
				options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = decode(source, options);
		if(bitmap == null)
			throw new IOException("cannot decode");
		longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// This exact scale covers what sampling leaves over. A 3000x2000 image at size 1000
		// samples to 1500x1000, then is scaled by 1000/1500 to 1000x667.
		if(size > 0 && longest > size) {
			float scale = (float) size / longest;
			// Math.max(1, …) keeps a very thin image at least 1 pixel wide and high.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			// createScaledBitmap may return the same bitmap; only a replaced original is recycled.
			if(scaled != bitmap)
				bitmap.recycle();
			bitmap = scaled;
		}
		return bitmap;
	}

	private Bitmap decode(String source, BitmapFactory.Options options) throws IOException {
		if(source.indexOf(':') > 0 && !source.startsWith("/")) {
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(source));
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		}
		return BitmapFactory.decodeFile(source, options);
	}

	// The cached copy of a remote file, downloaded first when missing.
	private File fetch(String url) throws IOException {
		// The file is named by a hash of the URL alone, so every size and later run reuses one
		// download.
		File file = new File(cacheDir, hash(url));
		if(file.exists())
			return file;
		cacheDir.mkdirs();
		// The download goes into a temporary .part file first, so the exists check above only ever
		// sees complete files.
		File part = File.createTempFile("load", ".part", cacheDir);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		InputStream in = connection.getInputStream();
		try {
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				out.close();
			}
		} catch(IOException e) {
			part.delete();
			throw e;
		} finally {
			in.close();
		}
		// If the rename fails but the target exists, another thread finished the same URL first,
		// and its file is used.
		if(!part.renameTo(file)) {
			part.delete();
			if(!file.exists())
				throw new IOException("cannot write " + file);
		}
		return file;
	}

	private static String hash(String url) {
		try {
			StringBuilder sb = new StringBuilder();
			for(byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch(NoSuchAlgorithmException e) {
			// If MD5 is not available, the hex of the URL's hashCode is used as the name instead.
			return Integer.toHexString(url.hashCode());
		}
	}
}
