/*
 * Drives checkout end to end under Robolectric against a local shop server. Each test saves a cart
 * through CartJobsTest, then opens screens with TestSupport.open and follows them with openNext.
 * The assertions read totals from the views, from the extras passed between screens and from the
 * orders the server records. The host callback registered in setUp appends every cart count and
 * completed order to two lists. Pricing and ordering finish asynchronously, so the tests poll
 * those lists and the views with waitFor. An unreachable server is simulated by pointing PIO at
 * TestSupport.closedApi, then back at shop.baseUrl.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.CallbackInfo;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ShippingPricesResponse;
import stubserver.ShopServer;

/** Addresses, shipping, the review, payment and the order confirmation. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {

	/**
	 * Started anew for each test. The tests expect it to decline payments until
	 * setAcceptPayments(true) is called, so each pay sequence sees one refusal first.
	 */
	private ShopServer shop;
	/**
	 * Every count passed to onCartChange, in arrival order. A single removal of three items is
	 * expected to leave exactly [1], so one change is reported per removal, not per item.
	 */
	private final ArrayList<Integer> cartCounts = new ArrayList<Integer>();
	/**
	 * Every CallbackInfo passed to onOrderComplete. Its size is what the tests wait on to know the
	 * confirmation screen has completed the order.
	 */
	private final ArrayList<CallbackInfo> orders = new ArrayList<CallbackInfo>();

	@Before
	public void setUp() throws Exception {
		// Its baseUrl is what the tests restore after sending PIO to a closed api.
		shop = TestSupport.startHost();
		// The Australia test saves its own country after this, before its cart is saved.
		TestSupport.saveCountry("US");
		// Runs before the callback is registered, so any host state left over is reset first.
		CartJobsTest.resetHost();
		PIO.setPioCallback(new PIOCallback() {

			@Override
			public void onCartChange(int itemCount) {
				cartCounts.add(itemCount);
			}

			@Override
			public void onOrderComplete(CallbackInfo info) {
				orders.add(info);
			}
		});
	}

	@After
	public void tearDown() {
		// The host is reset again so the next test starts from setUp's state.
		shop.stop();
		CartJobsTest.resetHost();
	}

	/**
	 * Field order used by fill. The ninth value is the area code, and the confirmation prints it
	 * before the phone number: 217 and 5551234 show as 2175551234.
	 */
	private static final int[] FORM = { R.id.edittext_first_name, R.id.edittext_last_name, R.id.edittext_email, R.id.edittext_address_1,
			R.id.edittext_city, R.id.edittext_state, R.id.edittext_zip_code, R.id.edittext_telephone_num, R.id.edittext_area_num };

	/**
	 * Only the first values.length fields are set, so fewer values leave later fields untouched.
	 * An empty string clears a field, which is how the missing-city case is built.
	 */
	private static void fill(Activity screen, String... values) {
		for (int i = 0; i < values.length; i++) {
			((EditText) screen.findViewById(FORM[i])).setText(values[i]);
		}
	}

	/**
	 * A one-entry book, so index 0 is what the choosen_address extra picks. It has no area code,
	 * so the review shows the phone number alone.
	 */
	private static void saveAddress() throws Exception {
		ArrayList<Address> book = new ArrayList<Address>();
		book.add(new Address(new JSONObject("{FirstName:'Ann',LastName:'Lee',Email:'ann@example.com',Line1:'1 Main St',City:'Springfield',"
				+ "State:'IL',PostalCode:'62701',Phone:'5551234',CountryCode:'US'}")));
		Address.saveAddresses(RuntimeEnvironment.getApplication(), book);
	}

	/** Opens the review of the saved address and waits until its shipments show. */
	private static ActivityShipmentReview openReview(int shipments) throws Exception {
		// The review finds the address by its index in the saved book.
		ActivityShipmentReview review = TestSupport.open(ActivityShipmentReview.class, new Intent().putExtra("choosen_address", 0));
		ViewGroup container = review.findViewById(R.id.shipment_review_container);
		// Shipments are added only after shipping prices come back, so the count is polled rather
		// than read at once.
		TestSupport.waitFor(() -> container.getChildCount() == shipments);
		return review;
	}

	private static String text(Activity screen, int id) {
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}

	/** Fills the card and pays; answers once the screen has the server's answer. */
	private static void pay(ActivityPaymentMethod payment) throws Exception {
		// All five fields are filled. With any left empty, onClickPay refuses with the
		// payment_fill_card toast, as the coupon test shows.
		String[] card = { "Ann Lee", "4111111111111111", "12", "2030", "123" };
		int[] fields = { R.id.edittext_card_holder, R.id.edittext_card_number, R.id.edittext_card_month, R.id.edittext_card_year, R.id.edittext_card_cvv };
		for (int i = 0; i < card.length; i++) {
			((EditText) payment.findViewById(fields[i])).setText(card[i]);
		}
		payment.onClickPay(null);
		// Either outcome ends the wait: a declined payment shows the status text and keeps the
		// screen, and an accepted one finishes it.
		TestSupport.waitFor(() -> payment.isFinishing() || payment.findViewById(R.id.textview_payment_status).getVisibility() == View.VISIBLE);
	}

	/** Checkout from the cart, as the user taps it: the address book opens. */
	private static ActivityChooseShippingAddress checkout() {
		ActivityShoppingCart cart = TestSupport.open(ActivityShoppingCart.class, new Intent());
		// The Checkout tap; the address book is the next activity it starts.
		cart.onClickShippingMethod(null);
		return TestSupport.openNext(cart, ActivityChooseShippingAddress.class);
	}

	/** The cart with WELCOME10 applied, then Checkout tapped. */
	private static ActivityShoppingCart checkoutWithWelcome10() throws Exception {
		ActivityShoppingCart cart = TestSupport.open(ActivityShoppingCart.class, new Intent());
		// Opens the coupon entry before the code is typed.
		cart.onClickPromoCode(null);
		((EditText) cart.findViewById(R.id.edittext_coupon)).setText("WELCOME10");
		cart.onClickApplyCoupon(null);
		// The coupon dialog appears once the server has answered for the code. onClickOk closes it
		// before Checkout is tapped, so the next started activity is the address book.
		TestSupport.waitFor(() -> cart.findViewById(R.id.dialog_coupon).getVisibility() == View.VISIBLE);
		cart.onClickOk(null);
		cart.onClickShippingMethod(null);
		return cart;
	}

	@Test
	public void anAddressEnteredOnTheFormIsPaidForThenChosenNextTime() throws Exception {
		// Two units of product 43 come to $79.98. With Express at $24.99 that gives the $104.97
		// checked on the payment screen.
		CartJobsTest.saveCart(43, 2);
		ActivityChooseShippingAddress book = checkout();
		// With no saved address the book shows its empty message.
		assertEquals(View.VISIBLE, book.findViewById(R.id.textview_no_address).getVisibility());
		book.onClickAddAddress(null);
		// Kept so the form's result can later be handed back to the book with receiveResult.
		Intent add = shadowOf(book).peekNextStartedActivityForResult().intent;
		ActivityShippingAddress form = TestSupport.openNext(book, ActivityShippingAddress.class);
		// City left empty, so the search stops at the empty_city toast.
		fill(form, "Ann", "Lee", "ann@example.com", "1 Main St", "", "IL", "62701", "5551234", "217");
		form.onClickFindShippingMethod(null);
		assertEquals(form.getString(R.string.empty_city), ShadowToast.getTextOfLatestToast());
		fill(form, "Ann", "Lee", "ann@example.com", "1 Main St", "Springfield", "IL", "62701", "5551234", "217");
		// The server out of reach: the form says so and offers the search again.
		PIO.setApiUrl(TestSupport.closedApi());
		form.onClickFindShippingMethod(null);
		// The search button shows again when the request fails, and the test clicks it once the
		// api url is restored.
		TestSupport.waitFor(() -> form.findViewById(R.id.button_find_shipping_method).getVisibility() == View.VISIBLE);
		assertEquals(form.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
		PIO.setApiUrl(shop.baseUrl());
		form.findViewById(R.id.button_find_shipping_method).performClick();
		ViewGroup methods = form.findViewById(R.id.layout_shipping_methods_container);
		// One shipment with two options, Standard and Express.
		TestSupport.waitFor(() -> methods.getChildCount() == 2);
		assertEquals("Standard Shipping\n$10.99\nExpress Shipping\n$24.99\n", TestSupport.texts(methods));
		// Tapping Express starts payment at once with that option's price.
		methods.getChildAt(1).performClick();
		// Kept to hand the payment result back to the form.
		Intent next = shadowOf(form).peekNextStartedActivityForResult().intent;
		assertEquals(24.99, next.getDoubleExtra("shipping_price", 0), 0.001);
		ActivityPaymentMethod payment = TestSupport.openNext(form, ActivityPaymentMethod.class);
		assertEquals(payment.getString(R.string.payment_total, "$104.97"), text(payment, R.id.textview_payment_total));
		pay(payment);
		assertEquals(View.VISIBLE, payment.findViewById(R.id.textview_payment_status).getVisibility());
		// The first payment is declined, and the address typed on the form has not yet been added
		// to the saved book.
		assertTrue(Address.loadAddresses(payment).isEmpty());
		shop.setAcceptPayments(true);
		pay(payment);
		// The server is charged the same total the payment screen showed.
		assertEquals(104.97, shop.orders().get(0).getJSONObject("Total").getDouble("Price"), 0.006);
		// Results are passed up by hand: payment to form, then form to book. Each RESULT_OK makes
		// the screen that receives it finish.
		shadowOf(form).receiveResult(next, shadowOf(payment).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		shadowOf(book).receiveResult(add, shadowOf(form).getResultCode(), null);
		assertTrue(form.isFinishing() && book.isFinishing());

		ActivityOrderCompleted done = TestSupport.openNext(payment, ActivityOrderCompleted.class);
		TestSupport.waitFor(() -> orders.size() == 1);
		String shown = CartJobsTest.shown(done);
		// The area code typed on the form comes before the phone number.
		assertTrue(shown, shown.contains("Ann Lee\n1 Main St\nSpringfield, IL 62701\nUnited States\n2175551234"));
		assertEquals("$104.97", text(done, R.id.textview_overall));
		assertEquals(104.97, orders.get(0).getOrderTotal(), 0.001);

		// The next checkout lists the address; choosing it reviews the shipment and goes on to payment.
		CartJobsTest.saveCart(57, 1);
		ActivityChooseShippingAddress again = checkout();
		ListView list = again.findViewById(R.id.listview_addresses);
		shadowOf(list).populateItems();
		// The book's row lays the address out differently from the confirmation: city, state,
		// postal code and country code share one line.
		assertEquals("Ann Lee\n1 Main St\nSpringfield IL 62701 US\n", TestSupport.texts(list));
		shadowOf(list).performItemClick(0);
		ActivityShipmentReview review = TestSupport.openNext(again, ActivityShipmentReview.class);
		// Waited on rather than tapped, because the review forwards to payment by itself.
		TestSupport.waitFor(() -> review.isFinishing());
		// The chosen address reaches payment as extras, first_name among them.
		assertEquals("Ann", TestSupport.openNext(review, ActivityPaymentMethod.class).getIntent().getStringExtra("first_name"));
	}

	@Test
	public void theFormsPaymentAsksWhatTheServerChargesForEveryShipment() throws Exception {
		// A phone case and a fleece blanket ship apart; a tap on the blanket's option still ships the case by Standard.
		CartJobsTest.saveCart(57, 1, 105, 1);
		// The coupon is applied before any address exists, so it carries through the form's
		// payment.
		ActivityShoppingCart cart = checkoutWithWelcome10();
		ActivityChooseShippingAddress book = TestSupport.openNext(cart, ActivityChooseShippingAddress.class);
		book.onClickAddAddress(null);
		ActivityShippingAddress form = TestSupport.openNext(book, ActivityShippingAddress.class);
		fill(form, "Ann", "Lee", "ann@example.com", "1 Main St", "Springfield", "IL", "62701", "5551234", "217");
		form.onClickFindShippingMethod(null);
		ViewGroup methods = form.findViewById(R.id.layout_shipping_methods_container);
		// Each shipment adds its own option rows, so more than two rows means the second shipment
		// has arrived. The last row belongs to the blanket.
		TestSupport.waitFor(() -> methods.getChildCount() > 2);
		View blanket = methods.getChildAt(methods.getChildCount() - 1);
		// The blanket's shipment offers Standard only.
		assertEquals("Standard Shipping\n$6.99\n", TestSupport.texts(blanket));
		blanket.performClick();
		ActivityPaymentMethod payment = TestSupport.openNext(form, ActivityPaymentMethod.class);
		// $84.98 less the coupon's $8.50, plus Standard for each shipment: $3.99 + $6.99.
		assertEquals(payment.getString(R.string.payment_total, "$87.46"), text(payment, R.id.textview_payment_total));
		shop.setAcceptPayments(true);
		pay(payment);
		// The server records the same discounted total the screen showed.
		assertEquals(87.46, shop.orders().get(0).getJSONObject("Total").getDouble("Price"), 0.006);
		ActivityOrderCompleted done = TestSupport.openNext(payment, ActivityOrderCompleted.class);
		TestSupport.waitFor(() -> orders.size() == 1);
		assertEquals("$87.46", text(done, R.id.textview_overall));
		assertEquals(87.46, orders.get(0).getOrderTotal(), 0.001);
	}

	@Test
	public void reviewShowsEachShipmentWithItsStandardOption() throws Exception {
		// Three products, one unit each, each in its own shipment.
		CartJobsTest.saveCart(43, 1, 57, 1, 105, 1);
		saveAddress();
		ActivityShipmentReview review = openReview(3);
		String shown = CartJobsTest.shown(review);
		// No area code was saved, so the phone number stands alone.
		assertTrue(shown, shown.contains("Ann Lee\n1 Main St\nSpringfield, IL 62701\nUnited States\n5551234"));
		ViewGroup container = review.findViewById(R.id.shipment_review_container);
		assertTrue(TestSupport.texts(container.getChildAt(0)), TestSupport.texts(container.getChildAt(0)).contains("Canvas Wraps"));
		// The third shipment is the blanket, at its Standard $6.99.
		assertEquals("$6.99", ((android.widget.TextView) container.getChildAt(2).findViewById(R.id.textview_ship_cost_value)).getText().toString());
		// Items $124.97 plus shipping $18.97 give the $143.94 order total. The shipping figure is
		// the three shipments' Standard prices added together.
		assertEquals("$124.97", text(review, R.id.textview_items_price));
		assertEquals("$18.97", text(review, R.id.textview_shipping_and_handling_price));
		assertEquals("$143.94", text(review, R.id.textview_order_total_price));
		// A shipment removed with the server out of reach: the error shows, not the old shipments.
		PIO.setApiUrl(TestSupport.closedApi());
		// onClickRemoveItems only asks; onClickYes removes the shipment and prices the rest again,
		// which fails here.
		review.onClickRemoveItems(container.getChildAt(2).findViewById(R.id.button_remove_items));
		review.onClickYes(null);
		TestSupport.waitFor(() -> review.findViewById(R.id.item_shipping_price_error).getVisibility() == View.VISIBLE);
		// The container is emptied rather than left showing the three old shipments.
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void theConfirmationCompletesTheOrderWhateverTheShippingAnswer() throws Exception {
		// To Australia the blanket ships by no option, the case by Standard at 15.18; without the extra the confirmation asks the server itself.
		TestSupport.saveCountry("AU");
		CartJobsTest.saveCart(57, 1, 105, 1);
		saveAddress();
		// One saved address at index 0. No shiping_response extra is given.
		Intent extras = new Intent().putExtra("order_number", "PIO-1").putExtra("choosen_address", 0);
		ActivityOrderCompleted done = TestSupport.open(ActivityOrderCompleted.class, extras);
		TestSupport.waitFor(() -> orders.size() == 1);
		String shown = CartJobsTest.shown(done);
		// The second shipment is listed even though it has no shipping option.
		assertTrue(shown, shown.contains("Shipment 2 of 2"));
		// The shipping reported to the host is the case's Standard price alone.
		assertEquals(15.18, orders.get(0).getShipping(), 0.001);
		// The server out of reach: the order still completes and the cart empties.
		CartJobsTest.saveCart(57, 1);
		PIO.setApiUrl(TestSupport.closedApi());
		// Same extras, but the server is now out of reach.
		TestSupport.open(ActivityOrderCompleted.class, extras);
		TestSupport.waitFor(() -> orders.size() == 2);
		assertEquals(0, CartJobsTest.savedCart().getItems().size());
	}

	@Test
	public void removingAShipmentsItemsTakesExactlyThoseItems() throws Exception {
		// Two canvases of one SKU and a framed print ship together; the phone case ships apart.
		CartJobsTest.saveCart(43, 1, 41, 1, 43, 1, 57, 1);
		saveAddress();
		// The canvases and the framed print form one shipment; the phone case forms the other.
		ActivityShipmentReview review = openReview(2);
		ViewGroup container = review.findViewById(R.id.shipment_review_container);
		// The first shipment's button takes its three items.
		View remove = container.getChildAt(0).findViewById(R.id.button_remove_items);
		review.onClickRemoveItems(remove);
		assertEquals(View.VISIBLE, review.findViewById(R.id.item_are_you_sure).getVisibility());
		review.onClickNo(null);
		// No leaves all four items in the cart.
		assertEquals(4, CartJobsTest.savedCart().getItems().size());
		review.onClickRemoveItems(remove);
		review.onClickYes(null);
		// One change is reported for the three items, with a count of 1.
		assertEquals(Arrays.asList(1), cartCounts);
		// Only the phone case is left.
		assertEquals("Phone Cases", CartJobsTest.savedCart().getItems().get(0).getProductName());
		// A price estimate task is left set on ActivityShoppingCart after the removal.
		assertFalse(ActivityShoppingCart.estimateTask == null);
		// One item in one shipment left: the review goes on to payment by itself.
		TestSupport.waitFor(() -> review.isFinishing());
		Intent next = shadowOf(review).getNextStartedActivity();
		assertEquals(ActivityPaymentMethod.class.getName(), next.getComponent().getClassName());
		// $38.98 is the case's price, $34.99, plus its Standard $3.99.
		assertEquals(3.99, next.getDoubleExtra("shipping_price", 0), 0.001);
		assertEquals("$38.98", next.getStringExtra("order_total_price"));
	}

	@Test
	public void removingAShipmentThenPayingChargesTheCouponOnWhatIsLeft() throws Exception {
		// One canvas, two phone cases and one blanket, in three shipments.
		CartJobsTest.saveCart(43, 1, 57, 2, 105, 1);
		saveAddress();
		// The coupon stays applied for the review opened next.
		checkoutWithWelcome10();
		ActivityShipmentReview review = openReview(3);
		// WELCOME10's saving on all three shipments' items.
		assertEquals("-$16.00", text(review, R.id.textview_coupon_savings));
		// The blanket's shipment goes; the coupon is priced again on what is left.
		review.onClickRemoveItems(((ViewGroup) review.findViewById(R.id.shipment_review_container)).getChildAt(2).findViewById(R.id.button_remove_items));
		review.onClickYes(null);
		// Both conditions are waited on: the repriced saving returns asynchronously, and the
		// confirm prompt must be gone.
		TestSupport.waitFor(() -> text(review, R.id.textview_coupon_savings).equals("-$11.00") && !review.findViewById(R.id.item_are_you_sure).isShown());
		// Items after the coupon, $98.97, plus shipping $12.98. Before the coupon the items were
		// $109.97, so the saving is $11.00.
		assertEquals("$111.95", text(review, R.id.textview_order_total_price));
		review.onClickPlaceOrder(null);
		assertTrue(review.isFinishing());
		ActivityPaymentMethod payment = TestSupport.openNext(review, ActivityPaymentMethod.class);
		// Standard shipping for both shipments, 7.99 + 4.99, and the total is discounted.
		assertEquals(12.98, payment.getIntent().getDoubleExtra("shipping_price", 0), 0.001);
		assertEquals("$111.95", payment.getIntent().getStringExtra("order_total_price"));
		// A single option id, 1, is passed for the two shipments.
		assertEquals(1, payment.getIntent().getIntExtra("ship_option_id", -1));
		// The whole shipping answer travels as JSON in the shiping_response extra and parses back
		// into two results, one per shipment.
		assertEquals(2, new ShippingPricesResponse(new JSONObject(payment.getIntent().getStringExtra("shiping_response"))).getResult().size());
		// The payment screen's short address: name, street, then city and postal code.
		assertEquals("Ann Lee\n1 Main St\nSpringfield 62701", text(payment, R.id.textview_payment_address));

		// An empty card field is refused; the stand-in declines, then accepts.
		payment.onClickPay(null);
		// No card field is filled yet.
		assertEquals(payment.getString(R.string.payment_fill_card), ShadowToast.getTextOfLatestToast());
		pay(payment);
		assertEquals(View.VISIBLE, payment.findViewById(R.id.textview_payment_status).getVisibility());
		assertFalse(payment.isFinishing());
		shop.setAcceptPayments(true);
		pay(payment);
		assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
		// The declined attempt leaves no order, so exactly one is recorded.
		assertEquals(1, shop.orders().size());
		JSONObject order = shop.orders().get(0);
		assertEquals("Paid", order.getString("Status"));
		assertEquals(111.95, order.getJSONObject("Total").getDouble("Price"), 0.006);

		// The confirmation, the host's callbacks and the emptied cart.
		ActivityOrderCompleted done = TestSupport.openNext(payment, ActivityOrderCompleted.class);
		TestSupport.waitFor(() -> orders.size() == 1);
		String shown = CartJobsTest.shown(done);
		// The order number is the one the server assigned.
		assertTrue(shown, shown.contains(done.getString(R.string.order_number, "PIO-100001")) && shown.contains("Ann Lee") && shown.contains("Shipment 2 of 2"));
		assertEquals("$111.95", text(done, R.id.textview_overall));
		CallbackInfo info = orders.get(0);
		// One sku per cart line in cart order; two cases still give one entry.
		assertEquals(Arrays.asList("CW-R-810-I", "PC-IP5-M"), info.getSkuList());
		assertEquals(111.95, info.getOrderTotal(), 0.001);
		// The price is the discounted item total, with shipping kept apart.
		assertEquals(98.97, info.getPrice(), 0.001);
		assertEquals(12.98, info.getShipping(), 0.001);
		// The cart empties asynchronously, so the test waits for a count of 0.
		TestSupport.waitFor(() -> cartCounts.contains(0));
		assertEquals(0, CartJobsTest.savedCart().getItems().size());
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
		// The side menu's priceResult is left null once the order completes.
		assertNull(ActivitySideMenu.priceResult);
	}

	@Test
	public void continueShoppingOrReturnToTheHost() throws Exception {
		CartJobsTest.saveCart(62, 1);
		saveAddress();
		// An empty Result array is passed as the shipping answer, so the screen has one without
		// asking.
		String response = new JSONObject().put("Result", new org.json.JSONArray()).toString();
		Intent extras = new Intent().putExtra("order_number", "PIO-1").putExtra("choosen_address", 0).putExtra("shiping_response", response);
		ActivityOrderCompleted done = TestSupport.open(ActivityOrderCompleted.class, extras);
		TestSupport.waitFor(() -> orders.size() == 1);
		done.onClickContinueShopping(null);
		Intent next = shadowOf(done).getNextStartedActivity();
		assertEquals(ActivityFeaturedProducts.class.getName(), next.getComponent().getClassName());
		// Continue shopping returns to featured products, clearing the screens above it.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// In demo mode with a host activity set, Back starts that activity and passes the cart's
		// item list, now empty.
		PIO.setSdkDemo(true);
		PIO.setHostAppActivity("com.example.host.MainActivity");
		done.onBackPressed();
		next = shadowOf(done).getNextStartedActivity();
		assertEquals("com.example.host.MainActivity", next.getComponent().getClassName());
		assertEquals(new ArrayList<String>(), next.getStringArrayListExtra("ShoppingCartItems"));
	}
}
