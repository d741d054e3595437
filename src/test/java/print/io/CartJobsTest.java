/*
 * Tests the shopping cart screen under Robolectric against a shop server started before each test
 * and stopped after. Each test saves a cart into preferences through saveCart, opens the screen
 * and waits for its rows. It then drives the screen through its click handlers, touch events and
 * spinners, and checks the shown texts, the saved cart and the next started activity. Static state
 * of the side menu and the host settings is cleared before and after each test.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.CallbackInfo;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import stubserver.ShopServer;
import unnamed.AppUtils;
import unnamed.ShoppingCartTask;

/** The cart, its rows and totals, quantities, removal, coupons and leaving it. */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {

	private ShopServer shop;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startHost();
		// The country is saved before any screen opens, as the cart and its estimate read it from
		// preferences.
		TestSupport.saveCountry("US");
		resetHost();
	}

	@After
	public void tearDown() {
		shop.stop();
		// Reset after stopping as well, so a test that fails midway leaves no coupon or host
		// setting behind.
		resetHost();
	}

	/** The coupon result and host settings are static: none may reach another test. */
	static void resetHost() {
		ActivitySideMenu.priceResult = null;
		PIO.setPioCallback(null);
		PIO.setScreenIdFromApp(-1);
		PIO.setSdkDemo(false);
		PIO.setHostAppActivity(null);
	}

	/**
	 * Saves a cart as the designers leave it: per product id and quantity, the first variant from
	 * the server, a rendered PNG and the product and variant JSON.
	 */
	static ShoppingCart saveCart(int... idsAndQuantities) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<Product> products = RestClient.getAllProducts("US", "USD", "en", context);
		ShoppingCart cart = ShoppingCart.fromJson("");
		// Arguments come in pairs of product id and quantity; an odd count makes the last quantity
		// lookup fail, and an id the server does not list leaves product null so the variant
		// request throws.
		for (int i = 0; i < idsAndQuantities.length; i += 2) {
			Product product = null;
			for (Product p : products) {
				if (p.getId() == idsAndQuantities[i]) {
					product = p;
				}
			}
			ProductVariant variant = RestClient.getProductVariants(product.getId(), "US", "USD", "en", context).getProductVariants().get(0);
			// Named by the pair's start index, so the files are cart_0.png, cart_2.png and so on.
			File png = new File(context.getFilesDir(), "cart_" + i + ".png");
			FileOutputStream out = new FileOutputStream(png);
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			ArrayList<String> parts = new ArrayList<String>();
			parts.add("{}");
			cart.addItem(new CartItem(product.getId(), product.getName(), png.getPath(), "", idsAndQuantities[i + 1], variant.getPriceInfo().getPrice(),
					parts, product.toString(), variant.toString(), -2, -1, 1));
		}
		// Written under the same key savedCart reads back.
		AppUtils.getPreferences(context).edit().putString("shoping_cart", cart.toString()).commit();
		return cart;
	}

	static ShoppingCart savedCart() {
		return ShoppingCart.fromJson(AppUtils.getPreferences(RuntimeEnvironment.getApplication()).getString("shoping_cart", ""));
	}

	/** The texts of the screen's window. */
	static String shown(android.app.Activity screen) {
		return TestSupport.texts(screen.getWindow().getDecorView());
	}

	private static ActivityShoppingCart openCart() throws Exception {
		ActivityShoppingCart cart = TestSupport.open(ActivityShoppingCart.class, new Intent());
		ListView list = cart.findViewById(R.id.listview_shopping_cart);
		// Rows are filled after the screen opens, so tests wait for the first child before
		// touching them.
		TestSupport.waitFor(() -> list.getChildCount() > 0);
		return cart;
	}

	/**
	 * Positions count visible children, so after scrolling, row 0 is the first child on screen,
	 * not the first item.
	 */
	private static View row(ActivityShoppingCart cart, int position) {
		return ((ListView) cart.findViewById(R.id.listview_shopping_cart)).getChildAt(position);
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Types a code into the opened promo field and applies it; answers the dialog's message. */
	private static String applyCoupon(ActivityShoppingCart cart, String code) throws Exception {
		((EditText) cart.findViewById(R.id.edittext_coupon)).setText(code);
		cart.onClickApplyCoupon(null);
		View dialog = cart.findViewById(R.id.dialog_coupon);
		// The dialog appears once the coupon answer arrives, so this waits for it rather than
		// reading at once.
		TestSupport.waitFor(() -> dialog.getVisibility() == View.VISIBLE);
		return ((TextView) dialog.findViewById(R.id.textview_message)).getText().toString();
	}

	@Test
	public void cartShowsRowsAndTotals() throws Exception {
		// Product 43 twice and product 57 once: the first row's $79.98 gives 39.99 each, and
		// $114.97 less $79.98 leaves $34.99 for product 57.
		saveCart(43, 2, 57, 1);
		ActivityShoppingCart cart = openCart();
		String rows = TestSupport.texts(row(cart, 0)) + TestSupport.texts(row(cart, 1));
		assertTrue(rows, rows.contains("Canvas Wraps\nCW-R-810-I") && rows.contains("$79.98") && rows.contains("Phone Cases\nPC-IP5-M"));
		// The quantity spinner's position equals the quantity, 2 here.
		assertEquals(2, ((Spinner) row(cart, 0).findViewById(R.id.spinner_shopping_cart_quantity)).getSelectedItemPosition());
		assertEquals("$114.97", text(cart, R.id.textview_sub_total_price));
		assertEquals("$114.97", text(cart, R.id.textview_price));
	}

	/** Lets the list lay out its rows again, as the display does after a change. */
	private static void relayout(ActivityShoppingCart cart) {
		cart.getWindow().getDecorView().requestLayout();
		// Runs queued main-thread work for 100 ms so the relayout takes effect.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	@Test
	public void couponCarriesIntoTheTotalAndFollowsTheQuantity() throws Exception {
		saveCart(57, 1, 104, 1);
		ActivityShoppingCart cart = openCart();
		cart.onClickPromoCode(null);
		assertTrue(applyCoupon(cart, "CASES20").endsWith("$7.00"));
		cart.onClickOk(null);
		relayout(cart);
		assertEquals("-$7.00", text(cart, R.id.textview_discount));
		// $34.99 for product 57 plus product 104, less the $7.00 discount, gives $47.98, so
		// product 104 costs $19.99.
		assertEquals("$47.98", text(cart, R.id.textview_price));
		Spinner quantity = row(cart, 0).findViewById(R.id.spinner_shopping_cart_quantity);
		quantity.performClick();
		// Position 2 sets quantity 2, which makes the screen ask about the coupon again and show
		// the new discount.
		quantity.setSelection(2);
		TestSupport.waitFor(() -> cart.findViewById(R.id.dialog_coupon).getVisibility() == View.VISIBLE);
		String message = ((TextView) cart.findViewById(R.id.textview_message)).getText().toString();
		assertTrue(message, message.endsWith("$14.00"));
		assertEquals("$69.98", ((TextView) row(cart, 0).findViewById(R.id.textview_shopping_cart_price)).getText().toString());
		cart.onClickOk(null);
		relayout(cart);
		// Laid out again, the rows keep their quantities: the coupon is not asked for again.
		assertEquals(View.GONE, cart.findViewById(R.id.dialog_coupon).getVisibility());
		// $69.98 plus $19.99 less the $14.00 discount.
		assertEquals("$75.97", text(cart, R.id.textview_price));
		// The new quantity is also saved to preferences.
		assertEquals(2, savedCart().getItems().get(0).getQuantity());
	}

	@Test
	public void swipeAndConfirmRemovesTheItem() throws Exception {
		saveCart(43, 1, 57, 2);
		final ArrayList<Integer> counts = new ArrayList<Integer>();
		// Records each item count the cart reports to the host callback.
		PIO.setPioCallback(new PIOCallback() {

			@Override
			public void onCartChange(int itemCount) {
				counts.add(itemCount);
			}

			@Override
			public void onOrderComplete(CallbackInfo info) {
			}
		});
		ActivityShoppingCart cart = openCart();
		// Kept to check that removing the item deletes its image file.
		String image = savedCart().getItems().get(0).getProductImage();
		View product = row(cart, 0).findViewById(R.id.swipe_layout_product);
		long time = SystemClock.uptimeMillis();
		// A press at x 300, then moves left in steps of 20 to x 100 at a steady y, make a
		// horizontal drag of 200 px, which leaves the row shifted left.
		product.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 20, 0));
		for (int x = 280; x >= 100; x -= 20) {
			product.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, 20, 0));
		}
		product.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 20, 0));
		assertTrue(product.getX() < 0);
		// No: the item stays.
		row(cart, 0).findViewById(R.id.layout_delete).performClick();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.dialog_delete_confirmation).getVisibility());
		cart.onClickNoDeleteConfirmation(null);
		assertEquals(2, savedCart().getItems().size());
		row(cart, 0).findViewById(R.id.layout_delete).performClick();
		// Confirming removes the first item; the host callback then reports the new count.
		cart.onClickYesDeleteConfirmation(null);
		TestSupport.waitFor(() -> counts.size() == 1);
		// The count is 1 after removing one of two items.
		assertEquals(Integer.valueOf(1), counts.get(0));
		assertEquals(1, savedCart().getItems().size());
		assertEquals("Phone Cases", savedCart().getItems().get(0).getProductName());
		assertFalse(new File(image).exists());
		// The remaining two phone cases at $34.99 each.
		assertEquals("$69.98", text(cart, R.id.textview_price));
		// Quantity entry 0 asks the same question for the row whose spinner was opened.
		Spinner quantity = row(cart, 0).findViewById(R.id.spinner_shopping_cart_quantity);
		quantity.performClick();
		quantity.setSelection(0);
		TestSupport.waitFor(() -> cart.findViewById(R.id.dialog_delete_confirmation).getVisibility() == View.VISIBLE);
		cart.onClickYesDeleteConfirmation(null);
		TestSupport.waitFor(() -> counts.size() == 2);
		assertEquals(Integer.valueOf(0), counts.get(1));
		// With the cart empty, the checkout button is hidden.
		assertEquals(View.GONE, cart.findViewById(R.id.button_shipping_method).getVisibility());
	}

	@Test
	public void aRowScrolledInForAnotherItemShowsThatItem() throws Exception {
		// Product 107 with quantity 1, then seven rows of product 57 with quantities 1 to 7,
		// giving enough rows that scrolling reuses the first row's view.
		saveCart(107, 1, 57, 1, 57, 2, 57, 3, 57, 4, 57, 5, 57, 6, 57, 7);
		ActivityShoppingCart cart = openCart();
		View magnets = row(cart, 0);
		android.widget.ImageView image = magnets.findViewById(R.id.imageview_shopping_cart);
		TestSupport.waitFor(() -> image.getDrawable() != null);
		android.graphics.drawable.Drawable shown = image.getDrawable();
		// The first item's quantity spinner is disabled, unlike the phone case rows.
		assertFalse(magnets.findViewById(R.id.spinner_shopping_cart_quantity).isEnabled());
		ListView list = cart.findViewById(R.id.listview_shopping_cart);
		// Scrolling by two row heights moves the first row off screen so the list can hand its
		// view to a later item.
		list.scrollListBy(magnets.getHeight() * 2);
		// The magnets' row now shows a phone case, whose quantity can be changed, and not the magnets' image.
		assertEquals(list, magnets.getParent());
		assertTrue(TestSupport.texts(magnets).contains("Phone Cases"));
		assertTrue(magnets.findViewById(R.id.spinner_shopping_cart_quantity).isEnabled());
		// A different drawable means the phone case image replaced the first item's.
		assertTrue(image.getDrawable() != shown);
	}

	@Test
	public void couponIsPricedByTheServer() throws Exception {
		saveCart(43, 1);
		ActivityShoppingCart cart = openCart();
		cart.onClickPromoCode(null);
		assertEquals(View.VISIBLE, cart.findViewById(R.id.layout_coupon).getVisibility());
		// Checks each answer in turn: an empty code, an unknown code, a code that does not apply
		// to this product, and one that does.
		assertEquals(cart.getString(R.string.enter_promo_code), applyCoupon(cart, ""));
		cart.onClickOk(null);
		assertEquals(cart.getString(R.string.invalid_coupon), applyCoupon(cart, "SUMMER"));
		cart.onClickOk(null);
		assertEquals(View.VISIBLE, cart.findViewById(R.id.layout_coupon).getVisibility());
		assertEquals(cart.getString(R.string.coupon_not_applied), applyCoupon(cart, "CASES20"));
		cart.onClickOk(null);
		assertEquals(cart.getString(R.string.coupon_applied) + " $5.00", applyCoupon(cart, "SAVE5"));
		cart.onClickOk(null);
		assertEquals("-$5.00", text(cart, R.id.textview_discount));
		// $39.99 less $5.00.
		assertEquals("$34.99", text(cart, R.id.textview_price));
	}

	@Test
	public void addMoreProductsOpensAllProducts() throws Exception {
		saveCart(43, 1);
		ActivityShoppingCart cart = openCart();
		ListView list = cart.findViewById(R.id.listview_shopping_cart);
		// The last child of the list is the row that adds more products.
		list.getChildAt(list.getChildCount() - 1).performClick();
		assertEquals(ActivityAllProducts.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
		assertTrue(cart.isFinishing());
	}

	@Test
	public void checkoutStartsTheEstimateAndTheAddressBook() throws Exception {
		saveCart(43, 1);
		ActivityShoppingCart cart = openCart();
		cart.onClickShippingMethod(null);
		assertEquals(ActivityChooseShippingAddress.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
		// The task is read from the static field right after the click that starts it.
		final ShoppingCartTask estimate = ActivityShoppingCart.estimateTask;
		TestSupport.waitFor(() -> estimate.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(estimate.get().isHadError());
		// After a quantity was picked the help dialog comes first.
		cart.setShowHelpDialog(true);
		cart.onClickShippingMethod(null);
		assertEquals(View.VISIBLE, cart.findViewById(R.id.layout_dialog_help).getVisibility());
		assertNull(shadowOf(cart).getNextStartedActivity());
		cart.onClickYesDialogHelp(null);
		assertEquals(ActivityChooseShippingAddress.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyCartRefusesCheckout() throws Exception {
		// Opened without a saved cart, so there are no rows to wait for.
		ActivityShoppingCart cart = TestSupport.open(ActivityShoppingCart.class, new Intent());
		cart.onClickShippingMethod(null);
		assertEquals(cart.getString(R.string.shopping_cart_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(cart).getNextStartedActivity());
	}

	@Test
	public void leavingTheCartDropsTheCoupon() throws Exception {
		saveCart(43, 1, 57, 1);
		ActivityShoppingCart cart = openCart();
		cart.onClickPromoCode(null);
		// A coupon is applied so that leaving has a price result to clear.
		applyCoupon(cart, "WELCOME10");
		cart.onClickOk(null);
		cart.onClickBack(null);
		assertNull(ActivitySideMenu.priceResult);
		assertTrue(cart.isFinishing());
		// Opened first by the host (screen 1), the cart goes on to the featured products.
		PIO.setScreenIdFromApp(1);
		ActivityShoppingCart first = openCart();
		first.onBackPressed();
		assertEquals(ActivityFeaturedProducts.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		// Going back also resets the host's screen id to -1.
		assertEquals(-1, PIO.getScreenIdFromApp());
	}
}
