package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.http.ParseHttpRequest;
import com.parse.http.ParseHttpResponse;
import com.parse.http.ParseNetworkInterceptor;

import print.io.beans.CallbackInfo;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShippingPricesRequest;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.cart.SkuQuantityPair;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import stubserver.ShopServer;
import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class HostApiJobsTest {

	private ShopServer shop;
	private Application app;
	private final List<Integer> cartCounts = new ArrayList<Integer>();
	private final List<CallbackInfo> orders = new ArrayList<CallbackInfo>();

	/** The host's callback; it notes the counts it gets, and -1 for a call off the UI thread. */
	private final PIOCallback callback = new PIOCallback() {

		@Override
		public void onCartChange(int itemCount) {
			cartCounts.add(Looper.myLooper() == Looper.getMainLooper() ? itemCount : -1);
		}

		@Override
		public void onOrderComplete(CallbackInfo info) {
			orders.add(info);
		}
	};

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startHost();
		app = RuntimeEnvironment.getApplication();
		ActivitySideMenu.allProducts = null;
		ActivitySideMenu.productList = null;
	}

	@After
	public void tearDown() {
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
		shop.stop();
	}

	/** Starts the SDK as the host does and runs the launcher until it opens the first screen. */
	private Intent start() throws Exception {
		PIO.start(app, callback);
		final PIOActivity launcher = Robolectric.buildActivity(PIOActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TestSupport.waitFor(() -> launcher.isFinishing());
		return shadowOf(launcher).getNextStartedActivity();
	}

	private static ActivityFeaturedProducts openFeatured(Intent intent) throws Exception {
		final ActivityFeaturedProducts featured = TestSupport.open(ActivityFeaturedProducts.class, intent);
		final ListView list = featured.findViewById(R.id.listview_product);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return featured;
	}

	private static String firstRow(ActivityFeaturedProducts featured) {
		ListView list = featured.findViewById(R.id.listview_product);
		return TestSupport.texts(list.getAdapter().getView(0, null, list));
	}

	private static List<String> menuLines(ActivitySideMenu screen) {
		return Arrays.asList(TestSupport.texts(screen.getSlidingMenu().getMenuFrame()).split("\n"));
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

	/** Saves a cart of the first variant of each product, as the designer leaves it. */
	private ShoppingCart saveCart(int... productIds) throws Exception {
		ShoppingCart cart = new ShoppingCart();
		for (int id : productIds) {
			ProductVariant variant = RestClient.getProductVariants(id, "US", "USD", "en", app).getProductVariants().get(0);
			cart.addItem(new CartItem(id, id == 43 ? "Canvas Wraps" : "Phone Cases", null, null, 2, variant.getPriceInfo().getPrice(), null, null,
					variant.toString(), -2, -1, -1));
		}
		AppUtils.getPreferences(app).edit().putString("shoping_cart", cart.toString()).commit();
		return cart;
	}

	@Test
	public void theSdkTalksToTheApiAddressTheHostSet() throws Exception {
		TestSupport.saveCountry("US");
		ShopServer gone = ShopServer.start(0);
		gone.stop();
		PIO.setApiUrl(gone.baseUrl());
		final ActivityFeaturedProducts featured = TestSupport.open(ActivityFeaturedProducts.class, new Intent());
		TestSupport.waitFor(() -> featured.findViewById(R.id.dialog_please_try_again).getVisibility() == View.VISIBLE);
		assertEquals(null, ((ListView) featured.findViewById(R.id.listview_product)).getAdapter());
	}

	@Test
	public void lookSettingsShapeTheMenuAndTheScreen() throws Exception {
		TestSupport.saveCountry("US");
		PIO.setSideMenuEnabled(true);
		PIO.setRightSideMenu(true);
		PIO.setMenuIconGear(true);
		PIO.setHeaderColor(0xFFAA0000);
		PIO.setHideCategorySearchBar(true);
		PIO.setShowHelp(false);
		PIO.setSideMenuButtonsTop(Arrays.asList(PIO.SideMenuButton.VIEW_CART, PIO.SideMenuButton.EMAIL_SUPPORT, PIO.SideMenuButton.EXIT_BUTTON));
		PIO.setSideMenuInfoButtons(Arrays.asList(PIO.SideMenuInfoButton.ABOUT));
		ActivityFeaturedProducts featured = openFeatured(new Intent());
		assertEquals(View.GONE, featured.findViewById(R.id.imageview_menu).getVisibility());
		assertFalse(featured.findViewById(R.id.layout_menu_back).performClick());
		featured.findViewById(R.id.imageview_menu_right).performClick();
		assertTrue(featured.getSlidingMenu().isMenuShowing());
		assertEquals(Arrays.asList("Cart", "0", "Exit", "Country", "Currency", "$", "Language", "About"), menuLines(featured));
		assertEquals(0xFFAA0000, ((ColorDrawable) featured.findViewById(R.id.layout_titlebar).getBackground()).getColor());
		assertEquals(R.drawable.btn_menu_gear,
				shadowOf(((android.widget.ImageView) featured.findViewById(R.id.imageview_menu_right)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, featured.findViewById(R.id.layout_categories).getVisibility());
		assertEquals(View.GONE, featured.findViewById(R.id.imageview_question_mark).getVisibility());
	}

	@Test
	public void presetProductOrCartOpensFirst() throws Exception {
		PIO.setProductIdFromApp(43);
		Intent first = start();
		assertEquals(ActivityCanvasWrapsGrid.class.getName(), first.getComponent().getClassName());
		final ActivityCanvasWrapsGrid grid = TestSupport.open(ActivityCanvasWrapsGrid.class, first);
		TestSupport.waitFor(() -> TestSupport.texts(grid.getWindow().getDecorView()).contains("Square"));
		assertTrue(grid.getIntent().getStringExtra("product").contains("Canvas Wraps"));
		assertFalse(grid.getIntent().getStringArrayListExtra("product_variants_string_array").isEmpty());

		PIO.setProductIdFromApp(-1);
		PIO.setScreenIdFromApp(1);
		first = start();
		assertEquals(ActivityShoppingCart.class.getName(), first.getComponent().getClassName());
		ActivityShoppingCart cart = TestSupport.open(ActivityShoppingCart.class, first);
		cart.onBackPressed();
		assertEquals(ActivityFeaturedProducts.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
		assertEquals(-1, PIO.getScreenIdFromApp());
	}

	@Test
	public void presetCountryAndCurrencyAreUsedAndTheirOptionsHidden() throws Exception {
		PIO.setCountryCode("GB");
		PIO.setCurrencyCode("EUR");
		PIO.setChangeableCountry(false);
		PIO.setChangeableCurrency(false);
		PIO.setSideMenuEnabled(true);
		ActivityFeaturedProducts featured = openFeatured(start());
		assertEquals("United Kingdom", Country.fromJsonString(AppUtils.getPreferences(app).getString("country", "")).getName());
		assertEquals("EUR", Currency.fromJsonString(AppUtils.getPreferences(app).getString("currency", "")).getCode());
		assertTrue(firstRow(featured), firstRow(featured).contains("Starting at €"));
		assertEquals(View.GONE, featured.findViewById(R.id.layout_side_menu_options).getVisibility());
	}

	@Test
	public void initializeParseSavesTheInstallationWithTheHostVersion() throws Exception {
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		// The test stands for the push server: it notes what the installation save sends.
		Parse.addParseNetworkInterceptor(new ParseNetworkInterceptor() {

			@Override
			public ParseHttpResponse intercept(Chain chain) {
				ParseHttpRequest request = chain.getRequest();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try {
					request.getBody().writeTo(body);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				sent.add(request.getMethod() + " " + request.getUrl() + " " + body);
				byte[] answer = "{\"objectId\":\"i1\",\"createdAt\":\"2024-01-01T00:00:00.000Z\"}".getBytes();
				return new ParseHttpResponse.Builder().setStatusCode(201).setContent(new ByteArrayInputStream(answer)).setTotalSize(answer.length)
						.setContentType("application/json").build();
			}
		});
		PIO.setParseApplicationId("host-app-id");
		PIO.setParseClientKey("host-client-key");
		PIO.initializeParse(app);
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		assertEquals(versionCode, ParseInstallation.getCurrentInstallation().get("version"));
		TestSupport.waitFor(() -> !sent.isEmpty());
		assertTrue(sent.get(0), sent.get(0).startsWith("POST ") && sent.get(0).contains("classes/_Installation")
				&& sent.get(0).contains("\"version\":" + versionCode));
	}

	@Test
	public void hostHearsOfCartChangesOnTheUiThread() throws Exception {
		saveCart(43, 57);
		TestSupport.saveCountry("US");
		AppUtils.getPreferences(app).edit().putLong("cart_change_date", System.currentTimeMillis() - 29L * 24 * 3600 * 1000).commit();
		openFeatured(start());
		assertEquals(Collections.<Integer> emptyList(), cartCounts);
		assertEquals(2, ShoppingCart.fromJson(AppUtils.getPreferences(app).getString("shoping_cart", "")).getItems().size());

		// A cart untouched for more than 30 days is emptied when featured products show.
		AppUtils.getPreferences(app).edit().putLong("cart_change_date", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit();
		openFeatured(new Intent());
		assertEquals(Arrays.asList(0), cartCounts);
		assertEquals(0, ShoppingCart.fromJson(AppUtils.getPreferences(app).getString("shoping_cart", "")).getItems().size());
		assertFalse(AppUtils.getPreferences(app).contains("cart_change_date"));
	}

	@Test
	public void hostHearsOfTheCompletedOrderThenOfTheEmptyCart() throws Exception {
		TestSupport.saveCountry("US");
		ShoppingCart cart = saveCart(43, 57);
		Address.saveAddresses(app, new ArrayList<Address>(Arrays.asList(new Address(new org.json.JSONObject().put("FirstName", "Ann")
				.put("LastName", "Lee").put("Line1", "1 Main St").put("City", "Springfield").put("State", "IL").put("PostalCode", "62701")
				.put("CountryCode", "US")))));
		ArrayList<SkuQuantityPair> items = new ArrayList<SkuQuantityPair>();
		List<String> skus = new ArrayList<String>();
		for (CartItem item : cart.getItems()) {
			String sku = new ProductVariant(new org.json.JSONObject(item.getProductVariantString())).getSku();
			skus.add(sku);
			items.add(new SkuQuantityPair(sku, item.getQuantity()));
		}
		String shipping = RestClient.getShippingPrices(new ShippingPricesRequest("62701", "US", "IL", "USD", "en", items), app).getJson().toString();
		PIO.setPioCallback(callback);
		TestSupport.open(ActivityOrderCompleted.class,
				new Intent().putExtra("order_number", "PIO-7").putExtra("choosen_address", 0).putExtra("shiping_response", shipping));
		TestSupport.waitFor(() -> !orders.isEmpty());
		CallbackInfo info = orders.get(0);
		assertEquals(skus, info.getSkuList());
		assertEquals(cart.getTotalPrice(), info.getPrice(), 0.001);
		assertTrue(info.getShipping() > 0);
		assertEquals(info.getPrice() + info.getShipping(), info.getOrderTotal(), 0.001);
		assertEquals(Arrays.asList(0), cartCounts);
	}

	@Test
	public void exitTakesTheCartNamesToTheHostActivity() throws Exception {
		TestSupport.saveCountry("US");
		saveCart(43, 57);
		PIO.setSideMenuEnabled(true);
		PIO.setSideMenuButtonsTop(Arrays.asList(PIO.SideMenuButton.EXIT_BUTTON));
		ActivityFeaturedProducts featured = openFeatured(new Intent());
		try {
			featured.onClickExitSDK(null);
			fail("exit needs the host activity");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("PIO.setHostAppActivity()"));
		}
		PIO.setHostAppActivity("com.example.host.MainActivity");
		featured.findViewById(R.id.layout_menu_back).performClick();
		find(featured.getSlidingMenu().getMenuFrame(), "Exit").performClick();
		Intent host = shadowOf(featured).getNextStartedActivity();
		assertEquals("com.example.host", host.getComponent().getPackageName());
		assertEquals("com.example.host.MainActivity", host.getComponent().getClassName());
		assertTrue((host.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(Arrays.asList("Canvas Wraps", "Phone Cases"), host.getStringArrayListExtra("ShoppingCartItems"));
	}
}
