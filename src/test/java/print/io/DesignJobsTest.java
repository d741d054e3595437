/*
 * Drives the photo designer and the sticker book under Robolectric. Photos come from files written
 * to the cache, from the shop server and from Dropbox-style paths. intent and layout build each
 * launch intent by asking RestClient for the product, its first variant and its build info. Each
 * test then opens the screen, waits for its photos to load, and acts on it by click handlers,
 * synthetic touches and taps on labels. draw forces layout and drawing so that views have sizes
 * and positions before touches are aimed at their window coordinates. Results are checked in the
 * cart saved in the app's preferences and in the layouts stored inside each cart item.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.superactivities.SuperActivityCustomizeProduct.ImageItem;
import print.io.view.CustomizeProductView;
import stubserver.ShopServer;
import unnamed.AppUtils;

/** Designing in ActivityCustomizeProduct and ActivityStickerBook, ordering, and editing the cart item. */
@RunWith(RobolectricTestRunner.class)
public class DesignJobsTest {

	private ShopServer shop;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Image urls of this server are given service 17 by intent.
		shop = TestSupport.startHost();
		TestSupport.saveCountry("US");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	/** A layout of the variant as the option screens build it: the designer's, or the sticker book's (no slots). */
	private CustomizeProduct layout(ProductVariant variant, int option, boolean book) throws Exception {
		// A negative option, used for the sticker book, falls back to option 0 through Math.max.
		// The first build info is the design itself and the later ones are photo slots.
		ArrayList<ProductBuildInfo> infos = RestClient.getProductBuildInfo(variant.getSku(), app, "en").getOptions().get(Math.max(option, 0)).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
		ProductBuildInfo design = infos.get(0);
		// The book takes the overlay image as its background and the designer the background
		// image. infos.get(1) is passed either way, so the variant needs at least two build infos.
		CustomizeProduct layout = new CustomizeProduct("ID", design.getWidth(), design.getHeight(), book ? design.getOverlayImageUrl() : design.getBackgroundImageUrl(), infos.get(1), design);
		// For the book subList(1, 1) is empty, so it gets no slots.
		for (ProductBuildInfo slot : infos.subList(1, book ? 1 : infos.size())) {
			layout.getSubimages().add(new CustomizeProductSubimage(slot.getX1(), slot.getY1(), slot.getX2(), slot.getY2()));
		}
		// Only the designer's layout gets the overlay on top.
		if (!book) {
			layout.getOverlays().add(new CustomizeProductOverlay(design.getOverlayImageUrl()));
		}
		return layout;
	}

	/** The extras that ActivityImageUpload.onClickNext hands on; colour -2 and type -1 mean none. */
	private Intent intent(int productId, int option, int color, int colorType, String... photos) throws Exception {
		Product product = null;
		// Keeps the last product whose id matches.
		for (Product p : RestClient.getAllProducts("US", "USD", "en", app)) {
			product = p.getId() == productId ? p : product;
		}
		// Always the first variant.
		ProductVariant variant = RestClient.getProductVariants(productId, "US", "USD", "en", app).getProductVariants().get(0);
		Bundle bundle = new Bundle();
		for (int i = 0; i < photos.length; i++) {
			// 21 when the path contains /dropbox/, 17 for any other http url, otherwise 16. Each
			// photo is keyed by its own path, with its position as the last argument.
			int service = photos[i].contains("/dropbox/") ? 21 : photos[i].startsWith("http") ? 17 : 16;
			bundle.putParcelable(photos[i], new GenericPhoto(photos[i], photos[i], 0, 0, service, i));
		}
		// option < 0 selects the sticker book layout. preselectedPhotos starts empty; the wall
		// test moves the photos into it.
		return new Intent().putExtra("product", product.toString()).putExtra("product_variant", variant.toString())
				.putExtra("customize_product", layout(variant, option, option < 0).toJson().toString()).putExtra("selected_color", color)
				.putExtra("selected_color_type", colorType).putExtra("photos", bundle).putExtra("preselectedPhotos", new Bundle());
	}

