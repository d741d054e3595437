/*
 * Exercises the product details screen and the option screens it leads to under Robolectric,
 * against a local ShopServer started before each test and stopped after it. Most tests build the
 * intent a screen receives from real RestClient calls to that server, then open the screen. They
 * wait while the main looper runs until network results are drawn, tap views found by their text,
 * and check the intent the screen starts next. The country and currency saved in preferences
 * decide which prices and currency codes appear. Several tests point PIO's API URL at a closed
 * address so loads fail and the try-again dialog shows.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static print.io.TestSupport.open;
import static print.io.TestSupport.texts;
import static print.io.TestSupport.waitFor;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.ProductVariants;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import stubserver.ShopServer;
import unnamed.AppUtils;

/** The product details screen, as the product lists open it with "product", and the option screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsJobsTest {

	/**
	 * A fresh server per test: setUp assigns it and tearDown stops it, so no test sees another's
	 * recorded mails.
	 */
	private ShopServer shop;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startHost();
		// Each test starts with the US saved; saved() reads it back, so product() and choose()
		// fetch US-dollar prices until a test saves another country.
		TestSupport.saveCountry("US");
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	/** The saved country's and currency's codes, as the screens read them. */
	private static String[] saved() {
		// Both values are stored as JSON strings; a missing key yields "" here and is handed to
		// the fromJsonString parsers as is.
		SharedPreferences prefs = AppUtils.getPreferences(RuntimeEnvironment.getApplication());
		// Index 0 is the country code and index 1 the currency code, the order RestClient's calls
		// take them in product(), choose() and the preset test.
		return new String[] { Country.fromJsonString(prefs.getString("country", "")).getCode(), Currency.fromJsonString(prefs.getString("currency", "")).getCode() };
	}

	/** The "product" extra as the product lists give it, priced in the saved currency. */
	private static String product(int id) throws Exception {
		// Fetches the whole list in English for the saved country and currency on each call and
		// scans it by id. toString gives the JSON that the screens parse back with new Product(new
		// JSONObject(...)).
		for (Product p : RestClient.getAllProducts(saved()[0], saved()[1], "en", RuntimeEnvironment.getApplication())) {
			if (p.getId() == id) {
				return p.toString();
			}
		}
		// An id the server's list lacks fails here, before any screen is opened with it.
		throw new AssertionError("no product " + id);
	}

	private static String shown(Activity screen) {
		// texts gives every text under the window's root view; assertions look for sequences such
		// as "Shipping from\n$7.99", so texts follow each other separated by newlines.
		return texts(screen.getWindow().getDecorView());
	}

	private static void tap(Activity screen, String text) {
		// Searches from the window's root, so any visible clickable view on the screen can match.
		tap(screen.getWindow().getDecorView(), text);
	}

	/** Taps the first visible clickable view whose texts start with this text (a button, a tile or a cell). */
	private static void tap(View root, String text) {
		View view = find(root, text);
		// On no match the message lists every text under the root, to show what was on screen
		// instead.
		assertNotNull("nothing to tap for " + text + " in\n" + texts(root), view);
		view.performClick();
	}

	private static View find(View view, String text) {
		// INVISIBLE and GONE views are skipped with their whole subtree, so a hidden panel's "OK"
		// is never tapped.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Pre-order search: a clickable parent matches before its children, so the tile is clicked
		// rather than the label inside it. The trailing newline makes the text a whole entry:
		// "18x18 inch\n$34.99" matches a tile whose texts begin "18x18 inch\n$34.99\n", but not
		// one showing "$34.995".
		if (view.hasOnClickListeners() && texts(view).startsWith(text + "\n")) {
			return view;
		}
		// The instanceof check in the condition ends the loop at once for leaf views.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The screen started for the next step (request 48059). */
	private static Intent started(Activity screen, Class<?> expected) throws Exception {
		// waitFor keeps the main looper turning, so a screen that starts its next step after a
		// background load still gets there.
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		// Robolectric records a started-for-result intent in the plain started list as well;
		// popping it there too keeps later peekNextStartedActivity checks from seeing this old
		// intent.
		shadowOf(screen).getNextStartedActivity(); // kept in both lists
		// Every next step in these flows is started for a result, and with the same request code;
		// the check fails if a screen starts a different class.
		assertEquals(expected.getName(), next.intent.getComponent().getClassName());
		assertEquals(48059, next.requestCode);
		return next.intent;
	}

	private static ProductVariant variant(Intent intent) throws Exception {
		// The chosen variant travels as JSON text under "product_variant"; sku, customize and
		// slots read the other JSON extras the same way.
		return new ProductVariant(new JSONObject(intent.getStringExtra("product_variant")));
	}

	private static String sku(Intent intent) throws Exception {
		return variant(intent).getSku();
	}

	private static CustomizeProduct customize(Intent intent, String key) throws Exception {
		return new CustomizeProduct(new JSONObject(intent.getStringExtra(key)));
	}

	private static int slots(Intent intent) throws Exception {
		// Counts the photo slots in the layout chosen for the picker, for example 4 for the layout
		// at grid position 3 in the layout test.
		return customize(intent, "customize_product").getSubimages().size();
	}

	private static ActivityProductDetails details(int id) throws Exception {
		// open starts the screen with only the "product" extra, as the product lists give it.
		ActivityProductDetails screen = open(ActivityProductDetails.class, new Intent().putExtra("product", product(id)));
		// The shipping estimate is drawn last among the details tested, so seeing it means the
		// screen's loads have finished.
		waitFor(() -> shown(screen).contains("Estimated shipping"));
		return screen;
	}

	/** Books, magnets and coasters fill the picker's extras in the background; a user waits that long. */
	private static void waitForUploadExtras(ActivityProductDetails screen) throws Exception {
		// imageUploadIntent is private, so it is read by reflection; the background work puts
		// "customize_product" on it, and tapping Choose before then would pass the picker fewer
		// extras.
		Field field = ActivityProductDetails.class.getDeclaredField("imageUploadIntent");
		field.setAccessible(true);
		waitFor(() -> ((Intent) field.get(screen)).hasExtra("customize_product"));
	}

	@Test
	public void detailsShowNamePricesImagesDescriptionAndShippingEstimate() throws Exception {
		// Product 43 in the US has two images, a starting price and a struck-through retail price.
		ActivityProductDetails screen = details(43);
		String shown = shown(screen);
		for (String part : new String[] { "Canvas Wraps", "Starting at $39.99", "Retail price $59.99", "stretched over a 1.5 inch deep wooden frame",
				"Hand stretched", "Shipping from\n$7.99", "Estimated shipping: $7.99" }) {
			assertTrue(part + " in\n" + shown, shown.contains(part));
		}
		TextView retail = screen.findViewById(R.id.textview_static_price);
		// The retail price must carry the strike-through paint flag bit, not just show the amount.
		assertTrue((retail.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// Two product images give two pager pages and one indicator dot per page.
		assertEquals(2, ((ViewPager) screen.findViewById(R.id.productImagesPager)).getAdapter().getCount());
		assertEquals(2, ((ViewGroup) screen.findViewById(R.id.layout_indicators)).getChildCount());
	}

	@Test
	public void tappingTheImagesShowsThemFullScreenAtTheSamePage() throws Exception {
		// A controller rather than open, because the test must drive the configuration change
		// itself.
		ActivityController<ActivityProductDetails> controller = Robolectric.buildActivity(ActivityProductDetails.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityProductDetails.class).putExtra("product", product(43))).setup();
		waitFor(() -> shown(controller.get()).contains("Estimated shipping"));
		ViewPager pager = controller.get().findViewById(R.id.productImagesPager);
		// Page 1 is chosen first, so the full-screen view can be checked to open at the same page
		// rather than at 0.
		pager.setCurrentItem(1);
		tapTouch(pager);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
		// Robolectric does not rotate when an orientation is requested, so the test switches to
		// landscape qualifiers and recreates the activity; controller.get() then returns the new
		// instance.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		ActivityProductDetails landscape = controller.get();
		ViewPager full = landscape.findViewById(R.id.pager_fullScreen);
		assertEquals(2, full.getAdapter().getCount());
		// The landscape instance opens the full-screen pager at page 1, the page shown before the
		// rotation.
		assertEquals(1, full.getCurrentItem());
		tapTouch(full);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, landscape.getRequestedOrientation());
		// Back while landscape is requested asks for portrait again instead of finishing the
		// screen.
		landscape.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		landscape.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, landscape.getRequestedOrientation());
		assertFalse(landscape.isFinishing());
	}

	private static void tapTouch(View view) {
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart and 1 pixel apart, close enough to count as a tap rather
		// than a drag for the pager's touch handling.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 21, 20, 0));
	}

	@Test
	public void chooseOpensTheOptionScreenOfEachKind() throws Exception {
		// ids[i] pairs with screens[i]: product 57 opens the phone case grid, 121 the steps list,
		// and so on.
		int[] ids = { 57, 104, 43, 101, 47, 121, 103 };
		Class<?>[] screens = { ActivityPhoneCaseGrid.class, ActivityThickPrintGrid.class, ActivityCanvasWrapsGrid.class, ActivityThrowPillowGrid.class,
				ActivityAcrylicBlocksGrid.class, ActivityStepsListView.class, ActivityChooseGridLayout.class };
		for (int i = 0; i < ids.length; i++) {
			ActivityProductDetails screen = details(ids[i]);
			tap(screen, "Choose");
			Intent next = started(screen, screens[i]);
			assertEquals(ids[i], new Product(new JSONObject(next.getStringExtra("product"))).getId());
			// Product 103 skips the grids and goes straight to the layouts, so it gets one chosen
			// variant and its price rather than the variant and option lists.
			if (ids[i] == 103) {
				assertEquals("SC-7174", sku(next));
				assertPrice(59.99, next);
				// RESULT_OK from the next step closes details with RESULT_OK; another result leaves it open
				shadowOf(screen).receiveResult(next, Activity.RESULT_CANCELED, null);
				assertFalse(screen.isFinishing());
				shadowOf(screen).receiveResult(next, Activity.RESULT_OK, null);
				assertTrue(screen.isFinishing());
				assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			} else {
				// Grid screens get every variant and option as JSON strings; an empty list would
				// leave them nothing to show.
				assertFalse(next.getStringArrayListExtra("product_variants_string_array").isEmpty());
				assertFalse(next.getStringArrayListExtra("product_options_string_array").isEmpty());
			}
		}
	}

	@Test
	public void comingSoonTakesAValidAddressAndSendsIt() throws Exception {
		// Product 130 is not yet offered, so Choose shows the coming-soon panel in place instead
		// of starting a screen.
		ActivityProductDetails screen = details(130);
		tap(screen, "Choose");
		View panel = screen.findViewById(R.id.item_coming_soon);
		assertEquals(View.VISIBLE, panel.getVisibility());
		EditText email = screen.findViewById(R.id.edittext_enter_your_email);
		// "a@b" is refused with a toast and the panel stays open; the valid address hides it and
		// sends one request.
		email.setText("a@b");
		tap(screen, "Send");
		assertEquals(screen.getString(R.string.not_valid_mail), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, panel.getVisibility());
		email.setText("me@example.com");
		tap(screen, "Send");
		assertEquals(View.GONE, panel.getVisibility());
		// The server records each request as JSON; the body carries the product id and the address
		// typed.
		waitFor(() -> shop.mails().size() == 1);
		assertEquals(130, shop.mails().get(0).getInt("ProductId"));
		assertEquals("me@example.com", shop.mails().get(0).getString("Email"));
	}

	@Test
	public void booksAndMetalMagnetsConfirmThenOpenThePicker() throws Exception {
		// ids[i] pairs with skus[i]; the book allows 252 images and the metal magnets 4.
		int[] ids = { 49, 107 };
		String[] skus = { "SB-11", "MM-22" };
		for (int i = 0; i < ids.length; i++) {
			ActivityProductDetails screen = details(ids[i]);
			// Choose reads the picker's prepared extras, so the test waits for the background work
			// first, as a user would.
			waitForUploadExtras(screen);
			tap(screen, "Choose");
			String help = texts(screen.findViewById(R.id.item_help));
			assertTrue(help, help.contains(ids[i] == 49 ? "Stickerbooks hold up to 252 photos" : screen.getString(R.string.metal_magnets_popup)));
			// The help panel asks for confirmation first; nothing is started until its OK is
			// tapped.
			assertNull(shadowOf(screen).peekNextStartedActivity());
			tap(screen, "OK");
			Intent next = started(screen, ActivityImageUpload.class);
			assertEquals(ids[i], new Product(new JSONObject(next.getStringExtra("product"))).getId());
			ProductVariant variant = variant(next);
			assertEquals(skus[i], variant.getSku());
			assertEquals(ids[i] == 49 ? 252 : 4, variant.getMaxImages());
			assertNotNull(customize(next, "customize_product").getProductInfoDesign());
		}
	}

	@Test
	public void coastersTakeFourPhotosOrOneDuplicated() throws Exception {
		// Product 102 offers a choice between four different photos and one photo copied to all
		// four coasters.
		ActivityProductDetails screen = details(102);
		waitForUploadExtras(screen);
		tap(screen, "Choose");
		tap(screen, "4 different photos");
		Intent next = started(screen, ActivityImageUpload.class);
		// The coaster type extra carries the count chosen: 4, with no preset slots, or 1, with one
		// slot and one overlay.
		assertEquals(4, next.getIntExtra("product_coasters_type", -1));
		assertEquals(0, slots(next));
		tap(screen, "Choose");
		tap(screen, "1 photo on all 4");
		next = started(screen, ActivityImageUpload.class);
		assertEquals(1, next.getIntExtra("product_coasters_type", -1));
		CustomizeProduct product = customize(next, "customize_product");
		assertEquals(1, product.getSubimages().size());
		assertEquals(1, product.getOverlays().size());
		// Picking an option hides the coaster choice panel, so the next Choose opens it again.
		assertEquals(View.GONE, screen.findViewById(R.id.dialog_coasters).getVisibility());
		// duplicating again, or then taking four photos, starts from the product as prepared
		tap(screen, "Choose");
		tap(screen, "1 photo on all 4");
		assertEquals(1, slots(started(screen, ActivityImageUpload.class)));
		tap(screen, "Choose");
		tap(screen, "4 different photos");
		assertEquals(0, slots(started(screen, ActivityImageUpload.class)));
	}

	@Test
	public void detailsOpenedInLandscapeShowTheirOwnImagesFullScreen() throws Exception {
		// currentProduct is static, as set(null, ...) shows; clearing it makes this the first
		// details screen the process has seen.
		Field field = ActivityProductDetails.class.getDeclaredField("currentProduct");
		field.setAccessible(true);
		field.set(null, null); // no details screen opened before
		// Qualifiers are set before opening, so the screen starts in landscape and shows its
		// full-screen pager straight away.
		RuntimeEnvironment.setQualifiers("+land");
		ActivityProductDetails screen = open(ActivityProductDetails.class, new Intent().putExtra("product", product(43)));
		// The pager holds product 43's two images, not those of an earlier product.
		assertEquals(2, ((ViewPager) screen.findViewById(R.id.pager_fullScreen)).getAdapter().getCount());
	}

	@Test
	public void aProductTheServerDoesNotKnowAsksToTryAgainAndIsNotSupported() throws Exception {
		// Rewrites the id in the product's JSON text, which relies on toString writing "Id":43
		// with no spaces.
		String unknown = product(43).replace("\"Id\":43", "\"Id\":999");
		ActivityProductDetails screen = open(ActivityProductDetails.class, new Intent().putExtra("product", unknown));
		View tryAgain = screen.findViewById(R.id.dialog_please_try_again);
		waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);
		// OK hides the dialog, but the product stays unsupported: Choose shows a toast and starts
		// no screen.
		tap(screen, "OK");
		assertEquals(View.GONE, tryAgain.getVisibility());
		tap(screen, "Choose");
		assertEquals(screen.getString(R.string.product_not_supported), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	// The option screens, opened with the extras their callers give

	/** What ActivityProductDetails.onClickChoose gives a grid screen: the product, its variants and options as JSON. */
	private static Intent choose(int id) throws Exception {
		// Builds the extras from the same REST call and JSON form ActivityProductDetails uses, so
		// grid screens can be opened without going through details.
		ProductVariants all = RestClient.getProductVariants(id, saved()[0], saved()[1], "en", RuntimeEnvironment.getApplication());
		ArrayList<String> variants = new ArrayList<String>();
		ArrayList<String> options = new ArrayList<String>();
		for (ProductVariant variant : all.getProductVariants()) {
			variants.add(variant.toString());
		}
		for (ProductOption option : all.getProductOptions()) {
			options.add(option.toString());
		}
		// Any screen that needs the variant and option lists takes them under these two keys.
		return new Intent().putExtra("product", product(id)).putStringArrayListExtra("product_variants_string_array", variants)
				.putStringArrayListExtra("product_options_string_array", options);
	}

	/** What a grid screen gives the next one: the product, the chosen variant and its price. */
	private static Intent chosen(int id, String sku) throws Exception {
		// Finds the variant by SKU among the choose lists and passes its JSON text on unchanged; a
		// missing SKU fails the test.
		for (String text : choose(id).getStringArrayListExtra("product_variants_string_array")) {
			ProductVariant variant = new ProductVariant(new JSONObject(text));
			if (variant.getSku().equals(sku)) {
				// The price goes as a double with the saved currency's code, as a grid screen
				// passes it on, for example 59.99 and "USD".
				return new Intent().putExtra("product", product(id)).putExtra("product_variant", text)
						.putExtra("selected_canvas_price", variant.getPriceInfo().getPrice()).putExtra("selected_canvas_price_currency_code", saved()[1]);
			}
		}
		throw new AssertionError("no variant " + sku);
	}

	private static Option option(Intent intent, String key) throws Exception {
		// Options travel one per extra as JSON, as "selected_canvas_shape" and
		// "selected_canvas_size" do.
		return new Option(new JSONObject(intent.getStringExtra(key)));
	}

	private static void waitForChildren(Activity screen, int id, int count) throws Exception {
		// Rows and tiles are added after the screen loads, so their count shows the load has
		// finished.
		waitFor(() -> ((ViewGroup) screen.findViewById(id)).getChildCount() == count);
	}

	private static void assertPrice(double expected, Intent intent) {
		// A tolerance of 0.001 absorbs double rounding; a missing extra reads as 0.
		assertEquals(expected, intent.getDoubleExtra("selected_canvas_price", 0), 0.001);
	}

	private static void waitForNewAdapter(GridView grid, ListAdapter old) throws Exception {
		// Passing null waits for the first adapter; passing the current one waits until a tap has
		// replaced it.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter() != old);
	}

	@Test
	public void acrylicBlocksShowARowPerThicknessAndOpenTheLayouts() throws Exception {
		ActivityAcrylicBlocksGrid screen = open(ActivityAcrylicBlocksGrid.class, choose(47));
		// Three thickness rows; each row lists sizes with prices, such as 1 inch thick at 4x4 for
		// $39.99 and 5x7 for $49.99.
		waitForChildren(screen, R.id.linear_layout_second_scroll, 3);
		assertTrue(shown(screen).contains("1 inch thick\n4x4 inch\n$39.99\n5x7 inch\n$49.99"));
		// The search is limited to the second scroll, where the size tiles are.
		tap(screen.findViewById(R.id.linear_layout_second_scroll), "5x7 inch");
		Intent next = started(screen, ActivityChooseGridLayout.class);
		assertEquals("AB-1-57", sku(next));
		assertPrice(49.99, next);
		assertEquals("USD", next.getStringExtra("selected_canvas_price_currency_code"));
	}

	@Test
	public void wallPrintsTakeAShapeThenASize() throws Exception {
		ActivityCanvasWrapsGrid screen = open(ActivityCanvasWrapsGrid.class, choose(43));
		// Product 43 starts on the square shape with its two sizes; tapping Rectangle swaps in
		// three.
		waitForChildren(screen, R.id.linearlayout_choose_size, 2); // the square sizes, shape picked for the user
		tap(screen, "Rectangle");
		waitForChildren(screen, R.id.linearlayout_choose_size, 3);
		// Prices in the tile text tell sizes apart; the chosen shape and size are passed on as
		// option JSON.
		tap(screen, "11x14 inch\n$59.99");
		Intent next = started(screen, ActivityCanvasWrapsNext.class);
		assertPrice(59.99, next);
		assertEquals("Rectangle", option(next, "selected_canvas_shape").getValue());
		assertEquals("11x14 inch", option(next, "selected_canvas_size").getValue());

		// Product 111 has a single size and skips the wrap step, going straight to the layouts.
		ActivityCanvasWrapsGrid wood = open(ActivityCanvasWrapsGrid.class, choose(111));
		waitForChildren(wood, R.id.linearlayout_choose_size, 1);
		tap(wood, "12x12 inch");
		assertEquals("WP-S-1212", sku(started(wood, ActivityChooseGridLayout.class)));

		// Country is changed before choose(41), so saved() now yields the euro prices that the
		// framed print's tile texts use.
		TestSupport.saveCountry("DE");
		ActivityCanvasWrapsGrid framed = open(ActivityCanvasWrapsGrid.class, choose(41));
		waitForChildren(framed, R.id.linearlayout_choose_size, 3);
		// Framed print tiles show the frame size, the print size and the price.
		tap(framed, "35x40 cm frame\n20x25 cm print\n€41.39");
		next = started(framed, ActivityCanvasWrapsNext.class);
		assertPrice(41.39, next);
		assertEquals("EUR", next.getStringExtra("selected_canvas_price_currency_code"));
	}

	/** What ActivityCanvasWrapsGrid gives ActivityCanvasWrapsNext for this variant. */
	private static Intent wrapsNext(int id, String sku) throws Exception {
		Intent intent = chosen(id, sku);
		ProductVariant variant = variant(intent);
		// The variant's first two options are sent as the shape and the size, which relies on the
		// variant listing its shape before its size.
		return intent.putExtras(choose(id)).putExtra("selected_canvas_shape", variant.getOptions().get(0).toString())
				.putExtra("selected_canvas_size", variant.getOptions().get(1).toString());
	}

	@Test
	public void aWrapTypeOrFrameColourThenALayoutOpenThePicker() throws Exception {
		int[] ids = { 43, 41 };
		// skus[i] is the variant the screen is opened with; for 43 the Black Wrap tap then changes
		// it to the -B variant.
		String[] skus = { "CW-S-1212-I", "FP-U-810-W" };
		for (int i = 0; i < ids.length; i++) {
			ActivityCanvasWrapsNext screen = open(ActivityCanvasWrapsNext.class, wrapsNext(ids[i], skus[i]));
			if (ids[i] == 43) {
				GridView layouts = screen.findViewById(R.id.gridview_phone_case);
				// The first wrap type is chosen on load, so the first adapter belongs to it; Black
				// Wrap replaces it, and grid position 1 gives a two-slot layout.
				waitForNewAdapter(layouts, null); // for the first wrap type, picked for the user
				ListAdapter first = layouts.getAdapter();
				tap(screen, "Black Wrap");
				waitForNewAdapter(layouts, first);
				shadowOf(layouts).performItemClick(1);
			} // framed prints have a single layout, tapped for the user, on the second colour
			Intent next = started(screen, ActivityImageUpload.class);
			// The colour extra follows the wrap: black for Black Wrap, white for the framed print.
			assertEquals(ids[i] == 43 ? Color.BLACK : Color.WHITE, next.getIntExtra("selected_color", 0));
			assertEquals(ids[i] == 43 ? "CW-S-1212-B" : "FP-U-810-W", sku(next));
			assertEquals(ids[i] == 43 ? 2 : 1, slots(next));
		}
	}

	@Test
	public void aPhoneModelOrBlanketSizeThenALayoutOpenTheColours() throws Exception {
		int[] ids = { 57, 105 };
		// tiles[i] is the model or size tapped for ids[i].
		String[] tiles = { "Galaxy S4", "50x60 inch" };
		for (int i = 0; i < ids.length; i++) {
			ActivityPhoneCaseGrid screen = open(ActivityPhoneCaseGrid.class, choose(ids[i]));
			GridView layouts = screen.findViewById(R.id.gridview_phone_case);
			waitForNewAdapter(layouts, null); // for the first tile, picked for the user
			ListAdapter first = layouts.getAdapter();
			tap(screen, tiles[i]);
			waitForNewAdapter(layouts, first);
			// The phone case takes layout 1 with two slots; the blanket takes layout 0 with one.
			shadowOf(layouts).performItemClick(ids[i] == 57 ? 1 : 0);
			Intent next = started(screen, ActivityCaseColorStyle.class);
			assertEquals(ids[i] == 57 ? "PC-GS4-M" : "FB-5060", sku(next));
			assertEquals(ids[i] == 57 ? 2 : 1, slots(next));
			// The case passes 0 and the blanket 69.99; the case's price is settled on the colour
			// screen.
			assertPrice(ids[i] == 57 ? 0 : 69.99, next);
		}
	}

	@Test
	public void aThickPrintSetOpensThePickerWithItsCount() throws Exception {
		Intent intent = choose(104);
		ActivityThickPrintGrid screen = open(ActivityThickPrintGrid.class, intent);
		// Four "usual" size sets and four square sets are laid out in two groups.
		waitForChildren(screen, R.id.linearlayout_choose_size_set_usuals, 4);
		assertEquals(4, ((ViewGroup) screen.findViewById(R.id.linearlayout_choose_size_set_squares)).getChildCount());
		// Picking the 4x6 set of 16 starts the picker allowing 16 images.
		tap(screen, "4x6 inch\nSet of 16");
		Intent next = started(screen, ActivityImageUpload.class);
		ProductVariant variant = variant(next);
		assertEquals("TK-46-16", variant.getSku());
		assertEquals(16, variant.getMaxImages());
		// The variant list goes on to the picker unchanged.
		assertEquals(intent.getStringArrayListExtra("product_variants_string_array"), next.getStringArrayListExtra("product_variants_string_array"));
		assertNotNull(customize(next, "customize_product").getProductInfoDesign());
	}

	@Test
	public void aThrowPillowTypeAndSizeOpenTheFrontAndBackLayouts() throws Exception {
		ActivityThrowPillowGrid screen = open(ActivityThrowPillowGrid.class, choose(101));
		// One row per zipper option; the same size costs $5 more with a zipper.
		waitFor(() -> shown(screen).contains("Without zipper\n16x16 inch\n$29.99\n18x18 inch\n$34.99"));
		assertTrue(shown(screen).contains("With zipper\n16x16 inch\n$34.99\n18x18 inch\n$39.99"));
		// The price in the text selects the row without a zipper, since the zippered 18x18 costs
		// $39.99.
		tap(screen, "18x18 inch\n$34.99");
		Intent next = started(screen, ActivityChooseGridLayoutTwoScollViews.class);
		assertEquals("TP-S-18", sku(next));
		assertPrice(34.99, next);
	}

	@Test
	public void photoPrintsTakeAPrintTypeThenASize() throws Exception {
		ActivityStepsListView screen = open(ActivityStepsListView.class, choose(121));
		ListView sizes = screen.findViewById(R.id.listview_choose_size);
		// Lustre is preselected with three sizes; Glossy replaces the adapter.
		waitFor(() -> sizes.getAdapter() != null && sizes.getAdapter().getCount() == 3); // for Lustre, picked for the user
		ListAdapter lustre = sizes.getAdapter();
		tap(screen, "Glossy");
		waitFor(() -> sizes.getAdapter() != lustre);
		assertTrue(shown(screen).contains("4x6 inch\n$2.99\n5x7 inch\n$4.99"));
		// Item 1 of the Glossy list is the 5x7 inch size.
		shadowOf(sizes).performItemClick(1);
		Intent next = started(screen, ActivityImageUpload.class);
		assertEquals("PP-G-57", sku(next));
		assertPrice(4.99, next);
		assertEquals("Glossy", option(next, "selected_canvas_shape").getValue());
		assertEquals("5x7 inch", option(next, "selected_canvas_size").getValue());
		// Photo prints pass -2 as the colour, the same value the layout test expects for product
		// 111.
		assertEquals(-2, next.getIntExtra("selected_color", 0));
		assertNotNull(customize(next, "customize_product").getProductInfoDesign());
		assertEquals(750, customize(next, "customize_product").getPrintWidth()); // the 5x7 inch print's design
		// 750 by 1050 are the 5x7 design's print dimensions.
		assertEquals(1050, customize(next, "customize_product").getPrintHeight());
	}

	@Test
	public void aLayoutOpensThePickerOnTheProductsBackgroundOrTheColours() throws Exception {
		// ids[i] pairs with skus[i]; colours pairs with the first three only, since product 103
		// goes to the colour screen and is checked by price instead.
		int[] ids = { 111, 110, 62, 103 };
		String[] skus = { "WP-S-1212", "AP-S-1010-T4", "MS-98", "SC-7174" };
		int[] colours = { -2, -1, Color.BLACK };
		for (int i = 0; i < ids.length; i++) {
			ActivityChooseGridLayout screen = open(ActivityChooseGridLayout.class, chosen(ids[i], skus[i]));
			GridView layouts = screen.findViewById(R.id.gridview_phone_case);
			waitForNewAdapter(layouts, null);
			// Grid position 3 holds a layout with four slots for every product here.
			shadowOf(layouts).performItemClick(3);
			Intent next = started(screen, ids[i] == 103 ? ActivityCaseColorStyle.class : ActivityImageUpload.class);
			assertEquals(skus[i], sku(next));
			assertEquals(4, slots(next));
			if (ids[i] == 103) {
				assertPrice(59.99, next);
			} else {
				assertEquals(colours[i], next.getIntExtra("selected_color", 0));
			}
		}
	}

	@Test
	public void pillowFrontAndBackLayoutsOpenTheColours() throws Exception {
		ActivityChooseGridLayoutTwoScollViews screen = open(ActivityChooseGridLayoutTwoScollViews.class, chosen(101, "TP-S-18"));
		ViewGroup front = screen.findViewById(R.id.linearlayout_choose_shape_1);
		ViewGroup back = screen.findViewById(R.id.linearlayout_choose_shape_2);
		// The back tiles arrive last, so four of them means both rows are ready.
		waitFor(() -> back.getChildCount() == 4);
		assertTrue(shown(screen).contains("$34.99"));
		tap(front, "2 photos");
		// A front choice alone starts nothing; once the back is chosen too, the colour screen
		// starts.
		assertNull(shadowOf(screen).peekNextStartedActivity()); // the back is still to choose
		tap(back, "4 photos");
		Intent next = started(screen, ActivityCaseColorStyle.class);
		assertEquals("TP-S-18", sku(next));
		// The front's slots travel in "customize_product" and the back's in
		// "customize_product_background".
		assertEquals(2, slots(next));
		assertEquals(4, customize(next, "customize_product_background").getSubimages().size());
		tap(back, "Solid background");
		// A solid back is sent as an empty string under the same key.
		assertEquals("", started(screen, ActivityCaseColorStyle.class).getStringExtra("customize_product_background"));
	}

	@Test
	public void aColourAndFinishOpenThePickerWithTheMatchingVariant() throws Exception {
		// A minimal customize_product JSON, passed through unchanged to the picker.
		Intent intent = chosen(57, "PC-GS4-M").putExtra("customize_product", "{\"Id\":\"ID\"}");
		ActivityCaseColorStyle screen = open(ActivityCaseColorStyle.class, intent);
		// variants is read straight from the screen; non-null means its variant load is done.
		waitFor(() -> screen.variants != null);
		screen.findViewById(R.id.image_view_icon_case_orange).performClick();
		assertNull(shadowOf(screen).peekNextStartedActivity()); // the finish is still to choose
		tap(screen, "Glossy");
		Intent next = started(screen, ActivityImageUpload.class);
		// The colour extra is a packed ARGB int.
		assertEquals(-224206, next.getIntExtra("selected_color", 0)); // orange
		assertEquals(1, next.getIntExtra("selected_color_type", -1));
		// Choosing Glossy switches the variant from the matte SKU it was opened with to PC-GS4-G.
		assertEquals("PC-GS4-G", sku(next));
		assertEquals("{\"Id\":\"ID\"}", next.getStringExtra("customize_product"));

		// pillows have no finish to choose; "+" leads to the colour picker
		ActivityCaseColorStyle pillow = open(ActivityCaseColorStyle.class, chosen(101, "TP-S-18").putExtra("customize_product_background", ""));
		waitFor(() -> shown(pillow).contains("$34.99"));
		pillow.findViewById(R.id.image_view_plus_dummy).performClick();
		// The first OK confirms on the screen; the second is in the dialog that opens, found
		// through its own window.
		tap(pillow, "OK");
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
		next = started(pillow, ActivityImageUpload.class);
		assertEquals(Color.BLACK, next.getIntExtra("selected_color", 0));
		// The colour type is 0 here and 1 for the case's swatch.
		assertEquals(0, next.getIntExtra("selected_color_type", -1));
		assertEquals("", next.getStringExtra("customize_product_background"));
	}

	@Test
	public void sharedControlsShowHelpOpenTheCartOrHomeAndGoBack() throws Exception {
		// Product 110 opened in the canvas grid shows one size and the acrylic prints help text.
		ActivityCanvasWrapsGrid screen = open(ActivityCanvasWrapsGrid.class, choose(110));
		waitForChildren(screen, R.id.linearlayout_choose_size, 1);
		View help = screen.findViewById(R.id.item_help);
		tap(screen, "Help");
		assertEquals(View.VISIBLE, help.getVisibility());
		assertTrue(texts(help).startsWith(screen.getString(R.string.acrylic_prints_title)));
		tap(help, "OK");
		assertEquals(View.GONE, help.getVisibility());
		tap(screen, "Cart");
		// Cart and Home start their screens without finishing this one; Back finishes it with the
		// slide-in-left animation.
		assertEquals(ActivityShoppingCart.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		tap(screen, "Home");
		assertEquals(ActivityFeaturedProducts.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		tap(screen, "Back");
		assertTrue(screen.isFinishing());
		assertEquals(R.anim.slide_in_left, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());

		// without the variants from the details screen, the screen asks to try again
		ActivityThrowPillowGrid empty = open(ActivityThrowPillowGrid.class, new Intent().putExtra("product", product(101)));
		View tryAgain = empty.findViewById(R.id.dialog_please_try_again);
		waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);
		tap(empty, "OK");
		assertEquals(View.GONE, tryAgain.getVisibility());
	}

	private static void waitForTryAgain(Activity screen) throws Exception {
		View tryAgain = screen.findViewById(R.id.dialog_please_try_again);
		waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);
	}

	/** Runs the main looper for a while, for work that should start nothing. */
	private static void settle() throws Exception {
		// A wall-clock deadline, so background threads get a real 1.5 s to finish or fail while
		// the looper runs.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void aPresetProductThatFailsToLoadAsksToTryAgain() throws Exception {
		// allProducts is static and shared; the old list is kept here and restored in finally.
		ArrayList<Product> products = ActivitySideMenu.allProducts;
		// Filled before the API is closed, so each screen finds its product by id in this list
		// rather than in an intent.
		ActivitySideMenu.allProducts = RestClient.getAllProducts(saved()[0], saved()[1], "en", RuntimeEnvironment.getApplication());
		int[] ids = { 101, 43, 62, 57, 121 };
		Class<?>[] screens = { ActivityThrowPillowGrid.class, ActivityCanvasWrapsGrid.class, ActivityChooseGridLayout.class, ActivityPhoneCaseGrid.class,
				ActivityStepsListView.class };
		PIO.setApiUrl(TestSupport.closedApi());
		try {
			for (int i = 0; i < ids.length; i++) {
				// Each screen gets only an empty intent, and its loads fail on the closed API.
				PIO.setProductIdFromApp(ids[i]); // as PIOActivity opens these screens
				ActivitySideMenu screen = open(screens[i].asSubclass(ActivitySideMenu.class), new Intent());
				waitForTryAgain(screen);
				// After a failure the progress indicator must be gone as well as the dialog shown.
				assertFalse(screen.isProgressShowing());
			}
		} finally {
			// -1 clears the preset product id so later tests open screens through their intents.
			PIO.setProductIdFromApp(-1);
			ActivitySideMenu.allProducts = products;
		}
	}

	@Test
	public void aLayoutFetchThatFailsAsksToTryAgain() throws Exception {
		// Both screens load their first layouts while the API works; the API is closed only after
		// that.
		ActivityPhoneCaseGrid cases = open(ActivityPhoneCaseGrid.class, choose(57));
		waitForNewAdapter(cases.findViewById(R.id.gridview_phone_case), null);
		ActivityCanvasWrapsNext wraps = open(ActivityCanvasWrapsNext.class, wrapsNext(43, "CW-S-1212-I"));
		waitForNewAdapter(wraps.findViewById(R.id.gridview_phone_case), null);
		PIO.setApiUrl(TestSupport.closedApi());
		// Tapping another model or wrap fetches new layouts, and the failed fetch shows try-again.
		tap(cases, "Galaxy S4");
		waitForTryAgain(cases);
		tap(wraps, "Black Wrap");
		waitForTryAgain(wraps);
	}

	@Test
	public void backFromThePickerWithoutOkStaysOnTheLayouts() throws Exception {
		ActivityController<ActivityCanvasWrapsNext> controller = Robolectric.buildActivity(ActivityCanvasWrapsNext.class,
				wrapsNext(41, "FP-U-810-W").setClass(RuntimeEnvironment.getApplication(), ActivityCanvasWrapsNext.class)).setup();
		ActivityCanvasWrapsNext screen = controller.get();
		// The framed print's single layout is tapped on load, so setup alone starts the picker.
		Intent next = started(screen, ActivityImageUpload.class); // the single layout, tapped for the user
		controller.pause();
		// The result arrives while paused, as on returning from the picker.
		shadowOf(screen).receiveResult(next, Activity.RESULT_CANCELED, null);
		controller.resume();
		settle();
		// Resuming must not tap the single layout again and restart the picker; only a manual tap
		// does.
		assertNull(shadowOf(screen).peekNextStartedActivityForResult());
		shadowOf((GridView) screen.findViewById(R.id.gridview_phone_case)).performItemClick(0);
		assertEquals("FP-U-810-W", sku(started(screen, ActivityImageUpload.class)));
	}

	@Test
	public void pricesThatCannotBeConvertedAskToTryAgain() throws Exception {
		// Both intents carry a dollar price; the EUR code below asks the screens to convert it
		// through the closed API.
		Intent[] intents = { wrapsNext(43, "CW-S-1212-I"), chosen(101, "TP-S-18").putExtra("customize_product_background", "") };
		Class<?>[] screens = { ActivityCanvasWrapsNext.class, ActivityCaseColorStyle.class };
		PIO.setApiUrl(TestSupport.closedApi());
		for (int i = 0; i < intents.length; i++) {
			Activity screen = open(screens[i].asSubclass(Activity.class), intents[i].putExtra("selected_canvas_price_currency_code", "EUR"));
			waitForTryAgain(screen);
			// For example 34.99 formats as "$34.99"; the screen must not show that amount as if it
			// were in euros.
			String unconverted = String.format("$%.02f", intents[i].getDoubleExtra("selected_canvas_price", 0));
			assertFalse(shown(screen), shown(screen).contains(unconverted));
		}
	}

	@Test
	public void theColoursAskToTryAgainWhenTheVariantsFailAndCloseEveryLoadingDialog() throws Exception {
		Intent intent = chosen(57, "PC-GS4-M").putExtra("customize_product", "{\"Id\":\"ID\"}");
		PIO.setApiUrl(TestSupport.closedApi());
		// With the API closed, the variant load fails and the try-again dialog shows.
		waitForTryAgain(open(ActivityCaseColorStyle.class, intent));

		// left while the variants load, then back: the first load's dialog closes too
		try (ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			PIO.setApiUrl("http://127.0.0.1:" + stalled.getLocalPort());
			ActivityController<ActivityCaseColorStyle> controller = Robolectric.buildActivity(ActivityCaseColorStyle.class,
					intent.setClass(RuntimeEnvironment.getApplication(), ActivityCaseColorStyle.class)).setup();
			// The dialog shown while the first load hangs.
			Dialog first = ShadowDialog.getLatestDialog();
			controller.pause();
			// Closing the socket makes the hung request fail while the screen is paused.
			stalled.close();
			settle();
			// With the working server back, resuming starts a new load that succeeds.
			PIO.setApiUrl(shop.baseUrl());
			controller.resume();
			waitFor(() -> controller.get().variants != null && !ShadowDialog.getLatestDialog().isShowing());
			// Both the second load's dialog and the first one must be closed.
			assertFalse(first.isShowing());
		}
	}
}
