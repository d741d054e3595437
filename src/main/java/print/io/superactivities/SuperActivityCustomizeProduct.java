/*
 * Shows the photos chosen for a product in a horizontal strip and lets the user drag each one onto
 * a subimage of a CustomizeProductView canvas. onCreate builds the selected-photo map from the
 * intent, either from a "photos" bundle or from a cart item, and installs three handlers that
 * carry work from background threads onto the main thread. loadPhotos walks a photo map on its own
 * thread: it copies local files, or starts one download thread per remote photo. Each file is
 * written to the pictures directory as "<id>.jpg", and the finished item is then given its bitmap
 * and drag support. Back navigation either defers to a listener, cancels and finishes, or clears
 * the cache and restarts photo selection.
 */
package print.io.superactivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.ActivityImageUpload;
import print.io.ActivitySideMenu;
import print.io.R;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.GenericPhoto;
import print.io.beans.cart.CartItem;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.view.CustomizeProductView;

import unnamed.BitmapLoader;
import unnamed.CustomizeProductHolder;
import unnamed.DebugLog;
import unnamed.DropboxAuth;
import unnamed.DropboxThumbnailLoader;
import unnamed.ThumbnailLoader;

public class SuperActivityCustomizeProduct extends ActivitySideMenu {

	/**
	 * One strip cell inflated from item_image_loading, paired with its photo; an item is added to
	 * imageItems only once its "<id>.jpg" file has been written.
	 */
	public class ImageItem {
		public GenericPhoto photo;
		public ImageView image;
		public ProgressBar progress;
		public View overlay;
		public ImageView check;
	}

	/**
	 * Passed to BitmapLoader.loadBitmap as the callback for every strip bitmap it loads.
	 */
	public interface ProductsListener {
		void onComplete();
	}

	/**
	 * Used both as the requested size for the thumbnail loaders and as BitmapLoader's maximum
	 * size.
	 */
	private final int thumbSize = 600;

	protected CustomizeProductView customizeView;
	private ThumbnailLoader thumbnailLoader;
	private DropboxThumbnailLoader dropboxThumbnailLoader;
	private DropboxAuth dropboxAuth;

	private LayoutInflater inflater;

	private File picturesDir;

	protected HorizontalScrollView scrollView;
	protected LinearLayout imageContainer;
	protected LinearLayout bottomRow;
	protected RelativeLayout canvasLayout;
	protected RelativeLayout overlayLayout;

	protected TextView colorTitle;
	protected TextView principleTitle;
	protected TextView imageCountTitle;
	protected TextView sizeTitle;
	protected TextView principleText;
	protected TextView imageCountText;
	protected TextView sizeText;
	protected TextView colorText;

	/**
	 * When set, each finished file is also pushed into the canvas through loadSubimageBitmap;
	 * together with isLocked it makes Back cancel and finish instead of returning to photo
	 * selection.
	 */
	protected boolean autoRefresh;
	protected boolean isLocked;
	protected boolean fromCart;

	/**
	 * Keyed by the bundle keys of the incoming photos, in the order they were read.
	 */
	protected LinkedHashMap<String, GenericPhoto> selectedPhotos;
	protected LinkedHashMap<String, GenericPhoto> preselectedPhotos;

	private Handler mainHandler = null;
	/**
	 * Static, so every instance shares them, and each onCreate replaces them with handlers bound
	 * to the newest activity.
	 */
	private static Handler imageHandler;
	private static Handler progressHandler;
	private static Handler imageReadyHandler;

	private Thread loadThread;
	/**
	 * Held for a whole loadPhotos loop, so overlapping calls process their maps one after another;
	 * currentPhoto is the photo that loop is handling.
	 */
	private Object loadLock = new Object();
	private GenericPhoto currentPhoto;
	private ProductsListener callback;

