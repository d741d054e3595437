package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static print.io.ProductDetailsJobsTest.customize;
import static print.io.ProductDetailsJobsTest.product;
import static print.io.ProductDetailsJobsTest.saved;
import static print.io.ProductDetailsJobsTest.shown;
import static print.io.ProductDetailsJobsTest.sku;
import static print.io.ProductDetailsJobsTest.started;
import static print.io.ProductDetailsJobsTest.tap;

import java.util.ArrayList;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import print.io.beans.ProductVariants;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import stubserver.ShopServer;

/** J29-J39: the option screens, opened with the extras their callers give. */
@RunWith(RobolectricTestRunner.class)
public class OptionScreensJobsTest {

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

	/** What ActivityProductDetails.onClickChoose gives a grid screen: the product, its variants and options as JSON. */
	private static Intent choose(int id) throws Exception {
		ProductVariants all = RestClient.getProductVariants(id, saved()[0], saved()[1], "en", RuntimeEnvironment.getApplication());
		ArrayList<String> variants = new ArrayList<String>();
		ArrayList<String> options = new ArrayList<String>();
		for (ProductVariant variant : all.getProductVariants()) {
			variants.add(variant.toString());
		}
		for (ProductOption option : all.getProductOptions()) {
			options.add(option.toString());
		}
		return new Intent().putExtra("product", product(id)).putStringArrayListExtra("product_variants_string_array", variants)
				.putStringArrayListExtra("product_options_string_array", options);
	}

	/** What a grid screen gives the next one: the product, the chosen variant and its price. */
	private static Intent chosen(int id, String sku) throws Exception {
		for (String text : choose(id).getStringArrayListExtra("product_variants_string_array")) {
			ProductVariant variant = new ProductVariant(new JSONObject(text));
			if (variant.getSku().equals(sku)) {
				return new Intent().putExtra("product", product(id)).putExtra("product_variant", text)
						.putExtra("selected_canvas_price", variant.getPriceInfo().getPrice()).putExtra("selected_canvas_price_currency_code", saved()[1]);
			}
		}
		throw new AssertionError("no variant " + sku);
	}

	private static Option option(Intent intent, String key) throws Exception {
		return new Option(new JSONObject(intent.getStringExtra(key)));
	}

