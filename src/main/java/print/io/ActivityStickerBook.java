/*
 * Shows a customized product's photos as a paged list, caches and decodes each photo into bitmaps,
 * lets the user change quantities, crop or delete photos, and finally puts the product into the
 * shopping cart. onCreate parses the product, variant and customization from intent extras, or
 * from an existing cart item, on a background thread, then sets the first page on the UI thread
 * and calls reloadPage. reloadPage starts a loader thread that copies or downloads each photo of
 * the page into cacheDir. Handlers then decode the cached file, and onPhotoLoaded, run on a
 * single-thread executor, fills the subimage and counts down pendingLoads. Ordering and paging
 * forward wait on that latch first. The shared state is pageStart and pageEnd, an inclusive index
 * range into the customization's subimages, together with the adapter and the two latches.
 */
package print.io;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.view.TouchImageView;

import unnamed.BitmapCallback;
import unnamed.BitmapLoader;
import unnamed.DropboxAuth;
import unnamed.DebugLog;
import unnamed.PhotoGridAdapter;

public class ActivityStickerBook extends ActivitySideMenu {
	
	/**
	 * Confirmation panel that onClickMinus shows when a photo's quantity would drop below 1;
	 * onClickYes and onClickNo close it.
	 */
	private View deleteDialogView;
	/**
	 * Panel shown by onClickOrder when fewer images than the variant maximum are selected; it is
	 * hidden before adding more images or ordering anyway.
	 */
	private View dialogView;
	private LayoutInflater inflater;
	/**
	 * Set by the authentication callback in downloadDropboxPhoto and reused by every later Dropbox
	 * download.
	 */
	private DropboxAuth dropboxClient;
	/**
	 * Crop panel; while it is shown, back closes it instead of leaving the screen.
	 */
	private RelativeLayout editLayout;
	private final int maxImageSize = 800;
	/**
	 * App-specific external pictures directory; each photo is cached there as "<photo id>.jpg",
	 * the path that the downloads and copies write and that both handlers decode.
	 */
	private File cacheDir;
	private ListView listView;
	private View headerView;
	private View footerView;
	private TouchImageView touchImageView;
	private GestureDetector gestureDetector;
	/**
	 * These handlers are created with the activity, on the UI thread, so anything posted to them
	 * runs there.
	 */
	private Handler editHandler = new Handler();
	private Handler refreshHandler = new Handler();
	private Handler initHandler = new Handler();
	/**
	 * Created in onCreate; runs the decode of a file that is already in the cache.
	 */
	private static Handler loadHandler;
	/**
	 * Created in onCreate; receives a photo id in msg.obj from notifyPhotoReady once a download
	 * has finished, and decodes the cached file.
	 */
	private static Handler readyHandler;
	
	/**
	 * A single thread, so onPhotoLoaded runnables run one at a time in submit order; this is also
	 * where they block on loadLatch.
	 */
	private ExecutorService executor;
	
	private CartItem cartItem;
	/**
	 * -1 means a new cart item; any other value is the cart slot that is replaced on order or
	 * removed when every photo is deleted.
	 */
	private int cartItemPosition = -1;
	private Product product;
	private ProductVariant productVariant;
	private CustomizeProduct customizeProduct;
	private Intent intent;
	private TextView infoView;
	/**
	 * Absolute subimage index picked for deletion by onClickMinus and consumed by onClickYes.
	 */
	private int selectedIndex = 0;
	private TextView photosCountView;
	private PhotoGridAdapter adapter;
	private OnClickListener discardListener;
	
	/**
	 * One count per photo on the current page, counted down by onPhotoLoaded for successes and
	 * failures alike.
	 */
	private CountDownLatch pendingLoads;
	/**
	 * Handed to each new PhotoGridAdapter; onPhotoLoaded waits on it before the first crop reads
	 * the adapter's image size. Nothing in this class counts it down.
	 */
	private CountDownLatch loadLatch;

	private int selectedColor = -1;
	
	/**
	 * Maximum number of photos on one page.
	 */
	private final int pageSize = 30;
	/**
	 * First and last subimage index of the page shown, both inclusive.
	 */
	private int pageStart = 0;
	private int pageEnd = 0;
	private Thread loaderThread;

	/**
	 * Appends one subimage per bundle entry, in the bundle's key order. Each covers the product's
	 * info-image rectangle and has quantity 1. A null bundle is only logged.
	 */
	private void addPhotosToProduct(final Bundle photos){
		if (photos != null) {
			for (String key : photos.keySet()) {
				GenericPhoto photo = photos.getParcelable(key);
				CustomizeProductSubimage subImage = new CustomizeProductSubimage(
						customizeProduct.getProductInfoImage().getX1(),
						customizeProduct.getProductInfoImage().getY1(),
						customizeProduct.getProductInfoImage().getX2(),
						customizeProduct.getProductInfoImage().getY2());
				// Not initialized, so the first successful load goes through setPhotoBitmap and
				// gets a default centred crop.
				subImage.isMatrixInitialized = false;
				subImage.photoData = photo;
				subImage.quantity = 1;
				Log.i(ActivityStickerBook.class.getName(), "Adding subimage to CustomizeProduct:"+ subImage.photoData.getImageUrl());
				customizeProduct.getSubimages().add(subImage);
			}
		} else {
			Log.i(ActivityStickerBook.class.getName()+", addPhotosToProduct", "photos == null");
		}
	}

