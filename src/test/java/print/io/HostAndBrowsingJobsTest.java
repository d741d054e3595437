/*
 * Robolectric tests that drive the SDK's screens against a stub shop server and check what the
 * host app's PIO settings, callbacks, side menu, browsing, search and country or currency changes
 * do. setUp starts the server and clears the static product caches on ActivitySideMenu. tearDown
 * puts back the static PIO settings listed there, so one test's choices do not reach the next.
 * Helpers start the SDK as a host would, find and tap views by their text, store a cart in
 * preferences and make the API unreachable or slow. Screens load their data off the test's own
 * flow, so most checks wait through TestSupport.waitFor until a condition holds.
 */
package print.io;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.Session;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.http.ParseHttpResponse;
import com.parse.http.ParseNetworkInterceptor;

import print.io.beans.CallbackInfo;
import print.io.beans.Country;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.social.Instagram;

import stubserver.ShopServer;

import unnamed.AppUtils;

/** The host app's settings and callbacks, the side menu and browsing. */
@RunWith(RobolectricTestRunner.class)
public class HostAndBrowsingJobsTest {

	/**
	 * Stub server for the products, variants, countries and currencies; started anew in setUp and
	 * stopped in tearDown.
	 */
	private ShopServer shop;
	private Application app;
	/**
	 * Item counts passed to onCartChange, in call order; a -1 marks a call made off the main
	 * looper.
	 */
	private final List<Integer> counts = new ArrayList<Integer>();