	/** A photo file on the phone (service 16). */
	private String phonePhoto(int color) throws Exception {
		// Named by colour, so equal colours share one file. The paging test uses a different red
		// for each index to get 31 distinct files.
		File file = new File(app.getCacheDir(), "photo" + color + ".png");
		// A plain 400 by 300 bitmap in one colour.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}

	private ActivityCustomizeProduct open(Intent intent, int photos) throws Exception {
		ActivityCustomizeProduct screen = TestSupport.open(ActivityCustomizeProduct.class, intent);
		// Thumbnails are listed asynchronously; the count reaches the number of photos once all
		// are in.
		TestSupport.waitFor(() -> screen.getImageItems().size() == photos);
		return screen;
	}

	/** Opens the designer, lets it place the photos, and draws the design. */
	private ActivityCustomizeProduct arranged(Intent intent, int photos) throws Exception {
		ActivityCustomizeProduct screen = open(intent, photos);
		// Auto arrange fills the slots, and the wait covers every slot's bitmap loading before the
		// design is drawn.
		screen.onClickRandomAutoArrange(null);
		TestSupport.waitFor(() -> view(screen).allSubimagesLoaded());
		draw(screen);
		return screen;
	}

	private static CustomizeProductView view(Activity screen) {
		return screen.findViewById(R.id.customize_product_view);
	}

	/** Lays out and draws the screen as the display does. */
	private static void draw(Activity screen) {
		// Runs queued main-looper work over 20 ms of clock time so pending layout finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		View root = screen.getWindow().getDecorView();
		// Drawing the decor view into an off-screen bitmap of its size runs every view's onDraw.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void touch(View view, long time, int action, float[] at) {
		// A single-pointer event with equal down and event times, recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(time, time, action, at[0], at[1], 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void drag(View view, float[] from, float[] to) {
		// Down, a move to the midpoint, a move to the end, then up, each 50 ms apart so that the
		// views see real movement.
		long time = SystemClock.uptimeMillis();
		touch(view, time, MotionEvent.ACTION_DOWN, from);
		touch(view, time + 50, MotionEvent.ACTION_MOVE, new float[] { (from[0] + to[0]) / 2, (from[1] + to[1]) / 2 });
		touch(view, time + 100, MotionEvent.ACTION_MOVE, to);
		touch(view, time + 150, MotionEvent.ACTION_UP, to);
	}

	private static void doubleTap(View view, long time, float[] at) {
		// Two down/up pairs 100 ms apart, each lasting 10 ms. Idling the looper afterwards runs
		// any delayed messages the taps posted.
		for (int tap = 0; tap < 2; tap++) {
			touch(view, time + tap * 100, MotionEvent.ACTION_DOWN, at);
			touch(view, time + tap * 100 + 10, MotionEvent.ACTION_UP, at);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Window coordinates, the frame every touch in these tests is aimed in.
	 */
	private static float[] centre(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new float[] { at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f };
	}

	/**
	 * Slot edges are in design units. Multiplying by the global scale gives pixels, and the view's
	 * window position is added. For example, a slot from 100 to 300 at scale 0.5 centres 100 px
	 * from the view's left edge.
	 */
	private static float[] slotCentre(CustomizeProductView view, int slot) {
		CustomizeProductSubimage subimage = view.getProduct().getSubimages().get(slot);
		float scale = view.getProduct().getGlobalScale();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new float[] { at[0] + (subimage.left + subimage.right) / 2 * scale, at[1] + (subimage.top + subimage.bottom) / 2 * scale };
	}

	/**
	 * Null when the slot holds no photo.
	 */
	private static String photoIn(Activity screen, int slot) {
		GenericPhoto photo = view(screen).getProduct().getSubimages().get(slot).photoData;
		return photo == null ? null : photo.getImageUrl();
	}

	private static ImageItem thumb(ActivityCustomizeProduct screen, String photo) {
		for (ImageItem item : screen.getImageItems()) {
			if (item.photo.getImageUrl().equals(photo)) {
				return item;
			}
		}
		// Fails the test, naming the photo, when no thumbnail shows it.
		throw new AssertionError(photo);
	}

	private ArrayList<CartItem> cart() {
		// Read straight from the preferences, so it sees what the screens saved rather than any
		// copy held in memory.
		return print.io.beans.cart.ShoppingCart.fromJson(AppUtils.getPreferences(app).getString("shoping_cart", "")).getItems();
	}

	private static ArrayList<CustomizeProductSubimage> slots(CartItem item, int side) throws Exception {
		// Side 0 is the front layout and side 1 the back, each stored as a JSON string.
		return new CustomizeProduct(item.getCustomizeProductStringArray().get(side)).getSubimages();
	}

	/** Runs an action that makes the screen recreate itself, and returns the new instance. */
	private ActivityCustomizeProduct recreatedBy(Runnable action) throws Exception {
		// A dynamic proxy stands in for every lifecycle callback and records only the activity
		// passed to onActivityCreated. It returns null, which suits the void callbacks, and is
		// never unregistered, so later tests in the same method still record.
		Activity[] made = new Activity[1];
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (proxy, method, args) -> {
					made[0] = method.getName().equals("onActivityCreated") ? (Activity) args[0] : made[0];
					return null;
				}));
		action.run();
		// Recreation is asynchronous, so the test waits for the new instance.
		TestSupport.waitFor(() -> made[0] != null);
		return (ActivityCustomizeProduct) made[0];
	}

	@Test
	public void designsWithPhotosFromThePhoneTheServerAndDropbox() throws Exception {
		// One photo of each origin: a cache file, a server url and a Dropbox path.
		String phone = phonePhoto(Color.RED), server = shop.imageUrl("photo-blue"), dropbox = DropboxItem.contentUrl + "files/auto/green-1.png";
		ActivityCustomizeProduct screen = open(intent(42, 1, -1, -1, phone, server, dropbox), 3);
		// Manual mode hides the auto-arrange panel.
		screen.onClickManualDragDrop(null);
		assertEquals(View.GONE, screen.findViewById(R.id.layout_auto_arrange).getVisibility());
		draw(screen);
		// Ordering with empty slots shows the info dialog and starts nothing.
		screen.onClickOrder(null);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dialog_info).getVisibility());
		assertNull(shadowOf(screen).getNextStartedActivity());
		screen.onClickOk(null);