	/**
	 * Posts the decode to the UI thread; the callback hands the bitmap to onPhotoLoaded, which
	 * moves the rest of the work to the executor.
	 */
	private void loadPhotoFromCache(final int photoId) {
		loadHandler.post(new Runnable() {
			@Override
			public void run() {
				String path = cacheDir.getAbsolutePath() + File.separatorChar
						+ photoId + ".jpg";
				BitmapLoader.load(ActivityStickerBook.this, path, false, new BitmapCallback() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, int scale) {
						onPhotoLoaded(photoId, bitmap, scale);
					}
				});
			}
		});
	}
	
	/**
	 * Without a client this first authenticates, then calls itself again from the callback, so the
	 * download runs only once a client exists. Any failure is printed and reported as a failed
	 * load.
	 */
	private void downloadDropboxPhoto(final int position) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Without a client the download waits for authentication; the callback retries
					// the same position on a fresh thread.
					if (dropboxClient == null) {
						Dropbox.authenticate(ActivityStickerBook.this, new DropboxAuth.Callback() {
							@Override
							public void onAuthenticated(DropboxAuth auth) {
								dropboxClient = auth;
								downloadDropboxPhoto(position);
							}
						});
					} else {
						GenericPhoto photoData = customizeProduct.getSubimages().get(position).photoData;
						// The connection is opened with the stored OAuth client; the body is
						// written to "<id>.jpg" in cacheDir, overwriting any earlier copy.
						InputStream in = new BufferedInputStream(RestClient.getOAuthHttpURLConnection(photoData.getImageUrl(), null, dropboxClient).getInputStream());
						OutputStream out = new FileOutputStream(new File(
								cacheDir.getAbsolutePath(), photoData.getId()
								+ ".jpg"));
						// Copies in 1 KB chunks until read returns -1.
						byte[] buffer = new byte[1024];
						int readCount;
						while ((readCount = in.read(buffer)) != -1) {
							out.write(buffer, 0, readCount);
						}
						out.flush();
						out.close();
						in.close();
						// Decoding happens later, through readyHandler on the UI thread, once the
						// file is fully written and closed.
						notifyPhotoReady(photoData.getId());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// Reporting a null bitmap still counts down pendingLoads, so a failed download
					// does not block ordering.
					onPhotoLoaded(customizeProduct.getSubimages().get(position).photoData.getId(), null, 0);
				}
			}
		}.start();
	}
	
	/**
	 * Same flow as the Dropbox download but over an unauthenticated URL connection; a failure is
	 * printed and reported as a failed load.
	 */
	private void downloadUrlPhoto(final int position) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The position is read when the thread runs, so the subimage list must still
					// hold this photo at that index.
					GenericPhoto photoData = customizeProduct.getSubimages().get(position).photoData;
					InputStream in = new BufferedInputStream(new URL(
							photoData.getImageUrl()).openConnection()
							.getInputStream());
					OutputStream out = new FileOutputStream(new File(
							cacheDir.getAbsolutePath(), photoData.getId()
									+ ".jpg"));
					byte[] buffer = new byte[1024];
					int readCount;
					while ((readCount = in.read(buffer)) != -1) {
						out.write(buffer, 0, readCount);
					}
					out.flush();
					out.close();
					in.close();

					// The file is complete and closed here, so the handler decodes a whole image.
					notifyPhotoReady(photoData.getId());
				} catch (Exception ex) {
					ex.printStackTrace();
					// A failure, including a bad URL, is reported as a null bitmap so the page
					// latch still reaches zero.
					onPhotoLoaded(customizeProduct.getSubimages().get(position).photoData.getId(), null, 0);
				}
			}
		}.start();
	}
	
	/**
	 * Carries the id boxed as an Integer in msg.obj; readyHandler casts it back, so the type must
	 * stay Integer.
	 */
	private void notifyPhotoReady(int photoId) {
		Message message = new Message();
		message.obj = photoId;
		readyHandler.sendMessage(message);
	}
	
	private void updatePagingControls() {
		// The footer is added only once, however often the page changes.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footerView);
		}
		
		// Previous is hidden on the first page, and next is hidden once pageEnd reaches the last
		// subimage.
		if (pageStart == 0) {
			footerView.findViewById(R.id.textview_previous_set).setVisibility(
					View.GONE);
		} else {
			footerView.findViewById(R.id.textview_previous_set).setVisibility(
					View.VISIBLE);
		}

		if (pageEnd == customizeProduct.getSubimages().size() - 1) {
			footerView
					.findViewById(R.id.textview_next_set)
					.setVisibility(View.GONE);
		} else {
			footerView.findViewById(R.id.textview_next_set).setVisibility(
					View.VISIBLE);
		}
		
		// Number of pages, rounded up: for example 65 subimages give 2 full pages plus 1 partial,
		// so 3; with pageStart 30 the label reads "2 / 3".
		int pages = customizeProduct.getSubimages().size() / pageSize;
		if (customizeProduct.getSubimages().size() % pageSize > 0) {
			pages++;
		}
		int currentPage = 1 + pageStart / pageSize;
		
		((TextView)footerView.findViewById(R.id.textview_pages)).setText(String.valueOf(currentPage) + " / " + String.valueOf(pages));
	}
	
	private void reloadPage() {
		// Updates the label before the adapter is replaced, so the total shows even while the
		// bitmaps load.
		updatePhotoCountLabel();
		// A fresh latch for each page, made before the adapter that receives it.
		loadLatch = new CountDownLatch(1);
		// The adapter list holds the same subimage objects as the product, from pageStart to
		// pageEnd inclusive.
		ArrayList<CustomizeProductSubimage> adapterList = new ArrayList<CustomizeProductSubimage>();
		for (int i = pageStart; i <= pageEnd; i++) {
			adapterList.add(customizeProduct.getSubimages().get(i));
		}
		adapter = new PhotoGridAdapter(ActivityStickerBook.this,
				customizeProduct, adapterList, product.getId(), loadLatch);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Frees every subimage bitmap except index 0, including those of the new page, before the
		// loader refills them.
		recycleBitmaps();
		
		// The latch is sized to the page, e.g. pageStart 30 and pageEnd 59 gives 30, and is made
		// before the loads start, so waitForPendingLoads waits for this page. onPhotoLoaded counts
		// down once per load, so a photo whose load never reports back keeps waitForPendingLoads
		// blocked.
		pendingLoads = new CountDownLatch((pageEnd - pageStart) + 1);
		// The loader reads pageStart and pageEnd when it runs; each photo starts at most one
		// asynchronous load, and every path ends in onPhotoLoaded.
		loaderThread = new Thread() {
			public void run() {
				for (int i = pageStart; i <= pageEnd; i++) {
					GenericPhoto photoData = customizeProduct.getSubimages().get(i).photoData;
					// Each service value selects how the photo reaches the cache: a copy of a
					// local file, a plain URL download, or an authenticated Dropbox download. Any
					// other value starts no load and counts as a failed load.
					switch (photoData.getService()) {
					case 16:
						// local file: copy it into the cache directory
						try{
							// When the cache cannot be written, the photo is reported as failed
							// rather than skipped, keeping the latch count right.
							if (cacheDir.canWrite()) {
								File origFile = new File(photoData.getImageUrl());
								if (origFile.exists()) {
									try (FileChannel source = new FileInputStream(origFile).getChannel();
											FileChannel destination = new FileOutputStream(new File(cacheDir.getAbsolutePath(), photoData.getId() + ".jpg")).getChannel()) {
										// Copies the whole file; try-with-resources closes both
										// channels before the cached copy is decoded.
										destination.transferFrom(source, 0, source.size());
									}
									
									// The file is already in the cache, so it is decoded directly
									// without going through readyHandler.
									loadPhotoFromCache(photoData.getId());
								} else {
									onPhotoLoaded(photoData.getId(), null, 0);
								}
							}else{
								DebugLog.log("Cannot write to SD!");
								onPhotoLoaded(photoData.getId(), null, 0);
							}
						}catch(Exception e){
							e.printStackTrace();
							onPhotoLoaded(photoData.getId(), null, 0);
						}
						break;
					// These service values share the plain URL download.
					case 17:
					case 18:
					case 19:
					case 20:
						downloadUrlPhoto(i);
						break;
					// This service value needs the authenticated download.
					case 21:
						downloadDropboxPhoto(i);
						break;
					case 22:
						downloadUrlPhoto(i);						
						break;
					default:
						onPhotoLoaded(photoData.getId(), null, 0);
						break;
					}
				}
			}
		};
		loaderThread.start();
	}
	
	/**
	 * Clearing the listener keeps a discard action from outliving the panel it belongs to.
	 */
	private void hideEditPanel() {
		editLayout.setVisibility(View.GONE);
		setDiscardListener(null);
	}
	
	private void addToCart() {
		// Runs off the UI thread because it blocks in waitForPendingLoads and renders the preview
		// image.
		new Thread(new Runnable() {
			@Override
			public void run() {
				waitForPendingLoads();
				// When editing an existing cart entry, the old entry is removed first, and the new
				// one goes back into the same slot below.
				if (cartItemPosition != -1) {
					shoppingCart.removeItem(cartItemPosition);
				}
				if (product != null && productVariant != null
						&& customizeProduct != null) {
					// Quantity is 1, except for metal magnets, where it is the sum of all photo
					// quantities; for example quantities 2, 1 and 3 give 6.
					int qty = 1;
					if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS) {
						qty = 0;
						// add qty for metal magnets
						for (int i = 0; i < customizeProduct.getSubimages()
								.size(); i++) {
							qty += customizeProduct.getSubimages().get(i).quantity;
						}
					}
					// The whole customization goes into the cart as a single JSON string.
					ArrayList<String> customProductStringArray = new ArrayList<String>();
					customProductStringArray.add(customizeProduct.toJson()
							.toString());
					
					int coasterType = -1;
					if (product.getId() == PublicConstants.ProductIds.COASTERS){
						coasterType = 4;
					}
					
					// savePreviewImage renders and writes the preview image here, on this worker
					// thread.
					CartItem addedItem = new CartItem(product.getId(), product
							.getName(), savePreviewImage(), null, qty,
							productVariant.getPriceInfo().getPrice(),
							customProductStringArray, product.toString(),
							productVariant.toString(), selectedColor, -1, coasterType);

					// The photo keys and their JSON are kept in two lists at matching indexes, new
					// photos first and then preselected ones.
					Bundle newPhotos = intent.getBundleExtra("photos");
					Bundle preselectedPhotos = intent.getBundleExtra("preselectedPhotos");

					ArrayList<String> selPhotosNames = new ArrayList<String>();
					ArrayList<String> selPhotosJson = new ArrayList<String>();
					if (newPhotos != null) {
						for (String key : newPhotos.keySet()) {
							selPhotosNames.add(key);
							selPhotosJson.add(((GenericPhoto) newPhotos.getParcelable(key)).toJson().toString());
						}
					}
				
					if (preselectedPhotos != null) {
						for (String key : preselectedPhotos.keySet()) {
							selPhotosNames.add(key);
							selPhotosJson.add(((GenericPhoto) preselectedPhotos.getParcelable(key)).toJson().toString());
						}
					}
					// The selection lists are attached only when at least one photo was passed in.
					if(selPhotosNames.size() != 0){
						addedItem.setSelectedPhotosNames(selPhotosNames);
						addedItem.setSelectedPhotosJson(selPhotosJson);
					}
					
					// Reinserts at the old slot and resets the position, so a second order adds a
					// new entry.
					if (cartItemPosition != -1) {
						shoppingCart.addItem(addedItem, cartItemPosition);
						cartItemPosition = -1;
					} else {
						shoppingCart.addItem(addedItem);
					}

					// The cart is saved before the cart screen starts, and this screen finishes
					// with RESULT_OK.
					saveCart();
					Intent i = new Intent(ActivityStickerBook.this, ActivityShoppingCart.class);
					startActivity(i);
					setResult(RESULT_OK);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
					finish();
				} else {
					Log.i(ActivityStickerBook.class.getName()
							+ ",onClickOrder",
							"Error in selectedProduct != null && selectedProductVariant != null && productToCustomize != null");
				}
			}
		}).start();
	}

	/**
	 * Linear search over all subimages that returns the first match by photo id, or -1 when the
	 * photo is gone, for example deleted while its load was running.
	 */
	public int indexOfPhoto(int photoId) {
		int count = customizeProduct.getSubimages().size();
		for (int i = 0; i < count; i++) {
			if (customizeProduct.getSubimages().get(i).photoData.getId() == photoId) {
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * Builds the first crop, which scales the photo to cover the adapter's image window and
	 * centres it. scaleFactor is the larger of the two ratios, so both sides are covered.
	 */
	public void setPhotoBitmap(int position, Bitmap bitmap, int scale) {
		int windowWidth = adapter.getImageWidth();
		int windowHeight = adapter.getImageHeight();
		int defaultX = 0;
		int defaultY = 0;

		// For a 300x300 window and a 600x400 bitmap the ratios are 0.5 and 0.75, so scaleFactor is
		// 0.75.
		float scaleFactor = Math.max((float) windowWidth / bitmap.getWidth(),
				(float) windowHeight / bitmap.getHeight());

		Bitmap thumbnail;

		// go for width > height to determine image scale
		if ((float) windowWidth / bitmap.getWidth() >= (float) windowHeight
				/ bitmap.getHeight()) {
			// scale to couvrir the height
			thumbnail = ThumbnailUtils.extractThumbnail(bitmap, windowWidth,
					windowHeight);

			defaultX = (windowWidth * bitmap.getWidth() / bitmap.getWidth() - windowWidth) / 2;
			// For a 300x300 window and a 400x600 bitmap: defaultX is 0 and defaultY is
			// (300*600/400 - 300)/2 = 75, in integer arithmetic.
			defaultY = (windowWidth * bitmap.getHeight() / bitmap.getWidth() - windowHeight) / 2;
		} else {
			// scale to couvrir the width
			thumbnail = ThumbnailUtils.extractThumbnail(bitmap, windowWidth,
					windowHeight);

			// For the 600x400 example: defaultX is (300*600/400 - 300)/2 = 75 and defaultY is 0.
			defaultX = (windowHeight * bitmap.getWidth() / bitmap.getHeight() - windowWidth) / 2;
			defaultY = (windowHeight * bitmap.getHeight() / bitmap.getHeight() - windowHeight) / 2;
		}
		CustomizeProductSubimage subImage = customizeProduct.getSubimages()
				.get(position);
		// Stores the decoded size, the full bitmap, the loader's scale and the thumbnail on the
		// subimage; the thumbnail is what the list row draws.
		subImage.photoData.setWidth(bitmap.getWidth());
		subImage.photoData.setHeight(bitmap.getHeight());
		subImage.fullBitmap = bitmap;
		subImage.bitmapManagerScale = scale;
		subImage.bitmap = thumbnail;
		subImage.matrix = new Matrix();
		// The translate is in bitmap pixels and the scale follows it: in the 600x400 example,
		// -75/0.75 = -100 moves bitmap x 100 to the window's left edge.
		subImage.matrix.setTranslate(-defaultX / scaleFactor, -defaultY / scaleFactor);
		subImage.matrix.postScale(scaleFactor, scaleFactor);
		// isPopulated is set only after every other field, as the last step.
		subImage.isPopulated = true;
	}

	/**
	 * Sets the specified listener, called for the Discard button
	 */
	public void setDiscardListener(OnClickListener onClickListener) {
		this.discardListener = onClickListener;
	}

	/**
	 * Composes subimage 0 centred under overlay 0 into a PNG file and
	 * returns its path, or "" when either bitmap is not loaded yet or the file cannot be written.
	 */
	public String savePreviewImage() {
		// An empty string means no preview; the caller passes that value on to the CartItem.
		String fileName = "";

		if (customizeProduct.getSubimages().get(0).bitmap != null
				&& customizeProduct.getOverlays().get(0).bitmap != null) {
			// The preview has the size of a whole list item, with the photo inset inside it.
			final Bitmap finalBitmap = Bitmap.createBitmap(adapter.getItemWidth(),
					adapter.getItemHeight(), Bitmap.Config.ARGB_8888);
			Canvas finalCanvas = new Canvas(finalBitmap);

			// The photo is centred by half the size difference: an item 400 wide with an image 300
			// wide gives an offset of 50. The overlay is drawn on top at the origin.
			finalCanvas.drawBitmap(customizeProduct.getSubimages().get(0).bitmap,
					(adapter.getItemWidth() - adapter.getImageWidth()) / 2f,
					(adapter.getItemHeight() - adapter.getImageHeight()) / 2f, null);
			finalCanvas.drawBitmap(customizeProduct.getOverlays().get(0).bitmap,
					0, 0, null);
			boolean ok = false;
			Random random = new Random();
			String filePath = Constants.PREF_SAVED_IMAGES_PATH;
			// Draws random names prefixed with the product id until one gives a path that does not
			// exist yet.
			while (!ok) {
				fileName = product.getId() + "" + random.nextLong();
				File newFile = new File(filePath + "/" + fileName);
				if (!newFile.exists()) {
					ok = true;
				}
			}
			File directory = new File(filePath);
			// Creates the target directory on the first save.
			if (!directory.exists()) {
				directory.mkdirs();
			}

			File imageFile = new File(directory, fileName + ".png");
			try {
				FileOutputStream fos = new FileOutputStream(imageFile);
				finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				finalBitmap.recycle();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return "";
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}

			// Returns the same path that the file was written to.
			return Constants.PREF_SAVED_IMAGES_PATH + "/" + fileName + ".png";
		}
		return "";
	}
	
	public void onPhotoLoaded(final int photoId, final Bitmap bitmap, final int scale) {
		// The work runs on the single executor, so subimage updates never overlap, and waiting on
		// loadLatch never blocks the UI thread.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// A null bitmap marks a failed load: only the latch and the refresh below run.
				if (bitmap != null) {
					// The photo is found by id rather than by position, because deletions can
					// shift indexes between the start of a load and its end.
					int index = indexOfPhoto(photoId);
					if (index != -1) {
						CustomizeProductSubimage subImage = customizeProduct.getSubimages().get(index);
						// On the first load, this waits until the adapter releases loadLatch, then
						// computes the default crop from the adapter's image size.
						if (!subImage.isMatrixInitialized) {
							try {
								loadLatch.await();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							setPhotoBitmap(index, bitmap, scale);
						} else {
							// On a later load, for example after paging back, the saved matrix is
							// kept and the thumbnail is redrawn through it.
							subImage.photoData.setWidth(bitmap.getWidth());
							subImage.photoData.setHeight(bitmap.getHeight());
							subImage.fullBitmap = bitmap;
							subImage.bitmapManagerScale = scale;
							subImage.isPopulated = true;
							// The kept crop is drawn again, for the row and the preview.
							subImage.bitmap = Bitmap.createBitmap(adapter.getImageWidth(), adapter.getImageHeight(), Bitmap.Config.ARGB_8888);
							new Canvas(subImage.bitmap).drawBitmap(bitmap, subImage.matrix, null);
						}
					} else {
						// The photo was removed from the product while it was loading, so its
						// bitmap is freed.
						bitmap.recycle();
					}
				}
				
				// Counted down exactly once per call, so every load that reports back lets
				// waitForPendingLoads progress.
				pendingLoads.countDown();
				if (adapter != null) {
					// Debounced refresh: each load cancels the pending refresh and schedules one
					// 300 ms later, so a burst of loads causes a single redraw. This also drops
					// any other post waiting on refreshHandler.
					refreshHandler.removeCallbacksAndMessages(null);
					refreshHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}, 300);
				}
			}
		};
		
		executor.submit(runnable);
	}

	public void updatePhotoCountLabel() {
		// The two loops together sum the quantity of every subimage, not only of the current page.
		int count = 0;
		for (int i = 0; i <= pageEnd; i++) {
			count += customizeProduct.getSubimages().get(i).quantity;
		}
		for (int i = pageEnd + 1; i < customizeProduct.getSubimages().size(); i++) {
			count += customizeProduct.getSubimages().get(i).quantity;
		}

		// For coasters and magnetgram, only a count of exactly 1 takes the singular noun, so 0
		// reads as plural.
		if (product.getId() == PublicConstants.ProductIds.COASTERS) {
			photosCountView.setText(String.valueOf(count)
					+ " "
					+ ((count == 1) ? getString(R.string.coaster)
							: getString(R.string.coasters)));
		} else if (product.getId() == PublicConstants.ProductIds.MAGNETGRAM) {
			photosCountView.setText(String.valueOf(count) + " "
					+ ((count == 1) ? getString(R.string.magnet) : getString(R.string.magnets)));
		
		} else {
			// For the other products, a count of 0 matches neither branch and leaves the label
			// text as it was.
			if (count == 1) {
				if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS) {
					photosCountView.setText(count + " "
							+ getString(R.string.magnet));
				} else if (product.getId() == PublicConstants.ProductIds.THICK_PRINTS) {
					photosCountView.setText(count + " "
							+ getString(R.string.print));
				} else if (product.getId() == 49) {
					photosCountView.setText(count + " "
							+ getString(R.string.sticker));
				} else {
					photosCountView.setText(count + " "
							+ getString(R.string.photo));
				}
			} else if (count > 1) {
				if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS) {
					photosCountView.setText(count + " "
							+ getString(R.string.magnets));
				} else if (product.getId() == PublicConstants.ProductIds.THICK_PRINTS) {
					photosCountView.setText(count + " "
							+ getString(R.string.prints));
				} else if (product.getId() == 49) {
					photosCountView.setText(count + " "
							+ getString(R.string.stickers));
				} else {
					photosCountView.setText(count + " "
							+ getString(R.string.photos));
				}
			}
		}

	}
	
	/**
	 * Index 0 is skipped on purpose: subimage 0 and overlay 0 stay alive for the preview that
	 * savePreviewImage renders.
	 */
	public void recycleBitmaps() {
		for (int i = 1; i < customizeProduct.getSubimages().size(); i++) {
			CustomizeProductSubimage subImage = customizeProduct.getSubimages()
					.get(i);
			// Fields are set to null after recycling, so later checks treat the photo as not
			// loaded.
			if (subImage.bitmap != null) {
				subImage.bitmap.recycle();
				subImage.bitmap = null;
			}
			if (subImage.fullBitmap != null) {
				subImage.fullBitmap.recycle();
				subImage.fullBitmap = null;
			}
		}
		// Overlays from index 1 on are freed, and overlay 0 is kept.
		for (int i = 1; i < customizeProduct.getOverlays().size(); i++) {
			CustomizeProductOverlay overlay = customizeProduct.getOverlays().get(i);
			if (overlay.bitmap != null) {
				overlay.bitmap.recycle();
				overlay.bitmap = null;
			}
		}
	}
	
	/** waits until bitmaps are loaded before starting the ordering process */
	public void waitForPendingLoads() {
		// The progress dialog appears only when loads are still pending. Both callers run this on
		// worker threads; the decodes it waits for are posted to handlers on the UI thread, so
		// blocking that thread would stall them.
		if (pendingLoads.getCount() != 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgressDialog();
				}
			});
			
			try {
				pendingLoads.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
				}
			});	
		}
	}
	
	public void openImageUpload() {
		Intent i = new Intent(this, ActivityImageUpload.class);
		// All extras of this screen's intent, including the product strings, are forwarded, so the
		// upload screen can rebuild the same customization.
		Bundle extras = getIntent().getExtras();
		Set<String> set = extras.keySet();
		
		DebugLog.log("Intent contents:");
		for (String key : set) {
			// Logs each extra through toString, so every extra value must be non-null.
			DebugLog.log(key + ":" + extras.get(key).toString());
		}
		
		i.putExtras(getIntent());
		startActivity(i);
		finish();
	}
	
	@Override
	public void finish() {
		// The adapter is set to null, so later onPhotoLoaded calls skip the list refresh.
		if (adapter != null) {
			adapter.recycle();
			adapter = null;
		}
		super.finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the crop panel, then the coming-soon item, and only then leaves the
		// screen with a slide animation.
		if (editLayout.isShown()) {
			hideEditPanel();
		} else if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stickerbook);
		// The progress dialog stays up until the first page is set up on the UI thread.
		showProgressDialog();
		editLayout = (RelativeLayout) findViewById(R.id.edit_image);
		dialogView = findViewById(R.id.dialog_stickerbook);
		// The size limit must be set before any photo is decoded.
		BitmapLoader.setMaxImageSize(maxImageSize);
		cacheDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		
		listView = (ListView) findViewById(R.id.listview_stickerbook);
		inflater = getLayoutInflater();
		headerView = inflater.inflate(
				R.layout.activity_stickerbook_list_headerview, null);
		footerView = inflater.inflate(
				R.layout.activity_stickerbook_list_footerview, null);
		// Passing false makes the header not selectable.
		listView.addHeaderView(headerView, null, false);

		photosCountView = (TextView) findViewById(R.id.textview_photos);

		deleteDialogView = findViewById(R.id.layout_dialog);
		intent = getIntent();

		// A cart item is present when an existing entry is being edited; it is the fallback source
		// for every string extra that is missing.
		cartItem = intent.getParcelableExtra("cart_item");
		cartItemPosition = intent.getIntExtra("cart_item_position", -1);

		// The executor and both handlers must exist before reloadPage starts the first loads.
		executor = Executors.newSingleThreadExecutor();
		loadHandler = new Handler();
		readyHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The photo id comes in as the boxed Integer set by notifyPhotoReady.
				final int photoId = (Integer) msg.obj;
				String path = cacheDir.getAbsolutePath() + File.separatorChar
						+ photoId + ".jpg";
				BitmapLoader.load(ActivityStickerBook.this, path, false, new BitmapCallback() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, int scale) {
						onPhotoLoaded(photoId, bitmap, scale);
					}
				});
			}
		};
		
		// Parsing runs off the UI thread; a JSON error is only printed and leaves the field null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String productString = intent
						.getStringExtra("product");
				if (productString != null) {
					try {
						product = new Product(new JSONObject(productString));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						product = new Product(new JSONObject(cartItem.getProductString()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				String productVariantString = intent
						.getStringExtra("product_variant");
				if (productVariantString != null) {
					try {
						productVariant = new ProductVariant(new JSONObject(
								productVariantString));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						productVariant = new ProductVariant(new JSONObject(
								cartItem.getProductVariantString()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				String customizeProductString = intent.getStringExtra("customize_product");
				// A new customization gets the passed photos, preselected ones first or last
				// depending on the PIO setting, plus one overlay from the design's URL. A
				// customization restored from the cart keeps its own subimages and overlays.
				if (customizeProductString != null) {
					try {
						customizeProduct = new CustomizeProduct(new JSONObject(customizeProductString));
						Bundle photos = intent.getBundleExtra("photos");
						Bundle preselectedPhotos = intent.getBundleExtra("preselectedPhotos");
						if (PIO.isPassedImageFirstInPhotoSources()) {
							addPhotosToProduct(preselectedPhotos);
							addPhotosToProduct(photos);
						} else {
							addPhotosToProduct(photos);
							addPhotosToProduct(preselectedPhotos);
						}
						customizeProduct.getOverlays().add(
								new CustomizeProductOverlay(customizeProduct
										.getProductInfoDesign()
										.getOverlayImageUrl()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						customizeProduct = new CustomizeProduct(
								new JSONObject(
										cartItem.getCustomizeProductStringArray() .get(0)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Setup runs on the UI thread and only while the screen is visible.
				initHandler.post(new Runnable() {
					@Override
					public void run() {
						if (visible){
							pageStart = 0;
							// With more than 30 photos, the first page is 0 to 29 and the button
							// reads "next": 45 photos give pageEnd 29 and a "1 / 2" footer.
							// Otherwise a single page covers everything and no footer is added.
							if (customizeProduct.getSubimages().size() > pageSize) {
								((TextView) findViewById(R.id.textview_buy_it))
										.setText(getString(R.string.next));
								pageEnd = pageStart + pageSize - 1;
								updatePagingControls();
							} else {
								((TextView) findViewById(R.id.textview_buy_it))
										.setText(getString(R.string.buy_it));
								pageEnd = customizeProduct.getSubimages().size() - 1;
							}
							
							reloadPage();
							dismissProgressDialog();

							// For metal magnets, the header swaps the random label for the
							// question mark.
							if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS) {
								headerView.findViewById(R.id.textview_random).setVisibility(
										View.GONE);
								headerView.findViewById(
										R.id.textview_question_mark)
										.setVisibility(View.VISIBLE);
							}
						}	
					}
				});
			}
		}).start();
		
		// The detector needs a base listener; every callback returns false, so only the double-tap
		// listener below acts.
		gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
		
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				DebugLog.log("\nSingle tap");
				return false;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}
			
			// Opens the crop panel for a double tap that lands inside a row's image.
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Maps the touch to an adapter position that includes the header.
				int position = listView.pointToPosition((int) event.getX(), (int) event.getY());

				// Taps on the header or the footer return true without doing anything.
				if (position < listView.getHeaderViewsCount() || position >= listView.getCount() - listView.getFooterViewsCount()) {
					// click on one of the header or footer views; ignore this
					return true;
				}

				int wantedChild = position - listView.getFirstVisiblePosition();

				// Say, first visible position is 8, you want position 10,
				// wantedChild will now be 2
				// So that means your view is child #2 in the ViewGroup:
				if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
					Log.i(ActivityStickerBook.class.getName(),
							"Unable to get view for desired position, because it's not being displayed on screen.");
				} else {
					View wantedView = listView.getChildAt(wantedChild);
					Log.i(ActivityStickerBook.class.getName(),
							"wantedView.getLeft()=" + wantedView.getLeft()
									+ "wantedView.getTop()="
									+ wantedView.getTop()
									+ "wantedView.getWidth()"
									+ wantedView.getWidth()
									+ "wantedView.getHeight()"
									+ wantedView.getHeight());

					PhotoGridAdapter.ViewHolder holder = (PhotoGridAdapter.ViewHolder) wantedView.getTag();
					Log.i(ActivityStickerBook.class.getName(),
							"holder.image.getLeft()=" + holder.image.getLeft()
									+ "holder.image.getTop()="
									+ holder.image.getTop()
									+ "holder.image.getWidth()"
									+ holder.image.getWidth()
									+ "holder.image.getHeight()"
									+ holder.image.getHeight());

					// Converts the list position to an absolute subimage index: with 1 header and
					// pageStart 30, list position 3 becomes 32.
					position += pageStart - listView.getHeaderViewsCount();
					// A hit test in row coordinates: the touch point minus the row's origin must
					// fall within the image view's bounds.
					if (x - wantedView.getLeft() >= holder.image.getLeft()
							&& x - wantedView.getLeft() <= holder.image
									.getLeft() + holder.image.getWidth()
							&& y - wantedView.getTop() >= holder.image.getTop()
							&& y - wantedView.getTop() <= holder.image.getTop()
									+ holder.image.getHeight()) {
						if (position >= 0
								&& position < customizeProduct.getSubimages()
										.size()) {
							// user tapped/clicked a photo
							Log.i(ActivityStickerBook.class.getName(),
									"Double tap on "
											+ customizeProduct.getSubimages()
													.get(position).photoData
													.getImageUrl());
							// The editor opens only when both the thumbnail and the full bitmap
							// are loaded.
							if (customizeProduct.getSubimages().get(position).bitmap != null
									&& customizeProduct.getSubimages()
											.get(position).fullBitmap != null) {
								final int finalPosition = position;
								editHandler.post(new Runnable() {
									@Override
									public void run() {
										editLayout.setVisibility(View.VISIBLE);
										setDiscardListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												onClickDiscardChanges(v);
											}
										});
										touchImageView = (TouchImageView) editLayout
												.findViewById(R.id.touchimageview_edit_image);
										// The editor receives the subimage itself, so its crop
										// edits apply to the product's data.
										touchImageView
												.loadSubimage(customizeProduct
														.getSubimages()
														.get(finalPosition),
														customizeProduct
																.getGlobalScale(),
														false, selectedColor);
									}
								});
							}
						}
					}

				}

				return true;
			}
		});
		
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns the detector's result, so a double tap consumes the event and other
				// touches reach the list as usual.
				return gestureDetector.onTouchEvent(event);
			}
		});

		infoView = (TextView) editLayout.findViewById(R.id.textview_info);
		View separator1 = editLayout.findViewById(R.id.separator_1);
		infoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickInfo(v);
			}
		});

		TextView rotateTextView = (TextView) editLayout.findViewById(R.id.textview_rotate);
		View separator2 = editLayout.findViewById(R.id.separator_2);

		// Each PIO setting either enables a tool or hides the tool together with its separator.
		if (PIO.isRotateAllowedInCropScreen()) {
			rotateTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickRotate(v);
				}
			});
		} else {
			rotateTextView.setVisibility(View.GONE);
			separator2.setVisibility(View.GONE);
		}

		TextView abcTextView = (TextView) editLayout.findViewById(R.id.textview_abc);
		View separator3 = editLayout.findViewById(R.id.separator_3);

		if (PIO.isTextAllowedInCropScreen()) {
			// The Boolean tag is the toggle state read by onClickAbc; the cast there needs this
			// initial value.
			abcTextView.setTag(false);
			abcTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickAbc(v);
				}
			});
		} else {
			abcTextView.setVisibility(View.GONE);
			separator3.setVisibility(View.GONE);
		}

		TextView effectsTextView = (TextView) editLayout.findViewById(R.id.textview_effects);
		if (PIO.isEffectsAllowedInCropScreen()) {
			// The same Boolean toggle tag is used for onClickEffects.
			effectsTextView.setTag(false);
			effectsTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickEffects(v);
				}
			});
		} else {
			effectsTextView.setVisibility(View.GONE);
		}

		TextView saveTextView = (TextView) editLayout
				.findViewById(R.id.textview_save);
		saveTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSave(v);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending decode posts are dropped. Tasks already submitted to the executor may still run
		// after shutdown.
		loadHandler.removeCallbacksAndMessages(null);
		readyHandler.removeCallbacksAndMessages(null);
		executor.shutdown();
		recycleBitmaps();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Shows a notice and flips the view's Boolean tag, which must have been set first, as onCreate
	 * does.
	 */
	public void onClickAbc(View v) {
		Toast.makeText(getApplicationContext(), R.string.add_text_coming_soon,
				Toast.LENGTH_SHORT).show();
		boolean selected = (Boolean) v.getTag();
		if (!selected) {
			v.setTag(true);
		} else {
			v.setTag(false);
		}
	}

	public void onClickAddMoreImages(View v) {
		if (dialogView != null) {
			dialogView.setVisibility(View.GONE);
		}
		openImageUpload();
	}

	/**
	 * The same button means "previous" or "back" depending on its current text.
	 */
	public void onClickBack(View v) {
		if (((TextView) v).getText().equals(getString(R.string.previous))) {
			// Steps back one page, clamped at 0: pageStart 60 with 75 photos gives pageStart 30,
			// pageEnd 59, and the buy button reads "next".
			pageStart -= pageSize;
			if (pageStart < 0) {
				pageStart = 0;
			}
			pageEnd = pageStart + pageSize - 1;
			if (pageEnd > customizeProduct.getSubimages().size() - 1) {
				pageEnd = customizeProduct.getSubimages().size() - 1;
			}
			if (pageStart == 0) {
				((TextView) findViewById(R.id.textview_back))
						.setText(getString(R.string.back));
			}
			if (pageEnd < customizeProduct.getSubimages().size() - 1) {
				((TextView) findViewById(R.id.textview_buy_it)).setText(getString(R.string.next));
			} else {
				((TextView) findViewById(R.id.textview_buy_it)).setText(getString(R.string.buy_it));
			}
			updatePagingControls();
			// Unlike paging forward, this reloads without waiting for the current page's pending
			// loads.
			reloadPage();
		} else {
			onBackPressed();
		}
	}

	public void onClickClose(View v) {
		// Resets the info button to the same idle look as the hide branch of onClickInfo.
		editLayout.findViewById(R.id.layout_info).setVisibility(View.GONE);
		infoView.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.icon_info_blue, 0, 0);
		infoView.setBackgroundColor(Color.TRANSPARENT);
		infoView.setTextColor(getResources().getColor(R.color.blue_light));
	}

	public void onClickDiscardChanges(View v) {
		touchImageView.cancelEdit();
		hideEditPanel();
	}

	public void onClickDuplicate(View v) {
		// Proceeds to the cart only while the order dialog exists.
		if (dialogView != null) {
			dialogView.setVisibility(View.GONE);
			addToCart();
		}
	}

	public void onClickEffects(View v) {
		Toast.makeText(getApplicationContext(), R.string.effects_coming_soon,
				Toast.LENGTH_SHORT).show();
		// Same toggle as onClickAbc; it needs the tag set in onCreate.
		boolean selected = (Boolean) v.getTag();
		if (!selected) {
			v.setTag(true);
		} else {
			v.setTag(false);
		}

	}

	@Override
	public void onClickHelp(View v) {
		TextView helpView = (TextView) (findViewById(R.id.item_help))
				.findViewById(R.id.textview_help);
		TextView helpBoldView = (TextView) (findViewById(R.id.item_help))
				.findViewById(R.id.textview_help_bold);

		// Only metal magnets change the help text; other products keep the layout's text.
		if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS) {
			helpView.setText(R.string.help_metal_magnets);
			helpBoldView.setText(getString(R.string.metal_magnet_title));
		}

		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}

	public void onClickInfo(View v) {
		// Toggles the info panel, switching the button's icon, background and text color to match.
		if (editLayout.findViewById(R.id.layout_info).isShown()) {
			editLayout.findViewById(R.id.layout_info).setVisibility(View.GONE);
			infoView.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.icon_info_blue, 0, 0);
			infoView.setBackgroundColor(Color.TRANSPARENT);
			infoView.setTextColor(getResources().getColor(R.color.blue_light));
		} else {
			editLayout.findViewById(R.id.layout_info)
					.setVisibility(View.VISIBLE);
			infoView.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.icon_info_grey, 0, 0);
			infoView.setBackgroundColor(0xffefeff2);
			infoView.setTextColor(getResources().getColor(R.color.gray));
		}

	}

	public void onClickMinus(View v) {

		// The button's parent is the row; its list position plus pageStart minus the headers gives
		// the absolute subimage index.
		int position = listView.getPositionForView((View) v
				.getParent())
				+ pageStart
				- listView.getHeaderViewsCount();
		Log.i(ActivityStickerBook.class.getName(), "onClickMinu- position= "
				+ position);

		// A quantity above 1 is simply decremented; at 1 the delete confirmation opens instead,
		// unless it is already showing.
		if (customizeProduct.getSubimages().get(position).quantity > 1) {
			customizeProduct.getSubimages().get(position).quantity--;
			updatePhotoCountLabel();
			adapter.notifyDataSetChanged();
		} else {
			if (deleteDialogView != null
					&& deleteDialogView.getVisibility() == View.GONE) {
				selectedIndex = position;
				// These product ids set the question text; any other id keeps the text already in
				// the dialog.
				if (product.getId() == 48
						|| product.getId() == 50
						|| product.getId() == PublicConstants.ProductIds.MAGNETGRAM
						|| product.getId() == 49
						|| product.getId() == PublicConstants.ProductIds.THICK_PRINTS
						|| product.getId() == PublicConstants.ProductIds.COASTERS) {
					((TextView) deleteDialogView
							.findViewById(R.id.textview_delete_item))
							.setText(R.string.remove_item_question);
				} else if (product.getId() == 121) {
					((TextView) deleteDialogView
							.findViewById(R.id.textview_delete_item))
							.setText(R.string.remove_print_from_order);
				}
				deleteDialogView.setVisibility(View.VISIBLE);
			}
		}
	}

	public void onClickNextSet(View v) {
		// Delegates with the buy button, so its text decides between paging forward and ordering.
		onClickOrder(findViewById(R.id.textview_buy_it));
	}

	public void onClickNo(View v) {
		deleteDialogView.setVisibility(View.GONE);
	}

	public void onClickOrder(final View v) {
		// Any text other than "next" means ordering.
		if (!((TextView) v).getText().equals(getString(R.string.next))) {
			if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS) {
				addToCart();
			} else {
				int photosCount = 0;
				for (int i = 0; i < customizeProduct.getSubimages().size(); i++) {
					photosCount += customizeProduct.getSubimages().get(i).quantity;
				}
				// Above the variant maximum, the order goes straight to the cart; at or below it,
				// for example 3 of 4, the dialog shows "3/4" first.
				if (photosCount > productVariant.getMaxImages()) {
					addToCart();
				} else {
					if (dialogView != null) {
						((TextView) dialogView
								.findViewById(R.id.textview_are_you_sure))
								.setText(getString(
										R.string.selected_images,
										String.valueOf(photosCount)
												+ "/"
												+ productVariant
														.getMaxImages()));
						// The dialog's duplicate button icon depends on the product id and, for
						// magnetgram, on the maximum of 4, 6 or 9 images.
						if (product.getId() == PublicConstants.ProductIds.THICK_PRINTS) {
							((TextView) dialogView
									.findViewById(R.id.textview_duplicate))
									.setCompoundDrawablesWithIntrinsicBounds(
											0, R.drawable.icon_magnetgram, 0, 0);
						} else if (product.getId() == PublicConstants.ProductIds.COASTERS) {
							((TextView) dialogView
									.findViewById(R.id.textview_duplicate))
									.setCompoundDrawablesWithIntrinsicBounds(
											0, R.drawable.icon_magnetgram_4, 0, 0);
						} else if (product.getId() == 50) {
							((TextView) dialogView
									.findViewById(R.id.textview_duplicate))
									.setCompoundDrawablesWithIntrinsicBounds(
											0, R.drawable.icon_duplicate_minibook,
											0, 0);
						} else if (product.getId() == PublicConstants.ProductIds.MAGNETGRAM) {
							if (productVariant.getMaxImages() == 4) {
								((TextView) dialogView
										.findViewById(R.id.textview_duplicate))
										.setCompoundDrawablesWithIntrinsicBounds(
												0, R.drawable.icon_magnetgram_4,
												0, 0);
							} else if (productVariant.getMaxImages() == 6) {
								((TextView) dialogView
										.findViewById(R.id.textview_duplicate))
										.setCompoundDrawablesWithIntrinsicBounds(
												0, R.drawable.icon_magnetgram_6,
												0, 0);
							} else if (productVariant.getMaxImages() == 9) {
								((TextView) dialogView
										.findViewById(R.id.textview_duplicate))
										.setCompoundDrawablesWithIntrinsicBounds(
												0, R.drawable.icon_magnetgram_9,
												0, 0);
							}
							
						} else if (product.getId() == 49) {
							( (TextView) dialogView.findViewById(R.id.textview_duplicate)).setCompoundDrawablesWithIntrinsicBounds(
							 0, R.drawable.icon_duplicate, 0, 0);
							
						} else {
							((TextView) dialogView
									.findViewById(R.id.textview_duplicate))
									.setCompoundDrawablesWithIntrinsicBounds(0,
											R.drawable.icon_duplicate_tiny_book, 0, 0);
						}
						dialogView.setVisibility(View.VISIBLE);
					}

				}
			}
		} else {
			// Paging forward waits on a worker thread for the current page's loads, then moves the
			// range on the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					waitForPendingLoads();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With 65 photos and pageEnd 29: pageStart 30, and since 65 > 60,
							// pageEnd is 59. On the next step, pageStart is 60 and 65 > 90 fails,
							// so pageEnd is 64 and the button reads "buy it".
							pageStart = pageEnd + 1;
							if (customizeProduct.getSubimages().size() > pageStart
									+ pageSize) {
								pageEnd = pageStart + pageSize - 1;
							} else {
								((TextView) findViewById(R.id.textview_buy_it))
										.setText(getString(R.string.buy_it));
								
								pageEnd = customizeProduct.getSubimages().size() - 1;
							}
							if (pageStart == 0) {
								((TextView) findViewById(R.id.textview_back))
										.setText(getString(R.string.back));
							} else {
								((TextView) findViewById(R.id.textview_back))
										.setText(getString(R.string.previous));
							}
						
							updatePagingControls();
							reloadPage();
						}
					});
				}
			}).start();
		}
	}

	public void onClickPlus(View v) {

		// Same position mapping as onClickMinus.
		int position = listView.getPositionForView((View) v.getParent())
				+ pageStart - listView.getHeaderViewsCount();
		Log.i(ActivityStickerBook.class.getName(), "onClickPlus -  position= "
				+ position);
		int count = 0;
		for (int i = 0; i < customizeProduct.getSubimages().size(); i++) {
			count += customizeProduct.getSubimages().get(i).quantity;
		}
		// Metal magnets and product 121 have no limit; other products grow only while the total
		// quantity is below the variant maximum, so a total of 4 with a maximum of 4 shows the
		// toast.
		if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS
				|| product.getId() == 121) {
			customizeProduct.getSubimages().get(position).quantity++;
			updatePhotoCountLabel();
			adapter.notifyDataSetChanged();
		} else {
			if (count < productVariant.getMaxImages()) {
				customizeProduct.getSubimages().get(position).quantity++;
				updatePhotoCountLabel();
				adapter.notifyDataSetChanged();
			} else {
				String maxImageCountExceedText;
				if (product.getId() == PublicConstants.ProductIds.THICK_PRINTS
						|| product.getId() == PublicConstants.ProductIds.MAGNETGRAM) {
					maxImageCountExceedText = product.getName()
							+ " "
							+ getString(R.string.max_image_count_exceed_thickprints,
									productVariant.getMaxImages());
				} else {
					maxImageCountExceedText = product.getName()
							+ " "
							+ getString(R.string.max_image_count_exceed,
									productVariant.getMaxImages());
				}
				Toast toast = Toast.makeText(this, maxImageCountExceedText,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	public void onClickPreviousSet(View v) {
		onClickBack(findViewById(R.id.textview_back));
	}

	public void onClickRotate(View v) {
		touchImageView.rotate();
	}

	public void onClickSave(View v) {
		// TouchImageView applies the crop to the subimage it was loaded with.
		touchImageView.getCroppedBitmap();
		
		if (adapter != null) {
			// The list redraw is posted to the UI thread, so the row shows the new crop.
			refreshHandler.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}

		hideEditPanel();
	}

	public void onClickYes(View v) {
		int count = 0;
		for (int i = 0; i < customizeProduct.getSubimages().size(); i++) {
			count += customizeProduct.getSubimages().get(i).quantity;
		}
		// The total left after this removal; the dialog opens only at quantity 1, so exactly one
		// unit goes away.
		count--;
		CustomizeProductSubimage subImage = customizeProduct.getSubimages().get(selectedIndex); 
		
		if (subImage.bitmap != null) {
			subImage.bitmap.recycle();
			subImage.bitmap = null;
		}
		
		if (subImage.fullBitmap != null) {
			subImage.fullBitmap.recycle();
			subImage.fullBitmap = null;
		}
		
		// Removed from both lists: the adapter's list is page-relative, so with pageStart 30,
		// selectedIndex 34 is adapter index 4. pageEnd shrinks by one to stay inside the list.
		customizeProduct.getSubimages().remove(selectedIndex);
		adapter.getItems().remove(selectedIndex - pageStart);
		pageEnd--;

		// When no photo is left, the cart entry being edited is removed and saved, and the screen
		// closes with RESULT_OK.
		if (count == 0) {
			if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS
					|| product.getId() == PublicConstants.ProductIds.MAGNETGRAM) {
				photosCountView.setText(count + " "
						+ getString(R.string.magnets));
			} else if (product.getId() == PublicConstants.ProductIds.THICK_PRINTS) {
				photosCountView.setText(count + " "
						+ getString(R.string.prints));
			} else if (product.getId() == 49) {
				photosCountView.setText(count + " "
						+ getString(R.string.stickers));
			} else if (product.getId() == PublicConstants.ProductIds.COASTERS) {
				photosCountView.setText(count + " "
						+ getString(R.string.coasters));
			} else {
				photosCountView.setText(count + " "
						+ getString(R.string.photos));
			}
			if (cartItemPosition != -1) {
				shoppingCart.removeItem(cartItemPosition);
				saveCart();
				cartItemPosition = -1;
			}
			setResult(RESULT_OK);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			finish();
		} else {
			adapter.notifyDataSetChanged();
			updatePhotoCountLabel();
			deleteDialogView.setVisibility(View.GONE);
		}

	}
}
