package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import stubserver.ShopServer;
import unnamed.AppUtils;

/** J23-J28: the product details screen, as the product lists open it with "product". */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsJobsTest {

	private ShopServer shop;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startHost();
		TestSupport.saveCountry("US");
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	/** The saved country's and currency's codes, as the screens read them. */
	static String[] saved() {
		SharedPreferences prefs = AppUtils.getPreferences(RuntimeEnvironment.getApplication());
		return new String[] { Country.fromJsonString(prefs.getString("country", "")).getCode(), Currency.fromJsonString(prefs.getString("currency", "")).getCode() };
	}

	/** The "product" extra as the product lists give it, priced in the saved currency. */
	static String product(int id) throws Exception {
		for (Product p : RestClient.getAllProducts(saved()[0], saved()[1], "en", RuntimeEnvironment.getApplication())) {
			if (p.getId() == id) {
				return p.toString();
			}
		}
		throw new AssertionError("no product " + id);
	}

	static String shown(Activity screen) {
		return TestSupport.texts(screen.getWindow().getDecorView());
	}

	static void tap(Activity screen, String text) {
		tap(screen.getWindow().getDecorView(), text);
	}

	/** Taps the first visible clickable view whose texts start with this text (a button, a tile or a cell). */
	static void tap(View root, String text) {
		View view = find(root, text);
		assertNotNull("nothing to tap for " + text + " in\n" + TestSupport.texts(root), view);
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.hasOnClickListeners() && TestSupport.texts(view).startsWith(text + "\n")) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The screen that this one started for the next step (request 48059), once it is started. */
	static Intent started(Activity screen, Class<?> expected) throws Exception {
		TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).getNextStartedActivity(); // kept in both lists
		assertEquals(expected.getName(), next.intent.getComponent().getClassName());
		assertEquals(48059, next.requestCode);
		return next.intent;
	}

	static String sku(Intent intent) throws Exception {
		return new ProductVariant(new JSONObject(intent.getStringExtra("product_variant"))).getSku();
	}

	static CustomizeProduct customize(Intent intent, String key) throws Exception {
		return new CustomizeProduct(new JSONObject(intent.getStringExtra(key)));
	}

	private static ActivityProductDetails details(int id) throws Exception {
		ActivityProductDetails screen = TestSupport.open(ActivityProductDetails.class, new Intent().putExtra("product", product(id)));
		TestSupport.waitFor(() -> shown(screen).contains("Estimated shipping"));
		return screen;
	}

	/** Books, magnets and coasters fill the picker's extras in the background; a user waits that long. */
	private static void waitForUploadExtras(ActivityProductDetails screen) throws Exception {
		Field field = ActivityProductDetails.class.getDeclaredField("imageUploadIntent");
		field.setAccessible(true);
		TestSupport.waitFor(() -> ((Intent) field.get(screen)).hasExtra("customize_product"));
	}

	@Test
	public void detailsShowNamePricesImagesDescriptionAndShippingEstimate() throws Exception {
		ActivityProductDetails screen = details(43);
		String shown = shown(screen);
		for (String part : new String[] { "Canvas Wraps", "Starting at $39.99", "Retail price $59.99", "stretched over a 1.5 inch deep wooden frame",
				"Hand stretched", "Shipping from\n$7.99", "Estimated shipping: $7.99" }) {
			assertTrue(part + " in\n" + shown, shown.contains(part));
		}
		TextView retail = screen.findViewById(R.id.textview_static_price);
		assertTrue((retail.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(2, ((ViewPager) screen.findViewById(R.id.productImagesPager)).getAdapter().getCount());
		assertEquals(2, ((ViewGroup) screen.findViewById(R.id.layout_indicators)).getChildCount());
	}

	@Test
	public void tappingTheImagesShowsThemFullScreenAtTheSamePage() throws Exception {
		ActivityController<ActivityProductDetails> controller = Robolectric.buildActivity(ActivityProductDetails.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityProductDetails.class).putExtra("product", product(43))).setup();
		TestSupport.waitFor(() -> shown(controller.get()).contains("Estimated shipping"));
		ViewPager pager = controller.get().findViewById(R.id.productImagesPager);
		pager.setCurrentItem(1);
		tapTouch(pager);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
		try {
			RuntimeEnvironment.setQualifiers("+land");
			controller.configurationChange();
			ActivityProductDetails landscape = controller.get();
			ViewPager full = landscape.findViewById(R.id.pager_fullScreen);
			assertEquals(2, full.getAdapter().getCount());
			assertEquals(1, full.getCurrentItem());
			tapTouch(full);
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, landscape.getRequestedOrientation());
			landscape.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			landscape.onBackPressed();
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, landscape.getRequestedOrientation());
			assertFalse(landscape.isFinishing());
		} finally {
			RuntimeEnvironment.setQualifiers("+port");
		}
	}

	private static void tapTouch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 21, 20, 0));
	}

	@Test
	public void chooseOpensTheOptionScreenOfEachKind() throws Exception {
		int[] ids = { 57, 104, 43, 101, 47, 121, 103 };
		Class<?>[] screens = { ActivityPhoneCaseGrid.class, ActivityThickPrintGrid.class, ActivityCanvasWrapsGrid.class, ActivityThrowPillowGrid.class,
				ActivityAcrylicBlocksGrid.class, ActivityStepsListView.class, ActivityChooseGridLayout.class };
		for (int i = 0; i < ids.length; i++) {
			ActivityProductDetails screen = details(ids[i]);
			tap(screen, "Choose");
			Intent next = started(screen, screens[i]);
			assertEquals(ids[i], new Product(new JSONObject(next.getStringExtra("product"))).getId());
			if (ids[i] == 103) {
				assertEquals("SC-7174", sku(next));
				assertEquals(59.99, next.getDoubleExtra("selected_canvas_price", 0), 0.001);
				assertEquals("USD", next.getStringExtra("selected_canvas_price_currency_code"));
				// A finished design closes the chain: RESULT_OK closes details with RESULT_OK, other results leave it open.
				shadowOf(screen).receiveResult(next, Activity.RESULT_CANCELED, null);
				assertFalse(screen.isFinishing());
				shadowOf(screen).receiveResult(next, Activity.RESULT_OK, null);
				assertTrue(screen.isFinishing());
				assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			} else {
				assertFalse(next.getStringArrayListExtra("product_variants_string_array").isEmpty());
				assertFalse(next.getStringArrayListExtra("product_options_string_array").isEmpty());
			}
		}
	}

	@Test
	public void comingSoonTakesAValidAddressAndSendsIt() throws Exception {
		ActivityProductDetails screen = details(130);
		tap(screen, "Choose");
		View panel = screen.findViewById(R.id.item_coming_soon);
		assertEquals(View.VISIBLE, panel.getVisibility());
		EditText email = screen.findViewById(R.id.edittext_enter_your_email);
		email.setText("a@b");
		tap(screen, "Send");
		assertEquals(screen.getString(R.string.not_valid_mail), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, panel.getVisibility());
		email.setText("me@example.com");
		tap(screen, "Send");
		assertEquals(View.GONE, panel.getVisibility());
		TestSupport.waitFor(() -> shop.mails().size() == 1);
		assertEquals(130, shop.mails().get(0).getInt("ProductId"));
		assertEquals("me@example.com", shop.mails().get(0).getString("Email"));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void booksAndMetalMagnetsConfirmThenOpenThePicker() throws Exception {
		int[] ids = { 49, 107 };
		String[] skus = { "SB-11", "MM-22" };
		for (int i = 0; i < ids.length; i++) {
			ActivityProductDetails screen = details(ids[i]);
			waitForUploadExtras(screen);
			tap(screen, "Choose");
			String help = TestSupport.texts(screen.findViewById(R.id.item_help));
			assertTrue(help, help.contains(ids[i] == 49 ? "Stickerbooks hold up to 252 photos" : screen.getString(R.string.metal_magnets_popup)));
			assertNull(shadowOf(screen).peekNextStartedActivity());
			tap(screen, "OK");
			Intent next = started(screen, ActivityImageUpload.class);
			assertEquals(ids[i], new Product(new JSONObject(next.getStringExtra("product"))).getId());
			ProductVariant variant = new ProductVariant(new JSONObject(next.getStringExtra("product_variant")));
			assertEquals(skus[i], variant.getSku());
			assertEquals(ids[i] == 49 ? 252 : 4, variant.getMaxImages());
			assertNotNull(customize(next, "customize_product").getProductInfoDesign());
		}
	}

	@Test
	public void coastersTakeFourPhotosOrOneDuplicated() throws Exception {
		ActivityProductDetails screen = details(102);
		waitForUploadExtras(screen);
		tap(screen, "Choose");
		tap(screen, "4 different photos");
		Intent next = started(screen, ActivityImageUpload.class);
		assertEquals(4, next.getIntExtra("product_coasters_type", -1));
		assertEquals(0, customize(next, "customize_product").getSubimages().size());
		tap(screen, "Choose");
		tap(screen, "1 photo on all 4");
		next = started(screen, ActivityImageUpload.class);
		assertEquals(1, next.getIntExtra("product_coasters_type", -1));
		CustomizeProduct product = customize(next, "customize_product");
		assertEquals(1, product.getSubimages().size());
		assertEquals(1, product.getOverlays().size());
		assertEquals(View.GONE, screen.findViewById(R.id.dialog_coasters).getVisibility());
	}

	@Test
	public void aProductTheServerDoesNotKnowAsksToTryAgainAndIsNotSupported() throws Exception {
		String unknown = product(43).replace("\"Id\":43", "\"Id\":999");
		ActivityProductDetails screen = TestSupport.open(ActivityProductDetails.class, new Intent().putExtra("product", unknown));
		View tryAgain = screen.findViewById(R.id.dialog_please_try_again);
		TestSupport.waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);
		tap(screen, "OK");
		assertEquals(View.GONE, tryAgain.getVisibility());
		tap(screen, "Choose");
		assertEquals(screen.getString(R.string.product_not_supported), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
