package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowActivity;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import stubserver.ShopServer;
import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest {

	private ShopServer shop;
	private Application app;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startHost();
		app = RuntimeEnvironment.getApplication();
		TestSupport.saveCountry("US");
		ActivitySideMenu.allProducts = null;
		ActivitySideMenu.productList = null;
		ActivitySideMenu.categories = null;
	}

	@After
	public void tearDown() {
		PIO.setProductIdFromApp(-1);
		PIO.setCountryCode("US");
		PIO.setCurrencyCode("USD");
		shop.stop();
	}

	private static ActivityFeaturedProducts openFeatured() throws Exception {
		final ActivityFeaturedProducts featured = TestSupport.open(ActivityFeaturedProducts.class, new Intent());
		final ListView list = featured.findViewById(R.id.listview_product);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return featured;
	}

	private static List<String> names(Adapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			names.add(item instanceof Product ? ((Product) item).getName() : ((Country) item).getName());
		}
		return names;
	}

	private static String detailsName(Activity from) throws Exception {
		Intent details = shadowOf(from).getNextStartedActivity();
		assertEquals(ActivityProductDetails.class.getName(), details.getComponent().getClassName());
		return new JSONObject(details.getStringExtra("product")).getString("Name");
	}

	/** Types one letter at a time, as on the keyboard. */
	private static void type(EditText box, String text) {
		for (char c : text.toCharArray()) {
			box.append(String.valueOf(c));
		}
	}

	private static void tapText(ViewGroup parent, String text) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (((TextView) parent.getChildAt(i)).getText().toString().equals(text)) {
				parent.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	/** A cart of one canvas wrap whose kept price is out of date. */
	private ProductVariant saveStaleCart() throws Exception {
		ProductVariant variant = RestClient.getProductVariants(43, "US", "USD", "en", app).getProductVariants().get(0);
		ShoppingCart cart = new ShoppingCart();
		cart.addItem(new CartItem(43, "Canvas Wraps", null, null, 1, 1.0, null, null, variant.toString(), -2, -1, -1));
		AppUtils.getPreferences(app).edit().putString("shoping_cart", cart.toString()).commit();
		return variant;
	}

	private double cartPrice() {
		return ShoppingCart.fromJson(AppUtils.getPreferences(app).getString("shoping_cart", "")).getItems().get(0).getPrice();
	}

	private double serverPrice(ProductVariant variant, String currency) throws Exception {
		for (ProductVariant v : RestClient.getProductVariants(43, "US", currency, "en", app).getProductVariants()) {
			if (v.getSku().equals(variant.getSku())) {
				return v.getPriceInfo().getPrice();
			}
		}
		throw new AssertionError("no " + variant.getSku());
	}

	/** Opens the country or currency screen as the side-menu row does, for its result. */
	private static <T extends Activity> T openForResult(Activity from, int row, Class<T> screen, int requestCode) {
		from.findViewById(row).performClick();
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	@Test
	public void featuredListsFeaturedProductsFirstAndOpensDetails() throws Exception {
		ActivityFeaturedProducts featured = openFeatured();
		ListView list = featured.findViewById(R.id.listview_product);
		assertEquals(23, list.getAdapter().getCount());
		assertEquals(Arrays.asList("Canvas Wraps", "Framed Prints", "Phone Cases", "Fleece Blankets", "Throw Pillows", "Thick Prints",
				"Photo Prints", "Metal Prints"), names(list.getAdapter()).subList(0, 8));
		String row = TestSupport.texts(list.getAdapter().getView(0, null, list));
		assertTrue(row, row.contains("Starting at $"));
		shadowOf(list).performItemClick(2);
		assertEquals("Phone Cases", detailsName(featured));
	}

	@Test
	public void categoryMenuFiltersByFirstCategoryAndAllRestores() throws Exception {
		ActivityFeaturedProducts featured = openFeatured();
		ListView list = featured.findViewById(R.id.listview_product);
		featured.onClickDropDownMenu(null);
		LinearLayout menu = featured.findViewById(R.id.drop_down_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals("Wall Decor\nCases\nHome & Living\nPrints & Books\nGifts\nAll\n", TestSupport.texts(menu));
		tapText(menu, "Cases");
		assertEquals(Arrays.asList("Phone Cases", "Tablet Cases"), names(list.getAdapter()));
		assertEquals(View.GONE, menu.getVisibility());
		shadowOf(list).performItemClick(1);
		assertEquals("Tablet Cases", detailsName(featured));
		featured.onClickDropDownMenu(null);
		tapText(menu, "All");
		assertEquals(23, list.getAdapter().getCount());
		assertEquals("Canvas Wraps", names(list.getAdapter()).get(0));
	}

	@Test
	public void searchBarFiltersByNameAndCloseRestoresTheList() throws Exception {
		ActivityFeaturedProducts featured = openFeatured();
		final ListView list = featured.findViewById(R.id.listview_product);
		featured.onClickSearch(null);
		EditText search = featured.findViewById(R.id.edittext_search);
		assertEquals(View.VISIBLE, search.getVisibility());
		type(search, "Blank");
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Fleece Blankets", "Woven Blankets"), names(list.getAdapter()));
		shadowOf(list).performItemClick(1);
		assertEquals("Woven Blankets", detailsName(featured));
		type(search, "zzz");
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
		featured.onClickClose(null);
		assertEquals(View.GONE, search.getVisibility());
		assertEquals(23, list.getAdapter().getCount());
	}

	@Test
	public void allProductsShowsTheGridAndOpensDetails() throws Exception {
		ActivityAllProducts all = TestSupport.open(ActivityAllProducts.class, new Intent());
		final GridView grid = all.findViewById(R.id.gridview_product);
		TestSupport.waitFor(() -> grid.getAdapter().getCount() > 0);
		assertEquals(23, grid.getAdapter().getCount());
		assertTrue(names(grid.getAdapter()).containsAll(Arrays.asList("Metal Prints", "Minibooks", "Tote Bags")));
		shadowOf(grid).performItemClick(3);
		assertEquals(names(grid.getAdapter()).get(3), detailsName(all));
	}

	@Test
	public void countryScreenSavesTheTappedCountryAndRestartsFeatured() throws Exception {
		ActivityFeaturedProducts featured = openFeatured();
		final ActivityCountry screen = openForResult(featured, R.id.layout_change_country, ActivityCountry.class, 65535);
		assertEquals(65535, screen.getIntent().getIntExtra("request_code", 0));
		TestSupport.waitFor(() -> screen.findViewById(R.id.layout_dialog).getVisibility() == View.VISIBLE);
		assertEquals("Shipping to United States", ((TextView) screen.findViewById(R.id.textview_shipping_to)).getText().toString());
		screen.onClickNo(null);
		final ListView list = screen.findViewById(R.id.listview_choose_country);
		((EditText) screen.findViewById(R.id.edittext_search)).setText("ger");
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		TestSupport.waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("DE", PIO.getCountryCode());
		assertEquals("Germany", Country.fromJsonString(AppUtils.getPreferences(app).getString("country", "")).getName());
		assertEquals(ActivityFeaturedProducts.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(featured).receiveResult(new Intent(featured, ActivityCountry.class), Activity.RESULT_OK, null);
		assertTrue(featured.isFinishing());
	}

	@Test
	public void countryChangeWithItemsAsksFirstThenRepricesTheCart() throws Exception {
		ActivityFeaturedProducts featured = openFeatured();
		ProductVariant variant = saveStaleCart();
		final ActivityCountry screen = openForResult(featured, R.id.layout_change_country, ActivityCountry.class, 65535);
		final ListView list = screen.findViewById(R.id.listview_choose_country);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 9);
		shadowOf(list).performItemClick(names(list.getAdapter()).indexOf("Canada"));
		View confirm = screen.findViewById(R.id.dialog_please_try_again);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		assertEquals(screen.getString(R.string.change_country_notification),
				((TextView) confirm.findViewById(R.id.textview_please_try_again)).getText().toString());
		assertFalse(screen.isFinishing());
		assertEquals(1.0, cartPrice(), 0);
		tapText((ViewGroup) ((TextView) confirm.findViewById(R.id.textview_please_try_again)).getParent(), "OK");
		TestSupport.waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("CA", PIO.getCountryCode());
		assertEquals(serverPrice(variant, "USD"), cartPrice(), 0.001);
	}

	@Test
	public void countryScreenProposesTheUsersOwnCountryFirst() throws Exception {
		AppUtils.getPreferences(app).edit().clear().putString("language", "fr").commit();
		PIO.setCountryCode(null);
		PIO.setCurrencyCode(null);
		PIO.start(app, null);
		final PIOActivity launcher = Robolectric.buildActivity(PIOActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TestSupport.waitFor(() -> launcher.isFinishing());
		final ActivityCountry screen = TestSupport.open(ActivityCountry.class, new Intent().putExtra("request_code", 65535));
		TestSupport.waitFor(() -> screen.findViewById(R.id.layout_dialog).getVisibility() == View.VISIBLE);
		assertEquals("Shipping to France", ((TextView) screen.findViewById(R.id.textview_shipping_to)).getText().toString());
		assertEquals("EUR", Currency.fromJsonString(AppUtils.getPreferences(app).getString("currency", "")).getCode());
		// A product preset by the host opens again in place of featured products.
		PIO.setProductIdFromApp(43);
		screen.onClickYes(null);
		TestSupport.waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("FR", PIO.getCountryCode());
		assertEquals(ActivityCanvasWrapsGrid.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void currencyChangeRepricesTheCartAndShowsPricesInIt() throws Exception {
		ActivityFeaturedProducts featured = openFeatured();
		ProductVariant variant = saveStaleCart();
		final ActivityCurrency screen = openForResult(featured, R.id.layout_change_currency, ActivityCurrency.class, 61166);
		final ListView list = screen.findViewById(R.id.listview_choose_currency);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		((EditText) screen.findViewById(R.id.edittext_search)).setText("eur");
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		TestSupport.waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("EUR", PIO.getCurrencyCode());
		assertEquals("EUR", Currency.fromJsonString(AppUtils.getPreferences(app).getString("currency", "")).getCode());
		assertEquals(serverPrice(variant, "EUR"), cartPrice(), 0.001);
		shadowOf(featured).receiveResult(new Intent(featured, ActivityCurrency.class), Activity.RESULT_OK, null);
		assertTrue(featured.isFinishing());

		ActivityFeaturedProducts restarted = TestSupport.openNext(screen, ActivityFeaturedProducts.class);
		final ListView prices = restarted.findViewById(R.id.listview_product);
		TestSupport.waitFor(() -> prices.getAdapter() != null && prices.getAdapter().getCount() > 0);
		String row = TestSupport.texts(prices.getAdapter().getView(0, null, prices));
		assertTrue(row, row.contains("Starting at €"));
		assertEquals("€", ((TextView) restarted.findViewById(R.id.text_view_change_currency)).getText().toString());
	}
}
