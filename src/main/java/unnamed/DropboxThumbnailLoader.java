/*
 * Downloads Dropbox thumbnails with an Authorization header on a pool of two threads, shrinks them
 * by power-of-two sampling, and sets them on the ImageView on the UI thread. The view's tag holds
 * the URL last asked for, so a recycled row drops late results for its old item. Nothing is
 * cached, so each displayImage call downloads again. release shuts the pool down for good.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shows Dropbox thumbnails, which need a signed request. */
public class DropboxThumbnailLoader {

	private final DropboxAuth auth;
	private final ExecutorService executor = Executors.newFixedThreadPool(2);

	public DropboxThumbnailLoader(Context context, DropboxAuth auth) {
		this.auth = auth;
	}

	/** Shows the placeholder, then the thumbnail scaled down to about size pixels, unless the view was given another address meanwhile. */
	public void displayImage(final String url, final ImageView view, int placeholder, final int size) {
		view.setImageResource(placeholder);
		// The tag is set before the task is queued, so the check on the UI thread compares with
		// the newest request for this view.
		view.setTag(url);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url, size);
				// On any failure the placeholder stays.
				if (bitmap == null)
					return;
				AuthCallbacks.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (url.equals(view.getTag()))
							view.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap load(String url, int size) {
		try {
			byte[] data = fetch(url);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The bounds-only pass decodes no pixels and only fills outWidth and outHeight.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = 1;
			// The sample doubles while both halved sides stay at or above size. For 1000x800 and
			// size 200 it goes 1, 2, 4, then stops because 1000/8 is 125, so the decoded image is
			// 250x200.
			while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private byte[] fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Authorization", auth.getAuthorization());
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			in.close();
			return out.toByteArray();
		} finally {
			// Disconnect runs in finally, so the connection is dropped even when reading fails.
			connection.disconnect();
		}
	}

	public void release() {
		executor.shutdownNow();
	}
}