	/**
	 * Posted to the main thread after a load loop ends and after each image becomes ready, so the
	 * canvas can update its thumbnails.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			customizeView.updateThumbnailVisibility();
		}
	};

	protected ArrayList<ImageItem> imageItems;

	private float density;

	private View.OnClickListener backListener;

	/**
	 * State lives in the anonymous listener, so each strip image tracks its own drag. Down fades
	 * the canvas in and records the touch point in view coordinates. Move either hands the gesture
	 * to the scroll strip or starts a translucent copy that follows the finger. Up or cancel drops
	 * the copy and saves it if it lies over a subimage.
	 */
	private void attachDragListener(final ImageItem item) {
		item.image.setOnTouchListener(new View.OnTouchListener() {
			ImageView dragView = null;
			PointF startPoint = new PointF();
			PointF point = new PointF();
			PointF rawPoint = new PointF();
			boolean dragging = false;
			RelativeLayout.LayoutParams dragParams;
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				point.x = motionEvent.getX();
				point.y = motionEvent.getY();
				rawPoint.x = motionEvent.getRawX();
				rawPoint.y = motionEvent.getRawY();
				// Rebuilt on every event as a 55dp square, e.g. 110 by 110 pixels at density 2;
				// only move events apply it to the drag copy.
				dragParams = new RelativeLayout.LayoutParams((int)(55*density), (int)(55*density));
				switch (motionEvent.getAction()) {
				// A cancel finishes a drag the same way as a release.
				case MotionEvent.ACTION_DOWN:
					customizeView.fadeIn();
					startPoint.set(point);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					customizeView.fadeOut();
					if (dragging) {
						if (dragView != null) {
							// The drop is saved only when the raw screen point lies over a
							// subimage; the copy is removed from the canvas either way.
							if (customizeView.findSubimageAt(rawPoint)) {
								customizeView.saveSubimage(dragView, item);
							}
							canvasLayout.removeView(dragView);
							dragView.setAlpha(255);
						}
						dragging = false;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// The decision is made again on every move until a drag starts. For example,
					// dx 40 and dy 15 gives 40 > 30, so the strip scrolls; dx 20 and dy 15 gives
					// 20 < 30, so a drag begins.
					if (!dragging) {
						// A mostly horizontal move scrolls the strip instead of starting a drag
						if (Math.abs(point.x - startPoint.x) > Math.abs(point.y - startPoint.y)*2) {
							view.getParent().requestDisallowInterceptTouchEvent(false);
							return false;
						}
						dragging = true;
						view.getParent().requestDisallowInterceptTouchEvent(true);
						// Without a tag bundle no copy is made, but dragging is still set, so
						// later moves only query the canvas.
						Bundle bundle = (Bundle)view.getTag();
						if (bundle != null) {
							dragView = new ImageView(view.getContext());
							dragView.setAlpha(96);
							dragView.setImageDrawable(((ImageView)view).getDrawable());
							// The copy carries the source's path and scale, so saveSubimage can
							// read them from the dragged view.
							Bundle backup = new Bundle();
							backup.putString("path", bundle.getString("path"));
							backup.putInt("scale", bundle.getInt("scale"));
							dragView.setTag(backup);
							dragView.setAdjustViewBounds(true);
							dragView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							dragParams.leftMargin = (int)rawPoint.x;
							dragParams.rightMargin = (int)-rawPoint.x;
							dragParams.topMargin = (int)rawPoint.y;
							dragParams.bottomMargin = (int)-rawPoint.y;
							canvasLayout.addView(dragView, dragParams);
						}
					}
					if (dragView != null) {
						// Subtracting the touch offset inside the image keeps the finger on the
						// same spot of the copy, e.g. raw (300,500) and start (20,30) place it at
						// left 280, top 470.
						dragParams.leftMargin = (int)(rawPoint.x - startPoint.x);
						dragParams.rightMargin = (int)-(rawPoint.x - startPoint.x);
						dragParams.topMargin = (int)(rawPoint.y - startPoint.y);
						dragParams.bottomMargin = (int)-(rawPoint.y - startPoint.y);
						dragView.setLayoutParams(dragParams);
					}
					// Called on every move with the current screen point; its result is not used
					// here.
					customizeView.findSubimageAt(rawPoint);
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Starts the thumbnail through the standard or the Dropbox loader. The view is handed to
	 * imageHandler, so it is attached on the main thread, and only when the strip exists. The item
	 * is not added to imageItems here; imageReadyHandler does that after download.
	 */
	private ImageItem createImageItem(GenericPhoto photo, boolean useDropbox) {
		ImageItem imageItem = new ImageItem();
		View view = inflater.inflate(R.layout.item_image_loading, null);
		imageItem.photo = photo;
		imageItem.image = (ImageView)view.findViewById(R.id.image);
		imageItem.progress = (ProgressBar)view.findViewById(R.id.progress);
		imageItem.overlay =  view.findViewById(R.id.overlay_translucent);
		imageItem.check = (ImageView)view.findViewById(R.id.imageview_check);
		if (!useDropbox) {
			thumbnailLoader.displayImage(photo.getThumbnailUrl(), imageItem.image, R.drawable.placeholder_image_upload, thumbSize);
		} else {
			dropboxThumbnailLoader.displayImage(photo.getThumbnailUrl(), imageItem.image, R.drawable.placeholder_image_upload, thumbSize);
		}
		imageItem.progress.setProgress(0);
		if (imageContainer != null) {
			Message msg = new Message();
			msg.obj = view;
			imageHandler.sendMessage(msg);
		}
		return imageItem;
	}

	/**
	 * The cell is created on the calling thread and the file is streamed on a new thread in 1 KB
	 * chunks. Until imageReadyHandler attaches the drag listener, touches show a not-ready toast.
	 * If any exception occurs it is printed, and the item keeps the toast listener and never
	 * reaches imageItems.
	 */
	private void downloadPhoto(final GenericPhoto photo) {
		final ImageItem item = createImageItem(photo, false);
		Thread downloadThread = new Thread() {
			public void run() {
				try {
					item.image.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							Toast.makeText(getApplicationContext(), R.string.image_not_ready_popup, Toast.LENGTH_SHORT).show();
							return false;
						}
					});
					final URL url = new URL(photo.getImageUrl());
					URLConnection conection = url.openConnection();
					final int fileSize = conection.getContentLength();
					InputStream in = new BufferedInputStream(conection.getInputStream());
					OutputStream out = new FileOutputStream(new File(picturesDir.getAbsolutePath(), photo.getId() + ".jpg"));
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = in.read(data)) != -1) {
						total += count;
						// Percent of the reported content length, e.g. 51200 of 204800 bytes gives
						// 25.
						final int progress = (int)((total * 100) / fileSize);
						postProgress(item, progress);
						out.write(data, 0, count);
					}
					out.flush();
					out.close();
					in.close();
					if (autoRefresh) {
						customizeView.loadSubimageBitmap(photo.getId());
					}
					postImageReady(item);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		};
		downloadThread.start();
	}

	/**
	 * With no Dropbox session it authenticates first. The callback builds the Dropbox thumbnail
	 * loader before calling this method again, because createImageItem with useDropbox set draws
	 * through that loader. Once a session exists, the download runs like downloadPhoto, but over
	 * an OAuth-signed connection.
	 */
	private void downloadDropboxPhoto(final GenericPhoto photo) {
		Thread downloadThread = new Thread() {
			public void run() {
				try {
					if (dropboxAuth == null) {
						// Authenticate first, then retry the download
						Dropbox.authenticate(SuperActivityCustomizeProduct.this, new DropboxAuth.Callback() {
							@Override
							public void onAuthenticated(DropboxAuth auth) {
								dropboxAuth = auth;
								dropboxThumbnailLoader = new DropboxThumbnailLoader(
										SuperActivityCustomizeProduct.this,
										dropboxAuth);
								downloadDropboxPhoto(photo);
							}
						});
					} else {
						final ImageItem item = createImageItem(photo, true);
						item.image.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								Toast.makeText(getApplicationContext(), R.string.image_not_ready_popup, Toast.LENGTH_SHORT).show();
								return false;
							}
						});
						URLConnection conection = RestClient.getOAuthHttpURLConnection(
								photo.getImageUrl(), null, dropboxAuth);
						final int fileSize = conection.getContentLength();
						InputStream in = new BufferedInputStream(conection.getInputStream());
						OutputStream out = new FileOutputStream(new File(picturesDir.getAbsolutePath(), photo.getId() + ".jpg"));
						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while ((count = in.read(data)) != -1) {
							total += count;
							final int progress = (int)((total * 100) / fileSize);
							postProgress(item, progress);
							out.write(data, 0, count);
						}
						out.flush();
						out.close();
						in.close();
						if (autoRefresh) {
							customizeView.loadSubimageBitmap(photo.getId());
						}
						postImageReady(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		downloadThread.start();
	}

	/**
	 * The percentage travels in arg1 and the bar in obj, so progressHandler updates it on the main
	 * thread.
	 */
	private void postProgress(ImageItem item, int progress) {
		if (item.progress != null) {
			Message msg = new Message();
			msg.obj = item.progress;
			msg.arg1 = progress;
			progressHandler.sendMessage(msg);
		}
	}

	/**
	 * Hands the finished item to imageReadyHandler, which loads its bitmap from disk and makes it
	 * draggable.
	 */
	private void postImageReady(ImageItem item) {
		Message msg = new Message();
		msg.obj = item;
		imageReadyHandler.sendMessage(msg);
	}

	/**
	 * Used for files already copied, so it does at once what imageReadyHandler does after a
	 * download: load the bitmap, hide the progress bar, attach dragging and record the item. Only
	 * the view insertion is deferred through imageHandler.
	 */
	private ImageItem createLocalItem(GenericPhoto photo) {
		ImageItem imageItem = new ImageItem();
		View view = inflater.inflate(R.layout.item_image_loading, null);
		imageItem.photo = photo;
		imageItem.image = (ImageView)view.findViewById(R.id.image);
		imageItem.progress = (ProgressBar)view.findViewById(R.id.progress);
		imageItem.overlay =  view.findViewById(R.id.overlay_translucent);
		imageItem.check = (ImageView)view.findViewById(R.id.imageview_check);
		if (imageItem.photo != null && imageItem.image != null) {
			String path = picturesDir.getAbsolutePath() + File.separatorChar + imageItem.photo.getId() + ".jpg";
			BitmapLoader.loadBitmap(SuperActivityCustomizeProduct.this, path, imageItem.image, 0, false, callback);
		}
		if (imageItem.progress != null) {
			imageItem.progress.setVisibility(View.GONE);
		}
		attachDragListener(imageItem);
		imageItems.add(imageItem);
		Message msg = new Message();
		msg.obj = view;
		imageHandler.sendMessage(msg);
		return imageItem;
	}

	/**
	 * Deletes the cached files and removes the "photos" extra before launchUpload copies the
	 * intent extras, so the upload screen does not receive the old selection. Every subimage of
	 * the shared product is also cleared.
	 */
	private void returnToPhotoSelection() {
		clearCache();
		getIntent().removeExtra("photos");
		if (CustomizeProductHolder.product != null) {
			for (CustomizeProductSubimage subimage : CustomizeProductHolder.product.getSubimages()) {
				subimage.clear();
			}
		}
		launchUpload();
	}

	public ArrayList<ImageItem> getImageItems() {
		return imageItems;
	}

	public void setBackListener(View.OnClickListener listener) {
		backListener = listener;
	}

	/**
	 * Runs on its own thread under loadLock. Service 16 is copied from a local path. Service 21
	 * goes through the Dropbox download. Codes 17 to 20 and 22 use the plain URL download, and any
	 * other code is skipped without a cell.
	 */
	protected void loadPhotos(final LinkedHashMap<String, GenericPhoto> photos) {
		loadThread = new Thread() {
			public void run() {
				synchronized (loadLock) {
					Iterator<String> it = photos.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						currentPhoto = photos.get(key);
						DebugLog.log("ID:" + currentPhoto.getId() + " size:" + currentPhoto.getWidth() + "x" + currentPhoto.getHeight() + "  " + currentPhoto.getImageUrl());
						switch (currentPhoto.getService()) {
						case 16:
							// Local file: copy it into the pictures directory
							try {
								// An unwritable directory or a missing source skips only that
								// photo; the loop continues with the next one.
								if (!picturesDir.canWrite()) {
									DebugLog.log("Cannot write to SD!");
									continue;
								}
								File src = new File(currentPhoto.getImageUrl());
								if (!src.exists()) {
									continue;
								}
								FileChannel inChannel = null;
								FileChannel outChannel = null;
								FileInputStream fIn = null;
								FileOutputStream fOut = null;
								try {
									fIn = new FileInputStream(src);
									fOut = new FileOutputStream(new File(picturesDir.getAbsolutePath(), currentPhoto.getId() + ".jpg"));
									inChannel = fIn.getChannel();
									outChannel = fOut.getChannel();
									// Copies the whole source, from position 0 to its size, into
									// "<id>.jpg".
									outChannel.transferFrom(inChannel, 0, inChannel.size());
									inChannel.close();
									outChannel.close();
								} catch (IOException e) {

								} finally {
									try {
										if (fIn != null) {
											fIn.close();
										}
									} catch (IOException e) {
									}
									try {
										if (fOut != null) {
											fOut.close();
										}
									} catch (IOException e) {
									}
								}
								// Runs even when the copy threw an IOException, because that
								// exception is swallowed above.
								createLocalItem(currentPhoto);
								if (autoRefresh) {
									customizeView.loadSubimageBitmap(currentPhoto.getId());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 17:
							downloadPhoto(currentPhoto);
							break;
						case 18:
							downloadPhoto(currentPhoto);
							break;
						case 19:
							downloadPhoto(currentPhoto);
							break;
						case 20:
							downloadPhoto(currentPhoto);
							break;
						case 21:
							// Dropbox needs an authenticated connection
							downloadDropboxPhoto(currentPhoto);
							break;
						case 22:
							downloadPhoto(currentPhoto);
							break;
						}
					}
				}
				// Posted once the loop has queued every photo; download threads may still be
				// running and post refreshTask again when each finishes.
				mainHandler.post(refreshTask);
			}
		};
		loadThread.start();
	}

	public void setProductsListener(ProductsListener callback) {
		this.callback = callback;
	}

	/**
	 * Deletes each entry listed in the pictures directory; a null listing, e.g. when the directory
	 * cannot be read, deletes nothing.
	 */
	public void clearCache() {
		File[] files = picturesDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * A registered back listener takes precedence and receives a null view. Otherwise an
	 * auto-refreshing or locked screen cancels with a slide-back animation, and any other state
	 * goes back to photo selection.
	 */
	@Override
	public void onBackPressed() {
		if (backListener != null) {
			backListener.onClick(null);
		} else if(autoRefresh || isLocked) {
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else {
			returnToPhotoSelection();
		}
	}

	/**
	 * Sets up the inflater, the density, the thumbnail loader and the pictures directory before
	 * any photo is loaded. Photos come from the "photos" bundle, or else from the "cart_item"
	 * parcel. The three message handlers are created only when an intent is present.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		density = getResources().getDisplayMetrics().density;
		thumbnailLoader = new ThumbnailLoader(this);
		BitmapLoader.setMaxSize(thumbSize);
		picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		selectedPhotos = new LinkedHashMap<String, GenericPhoto>();
		preselectedPhotos = new LinkedHashMap<String, GenericPhoto>();
		imageItems = new ArrayList<ImageItem>();
		mainHandler = new Handler();
		Intent intent = getIntent();
		if (intent != null) {
			Bundle photoBundle = intent.getBundleExtra("photos");
			Bundle preselectedPhotoBundle = intent.getBundleExtra("preselectedPhotos");
			if(photoBundle == null) {
				CartItem cartItem = intent.getParcelableExtra("cart_item");
				photoBundle = new Bundle();
				// The cart item keeps names and JSON in parallel lists; index i of each forms one
				// photo, and an entry whose JSON fails to parse is skipped.
				for(int i = 0; i < cartItem.getSelectedPhotosNames().size(); i++) {
					try {
						photoBundle.putParcelable(cartItem.getSelectedPhotosNames().get(i),new GenericPhoto(new JSONObject(cartItem.getSelectedPhotosJson().get(i))));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			if (photoBundle != null) {
				for (String key : photoBundle.keySet()) {
					selectedPhotos.put(key, (GenericPhoto)photoBundle.getParcelable(key));
				}
			}

			if (preselectedPhotoBundle != null) {
				for (String key : preselectedPhotoBundle.keySet()) {
					preselectedPhotos.put(key, (GenericPhoto)preselectedPhotoBundle.getParcelable(key));
				}
			}
			imageHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.obj instanceof View) {
						View v = (View)msg.obj;
						// Each cell wraps its width and fills the strip's height.
						v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
						imageContainer.addView(v);
					}
				}
			};
			progressHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.obj instanceof ProgressBar) {
						ProgressBar progress = (ProgressBar)msg.obj;
						progress.setProgress(msg.arg1);
					}

				}
			};
			// Runs on the main thread for each downloaded item: loads its file, replaces the
			// not-ready toast listener with dragging, records it and refreshes the canvas. The
			// progress bar is hidden even when the photo or image is missing.
			imageReadyHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.obj instanceof ImageItem) {
						ImageItem item = (ImageItem)msg.obj;
						if (item.photo != null && item.image != null) {
							String path = picturesDir.getAbsolutePath() + File.separatorChar + item.photo.getId() + ".jpg";
							BitmapLoader.loadBitmap(SuperActivityCustomizeProduct.this, path, item.image, 0, false, callback);
							attachDragListener(item);
							imageItems.add(item);
							mainHandler.post(refreshTask);
						}
						if (item.progress != null) {
							item.progress.setVisibility(View.GONE);
						}
					}
				}
			};
		}
	}

	@Override
	protected void onDestroy() {
		// Releases whichever thumbnail loaders were created; the Dropbox one exists only after
		// authentication.
		super.onDestroy();
		if (thumbnailLoader != null) {
			thumbnailLoader.release();
		}
		if (dropboxThumbnailLoader != null) {
			dropboxThumbnailLoader.release();
		}
	}

	/**
	 * Logs every extra of the current intent, forwards all of them to ActivityImageUpload and
	 * finishes, so this screen is not left on the back stack.
	 */
	public void launchUpload() {
		Intent i = new Intent(this, ActivityImageUpload.class);

		Bundle b = getIntent().getExtras();
		Set<String> keyList = b.keySet();
		DebugLog.log("Intent contents:");
		for (String key : keyList) {
			DebugLog.log(key + ":" + b.get(key).toString());
		}
		i.putExtras(getIntent());
		startActivity(i);
		finish();
	}
}
