package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.DropboxItem;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import stubserver.ShopServer;
import unnamed.AppUtils;

/** J56 and the sticker-book side of J52 and J58: ActivityStickerBook. */
@RunWith(RobolectricTestRunner.class)
public class StickerBookJobsTest {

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

	/** The extras ActivityImageUpload.onClickNext hands on, with the layout ActivityProductDetails builds. */
	private Intent bookIntent(int productId, String... photos) throws Exception {
		Product product = null;
		for (Product p : RestClient.getAllProducts("US", "USD", "en", app)) {
			product = p.getId() == productId ? p : product;
		}
		ProductVariant variant = RestClient.getProductVariants(productId, "US", "USD", "en", app).getProductVariants().get(0);
		ArrayList<ProductBuildInfo> infos = RestClient.getProductBuildInfo(variant.getSku(), app, "en").getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
		ProductBuildInfo design = infos.get(0);
		CustomizeProduct layout = new CustomizeProduct("ID", design.getWidth(), design.getHeight(), design.getOverlayImageUrl(), infos.get(1), design);
		Bundle bundle = new Bundle();
		for (int i = 0; i < photos.length; i++) {
			int service = photos[i].contains("/dropbox/") ? 21 : photos[i].startsWith("http") ? 17 : 16;
			bundle.putParcelable(photos[i], new GenericPhoto(photos[i], photos[i], 0, 0, service, i));
		}
		return new Intent().putExtra("product", product.toString()).putExtra("product_variant", variant.toString())
				.putExtra("customize_product", layout.toJson().toString()).putExtra("photos", bundle).putExtra("preselectedPhotos", new Bundle());
	}

	private String localPhoto(int color) throws Exception {
		File file = new File(app.getCacheDir(), "photo" + color + ".png");
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}

