package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.DropboxItem;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.superactivities.SuperActivityCustomizeProduct.ImageItem;
import print.io.view.CustomizeProductView;
import stubserver.ShopServer;
import unnamed.AppUtils;

/** J51-J55, J57-J59: designing a product in ActivityCustomizeProduct, ordering it, and its cart item. */
@RunWith(RobolectricTestRunner.class)
public class DesignJobsTest {

	private ShopServer shop;
	private Application app;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startHost();
		TestSupport.saveCountry("US");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	/** A layout of the product's first variant, built as the option screens build it. */
	private CustomizeProduct layout(ProductVariant variant, int option) throws Exception {
		ArrayList<ProductBuildInfo> infos = RestClient.getProductBuildInfo(variant.getSku(), app, "en").getOptions().get(option).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
		ProductBuildInfo design = infos.get(0);
		CustomizeProduct layout = new CustomizeProduct("ID", design.getWidth(), design.getHeight(), design.getBackgroundImageUrl(), infos.get(1), design);
		for (ProductBuildInfo slot : infos.subList(1, infos.size())) {
			layout.getSubimages().add(new CustomizeProductSubimage(slot.getX1(), slot.getY1(), slot.getX2(), slot.getY2()));
		}
		layout.getOverlays().add(new CustomizeProductOverlay(design.getOverlayImageUrl()));
		return layout;
	}

	/** The extras that ActivityImageUpload.onClickNext hands to the designer. */
	private Intent designIntent(int productId, int option, int color, int colorType, String... photos) throws Exception {
		Product product = null;
		for (Product p : RestClient.getAllProducts("US", "USD", "en", app)) {
			product = p.getId() == productId ? p : product;
		}
		ProductVariant variant = RestClient.getProductVariants(productId, "US", "USD", "en", app).getProductVariants().get(0);
		Bundle bundle = new Bundle();
		for (int i = 0; i < photos.length; i++) {
			int service = photos[i].contains("/dropbox/") ? 21 : photos[i].startsWith("http") ? 17 : 16;
			bundle.putParcelable(photos[i], new GenericPhoto(photos[i], photos[i], 0, 0, service, i));
		}
		return new Intent().putExtra("product", product.toString()).putExtra("product_variant", variant.toString())
				.putExtra("customize_product", layout(variant, option).toJson().toString()).putExtra("selected_color", color)
				.putExtra("selected_color_type", colorType).putExtra("photos", bundle).putExtra("preselectedPhotos", new Bundle());
	}

	/** A photo file on the phone (service 16). */
	private String localPhoto(int color) throws Exception {
		File file = new File(app.getCacheDir(), "photo" + color + ".png");
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}

	private ActivityCustomizeProduct open(Intent intent, int photos) throws Exception {
		ActivityCustomizeProduct screen = TestSupport.open(ActivityCustomizeProduct.class, intent);
		TestSupport.waitFor(() -> screen.getImageItems().size() == photos);
		return screen;
	}

	/** Opens the designer and lets it place the photos; the design is then on screen. */
	private ActivityCustomizeProduct arranged(Intent intent, int photos) throws Exception {
		ActivityCustomizeProduct screen = open(intent, photos);
		screen.onClickRandomAutoArrange(null);
		TestSupport.waitFor(() -> view(screen).allSubimagesLoaded());
		draw(screen);
		return screen;
	}

	private static CustomizeProductView view(Activity screen) {
		return screen.findViewById(R.id.customize_product_view);
	}