		CustomizeProductView view = view(screen);
		drag(thumb(screen, phone).image, centre(thumb(screen, phone).image), slotCentre(view, 0));
		drag(thumb(screen, dropbox).image, centre(thumb(screen, dropbox).image), slotCentre(view, 1));
		assertEquals(phone, photoIn(screen, 0));
		assertEquals(dropbox, photoIn(screen, 1));
		// The check mark shows which thumbnails are placed in the design.
		assertEquals(View.VISIBLE, thumb(screen, dropbox).check.getVisibility());
		assertEquals(View.INVISIBLE, thumb(screen, server).check.getVisibility());
		// Dragged onto another slot a photo swaps with it; dragged off the design it is taken out.
		drag(view, slotCentre(view, 0), slotCentre(view, 1));
		assertEquals(dropbox, photoIn(screen, 0));
		assertEquals(phone, photoIn(screen, 1));
		// Dragged up to y = 1, above the design.
		drag(view, slotCentre(view, 1), new float[] { slotCentre(view, 1)[0], 1 });
		assertNull(photoIn(screen, 1));

		// Randomize fills both slots again, with different photos.
		screen.onClickRandomize(null);
		TestSupport.waitFor(() -> view.allSubimagesLoaded());
		assertNotEquals(photoIn(screen, 0), photoIn(screen, 1));
		// The add button opens the picker with all three photos and closes the designer.
		screen.findViewById(R.id.imageview_add).performClick();
		Intent picker = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityImageUpload.class.getName(), picker.getComponent().getClassName());
		assertEquals(3, picker.getBundleExtra("photos").size());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cropsAndRotatesAPhotoInItsSlot() throws Exception {
		// Product 41 with a single red photo and no colour.
		ActivityCustomizeProduct screen = arranged(intent(41, 0, -2, -1, phonePhoto(Color.RED)), 1);
		CustomizeProductSubimage slot = view(screen).getProduct().getSubimages().get(0);
		// Both are kept to show that Back leaves the slot untouched.
		Bitmap placed = slot.bitmap;
		String before = slot.matrix.toShortString();
		View editor = screen.findViewById(R.id.edit_image), crop = screen.findViewById(R.id.touchimageview_edit_image);
		long time = SystemClock.uptimeMillis();
		// A double tap on the slot opens the crop editor.
		doubleTap(view(screen), time, slotCentre(view(screen), 0));
		assertEquals(View.VISIBLE, editor.getVisibility());
		draw(screen);
		// Back discards the drag: the same bitmap and matrix remain.
		drag(crop, centre(crop), new float[] { centre(crop)[0] + 40, centre(crop)[1] });
		screen.onBackPressed();
		assertEquals(View.GONE, editor.getVisibility());
		assertSame(placed, slot.bitmap);
		assertEquals(before, slot.matrix.toShortString());

		// A later start time keeps these taps apart from the first pair.
		doubleTap(view(screen), time + 1000, slotCentre(view(screen), 0));
		draw(screen);
		drag(crop, centre(crop), new float[] { centre(crop)[0] - 40, centre(crop)[1] });
		screen.findViewById(R.id.textview_rotate).performClick();
		screen.findViewById(R.id.textview_save).performClick();
		assertEquals(View.GONE, editor.getVisibility());
		// Rotate then save gives the slot a new bitmap.
		assertNotEquals(placed, slot.bitmap);
		float[] values = new float[9];
		slot.matrix.getValues(values);
		// A scale of 0 on x with a negative x skew is what a quarter-turn rotation matrix holds.
		assertEquals(0, values[Matrix.MSCALE_X], 0.001);
		assertTrue(values[Matrix.MSKEW_X] < 0);
	}

	/** Taps the shown view that reads the label, as the user does. */
	private static void press(Activity screen, int label) {
		ArrayList<View> shown = new ArrayList<>();
		// Finds every view whose text contains the label; the first one found must handle the
		// click.
		screen.getWindow().getDecorView().findViewsWithText(shown, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
		assertFalse(screen.getString(label) + " is not shown", shown.isEmpty());
		assertTrue(shown.get(0).performClick());
	}

	/** Background on the designer, a colour (and a finish) on the colour screen, and the designer as it is recreated. */
	private ActivityCustomizeProduct changeBackground(ActivityCustomizeProduct screen, String price, int... swatches) throws Exception {
		press(screen, R.string.lbl_background);
		// Kept so the colour screen's result can be delivered back to the designer.
		Intent asked = shadowOf(screen).peekNextStartedActivity();
		ActivityCaseColorStyle colours = TestSupport.openNext(screen, ActivityCaseColorStyle.class);
		// The colour screen loads the design's price asynchronously; the expected figure marks it
		// as ready.
		TestSupport.waitFor(() -> TestSupport.texts(colours.getWindow().getDecorView()).contains(price));
		for (int swatch : swatches) {
			colours.findViewById(swatch).performClick();
		}
		// Receiving the result makes the designer recreate itself, so the old instance is
		// destroyed and the new one must reload its slot and thumbnail.
		ActivityCustomizeProduct again = recreatedBy(() -> shadowOf(screen).receiveResult(asked, shadowOf(colours).getResultCode(), shadowOf(colours).getResultIntent()));
		assertTrue(screen.isDestroyed());
		TestSupport.waitFor(() -> view(again).allSubimagesLoaded() && again.getImageItems().size() == 1);
		draw(again);
		return again;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void changesTheBackgroundColourAndFinishWhileDesigning() throws Exception {
		ActivityCustomizeProduct metal = arranged(intent(42, 0, -1, -1, phonePhoto(Color.RED)), 1);
		// Product 42 offers no background choice: a toast, and no activity started.
		press(metal, R.string.lbl_background);
		assertNull(shadowOf(metal).getNextStartedActivity());
		assertEquals(app.getString(R.string.feature_not_available), ShadowToast.getTextOfLatestToast());

		// The blanket switched from white to black; the designer's new cart_item carries the
		// colour and the FB-3040 variant.
		ActivityCustomizeProduct blanket = changeBackground(arranged(intent(105, 0, Color.WHITE, 0, phonePhoto(Color.BLUE)), 1), "$49.99", R.id.image_view_icon_case_black);
		CartItem designed = blanket.getIntent().getParcelableExtra("cart_item");
		assertEquals(Color.BLACK, designed.getSelectedColor());
		assertTrue(designed.getProductVariantString().contains("\"FB-3040\""));

		// The case switched to black and glossy. The glossy variant, PC-IP5-G, is priced at
		// $39.99, against the $32.99 shown before.
		ActivityCustomizeProduct screen = changeBackground(arranged(intent(57, 0, -1, 0, phonePhoto(Color.BLUE)), 1), "$32.99", R.id.image_view_icon_case_black, R.id.textview_glossy);
		screen.onClickOrder(null);
		CartItem item = cart().get(0);
		assertEquals(Color.BLACK, item.getSelectedColor());
		assertEquals(1, item.getSelectedColorType());
		assertEquals(39.99, item.getPrice(), 0.001);
		assertTrue(item.getProductVariantString().contains("\"PC-IP5-G\""));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ordersTheDesignAfterSeeingItOnAWall() throws Exception {
		// The photo is one the host passed; the designer places it by itself.
		String phone = phonePhoto(Color.RED);
		Intent intent = intent(41, 0, -2, -1, phone);
		// The photos move to preselectedPhotos and the photos bundle is left empty, so the
		// designer places them without a tap.
		ActivityCustomizeProduct screen = open(intent.putExtra("preselectedPhotos", intent.getBundleExtra("photos")).putExtra("photos", new Bundle()), 1);
		TestSupport.waitFor(() -> view(screen).allSubimagesLoaded());
		// The loading dialog has closed once every slot is loaded.
		assertFalse(screen.loadingDialog.isShowing());
		draw(screen);
		press(screen, R.string.lbl_preview_wall);
		ActivityPreviewOnWall wall = TestSupport.openNext(screen, ActivityPreviewOnWall.class);
		Bitmap design = ((BitmapDrawable) ((ImageView) wall.findViewById(R.id.imageview_design)).getDrawable()).getBitmap();
		// The wall preview shows the very bitmap the designer drew.
		assertSame(view(screen).getProductBitmap(), design);
		assertEquals(Color.RED, design.getPixel(design.getWidth() / 2, design.getHeight() / 2));

		screen.onClickOrder(null);
		assertEquals(ActivityShoppingCart.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		CartItem item = cart().get(0);
		assertEquals(54.99, item.getPrice(), 0.001);
		// The saved image lies under the saved-images path, in a name that starts with the product
		// id.
		assertTrue(item.getProductImage().startsWith(Constants.PREF_SAVED_IMAGES_PATH + "/41") && item.getProductImage().endsWith(".png"));
		Bitmap png = BitmapFactory.decodeFile(item.getProductImage());
		assertEquals(Color.RED, png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
		assertEquals(phone, item.getSelectedPhotosNames().get(0));
		assertEquals(phone, slots(item, 0).get(0).photoData.getImageUrl());
	}

	@Test
	public void designsBothSidesOfAThrowPillow() throws Exception {
		// Product 101, option 1, yellow, with three photos of three origins.
		Intent intent = intent(101, 1, Color.YELLOW, 0, phonePhoto(Color.RED), shop.imageUrl("photo-blue"), shop.imageUrl("photo-green"));
		// The back side's layout is built from option 0 and passed as
		// customize_product_background.
		intent.putExtra("customize_product_background", layout(new ProductVariant(new org.json.JSONObject(intent.getStringExtra("product_variant"))), 0, false).toJson().toString());
		ActivityCustomizeProduct front = arranged(intent, 3);
		// With a back still to design, the order button reads Next.
		assertEquals(app.getString(R.string.next), ((TextView) front.findViewById(R.id.textview_order)).getText());
		// The colour screen gets the design's price to show.
		front.onClickChangeBackground(null);
		ActivityCaseColorStyle colours = TestSupport.openNext(front, ActivityCaseColorStyle.class);
		TestSupport.waitFor(() -> TestSupport.texts(colours.getWindow().getDecorView()).contains("$34.99"));

		front.onClickOrder(null);
		Intent next = shadowOf(front).peekNextStartedActivity();
		// The front hands on a saved image file and from = true, and puts nothing into the cart
		// yet.
		assertTrue(next.getBooleanExtra("from", false) && new File(next.getStringExtra("product_image_url")).exists());
		assertTrue(cart().isEmpty());
		// The back is opened from the front's intent and lists the same three photos.
		ActivityCustomizeProduct back = open(shadowOf(front).getNextStartedActivity(), 3);
		assertEquals(app.getString(R.string.back_side), ((TextView) back.findViewById(R.id.textview_back_front_side)).getText());
		// Its one slot fills by itself, with a photo the front does not use.
		TestSupport.waitFor(() -> view(back).allSubimagesLoaded());
		assertFalse(photoIn(back, 0).equals(photoIn(front, 0)) || photoIn(back, 0).equals(photoIn(front, 1)));
		draw(back);
		back.onClickOrder(null);
		assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
		// The back's RESULT_OK makes the front finish.
		shadowOf(front).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(front.isFinishing());
		CartItem item = cart().get(0);
		// The cart item keeps the front image path, a back image file, two front slots and the
		// back slot's photo.
		assertEquals(next.getStringExtra("product_image_url"), item.getProductImage());
		assertTrue(new File(item.getProductImageBack()).exists());
		assertEquals(2, slots(item, 0).size());
		assertEquals(photoIn(back, 0), slots(item, 1).get(0).photoData.getImageUrl());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void previewsACartItemThenEditsIt() throws Exception {
		// A black, matte phone case with one photo.
		ActivityCustomizeProduct screen = arranged(intent(57, 0, Color.BLACK, 0, phonePhoto(Color.RED)), 1);
		String first = photoIn(screen, 0);
		screen.onClickOrder(null);
		ActivityShoppingCart cart = TestSupport.openNext(screen, ActivityShoppingCart.class);
		String saved = cart().get(0).getProductImage();
		// true opens the item as a preview.
		cart.onClickEditItem(0, true);
		ActivityCustomizeProduct preview = TestSupport.openNext(cart, ActivityCustomizeProduct.class);
		String shown = TestSupport.texts(preview.getWindow().getDecorView());
		assertTrue(shown, shown.contains("iPhone 5/5s\n") && shown.contains("1 image\n") && shown.contains("Matte\n"));
		assertEquals(app.getString(R.string.edit), ((TextView) preview.findViewById(R.id.textview_order)).getText());
		// The preview hides the tab bar, shows the saved design and lists no thumbnails.
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.tab_bar).getVisibility());
		assertTrue(view(preview).getProductBitmap() != null && preview.getImageItems().isEmpty());

		// Edit turns it into the designer with the saved layout; ordering replaces the entry.
		ActivityCustomizeProduct edit = recreatedBy(() -> press(preview, R.string.edit));
		TestSupport.waitFor(() -> view(edit).allSubimagesLoaded() && edit.getImageItems().size() == 1);
		assertEquals(first, photoIn(edit, 0));
		draw(edit);
		edit.onClickOrder(null);
		// Ordering the edit replaces the entry, which gets a new image path.
		assertEquals(1, cart().size());
		assertNotEquals(saved, cart().get(0).getProductImage());
	}

	/** Opens the sticker book and waits until the photos of its page are shown. */
	private ActivityStickerBook book(Intent intent) throws Exception {
		ActivityStickerBook screen = TestSupport.open(ActivityStickerBook.class, intent);
		ListView list = screen.findViewById(R.id.listview_stickerbook);
		// Ready when the list has more than one row and every photo row's bitmap has loaded. Row 0
		// is not a photo, and null items count as loaded.
		TestSupport.waitFor(() -> {
			boolean shown = list.getAdapter() != null && list.getAdapter().getCount() > 1;
			for (int i = 1; shown && i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				shown = item == null || ((CustomizeProductSubimage) item).bitmap != null;
			}
			return shown;
		});
		// Gives the rows 400 ms to settle after the bitmaps arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return screen;
	}

	/** The row of a photo of the page: design, minus, quantity, plus. */
	private static ViewGroup row(Activity screen, int index) {
		ListView list = screen.findViewById(R.id.listview_stickerbook);
		// index + 1 skips the first row. getChildAt counts visible children only, so the first
		// visible position is subtracted.
		return (ViewGroup) list.getChildAt(index + 1 - list.getFirstVisiblePosition());
	}

	private static void tap(Activity screen, int index, int button) {
		row(screen, index).getChildAt(button).performClick();
		// Idling lets the click's posted work finish before anything is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String quantity(Activity screen, int index) {
		return ((TextView) row(screen, index).getChildAt(2)).getText().toString();
	}

	private static String title(Activity screen) {
		return TestSupport.texts(screen.findViewById(R.id.layout_titlebar));
	}

	@Test
	public void buildsAStickerBookThenEditsItFromTheCart() throws Exception {
		// Product 104's sticker book with three photos, each starting at quantity 1.
		ActivityStickerBook screen = book(intent(104, -1, -2, -1, phonePhoto(Color.RED), shop.imageUrl("photo-blue"), DropboxItem.contentUrl + "files/auto/red-0.png"));
		assertTrue(title(screen), title(screen).contains("3 prints\n"));
		// Six plus taps on the first photo. Five are accepted, making 6 + 1 + 1 = 8 prints. The
		// sixth would exceed 8, so a toast refuses it.
		for (int i = 0; i < 6; i++) {
			tap(screen, 0, 3);
		}
		assertEquals("6", quantity(screen, 0));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("at most 8"));
		View remove = screen.findViewById(R.id.layout_dialog);
		// Minus on a photo at quantity 1 asks before removing it: No keeps it, Yes removes it,
		// leaving 6 + 1 = 7 prints.
		tap(screen, 2, 1);
		assertEquals(View.VISIBLE, remove.getVisibility());
		screen.onClickNo(null);
		tap(screen, 2, 1);
		screen.onClickYes(null);
		assertEquals(View.GONE, remove.getVisibility());
		assertTrue(title(screen).contains("7 prints\n"));
		// Down to 5 on the first photo, 6 prints in all, as the buy dialog's 6/8 shows.
		tap(screen, 0, 1);
		screen.findViewById(R.id.textview_buy_it).performClick();
		assertTrue(TestSupport.texts(screen.findViewById(R.id.dialog_stickerbook)).contains("6/8"));
		screen.onClickDuplicate(null);
		TestSupport.waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		ActivityShoppingCart cart = TestSupport.openNext(screen, ActivityShoppingCart.class);
		CartItem item = cart().get(0);
		// The saved book has two slots, the first at quantity 5.
		assertEquals(19.99, item.getPrice(), 0.001);
		assertTrue(item.getProductImage().startsWith(Constants.PREF_SAVED_IMAGES_PATH) && new File(item.getProductImage()).length() > 0);
		assertEquals(2, slots(item, 0).size());
		assertEquals(5, slots(item, 0).get(0).quantity);

		// false opens the item for editing in the sticker book.
		cart.onClickEditItem(0, false);
		ActivityStickerBook edit = book(shadowOf(cart).getNextStartedActivity());
		assertEquals("5", quantity(edit, 0));
		// Plus on the second photo raises it to 2. Buying again replaces the single entry and
		// saves a new image.
		tap(edit, 1, 3);
		edit.findViewById(R.id.textview_buy_it).performClick();
		edit.onClickDuplicate(null);
		TestSupport.waitFor(() -> edit.isFinishing());
		assertEquals(1, cart().size());
		assertEquals(2, slots(cart().get(0), 0).get(1).quantity);
		assertNotEquals(item.getProductImage(), cart().get(0).getProductImage());

		cart.onClickEditItem(0, false);
		ActivityStickerBook more = book(shadowOf(cart).getNextStartedActivity());
		more.findViewById(R.id.textview_buy_it).performClick();
		// The picker is told which cart entry to add images to.
		more.onClickAddMoreImages(null);
		Intent picker = shadowOf(more).getNextStartedActivity();
		assertEquals(ActivityImageUpload.class.getName(), picker.getComponent().getClassName());
		assertEquals(0, picker.getIntExtra("cart_item_position", -1));
	}

	@Test
	public void ordersAStickerBookWhosePhotosDoNotLoad() throws Exception {
		String gone = phonePhoto(Color.BLUE);
		// Written then deleted, so this photo file is gone.
		assertTrue(new File(gone).delete());
		ActivityStickerBook screen = TestSupport.open(ActivityStickerBook.class, intent(121, -1, -2, -1, phonePhoto(Color.RED), gone,
				"http://127.0.0.1:1/photo-blue.png", "http://127.0.0.1:1/dropbox/files/auto/red-0.png"));
		// Port 1 refuses connections, so two more photos fail too. The title still counts all
		// four, and Buy it shows.
		TestSupport.waitFor(() -> title(screen).contains("4 photos\nHelp\nBuy it"));
		screen.findViewById(R.id.textview_buy_it).performClick();
		TestSupport.waitFor(() -> screen.isFinishing());
		// Every photo is saved as a slot even though none loaded.
		assertEquals(4, slots(cart().get(0), 0).size());
	}

	@Test
	public void pagesThroughAPhotoSetAndCropsAPhoto() throws Exception {
		String[] photos = new String[31];
		for (int i = 0; i < photos.length; i++) {
			// 31 distinct shades of red, i * 8 for i from 0 to 30.
			photos[i] = phonePhoto(Color.rgb(i * 8, 0, 0));
		}
		ActivityStickerBook screen = book(intent(121, -1, -2, -1, photos));
		ListView list = screen.findViewById(R.id.listview_stickerbook);
		// 32 rows for 31 photos.
		assertEquals(32, list.getAdapter().getCount());
		// Before any tap, the title counts 31 prints and offers Next.
		assertTrue(title(screen), title(screen).contains("31 photos\nHelp\nNext"));
		// After this tap the total becomes 32, which the later titles show.
		tap(screen, 0, 3);
		assertEquals("2", quantity(screen, 0));

		View image = row(screen, 0).getChildAt(0);
		// Aimed 5 px inside the first photo row's image, in the list's coordinates.
		doubleTap(list, SystemClock.uptimeMillis(), new float[] { row(screen, 0).getLeft() + image.getLeft() + 5, row(screen, 0).getTop() + image.getTop() + 5 });
		assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_image).getVisibility());
		// Item 1 of the adapter is the first photo.
		CustomizeProductSubimage photo = (CustomizeProductSubimage) list.getAdapter().getItem(1);
		Bitmap placed = photo.bitmap;
		screen.findViewById(R.id.textview_rotate).performClick();
		screen.findViewById(R.id.textview_save).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.edit_image).getVisibility());
		assertNotEquals(placed, photo.bitmap);

		screen.onClickNextSet(null);
		TestSupport.waitFor(() -> title(screen).startsWith("Previous\n32 photos\nHelp\nBuy it"));
		// The second page has three rows, the last being the paging row.
		assertEquals(3, list.getAdapter().getCount());
		// A double tap on the paging row opens nothing.
		View footer = list.getChildAt(2 - list.getFirstVisiblePosition());
		doubleTap(list, SystemClock.uptimeMillis() + 1000, new float[] { footer.getLeft() + 5, footer.getTop() + 5 });
		assertEquals(View.GONE, screen.findViewById(R.id.edit_image).getVisibility());
		assertTrue(TestSupport.texts(list.getAdapter().getView(2, null, list)).contains("2 / 2"));
		screen.onClickPreviousSet(null);
		// On the first page the title shows Back and Next again.
		assertTrue(title(screen).startsWith("Back\n32 photos\nHelp\nNext"));
		screen.onClickNextSet(null);
		TestSupport.waitFor(() -> title(screen).contains("Buy it"));
		screen.findViewById(R.id.textview_buy_it).performClick();
		TestSupport.waitFor(() -> screen.isFinishing());
		// All 31 photos are saved as slots, the first at quantity 2.
		assertEquals(31, slots(cart().get(0), 0).size());
		assertEquals(2, slots(cart().get(0), 0).get(0).quantity);

		// Edited again, the cropped photo shows as it was saved.
		ActivityShoppingCart cart = TestSupport.openNext(screen, ActivityShoppingCart.class);
		cart.onClickEditItem(0, false);
		ActivityStickerBook edit = book(shadowOf(cart).getNextStartedActivity());
		CustomizeProductSubimage again = (CustomizeProductSubimage) ((ListView) edit.findViewById(R.id.listview_stickerbook)).getAdapter().getItem(1);
		// The edited book shows the saved rotation: the same bitmap width and matrix.
		assertEquals(placed.getWidth(), again.bitmap.getWidth());
		assertEquals(photo.matrix.toShortString(), again.matrix.toShortString());
	}
}