	private static void waitForNewAdapter(GridView grid, ListAdapter old) throws Exception {
		TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter() != old);
	}

	@Test
	public void acrylicBlocksShowARowPerThicknessAndOpenTheLayouts() throws Exception {
		ActivityAcrylicBlocksGrid screen = TestSupport.open(ActivityAcrylicBlocksGrid.class, choose(47));
		TestSupport.waitFor(() -> ((ViewGroup) screen.findViewById(R.id.linear_layout_second_scroll)).getChildCount() == 3);
		String shown = shown(screen);
		assertTrue(shown, shown.contains("3/4 inch thick\n4x4 inch\n$29.99\n5x7 inch\n$39.99") && shown.contains("1 inch thick\n4x4 inch\n$39.99\n5x7 inch\n$49.99"));
		tap(screen.findViewById(R.id.linear_layout_second_scroll), "5x7 inch");
		Intent next = started(screen, ActivityChooseGridLayout.class);
		assertEquals("AB-1-57", sku(next));
		assertEquals(49.99, next.getDoubleExtra("selected_canvas_price", 0), 0.001);
		assertEquals("USD", next.getStringExtra("selected_canvas_price_currency_code"));
	}

	@Test
	public void wallPrintsTakeAShapeThenASize() throws Exception {
		ActivityCanvasWrapsGrid screen = TestSupport.open(ActivityCanvasWrapsGrid.class, choose(43));
		ViewGroup sizes = screen.findViewById(R.id.linearlayout_choose_size);
		TestSupport.waitFor(() -> sizes.getChildCount() == 2); // the square sizes, shape picked for the user
		tap(screen, "Rectangle");
		TestSupport.waitFor(() -> sizes.getChildCount() == 3);
		tap(screen, "11x14 inch\n$59.99");
		Intent next = started(screen, ActivityCanvasWrapsNext.class);
		assertEquals(59.99, next.getDoubleExtra("selected_canvas_price", 0), 0.001);
		assertEquals("Rectangle", option(next, "selected_canvas_shape").getValue());
		assertEquals("11x14 inch", option(next, "selected_canvas_size").getValue());
		assertEquals(15, next.getStringArrayListExtra("product_variants_string_array").size());

		ActivityCanvasWrapsGrid wood = TestSupport.open(ActivityCanvasWrapsGrid.class, choose(111));
		TestSupport.waitFor(() -> ((ViewGroup) wood.findViewById(R.id.linearlayout_choose_size)).getChildCount() == 1);
		tap(wood, "12x12 inch");
		assertEquals("WP-S-1212", sku(started(wood, ActivityChooseGridLayout.class)));

		TestSupport.saveCountry("DE");
		ActivityCanvasWrapsGrid framed = TestSupport.open(ActivityCanvasWrapsGrid.class, choose(41));
		TestSupport.waitFor(() -> ((ViewGroup) framed.findViewById(R.id.linearlayout_choose_size)).getChildCount() == 3);
		tap(framed, "35x40 cm frame\n20x25 cm print\n€41.39");
		next = started(framed, ActivityCanvasWrapsNext.class);
		assertEquals(41.39, next.getDoubleExtra("selected_canvas_price", 0), 0.001);
		assertEquals("EUR", next.getStringExtra("selected_canvas_price_currency_code"));
	}

	@Test
	public void aWrapTypeOrFrameColourThenALayoutOpenThePicker() throws Exception {
		int[] ids = { 43, 41 };
		String[] skus = { "CW-S-1212-I", "FP-U-810-W" };
		for (int i = 0; i < ids.length; i++) {
			Intent intent = chosen(ids[i], skus[i]);
			ProductVariant variant = new ProductVariant(new JSONObject(intent.getStringExtra("product_variant")));
			intent.putExtras(choose(ids[i])).putExtra("selected_canvas_shape", variant.getOptions().get(0).toString())
					.putExtra("selected_canvas_size", variant.getOptions().get(1).toString());
			ActivityCanvasWrapsNext screen = TestSupport.open(ActivityCanvasWrapsNext.class, intent);
			if (ids[i] == 43) {
				GridView layouts = screen.findViewById(R.id.gridview_phone_case);
				waitForNewAdapter(layouts, null); // for the first wrap type, picked for the user
				assertTrue(shown(screen).contains("$49.99\nStep 3: Choose your wrap type\nImage Wrap\nBlack Wrap\nWhite Wrap"));
				ListAdapter first = layouts.getAdapter();
				tap(screen, "Black Wrap");
				waitForNewAdapter(layouts, first);
				shadowOf(layouts).performItemClick(1);
			} // framed prints have a single layout, tapped for the user, on the second colour
			Intent next = started(screen, ActivityImageUpload.class);
			assertEquals(ids[i] == 43 ? Color.BLACK : Color.WHITE, next.getIntExtra("selected_color", 0));
			assertEquals(ids[i] == 43 ? "CW-S-1212-B" : "FP-U-810-W", sku(next));
			assertEquals(ids[i] == 43 ? 2 : 1, customize(next, "customize_product").getSubimages().size());
		}
	}

	@Test
	public void aPhoneModelOrBlanketSizeThenALayoutOpenTheColours() throws Exception {
		int[] ids = { 57, 105 };
		String[] tiles = { "Galaxy S4", "50x60 inch" };
		for (int i = 0; i < ids.length; i++) {
			ActivityPhoneCaseGrid screen = TestSupport.open(ActivityPhoneCaseGrid.class, choose(ids[i]));
			GridView layouts = screen.findViewById(R.id.gridview_phone_case);
			waitForNewAdapter(layouts, null); // for the first tile, picked for the user
			ListAdapter first = layouts.getAdapter();
			tap(screen, tiles[i]);
			waitForNewAdapter(layouts, first);
			shadowOf(layouts).performItemClick(ids[i] == 57 ? 1 : 0);
			Intent next = started(screen, ActivityCaseColorStyle.class);
			assertEquals(ids[i] == 57 ? "PC-GS4-M" : "FB-5060", sku(next));
			assertEquals(ids[i] == 57 ? 2 : 1, customize(next, "customize_product").getSubimages().size());
			assertEquals(ids[i] == 57 ? 0 : 69.99, next.getDoubleExtra("selected_canvas_price", 0), 0.001);
		}
	}

	@Test
	public void aThickPrintSetOpensThePickerWithItsCount() throws Exception {
		Intent intent = choose(104);
		ActivityThickPrintGrid screen = TestSupport.open(ActivityThickPrintGrid.class, intent);
		TestSupport.waitFor(() -> ((ViewGroup) screen.findViewById(R.id.linearlayout_choose_size_set_usuals)).getChildCount() == 4);
		assertEquals(4, ((ViewGroup) screen.findViewById(R.id.linearlayout_choose_size_set_squares)).getChildCount());
		tap(screen, "4x6 inch\nSet of 16");
		Intent next = started(screen, ActivityImageUpload.class);
		ProductVariant variant = new ProductVariant(new JSONObject(next.getStringExtra("product_variant")));
		assertEquals("TK-46-16", variant.getSku());
		assertEquals(16, variant.getMaxImages());
		assertEquals(intent.getStringArrayListExtra("product_variants_string_array"), next.getStringArrayListExtra("product_variants_string_array"));
		assertEquals(intent.getStringExtra("product"), next.getStringExtra("product"));
		assertNotNull(customize(next, "customize_product").getProductInfoDesign());
	}

	@Test
	public void aThrowPillowTypeAndSizeOpenTheFrontAndBackLayouts() throws Exception {
		ActivityThrowPillowGrid screen = TestSupport.open(ActivityThrowPillowGrid.class, choose(101));
		TestSupport.waitFor(() -> shown(screen).contains("Without zipper\n16x16 inch\n$29.99\n18x18 inch\n$34.99"));
		assertTrue(shown(screen).contains("With zipper\n16x16 inch\n$34.99\n18x18 inch\n$39.99"));
		tap(screen, "18x18 inch\n$34.99");
		Intent next = started(screen, ActivityChooseGridLayoutTwoScollViews.class);
		assertEquals("TP-S-18", sku(next));
		assertEquals(34.99, next.getDoubleExtra("selected_canvas_price", 0), 0.001);
	}

	@Test
	public void photoPrintsTakeAPrintTypeThenASize() throws Exception {
		ActivityStepsListView screen = TestSupport.open(ActivityStepsListView.class, choose(121));
		ListView sizes = screen.findViewById(R.id.listview_choose_size);
		TestSupport.waitFor(() -> sizes.getAdapter() != null && sizes.getAdapter().getCount() == 3); // for Lustre, picked for the user
		ListAdapter lustre = sizes.getAdapter();
		tap(screen, "Glossy");
		TestSupport.waitFor(() -> sizes.getAdapter() != lustre);
		assertTrue(shown(screen).contains("4x6 inch\n$2.99\n5x7 inch\n$4.99"));
		shadowOf(sizes).performItemClick(1);
		Intent next = started(screen, ActivityImageUpload.class);
		assertEquals("PP-G-57", sku(next));
		assertEquals(4.99, next.getDoubleExtra("selected_canvas_price", 0), 0.001);
		assertEquals("Glossy", option(next, "selected_canvas_shape").getValue());
		assertEquals("5x7 inch", option(next, "selected_canvas_size").getValue());
		assertEquals(-2, next.getIntExtra("selected_color", 0));
		assertNotNull(customize(next, "customize_product").getProductInfoDesign());
	}

	@Test
	public void aLayoutOpensThePickerOnTheProductsBackgroundOrTheColours() throws Exception {
		int[] ids = { 111, 110, 62, 103 };
		String[] skus = { "WP-S-1212", "AP-S-1010-T4", "MS-98", "SC-7174" };
		int[] colours = { -2, -1, Color.BLACK };
		for (int i = 0; i < ids.length; i++) {
			ActivityChooseGridLayout screen = TestSupport.open(ActivityChooseGridLayout.class, chosen(ids[i], skus[i]));
			GridView layouts = screen.findViewById(R.id.gridview_phone_case);
			waitForNewAdapter(layouts, null);
			shadowOf(layouts).performItemClick(3);
			Intent next = started(screen, ids[i] == 103 ? ActivityCaseColorStyle.class : ActivityImageUpload.class);
			assertEquals(skus[i], sku(next));
			assertEquals(4, customize(next, "customize_product").getSubimages().size());
			if (ids[i] == 103) {
				assertEquals(59.99, next.getDoubleExtra("selected_canvas_price", 0), 0.001);
			} else {
				assertEquals(colours[i], next.getIntExtra("selected_color", 0));
			}
		}
	}

	@Test
	public void pillowFrontAndBackLayoutsOpenTheColours() throws Exception {
		ActivityChooseGridLayoutTwoScollViews screen = TestSupport.open(ActivityChooseGridLayoutTwoScollViews.class, chosen(101, "TP-S-18"));
		ViewGroup front = screen.findViewById(R.id.linearlayout_choose_shape_1);
		ViewGroup back = screen.findViewById(R.id.linearlayout_choose_shape_2);
		TestSupport.waitFor(() -> back.getChildCount() == 4);
		assertTrue(shown(screen).contains("$34.99"));
		tap(front, "2 photos");
		assertNull(shadowOf(screen).peekNextStartedActivity()); // the back is still to choose
		tap(back, "4 photos");
		Intent next = started(screen, ActivityCaseColorStyle.class);
		assertEquals("TP-S-18", sku(next));
		assertEquals(2, customize(next, "customize_product").getSubimages().size());
		assertEquals(4, customize(next, "customize_product_background").getSubimages().size());
		tap(back, "Solid background");
		assertEquals("", started(screen, ActivityCaseColorStyle.class).getStringExtra("customize_product_background"));
	}

	@Test
	public void aColourAndFinishOpenThePickerWithTheMatchingVariant() throws Exception {
		Intent intent = chosen(57, "PC-GS4-M").putExtra("customize_product", "{\"Id\":\"ID\"}");
		ActivityCaseColorStyle screen = TestSupport.open(ActivityCaseColorStyle.class, intent);
		TestSupport.waitFor(() -> screen.variants != null);
		screen.findViewById(R.id.image_view_icon_case_orange).performClick();
		assertNull(shadowOf(screen).peekNextStartedActivity()); // the finish is still to choose
		tap(screen, "Glossy");
		Intent next = started(screen, ActivityImageUpload.class);
		assertEquals(-224206, next.getIntExtra("selected_color", 0)); // orange
		assertEquals(1, next.getIntExtra("selected_color_type", -1));
		assertEquals("PC-GS4-G", sku(next));
		assertEquals("{\"Id\":\"ID\"}", next.getStringExtra("customize_product"));

		// pillows have no finish to choose; "+" leads to the colour picker
		ActivityCaseColorStyle pillow = TestSupport.open(ActivityCaseColorStyle.class, chosen(101, "TP-S-18").putExtra("customize_product_background", ""));
		TestSupport.waitFor(() -> shown(pillow).contains("$34.99"));
		pillow.findViewById(R.id.image_view_plus_dummy).performClick();
		tap(pillow, "OK");
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		tap(picker.getWindow().getDecorView(), "OK");
		next = started(pillow, ActivityImageUpload.class);
		assertEquals(Color.BLACK, next.getIntExtra("selected_color", 0));
		assertEquals(0, next.getIntExtra("selected_color_type", -1));
		assertEquals("", next.getStringExtra("customize_product_background"));
	}

	@Test
	public void sharedControlsShowHelpOpenTheCartOrHomeAndGoBack() throws Exception {
		ActivityCanvasWrapsGrid screen = TestSupport.open(ActivityCanvasWrapsGrid.class, choose(110));
		TestSupport.waitFor(() -> ((ViewGroup) screen.findViewById(R.id.linearlayout_choose_size)).getChildCount() == 1);
		View help = screen.findViewById(R.id.item_help);
		tap(screen, "Help");
		assertEquals(View.VISIBLE, help.getVisibility());
		assertTrue(TestSupport.texts(help).startsWith(screen.getString(R.string.acrylic_prints_title)));
		tap(help, "OK");
		assertEquals(View.GONE, help.getVisibility());
		tap(screen, "Cart");
		assertEquals(ActivityShoppingCart.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		tap(screen, "Home");
		assertEquals(ActivityFeaturedProducts.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		tap(screen, "10x10 inch");
		Intent next = started(screen, ActivityChooseGridLayout.class);
		shadowOf(screen).receiveResult(next, Activity.RESULT_CANCELED, null); // Back from the next step
		assertFalse(screen.isFinishing());
		tap(screen, "Back");
		assertTrue(screen.isFinishing());
		assertEquals(R.anim.slide_in_left, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());

		// without the variants from the details screen, the screen asks to try again
		ActivityThrowPillowGrid empty = TestSupport.open(ActivityThrowPillowGrid.class, new Intent().putExtra("product", product(101)));
		View tryAgain = empty.findViewById(R.id.dialog_please_try_again);
		TestSupport.waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);
		tap(empty, "OK");
		assertEquals(View.GONE, tryAgain.getVisibility());
	}
}