	/** Draws the screen as the display does. */
	private static void draw(Activity screen) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		View root = screen.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void touch(View view, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Drags a finger on the view from one screen point to another. */
	private static void drag(View view, float[] from, float[] to) {
		long time = SystemClock.uptimeMillis();
		touch(view, time, MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(view, time + 50, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2);
		touch(view, time + 100, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(view, time + 150, MotionEvent.ACTION_UP, to[0], to[1]);
	}

	private static float[] centre(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new float[] { at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f };
	}

	private static float[] slotCentre(CustomizeProductView view, int slot) {
		CustomizeProductSubimage s = view.getProduct().getSubimages().get(slot);
		float scale = view.getProduct().getGlobalScale();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new float[] { at[0] + (s.left + s.right) / 2 * scale, at[1] + (s.top + s.bottom) / 2 * scale };
	}

	private static String photoIn(Activity screen, int slot) {
		CustomizeProductSubimage s = view(screen).getProduct().getSubimages().get(slot);
		return s.photoData == null ? null : s.photoData.getImageUrl();
	}

	private ImageItem thumb(ActivityCustomizeProduct screen, String photo) {
		for (ImageItem item : screen.getImageItems()) {
			if (item.photo.getImageUrl().equals(photo)) {
				return item;
			}
		}
		throw new AssertionError("no thumbnail for " + photo);
	}

	private ShoppingCart savedCart() {
		return ShoppingCart.fromJson(AppUtils.getPreferences(app).getString("shoping_cart", null));
	}

	/** Runs an action that makes the screen recreate itself, and returns the new instance. */
	private ActivityCustomizeProduct recreatedBy(Runnable action) throws Exception {
		final Activity[] made = new Activity[1];
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (proxy, method, args) -> {
					if (method.getName().equals("onActivityCreated")) {
						made[0] = (Activity) args[0];
					}
					return null;
				}));
		action.run();
		TestSupport.waitFor(() -> made[0] != null);
		return (ActivityCustomizeProduct) made[0];
	}

	@Test
	public void j51DesignsWithPhotosFromThePhoneTheServerAndDropbox() throws Exception {
		String phone = localPhoto(Color.RED), server = shop.imageUrl("photo-blue"), dropbox = DropboxItem.contentUrl + "files/auto/green-1.png";
		ActivityCustomizeProduct screen = open(designIntent(42, 1, -1, -1, phone, server, dropbox), 3);
		assertTrue(new File(screen.getExternalFilesDir("Pictures"), thumb(screen, dropbox).photo.getId() + ".jpg").length() > 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_auto_arrange).getVisibility());
		screen.onClickManualDragDrop(null);
		assertEquals(View.GONE, screen.findViewById(R.id.layout_auto_arrange).getVisibility());
		draw(screen);

		// Ordering with empty slots only shows the info dialog.
		screen.onClickOrder(null);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dialog_info).getVisibility());
		assertNull(shadowOf(screen).getNextStartedActivity());
		screen.onClickOk(null);

		CustomizeProductView view = view(screen);
		drag(thumb(screen, phone).image, centre(thumb(screen, phone).image), slotCentre(view, 0));
		drag(thumb(screen, dropbox).image, centre(thumb(screen, dropbox).image), slotCentre(view, 1));
		assertEquals(phone, photoIn(screen, 0));
		assertEquals(dropbox, photoIn(screen, 1));
		assertEquals(View.VISIBLE, thumb(screen, dropbox).check.getVisibility());
		assertEquals(View.INVISIBLE, thumb(screen, server).check.getVisibility());
		// A photo dragged onto another slot swaps with it; dragged off the design it is taken out.
		drag(view, slotCentre(view, 0), slotCentre(view, 1));
		assertEquals(dropbox, photoIn(screen, 0));
		assertEquals(phone, photoIn(screen, 1));
		drag(view, slotCentre(view, 1), new float[] { slotCentre(view, 1)[0], 1 });
		assertNull(photoIn(screen, 1));
		assertFalse(view.allSubimagesLoaded());

		screen.onClickRandomize(null);
		TestSupport.waitFor(() -> view.allSubimagesLoaded());
		assertNotEquals(photoIn(screen, 0), photoIn(screen, 1));

		// "+" goes back to the picker with the photos chosen so far.
		screen.findViewById(R.id.imageview_add).performClick();
		Intent picker = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityImageUpload.class.getName(), picker.getComponent().getClassName());
		assertEquals(3, picker.getBundleExtra("photos").size());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void j52CropsAndRotatesAPhotoInItsSlot() throws Exception {
		ActivityCustomizeProduct screen = arranged(designIntent(41, 0, -2, -1, localPhoto(Color.RED)), 1);
		CustomizeProductView view = view(screen);
		CustomizeProductSubimage slot = view.getProduct().getSubimages().get(0);
		Bitmap placed = slot.bitmap;
		Matrix before = new Matrix(slot.matrix);
		View editor = screen.findViewById(R.id.edit_image);
		float[] at = slotCentre(view, 0);
		long time = SystemClock.uptimeMillis();
		for (int tap = 0; tap < 2; tap++) {
			touch(view, time + tap * 100, MotionEvent.ACTION_DOWN, at[0], at[1]);
			touch(view, time + tap * 100 + 10, MotionEvent.ACTION_UP, at[0], at[1]);
		}
		assertEquals(View.VISIBLE, editor.getVisibility());

		// Panning, then Back, drops the change.
		View crop = screen.findViewById(R.id.touchimageview_edit_image);
		draw(screen);
		drag(crop, centre(crop), new float[] { centre(crop)[0] + 40, centre(crop)[1] });
		screen.onBackPressed();
		assertEquals(View.GONE, editor.getVisibility());
		assertFalse(screen.isFinishing());
		assertSame(placed, slot.bitmap);
		assertEquals(before.toShortString(), slot.matrix.toShortString());

		for (int tap = 0; tap < 2; tap++) {
			touch(view, time + 1000 + tap * 100, MotionEvent.ACTION_DOWN, at[0], at[1]);
			touch(view, time + 1010 + tap * 100, MotionEvent.ACTION_UP, at[0], at[1]);
		}
		draw(screen);
		drag(crop, centre(crop), new float[] { centre(crop)[0] - 40, centre(crop)[1] });
		screen.findViewById(R.id.textview_rotate).performClick();
		screen.findViewById(R.id.textview_save).performClick();
		assertEquals(View.GONE, editor.getVisibility());
		assertNotEquals(placed, slot.bitmap);
		float[] values = new float[9];
		slot.matrix.getValues(values);
		assertEquals(0, values[Matrix.MSCALE_X], 0.001);
		assertTrue(values[Matrix.MSKEW_X] < 0);
		assertEquals(placed.getWidth(), slot.bitmap.getWidth());
	}

	@Test
	public void j53ChangesTheBackgroundColourAndFinishWhileDesigning() throws Exception {
		ActivityCustomizeProduct metal = arranged(designIntent(42, 0, -1, -1, localPhoto(Color.RED)), 1);
		metal.onClickChangeBackground(null);
		assertNull(shadowOf(metal).getNextStartedActivity());
		assertEquals(app.getString(R.string.feature_not_available), ShadowToast.getTextOfLatestToast());

		ActivityCustomizeProduct screen = arranged(designIntent(57, 0, -1, 0, localPhoto(Color.BLUE)), 1);
		screen.onClickChangeBackground(null);
		Intent asked = shadowOf(screen).peekNextStartedActivity();
		assertEquals(1, asked.getIntExtra("requestCode", 0));
		ActivityCaseColorStyle colours = TestSupport.openNext(screen, ActivityCaseColorStyle.class);
		TestSupport.waitFor(() -> TestSupport.texts(colours.getWindow().getDecorView()).contains("$32.99"));
		colours.findViewById(R.id.image_view_icon_case_black).performClick();
		colours.findViewById(R.id.textview_glossy).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(colours).getResultCode());

		ActivityCustomizeProduct again = recreatedBy(() -> shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(colours).getResultIntent()));
		TestSupport.waitFor(() -> view(again).allSubimagesLoaded());
		draw(again);
		again.onClickOrder(null);
		CartItem item = savedCart().getItems().get(0);
		assertEquals(Color.BLACK, item.getSelectedColor());
		assertEquals(1, item.getSelectedColorType());
		assertEquals(39.99, item.getPrice(), 0.001);
		assertTrue(new ProductVariant(new JSONObject(item.getProductVariantString())).getSku().endsWith("-G"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void j54AndJ59OrdersTheDesignAfterSeeingItOnAWall() throws Exception {
		String phone = localPhoto(Color.RED);
		ActivityCustomizeProduct screen = arranged(designIntent(41, 0, -2, -1, phone), 1);

		screen.onClickPreviewWall(null);
		ActivityPreviewOnWall wall = TestSupport.openNext(screen, ActivityPreviewOnWall.class);
		ImageView shown = wall.findViewById(R.id.imageview_design);
		Bitmap design = ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap();
		assertSame(view(screen).getProductBitmap(), design);
		assertEquals(Color.RED, design.getPixel(design.getWidth() / 2, design.getHeight() / 2));

		screen.onClickOrder(null);
		assertEquals(ActivityShoppingCart.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		ShoppingCart cart = savedCart();
		assertEquals(1, cart.getItems().size());
		CartItem item = cart.getItems().get(0);
		assertEquals(41, item.getProductId());
		assertEquals(54.99, item.getPrice(), 0.001);
		assertTrue(item.getProductImage().startsWith(Constants.PREF_SAVED_IMAGES_PATH + "/41") && item.getProductImage().endsWith(".png"));
		Bitmap png = BitmapFactory.decodeFile(item.getProductImage());
		assertEquals(Color.RED, png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
		assertEquals(phone, item.getSelectedPhotosNames().get(0));
		JSONArray slots = new JSONObject(item.getCustomizeProductStringArray().get(0)).getJSONArray("Subimages");
		assertEquals(phone, slots.getJSONObject(0).getJSONObject("Photo").getString("ImageUrl"));
	}

	@Test
	public void j55DesignsBothSidesOfAThrowPillow() throws Exception {
		String phone = localPhoto(Color.RED), blue = shop.imageUrl("photo-blue"), green = shop.imageUrl("photo-green");
		Intent intent = designIntent(101, 1, Color.YELLOW, 0, phone, blue, green);
		intent.putExtra("customize_product_background", layout(new ProductVariant(new JSONObject(intent.getStringExtra("product_variant"))), 0).toJson().toString());
		ActivityCustomizeProduct front = arranged(intent, 3);
		assertEquals(app.getString(R.string.next), TestSupport.texts(front.findViewById(R.id.textview_order)).trim());
		assertEquals(app.getString(R.string.front_side), TestSupport.texts(front.findViewById(R.id.textview_back_front_side)).trim());

		// The colour screen gets the design's price to show.
		front.onClickChangeBackground(null);
		ActivityCaseColorStyle colours = TestSupport.openNext(front, ActivityCaseColorStyle.class);
		TestSupport.waitFor(() -> TestSupport.texts(colours.getWindow().getDecorView()).contains("$34.99"));

		front.onClickOrder(null);
		Intent next = shadowOf(front).peekNextStartedActivity();
		assertTrue(next.getBooleanExtra("from", false));
		assertTrue(new File(next.getStringExtra("product_image_url")).exists());
		assertNull(AppUtils.getPreferences(app).getString("shoping_cart", null));
		ActivityCustomizeProduct back = open(shadowOf(front).getNextStartedActivity(), 3);
		assertEquals(app.getString(R.string.back_side), TestSupport.texts(back.findViewById(R.id.textview_back_front_side)).trim());
		// One slot: the back places a photo by itself, one not used on the front.
		TestSupport.waitFor(() -> view(back).allSubimagesLoaded());
		assertFalse(photoIn(back, 0).equals(photoIn(front, 0)) || photoIn(back, 0).equals(photoIn(front, 1)));
		draw(back);
		back.onClickOrder(null);
		assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
		shadowOf(front).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(front.isFinishing());

		CartItem item = savedCart().getItems().get(0);
		assertEquals(next.getStringExtra("product_image_url"), item.getProductImage());
		assertTrue(item.getProductImageBack().endsWith("back_side.png") && new File(item.getProductImageBack()).exists());
		assertEquals(2, item.getCustomizeProductStringArray().size());
		assertEquals(2, new CustomizeProduct(item.getCustomizeProductStringArray().get(0)).getSubimages().size());
		assertEquals(photoIn(back, 0), new CustomizeProduct(item.getCustomizeProductStringArray().get(1)).getSubimages().get(0).photoData.getImageUrl());
	}

	@Test
	public void j57AndJ58PreviewsAndEditsACartItem() throws Exception {
		String phone = localPhoto(Color.RED), server = shop.imageUrl("photo-blue");
		ActivityCustomizeProduct screen = arranged(designIntent(42, 1, -1, -1, phone, server), 2);
		String first = photoIn(screen, 0);
		screen.onClickOrder(null);
		ActivityShoppingCart cart = TestSupport.openNext(screen, ActivityShoppingCart.class);
		String saved = savedCart().getItems().get(0).getProductImage();

		cart.onClickEditItem(0, true);
		ActivityCustomizeProduct preview = TestSupport.openNext(cart, ActivityCustomizeProduct.class);
		String shown = TestSupport.texts(preview.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Rectangle\n") && shown.contains("2 images\n") && shown.contains("8x10 inch\n"));
		assertEquals(app.getString(R.string.edit), TestSupport.texts(preview.findViewById(R.id.textview_order)).trim());
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.tab_bar).getVisibility());
		assertNotNull(view(preview).getProductBitmap());
		assertTrue(preview.getImageItems().isEmpty());

		// Edit turns the preview into the designer, with the saved layout.
		ActivityCustomizeProduct edit = recreatedBy(() -> preview.onClickOrder(null));
		TestSupport.waitFor(() -> view(edit).allSubimagesLoaded() && edit.getImageItems().size() == 2);
		assertEquals(first, photoIn(edit, 0));
		assertEquals(View.GONE, edit.findViewById(R.id.layout_auto_arrange).getVisibility());
		draw(edit);
		edit.onClickOrder(null);
		ShoppingCart after = savedCart();
		assertEquals(1, after.getItems().size());
		assertNotEquals(saved, after.getItems().get(0).getProductImage());
		assertEquals(2, after.getItems().get(0).getSelectedPhotosNames().size());
	}
}