	/** Opens the book and waits until the photos of its page are shown. */
	private ActivityStickerBook open(Intent intent) throws Exception {
		ActivityStickerBook screen = TestSupport.open(ActivityStickerBook.class, intent);
		ListView list = screen.findViewById(R.id.listview_stickerbook);
		TestSupport.waitFor(() -> {
			if (list.getAdapter() == null || list.getAdapter().getCount() == 1) {
				return false;
			}
			for (int i = 1; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item != null && ((CustomizeProductSubimage) item).bitmap == null) {
					return false;
				}
			}
			return true;
		});
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		return screen;
	}

	/** The row of the photo at this index of the page: the design, minus, quantity, plus. */
	private static ViewGroup row(Activity screen, int index) {
		ListView list = screen.findViewById(R.id.listview_stickerbook);
		return (ViewGroup) list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static void tap(Activity screen, int index, int button) {
		row(screen, index).getChildAt(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String quantity(Activity screen, int index) {
		return ((TextView) row(screen, index).getChildAt(2)).getText().toString();
	}

	private static String title(Activity screen) {
		return TestSupport.texts(screen.findViewById(R.id.layout_titlebar));
	}

	/** The texts of the footer under the list. */
	private static String pages(ListView list) {
		return TestSupport.texts(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list));
	}

	private ShoppingCart savedCart() {
		return ShoppingCart.fromJson(AppUtils.getPreferences(app).getString("shoping_cart", null));
	}

	@Test
	public void j56AndJ58BuildsAStickerBookThenEditsItFromTheCart() throws Exception {
		String dropbox = DropboxItem.contentUrl + "files/auto/red-0.png";
		ActivityStickerBook screen = open(bookIntent(104, localPhoto(Color.RED), shop.imageUrl("photo-blue"), dropbox));
		assertTrue(title(screen), title(screen).contains("3 prints\n"));
		// The set holds 8: plus stops there.
		for (int i = 0; i < 6; i++) {
			tap(screen, 0, 3);
		}
		assertEquals("6", quantity(screen, 0));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("at most 8"));
		assertTrue(title(screen).contains("8 prints\n"));
		// Minus at 1 asks first; No keeps the photo, Yes removes it.
		View remove = screen.findViewById(R.id.layout_dialog);
		tap(screen, 2, 1);
		assertEquals(View.VISIBLE, remove.getVisibility());
		screen.onClickNo(null);
		tap(screen, 2, 1);
		screen.onClickYes(null);
		assertEquals(View.GONE, remove.getVisibility());
		assertTrue(title(screen).contains("7 prints\n"));
		tap(screen, 0, 1);
		assertEquals("5", quantity(screen, 0));

		// Below the set's 8, Buy asks: duplicate orders as it is.
		screen.findViewById(R.id.textview_buy_it).performClick();
		assertTrue(TestSupport.texts(screen.findViewById(R.id.dialog_stickerbook)).contains("6/8"));
		screen.onClickDuplicate(null);
		TestSupport.waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		ActivityShoppingCart cart = TestSupport.openNext(screen, ActivityShoppingCart.class);
		CartItem item = savedCart().getItems().get(0);
		assertEquals(104, item.getProductId());
		assertEquals(19.99, item.getPrice(), 0.001);
		assertTrue(item.getProductImage().startsWith(Constants.PREF_SAVED_IMAGES_PATH) && new File(item.getProductImage()).length() > 0);
		ArrayList<CustomizeProductSubimage> saved = new CustomizeProduct(item.getCustomizeProductStringArray().get(0)).getSubimages();
		assertEquals(2, saved.size());
		assertEquals(5, saved.get(0).quantity);

		// J58: the cart's edit opens the book as it was saved; ordering replaces the entry.
		cart.onClickEditItem(0, false);
		ActivityStickerBook edit = open(shadowOf(cart).getNextStartedActivity());
		assertEquals("5", quantity(edit, 0));
		assertEquals("1", quantity(edit, 1));
		tap(edit, 1, 3);
		edit.findViewById(R.id.textview_buy_it).performClick();
		edit.onClickDuplicate(null);
		TestSupport.waitFor(() -> edit.isFinishing());
		ShoppingCart after = savedCart();
		assertEquals(1, after.getItems().size());
		assertEquals(2, new CustomizeProduct(after.getItems().get(0).getCustomizeProductStringArray().get(0)).getSubimages().get(1).quantity);
		assertNotEquals(item.getProductImage(), after.getItems().get(0).getProductImage());

		// Add more goes back to the picker with the book's extras.
		cart.onClickEditItem(0, false);
		ActivityStickerBook more = open(shadowOf(cart).getNextStartedActivity());
		more.findViewById(R.id.textview_buy_it).performClick();
		more.onClickAddMoreImages(null);
		Intent picker = shadowOf(more).getNextStartedActivity();
		assertEquals(ActivityImageUpload.class.getName(), picker.getComponent().getClassName());
		assertEquals(0, picker.getIntExtra("cart_item_position", -1));
	}

	@Test
	public void j56AndJ52PagesThroughAPhotoSetAndCropsAPhoto() throws Exception {
		String[] photos = new String[31];
		for (int i = 0; i < photos.length; i++) {
			photos[i] = localPhoto(Color.rgb(i * 8, 0, 0));
		}
		ActivityStickerBook screen = open(bookIntent(121, photos));
		ListView list = screen.findViewById(R.id.listview_stickerbook);
		assertEquals(30, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertTrue(title(screen), title(screen).contains("31 photos\nHelp\nNext"));
		// Photo prints have no cap.
		tap(screen, 0, 3);
		assertEquals("2", quantity(screen, 0));

		// Double-tap a photo, rotate it, save.
		View image = row(screen, 0).getChildAt(0);
		float x = row(screen, 0).getLeft() + image.getLeft() + image.getWidth() / 2f, y = row(screen, 0).getTop() + image.getTop() + image.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		for (int tap = 0; tap < 2; tap++) {
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				MotionEvent event = MotionEvent.obtain(time, time + tap * 100 + action * 10, action, x, y, 0);
				list.dispatchTouchEvent(event);
				event.recycle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_image).getVisibility());
		CustomizeProductSubimage photo = (CustomizeProductSubimage) list.getAdapter().getItem(1);
		Bitmap placed = photo.bitmap;
		screen.findViewById(R.id.textview_rotate).performClick();
		screen.findViewById(R.id.textview_save).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.edit_image).getVisibility());
		assertNotEquals(placed, photo.bitmap);
		float[] values = new float[9];
		photo.matrix.getValues(values);
		assertTrue(values[Matrix.MSKEW_X] < 0);

		screen.onClickNextSet(null);
		TestSupport.waitFor(() -> title(screen).contains("Buy it"));
		assertTrue(title(screen).startsWith("Previous\n32 photos"));
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertTrue(pages(list).contains("2 / 2"));
		screen.onClickPreviousSet(null);
		assertTrue(title(screen).startsWith("Back\n32 photos\nHelp\nNext"));
		assertTrue(pages(list).contains("1 / 2"));

		screen.onClickNextSet(null);
		TestSupport.waitFor(() -> title(screen).contains("Buy it"));
		screen.findViewById(R.id.textview_buy_it).performClick();
		TestSupport.waitFor(() -> screen.isFinishing());
		ArrayList<CustomizeProductSubimage> saved = new CustomizeProduct(savedCart().getItems().get(0).getCustomizeProductStringArray().get(0)).getSubimages();
		assertEquals(31, saved.size());
		assertEquals(2, saved.get(0).quantity);
		assertTrue(saved.get(0).isMatrixInitialized);

		// Editing it again shows the cropped photo as it was saved.
		ActivityShoppingCart cart = TestSupport.openNext(screen, ActivityShoppingCart.class);
		cart.onClickEditItem(0, false);
		ActivityStickerBook edit = open(shadowOf(cart).getNextStartedActivity());
		CustomizeProductSubimage again = (CustomizeProductSubimage) ((ListView) edit.findViewById(R.id.listview_stickerbook)).getAdapter().getItem(1);
		assertEquals(placed.getWidth(), again.bitmap.getWidth());
		assertEquals(photo.matrix.toShortString(), again.matrix.toShortString());
	}
}