	/** The host's callback; a count heard off the UI thread is noted as -1. */
	private final PIOCallback callback = new PIOCallback() {

		@Override
		public void onCartChange(int itemCount) {
			// Looper.myLooper() is null on a thread without a looper, so only a call on the main
			// thread keeps its real count. A real count is never negative, so any -1 makes the
			// list assertions fail.
			counts.add(Looper.myLooper() == Looper.getMainLooper() ? itemCount : -1);
		}

		// Left empty: none of these tests checks order completion.
		@Override
		public void onOrderComplete(CallbackInfo info) {
		}
	};

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startHost();
		app = RuntimeEnvironment.getApplication();
		// Saves US as the chosen country, so screens price in dollars ("$") unless a test changes
		// it.
		TestSupport.saveCountry("US");
		// These static lists outlive a single test in the same process; clearing them makes each
		// test load products from its own server.
		ActivitySideMenu.allProducts = null;
		ActivitySideMenu.productList = null;
		ActivitySideMenu.categories = null;
		// Every test here may open the drawer, so the side menu is on from the start.
		PIO.setSideMenuEnabled(true);
	}

	@After
	public void tearDown() {
		// Only the settings named here are reset; the country, currency, API address, menu button
		// lists and push keys set by tests are not.
		PIO.setSideMenuEnabled(false);
		PIO.setRightSideMenu(false);
		PIO.setMenuIconGear(false);
		PIO.setHeaderColor(0);
		PIO.setHideCategorySearchBar(false);
		PIO.setShowHelp(true);
		PIO.setHostAppActivity(null);
		PIO.setProductIdFromApp(-1);
		PIO.setScreenIdFromApp(-1);
		PIO.setChangeableCountry(true);
		PIO.setChangeableCurrency(true);
		PIO.setPioCallback(null);
		PIO.setPhotoSources(null);
		PIO.setFacebookPageUrl(null);
		PIO.setGooglePlayRateUrl(null);
		// The photo-source test logs in to Facebook; clearing the session keeps that login out of
		// later tests.
		Session.setActiveSession(null);
		shop.stop();
	}

	/** Starts the SDK as the host does; gives what the launcher opens first. */
	private Intent start() throws Exception {
		// PIO.start only asks for the launcher to start; the next line builds that launcher from
		// the intent it left on the application.
		PIO.start(app, callback);
		final PIOActivity launcher = Robolectric.buildActivity(PIOActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The launcher finishes once it has sent the user on, so after this wait the intent it
		// started names the first screen.
		TestSupport.waitFor(() -> launcher.isFinishing());
		return shadowOf(launcher).getNextStartedActivity();
	}

	private static ActivityFeaturedProducts featured(Intent intent) throws Exception {
		// Rows come in after the screen is built, so the wait for at least one row lets callers
		// read the list at once.
		final ActivityFeaturedProducts featured = TestSupport.open(ActivityFeaturedProducts.class, intent);
		final ListView list = featured.findViewById(R.id.listview_product);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return featured;
	}

	/**
	 * Depth-first search by exact text; children are tried in index order and the first match
	 * wins, so with two equal labels the earlier one is found. Gives null when nothing matches.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(text(view))) {
			return view;
		}
		// For a view that is not a ViewGroup the loop ends before its first pass.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void tap(ActivitySideMenu screen, String text) {
		// The label is often a plain TextView inside a clickable row, so the climb stops at the
		// first ancestor with a click listener. A label missing from the menu frame makes find
		// give null and the test ends with an exception.
		View view = find(screen.getSlidingMenu().getMenuFrame(), text);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static String menu(ActivitySideMenu screen) {
		// Gives "" while the drawer is closed, which
		// theMenuButtonOpensTheDrawerWithItsButtonsAndOptions checks.
		return TestSupport.texts(screen.getSlidingMenu().getMenuFrame());
	}

	private static String next(Activity from) {
		// getNextStartedActivity takes the intent off the queue, so each call gives the next one,
		// in the short form ".ActivityAllProducts".
		return shadowOf(from).getNextStartedActivity().getComponent().getShortClassName();
	}

	/** The text of the menu's message overlay, which its OK then closes. */
	private static String overlay(ActivitySideMenu screen) {
		// The OK tapped below is searched for in the menu frame, so this overlay sits in the menu.
		// When the overlay is hidden the text is "", but OK is still tapped and the hidden check
		// still runs.
		View overlay = screen.findViewById(R.id.item_information);
		String text = overlay.isShown() ? text(overlay.findViewById(R.id.textview_help)) : "";
		tap(screen, "OK");
		assertFalse(overlay.isShown());
		return text;
	}

	private static List<String> names(AbsListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only products and countries are expected; any other item type throws
			// ClassCastException.
			names.add(item instanceof Product ? ((Product) item).getName() : ((Country) item).getName());
		}
		return names;
	}

	/** Taps a product; gives the name of the one whose details open. */
	private static String tapProduct(Activity screen, AbsListView list, String name) throws Exception {
		// A name not in the list gives indexOf -1 and so no valid row.
		shadowOf(list).performItemClick(names(list).indexOf(name));
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityProductDetails.class.getName(), details.getComponent().getClassName());
		// Reading the name back from the "product" JSON extra proves which product the details
		// screen was given, not only which row was tapped.
		return new JSONObject(details.getStringExtra("product")).getString("Name");
	}

	private static void type(EditText box, String text) {
		// Appending one character at a time fires the text watchers once per keystroke, as typing
		// would; a single setText fires them once.
		for (char c : text.toCharArray()) {
			box.append(String.valueOf(c));
		}
	}

	private static String firstRow(ListView list) {
		// Builds row 0 with no view to reuse, so the texts are those the adapter gives for that
		// row now.
		return TestSupport.texts(list.getAdapter().getView(0, null, list));
	}

	/** Keeps two canvas wraps and two phone cases at an old price; gives the canvas price now asked in the currency. */
	private double saveCart(String currency) throws Exception {
		// Both items are stored at price 1.0 with quantity 2. A later reprice is seen when item 0,
		// the canvas wrap, moves off 1.0, while a failed change leaves it at 1.0.
		ShoppingCart cart = new ShoppingCart();
		for (int id : new int[] { 43, 57 }) {
			// Uses the first US variant of each product in dollars, whatever currency is asked
			// later.
			ProductVariant variant = RestClient.getProductVariants(id, "US", "USD", "en", app).getProductVariants().get(0);
			cart.addItem(new CartItem(id, id == 43 ? "Canvas Wraps" : "Phone Cases", null, null, 2, 1.0, null, null, variant.toString(), -2, -1, -1));
		}
		// The key is spelled "shoping_cart" as in every other read and write of the cart here.
		AppUtils.getPreferences(app).edit().putString("shoping_cart", cart.toString()).commit();
		// Item 0 is product 43, added first, so this is the price a reprice into this currency
		// should set; cartPrice reads that same item.
		return RestClient.getProductVariants(43, "US", currency, "en", app).getProductVariants().get(0).getPriceInfo().getPrice();
	}

	private String pref(String key) {
		// Missing keys give "", so the contains checks on them simply fail instead of throwing.
		return AppUtils.getPreferences(app).getString(key, "");
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private double cartPrice() {
		// Item 0 is the canvas wrap that saveCart added first.
		return ShoppingCart.fromJson(pref("shoping_cart")).getItems().get(0).getPrice();
	}

	/** Taps the menu's country or currency row and opens the screen it starts for its result. */
	private static <T extends Activity> T openForResult(Activity from, int row, Class<T> screen, int requestCode) {
		// The menu button opens the drawer, so the country or currency row in it can be clicked.
		from.findViewById(R.id.layout_menu_back).performClick();
		from.findViewById(row).performClick();
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// 65535 marks the country screen and 61166 the currency screen in these tests.
		assertEquals(requestCode, started.requestCode);
		// Robolectric does not start the screen by itself; it is built and set up from the intent
		// that was asked for.
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Points the API address at a port on 127.0.0.1 that takes requests and answers none until closed. */
	private static ServerSocket stall() throws Exception {
		// Port 0 takes any free port; connections wait in the backlog of 50 but are never
		// accepted, so requests hang until close() makes them fail.
		ServerSocket slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		PIO.setApiUrl("http://127.0.0.1:" + slow.getLocalPort());
		return slow;
	}

	/** Opens the menu's country or currency screen while the shop is out of reach; gives it once it asks to try again. */
	private <T extends Activity> T openOffline(Activity from, int row, Class<T> screen, int requestCode) throws Exception {
		// closedApi comes from TestSupport; the waits below rely on requests to it failing.
		PIO.setApiUrl(TestSupport.closedApi());
		final T failed = openForResult(from, row, screen, requestCode);
		TestSupport.waitFor(() -> failed.findViewById(R.id.dialog_please_try_again).isShown());
		// The failed screen stays open while the API is pointed back at the shop, so later calls
		// in the test succeed.
		PIO.setApiUrl(shop.baseUrl());
		return failed;
	}

	private static void assertClosesWithOk(final Activity screen, Activity caller) throws Exception {
		// Robolectric does not pass a finished screen's result back, so it is read here and handed
		// to the caller by hand. The caller is then expected to finish itself on RESULT_OK.
		TestSupport.waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(caller).receiveResult(new Intent(caller, screen.getClass()), Activity.RESULT_OK, null);
		assertTrue(caller.isFinishing());
	}

	@Test
	public void theApiAddressSetByTheHostIsTheOneAsked() throws Exception {
		PIO.setApiUrl(TestSupport.closedApi());
		ActivityController<ActivityFeaturedProducts> screen = Robolectric.buildActivity(ActivityFeaturedProducts.class, new Intent()).setup();
		final ActivityFeaturedProducts featured = screen.get();
		// With the closed address nothing loads, so the retry dialog shows and the list gets no
		// adapter.
		TestSupport.waitFor(() -> featured.findViewById(R.id.dialog_please_try_again).getVisibility() == View.VISIBLE);
		final ListView list = featured.findViewById(R.id.listview_product);
		assertNull(list.getAdapter());
		// Set to the server again, the screen the user returns to loads the products it serves.
		PIO.setApiUrl(shop.baseUrl());
		// Pausing and resuming makes the screen ask again, this time at the shop, which serves 23
		// products.
		screen.pause().resume();
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 23);
	}

	@Test
	public void lookSettingsShapeTheMenuAndTheScreen() throws Exception {
		PIO.setRightSideMenu(true);
		PIO.setMenuIconGear(true);
		PIO.setHeaderColor(0xFFAA0000);
		PIO.setHideCategorySearchBar(true);
		PIO.setShowHelp(false);
		PIO.setSideMenuButtonsTop(Arrays.asList(PIO.SideMenuButton.VIEW_CART, PIO.SideMenuButton.EMAIL_SUPPORT, PIO.SideMenuButton.EXIT_BUTTON));
		PIO.setSideMenuInfoButtons(Arrays.asList(PIO.SideMenuInfoButton.ABOUT));
		ActivityFeaturedProducts featured = featured(new Intent());
		// performClick gives false when no click listener ran, so with the menu on the right the
		// left button does nothing.
		assertFalse(featured.findViewById(R.id.layout_menu_back).performClick());
		ImageView menuButton = featured.findViewById(R.id.imageview_menu_right);
		menuButton.performClick();
		// Only the configured top and info buttons show, and Help is missing since showHelp is
		// off; Country, Currency and Language are still there.
		assertEquals("Cart\n0\nExit\nCountry\nCurrency\n$\nLanguage\nAbout\n", menu(featured));
		assertEquals(R.drawable.btn_menu_gear, shadowOf(menuButton.getDrawable()).getCreatedFromResId());
		assertEquals(0xFFAA0000, ((ColorDrawable) featured.findViewById(R.id.layout_titlebar).getBackground()).getColor());
		assertEquals(View.GONE, featured.findViewById(R.id.layout_categories).getVisibility());
		assertEquals(View.GONE, featured.findViewById(R.id.imageview_question_mark).getVisibility());
	}

	@Test
	public void aPresetProductOrTheCartOpensFirst() throws Exception {
		PIO.setProductIdFromApp(43);
		final ActivityCanvasWrapsGrid grid = TestSupport.open(ActivityCanvasWrapsGrid.class, start());
		// The grid is shown before its content arrives; "Square" appearing means the product's
		// options loaded.
		TestSupport.waitFor(() -> TestSupport.texts(grid.getWindow().getDecorView()).contains("Square"));
		assertTrue(grid.getIntent().getStringExtra("product").contains("Canvas Wraps"));

		PIO.setProductIdFromApp(-1);
		PIO.setScreenIdFromApp(1);
		ActivityShoppingCart cart = TestSupport.open(ActivityShoppingCart.class, start());
		cart.onBackPressed();
		// Backing out of a cart the host opened first leads to featured products.
		assertEquals(ActivityFeaturedProducts.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
		// The preset screen is used once: after it opens, PIO keeps -1 again.
		assertEquals(-1, PIO.getScreenIdFromApp());
	}

	@Test
	public void presetCountryAndCurrencyAreUsedAndTheirOptionsHidden() throws Exception {
		PIO.setCountryCode("GB");
		PIO.setCurrencyCode("EUR");
		PIO.setChangeableCountry(false);
		PIO.setChangeableCurrency(false);
		ActivityFeaturedProducts featured = featured(start());
		// The codes set by the host are saved as full entries: GB as "United Kingdom" and EUR as
		// the currency.
		assertTrue(pref("country").contains("United Kingdom") && pref("currency").contains("EUR"));
		assertTrue(firstRow((ListView) featured.findViewById(R.id.listview_product)).contains("Starting at €"));
		assertEquals(View.GONE, featured.findViewById(R.id.layout_side_menu_options).getVisibility());
	}

	@Test
	public void initializeParseSavesTheInstallationWithTheHostVersion() throws Exception {
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		// The test stands for the push server: it notes the request and answers it as created.
		Parse.addParseNetworkInterceptor(new ParseNetworkInterceptor() {

			@Override
			public ParseHttpResponse intercept(Chain chain) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				chain.getRequest().getBody().writeTo(body);
				sent.add(chain.getRequest().getMethod() + " " + chain.getRequest().getUrl() + " " + body);
				// A 201 with an object id makes Parse treat the installation as created on the
				// server.
				byte[] answer = "{\"objectId\":\"i1\",\"createdAt\":\"2024-01-01T00:00:00.000Z\"}".getBytes();
				return new ParseHttpResponse.Builder().setStatusCode(201).setContent(new ByteArrayInputStream(answer)).setTotalSize(answer.length)
						.build();
			}
		});
		PIO.setParseApplicationId("host-app-id");
		PIO.setParseClientKey("host-client-key");
		PIO.initializeParse(app);
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		assertEquals(version, ParseInstallation.getCurrentInstallation().get("version"));
		TestSupport.waitFor(() -> !sent.isEmpty());
		// The regex needs "version":N followed by a comma or a closing brace, so for version 1 a
		// body holding "version":12 would not match.
		assertTrue(sent.get(0), sent.get(0).matches("POST .*classes/_Installation .*\"version\":" + version + "[,}].*"));
	}

	@Test
	public void theHostHearsOfCartChangesOnTheUiThread() throws Exception {
		saveCart("USD");
		// 29 days back; the L keeps the milliseconds in long, as 29 × 86,400,000 = 2,505,600,000
		// already passes the int limit of 2,147,483,647.
		AppUtils.getPreferences(app).edit().putLong("cart_change_date", System.currentTimeMillis() - 29L * 24 * 3600 * 1000).commit();
		featured(start());
		// A cart younger than 30 days is kept whole and the host hears nothing.
		assertEquals(Collections.emptyList(), counts);
		assertEquals(2, ShoppingCart.fromJson(pref("shoping_cart")).getItems().size());

		// A cart untouched for more than 30 days is emptied when featured products show.
		AppUtils.getPreferences(app).edit().putLong("cart_change_date", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit();
		featured(new Intent());
		// Emptying the cart tells the host once, with count 0, on the main thread.
		assertEquals(Arrays.asList(0), counts);
		assertEquals(0, ShoppingCart.fromJson(pref("shoping_cart")).getItems().size());
		// The change date goes with the emptied cart, so the next check starts without one.
		assertFalse(AppUtils.getPreferences(app).contains("cart_change_date"));
	}

	@Test
	public void exitTakesTheCartToTheHostActivity() throws Exception {
		saveCart("USD");
		ActivityFeaturedProducts featured = featured(new Intent());
		try {
			featured.onClickExitSDK(null);
			fail("exit needs the host activity");
		} catch (RuntimeException e) {
			// With no host activity set, exit throws instead of starting anything, and the message
			// names the setter to call.
			assertTrue(e.getMessage(), e.getMessage().contains("PIO.setHostAppActivity()"));
		}
		// The host activity lives in a subpackage of the application's package.
		PIO.setHostAppActivity("print.io.host.MainActivity");
		featured.onClickExitSDK(null);
		Intent host = shadowOf(featured).getNextStartedActivity();
		// The short form keeps the package print.io and writes the class as relative to it.
		assertEquals("print.io/.host.MainActivity", host.getComponent().flattenToShortString());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, host.getFlags());
		// The item names go back in cart order, under the extra key "ShoppingCartItems".
		assertEquals(Arrays.asList("Canvas Wraps", "Phone Cases"), host.getStringArrayListExtra("ShoppingCartItems"));
	}

	@Test
	public void theMenuButtonOpensTheDrawerWithItsButtonsAndOptions() throws Exception {
		ActivityFeaturedProducts featured = featured(new Intent());
		assertEquals("", menu(featured));
		// The same button opens the drawer and, clicked again, closes it.
		featured.findViewById(R.id.layout_menu_back).performClick();
		// With no button lists set by the host, the drawer shows this default set in this order.
		assertEquals("Featured products\nProducts\nHelp\nCart\n0\nCountry\nCurrency\n$\nLanguage\nPricing chart\nShare this app\n"
				+ "Like us on Facebook\nRate this app\nAbout\nHow it works\nPast orders\n", menu(featured));
		featured.findViewById(R.id.layout_menu_back).performClick();
		assertEquals("", menu(featured));
	}

	@Test
	public void theMenuButtonsOpenTheirScreens() throws Exception {
		ActivityFeaturedProducts featured = featured(new Intent());
		featured.findViewById(R.id.layout_menu_back).performClick();
		tap(featured, "Products");
		assertEquals(".ActivityAllProducts", next(featured));
		tap(featured, "Cart");
		assertEquals(".ActivityShoppingCart", next(featured));
		tap(featured, "Help");
		ActivityHelp help = TestSupport.openNext(featured, ActivityHelp.class);
		help.findViewById(R.id.layout_menu_back).performClick();
		tap(help, "Featured products");
		Intent home = shadowOf(help).getNextStartedActivity();
		assertEquals(ActivityFeaturedProducts.class.getName(), home.getComponent().getClassName());
		// Going home from the menu clears the screens above featured products and reuses the one
		// already on top.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
		// The screen's own help button plays the help video.
		featured.onClickHelp(null);
		ShadowActivity.IntentForResult video = shadowOf(featured).getNextStartedActivityForResult();
		// Played through startActivityForResult with request code 56797 and the video's resource
		// URI in the "video_to_play" extra.
		assertEquals("android.resource://print.io/" + R.raw.help_first, video.intent.getStringExtra("video_to_play"));
		assertEquals(56797, video.requestCode);

		featured.findViewById(R.id.layout_menu_back).performClick();
		// The pages are set only after the screen was built, so the Facebook and rate rows must
		// read them when tapped.
		PIO.setFacebookPageUrl("https://example.com/our-page");
		PIO.setGooglePlayRateUrl("market://details?id=com.example.host");
		tap(featured, "Language");
		// overlay also taps OK, so each info message is closed before the next row is tapped.
		assertEquals("Coming soon", overlay(featured));
		tap(featured, "Past orders");
		assertTrue(overlay(featured).startsWith("For help with a past order"));
		tap(featured, "Pricing chart");
		assertEquals("Coming soon", overlay(featured));
		tap(featured, "About");
		ActivityAbout about = TestSupport.openNext(featured, ActivityAbout.class);
		assertTrue(TestSupport.texts(about.getWindow().getDecorView()).contains("This shop turns your photos into printed products"));
		tap(featured, "How it works");
		assertEquals(".ActivityHowItWorks", next(featured));
		tap(featured, "Share this app");
		// Sharing goes through a chooser; the ACTION_SEND intent is the one inside its
		// EXTRA_INTENT.
		Intent share = shadowOf(featured).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " " + featured.getString(R.string.share_app_text), share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
		tap(featured, "Like us on Facebook");
		Intent like = shadowOf(featured).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://example.com/our-page", like.getAction() + " " + like.getDataString());
		tap(featured, "Rate this app");
		assertEquals("market://details?id=com.example.host", shadowOf(featured).getNextStartedActivity().getDataString());
	}

	@Test
	public void thePhotoSourceButtonsLogInAndOut() throws Exception {
		PIO.setPhotoSources(Arrays.asList(PIO.PhotoSource.PHONE, PIO.PhotoSource.INSTAGRAM, PIO.PhotoSource.FACEBOOK, PIO.PhotoSource.FLICKR,
				PIO.PhotoSource.PICASA, PIO.PhotoSource.DROPBOX, PIO.PhotoSource.PHOTOBUCKET));
		ActivityFeaturedProducts featured = featured(new Intent());
		// Matched by index to ids; Facebook has null, as no "logged in" dialog is checked for it.
		String[] names = { "Instagram", null, "Flickr", "Picasa", "Dropbox", "Photobucket" };
		int[] ids = { R.id.layout_instagram, R.id.layout_facebook, R.id.layout_flickr, R.id.layout_picasa, R.id.layout_dropbox,
				R.id.layout_photobucket };
		for (int i = 0; i < ids.length; i++) {
			final TextView button = featured.findViewById(ids[i]);
			assertEquals("Log in", text(button));
			button.performClick();
			// The label changes once the login finishes, not on the click itself.
			TestSupport.waitFor(() -> text(button).equals("Log out"));
			if (names[i] != null) {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals("You are logged in to " + names[i] + ".", shadowOf(dialog).getMessage().toString());
				dialog.dismiss();
			}
		}
		// The next screen labels its buttons from the kept tokens; there the user logs out.
		ActivityAllProducts all = TestSupport.open(ActivityAllProducts.class, new Intent());
		// Each source is logged out in turn; after the loop no Instagram token and no Facebook
		// session remain.
		for (int id : ids) {
			final TextView button = all.findViewById(id);
			TestSupport.waitFor(() -> text(button).equals("Log out"));
			button.performClick();
			TestSupport.waitFor(() -> text(button).equals("Log in"));
		}
		assertNull(Instagram.getAccessToken(all));
		assertNull(Session.getActiveSession());
	}

	@Test
	public void featuredListsFeaturedProductsFirstAndOpensDetails() throws Exception {
		ActivityFeaturedProducts featured = featured(new Intent());
		ListView list = featured.findViewById(R.id.listview_product);
		assertEquals(23, list.getAdapter().getCount());
		// Only the first eight are checked for order; the full list has 23.
		assertEquals(Arrays.asList("Canvas Wraps", "Framed Prints", "Phone Cases", "Fleece Blankets", "Throw Pillows", "Thick Prints",
				"Photo Prints", "Metal Prints"), names(list).subList(0, 8));
		// The row shows the name and a starting price in dollars, as setUp saved US.
		assertTrue(firstRow(list).contains("Canvas Wraps\nStarting at $"));
		assertEquals("Phone Cases", tapProduct(featured, list, "Phone Cases"));
	}

	@Test
	public void theCategoryMenuFiltersByFirstCategoryAndAllRestores() throws Exception {
		ActivityFeaturedProducts featured = featured(new Intent());
		ListView list = featured.findViewById(R.id.listview_product);
		featured.onClickDropDownMenu(null);
		View categories = featured.findViewById(R.id.drop_down_menu);
		assertEquals("Wall Decor\nCases\nHome & Living\nPrints & Books\nGifts\nAll\n", TestSupport.texts(categories));
		// Picking a category keeps the products whose first category it is and closes the menu.
		find(categories, "Cases").performClick();
		assertEquals(Arrays.asList("Phone Cases", "Tablet Cases"), names(list));
		assertEquals(View.GONE, categories.getVisibility());
		assertEquals("Tablet Cases", tapProduct(featured, list, "Tablet Cases"));
		featured.onClickDropDownMenu(null);
		// "All" restores the full list of 23.
		find(categories, "All").performClick();
		assertEquals(23, list.getAdapter().getCount());
	}

	@Test
	public void theSearchBarsFilterByNameAndOpenTheProductTapped() throws Exception {
		ActivityFeaturedProducts featured = featured(new Intent());
		final ListView list = featured.findViewById(R.id.listview_product);
		featured.onClickSearch(null);
		EditText search = featured.findViewById(R.id.edittext_search);
		// The first keystroke already filters.
		type(search, "z");
		// "z" matches no product name, so one keystroke is enough to empty the list.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
		search.setText("");
		type(search, "Blank");
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Fleece Blankets", "Woven Blankets"), names(list));
		assertEquals("Woven Blankets", tapProduct(featured, list, "Woven Blankets"));
		// Appended to "Blank", the box holds "Blankzzz", which matches nothing.
		type(search, "zzz");
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
		// Closing the bar hides it and shows the full list again, not the last filtered one.
		featured.onClickClose(null);
		assertEquals(View.GONE, search.getVisibility());
		assertEquals(23, list.getAdapter().getCount());

		// The menu's search bar, on a screen without a search bar of its own.
		final ActivityAllProducts all = TestSupport.open(ActivityAllProducts.class, new Intent());
		all.findViewById(R.id.layout_menu_back).performClick();
		((EditText) all.getSlidingMenu().getMenuFrame().findViewById(R.id.edittext_search)).setText("cases");
		final ListView results = all.findViewById(R.id.list_view_side_menu);
		TestSupport.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
		assertTrue(results.isShown());
		assertEquals("Tablet Cases", tapProduct(all, results, "Tablet Cases"));
		// Clearing the text hides the results and shows the menu's usual scroll view again.
		all.onClickClearText(null);
		assertFalse(results.isShown());
		assertTrue(all.findViewById(R.id.scroll_view_side_menu).isShown());
	}

	@Test
	public void allProductsShowsTheGridAndOpensDetails() throws Exception {
		ServerSocket slow = stall();
		ActivityController<ActivityAllProducts> screen = Robolectric.buildActivity(ActivityAllProducts.class, new Intent()).setup();
		// The loading dialog shown by setup while the stalled request hangs.
		Dialog loading = ShadowDialog.getLatestDialog();
		// Hidden before the grid loads, then shown again: the first loading dialog closes too.
		screen.pause();
		PIO.setApiUrl(shop.baseUrl());
		// Closing the socket makes the hanging request fail; the resume below loads again from the
		// shop.
		slow.close();
		ActivityAllProducts all = screen.resume().get();
		final AbsListView grid = all.findViewById(R.id.gridview_product);
		TestSupport.waitFor(() -> grid.getAdapter().getCount() > 0);
		assertEquals(23, grid.getAdapter().getCount());
		assertFalse(loading.isShowing());
		assertEquals("Minibooks", tapProduct(all, grid, "Minibooks"));
	}

	@Test
	public void aPresetProductThatCannotBeFoundIsReportedAsFailed() throws Exception {
		ActivityAllProducts all = TestSupport.open(ActivityAllProducts.class, new Intent());
		List<Boolean> results = new ArrayList<Boolean>();
		// The products cannot be loaded; then they load, but the host's product is not among them.
		PIO.setApiUrl(TestSupport.closedApi());
		PIO.setProductIdFromApp(43);
		// The callback gets false when the preset product could not be opened.
		all.putProductFromApp(new Intent(), results::add);
		PIO.setApiUrl(shop.baseUrl());
		// 9999 is not among the shop's products, so the second try fails though the list loads.
		PIO.setProductIdFromApp(9999);
		all.putProductFromApp(new Intent(), results::add);
		assertEquals(Arrays.asList(false, false), results);
	}

	@Test
	public void aNewStartInAnotherCountryRefreshesTheCachedProducts() throws Exception {
		featured(start());
		// syncThread is a static field on ActivitySideMenu; the waits below treat null as "no
		// refresh running".
		java.lang.reflect.Field refresh = ActivitySideMenu.class.getDeclaredField("syncThread");
		refresh.setAccessible(true);
		// Canvas Wraps cost 39.99 US dollars; the shop's rate to pounds is 0.79.
		for (String price : new String[] { "GB GBP £31.59", "US USD $39.99" }) {
			// "GB GBP £31.59" splits into country "GB" (0–2), currency "GBP" (3–6) and price
			// "£31.59" (from 7).
			PIO.setCountryCode(price.substring(0, 2));
			PIO.setCurrencyCode(price.substring(3, 6));
			ListView list = null;
			// The first start shows the cached feed and refreshes it; the second shows what the refresh stored.
			for (int start = 0; start < 2; start++) {
				// Clearing the in-memory lists makes each start look past them, so what shows
				// comes from what the earlier refresh left.
				ActivitySideMenu.allProducts = null;
				ActivitySideMenu.productList = null;
				list = featured(start()).findViewById(R.id.listview_product);
				// The next start must not begin until this refresh has ended.
				TestSupport.waitFor(() -> refresh.get(null) == null);
			}
			final ListView shown = list;
			TestSupport.waitFor(() -> firstRow(shown).equals("Canvas Wraps\nStarting at " + price.substring(7) + "\n"));
		}
	}

	@Test
	public void theCountryScreenAsksWhenTheCartHasItemsThenRepricesItAndRestartsFeatured() throws Exception {
		ActivityFeaturedProducts featured = featured(new Intent());
		double price = saveCart("USD");
		// The request code is also handed to the country screen as the "request_code" extra.
		final ActivityCountry screen = openForResult(featured, R.id.layout_change_country, ActivityCountry.class, 65535);
		assertEquals(65535, screen.getIntent().getIntExtra("request_code", 0));
		// With a cart holding items, the screen first asks whether to keep shipping to the saved
		// country.
		TestSupport.waitFor(() -> screen.findViewById(R.id.layout_dialog).isShown());
		assertEquals("Shipping to United States", text(screen.findViewById(R.id.textview_shipping_to)));
		screen.onClickNo(null);
		final ListView list = screen.findViewById(R.id.listview_choose_country);
		((EditText) screen.findViewById(R.id.edittext_search)).setText("can");
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		TextView notice = screen.findViewById(R.id.textview_please_try_again);
		assertEquals(screen.getString(R.string.change_country_notification), text(notice));
		assertTrue(notice.isShown());
		// The screen stays open until the notice's OK is tapped.
		assertFalse(screen.isFinishing());
		find((View) notice.getParent(), "OK").performClick();
		assertClosesWithOk(screen, featured);
		assertEquals("CA", PIO.getCountryCode());
		assertEquals("Canada", Country.fromJsonString(pref("country")).getName());
		// Item 0 moves from 1.0 to the dollar price saveCart gave, so the cart was repriced for
		// the new country.
		assertEquals(price, cartPrice(), 0.001);
		// Featured products are started again from the country screen once it closes.
		assertEquals(".ActivityFeaturedProducts", next(screen));
	}

	@Test
	public void theCountryScreenTellsOfFailuresAndKeepsTheCartPrices() throws Exception {
		ActivityFeaturedProducts featured = featured(new Intent());
		saveCart("USD");
		ActivityCountry failed = openOffline(featured, R.id.layout_change_country, ActivityCountry.class, 65535);
		// While offline the screen shows the retry message and never the shipping question.
		assertEquals(failed.getString(R.string.please_try_again), text(failed.findViewById(R.id.textview_please_try_again)));
		assertFalse(failed.findViewById(R.id.layout_dialog).isShown());

		final ActivityCountry screen = openForResult(featured, R.id.layout_change_country, ActivityCountry.class, 65535);
		TestSupport.waitFor(() -> screen.findViewById(R.id.layout_dialog).isShown());
		screen.onClickNo(null);
		// The API goes away after the list loaded, so only the change itself fails.
		PIO.setApiUrl(TestSupport.closedApi());
		shadowOf((ListView) screen.findViewById(R.id.listview_choose_country)).performItemClick(0);
		find((View) screen.findViewById(R.id.textview_please_try_again).getParent(), "OK").performClick();
		TestSupport.waitFor(() -> screen.isFinishing());
		// A failed change ends with RESULT_CANCELED and leaves the cart at its old price of 1.0.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals(1.0, cartPrice(), 0.001);
	}

	@Test
	public void theCountryScreenShowsTheResultThatCameWhileItWasHidden() throws Exception {
		ServerSocket slow = stall();
		ActivityController<ActivityCountry> screen = Robolectric.buildActivity(ActivityCountry.class, new Intent().putExtra("request_code", 65535))
				.setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		final ListView list = screen.get().findViewById(R.id.listview_choose_country);
		// The list arrives while the screen is stopped and cannot show anything.
		screen.pause().stop();
		slow.close();
		TestSupport.waitFor(() -> list.getAdapter() != null);
		screen.restart().start().resume();
		// After the restart the failure that came in meanwhile is shown and the first loading
		// dialog is gone.
		assertTrue(screen.get().findViewById(R.id.dialog_please_try_again).isShown());
		assertFalse(loading.isShowing());
	}

	@Test
	public void theCountryScreenProposesTheUsersOwnCountryFirst() throws Exception {
		// Clearing removes the US saved in setUp; with language "fr" and no codes set, the screen
		// proposes France.
		AppUtils.getPreferences(app).edit().clear().putString("language", "fr").commit();
		PIO.setCountryCode(null);
		PIO.setCurrencyCode(null);
		// Run only for PIO.start's side effects; the first screen it gives is not used here.
		start();
		final ActivityCountry screen = TestSupport.open(ActivityCountry.class, new Intent().putExtra("request_code", 65535));
		TestSupport.waitFor(() -> screen.findViewById(R.id.layout_dialog).isShown());
		assertEquals("Shipping to France", text(screen.findViewById(R.id.textview_shipping_to)));
		// A product preset by the host opens again in place of featured products.
		PIO.setProductIdFromApp(43);
		screen.onClickYes(null);
		TestSupport.waitFor(() -> screen.isFinishing());
		assertEquals("FR", PIO.getCountryCode());
		assertTrue(pref("currency").contains("EUR"));
		// With product 43 preset, the grid for that product opens in place of featured products.
		assertEquals(".ActivityCanvasWrapsGrid", next(screen));
	}

	@Test
	public void theCurrencyScreenTellsOfFailuresAndKeepsTheCartPrices() throws Exception {
		ActivityFeaturedProducts featured = featured(new Intent());
		saveCart("EUR");
		openOffline(featured, R.id.layout_change_currency, ActivityCurrency.class, 61166);
		// The loading dialog was closed when the request failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		final ActivityCurrency screen = openForResult(featured, R.id.layout_change_currency, ActivityCurrency.class, 61166);
		final ListView list = screen.findViewById(R.id.listview_choose_currency);
		// The shop offers six currencies.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		PIO.setApiUrl(TestSupport.closedApi());
		shadowOf(list).performItemClick(0);
		TestSupport.waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals(1.0, cartPrice(), 0.001);
	}

	@Test
	public void aCurrencyChangeRepricesTheCartAndShowsPricesInIt() throws Exception {
		ActivityFeaturedProducts featured = featured(new Intent());
		double price = saveCart("EUR");
		final ActivityCurrency screen = openForResult(featured, R.id.layout_change_currency, ActivityCurrency.class, 61166);
		final ListView list = screen.findViewById(R.id.listview_choose_currency);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		((EditText) screen.findViewById(R.id.edittext_search)).setText("eur");
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		assertClosesWithOk(screen, featured);
		assertEquals("EUR", PIO.getCurrencyCode());
		assertTrue(pref("currency").contains("EUR"));
		// Item 0 now holds the euro price saveCart gave.
		assertEquals(price, cartPrice(), 0.001);

		ActivityFeaturedProducts restarted = TestSupport.openNext(screen, ActivityFeaturedProducts.class);
		final ListView prices = restarted.findViewById(R.id.listview_product);
		TestSupport.waitFor(() -> prices.getAdapter() != null && prices.getAdapter().getCount() > 0);
		assertTrue(firstRow(prices).contains("Starting at €"));
		// The currency row in the restarted screen shows the new symbol.
		assertEquals("€", text(restarted.findViewById(R.id.text_view_change_currency)));
	}
}
