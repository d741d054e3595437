/*
 * Robolectric tests that drive ActivityImageUpload, the photo picker, through its source tiles,
 * its phone gallery grid, its selection counter and the activity that "next" starts. setUp starts
 * the host server, saves the country and installs Gallery as the MediaStore provider with six
 * dated rows. tearDown stops the server and resets every PIO setting the tests change, so no test
 * depends on another's leftovers. The helpers fetch product and variant strings through RestClient
 * and open the picker with them as extras. Other helpers render the grid as file names with pick
 * numbers, and read the started intent's photo bundles as sorted text.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import print.io.PIO.PhotoSource;
import print.io.beans.GenericPhoto;
import print.io.beans.PhonePhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.network.RestClient;
import stubserver.ShopServer;

/** The photo picker, the host's photos, the gallery, the limit and "next". */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerJobsTest {

	/** A design with two photo slots, as the layout screens send it. */
	private static final String TWO_SLOTS = "{\"Width\":1000,\"Height\":500,\"Subimages\":[{\"Left\":0,\"Top\":0,\"Right\":500,\"Bottom\":500},"
			+ "{\"Left\":500,\"Top\":0,\"Right\":1000,\"Bottom\":500}]}";

	/**
	 * Started in setUp and stopped in tearDown, so each test gets its own server.
	 */
	private ShopServer shop;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startHost();
		TestSupport.saveCountry("US");
		// The phone gallery: six photos; date taken makes p3 the newest and p0 the oldest.
		Gallery.rows.clear();
		// Sorted descending these give p3 (600), p5 (500), p1 (400), p4 (300), p2 (200), p0 (100),
		// which is the tile order the tests assert.
		long[] taken = { 100, 400, 200, 600, 300, 500 };
		for (int i = 0; i < taken.length; i++)
			Gallery.rows.add(new Object[] { i, "/sdcard/DCIM/p" + i + ".jpg", "Camera", taken[i] });
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	@After
	public void tearDown() {
		shop.stop();
		// Some tests set a source list, host image urls or the disabled flag; resetting them keeps
		// later tests on the default sources with no host photos.
		PIO.setPhotoSources(null);
		PIO.setImageUrls(null);
		PIO.setPassedImageFirstInPhotoSources(false);
		PIO.setPhotosourcesDisabled(false);
	}

	/**
	 * Scans the full US, USD, English product list for the id and returns that product as a
	 * string, the form the "product" extra takes. An unknown id fails the test here rather than
	 * passing a null extra.
	 */
	static String product(int id) throws Exception {
		for (Product product : RestClient.getAllProducts("US", "USD", "en", RuntimeEnvironment.getApplication()))
			if (product.getId() == id)
				return product.toString();
		throw new AssertionError("no product " + id);
	}

	/**
	 * An index past the variant list throws from List.get.
	 */
	static String variant(int id, int index) throws Exception {
		return RestClient.getProductVariants(id, "US", "USD", "en", RuntimeEnvironment.getApplication()).getProductVariants().get(index).toString();
	}

	private static ActivityImageUpload open(Intent extras) {
		return TestSupport.open(ActivityImageUpload.class, extras);
	}

	/** Thick prints with a set of 8, as ActivityThickPrintGrid sends them. */
	private static Intent thickPrints() throws Exception {
		// Product 104 with its first variant and a 600 by 600 design, which the picker shows as a
		// limit of eight ("0/8").
		return new Intent().putExtra("product", product(104)).putExtra("product_variant", variant(104, 0))
				.putExtra("customize_product", "{\"Width\":600,\"Height\":600}");
	}

	private static String counter(Activity picker) {
		return ((TextView) picker.findViewById(R.id.textview_pic_num)).getText().toString();
	}

	/**
	 * Clicks the phone tile, then polls until the grid has an adapter with at least one row, since
	 * the gallery is not listed at the moment of the click.
	 */
	private static GridView phone(ActivityImageUpload picker) throws Exception {
		picker.findViewById(R.id.layout_phone).performClick();
		GridView grid = picker.findViewById(R.id.gridview_product);
		TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		return grid;
	}

	private static void tap(GridView grid, int... positions) {
		// Each tile's view is built and passed with its position as both position and id, so the
		// grid's item listener sees it as a tap. Tapping one position twice picks and then unpicks
		// it.
		for (int position : positions)
			grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** Each tile as its file name, with "#number" when picked. */
	private static String tiles(GridView grid) {
		List<String> tiles = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			String path = ((PhonePhoto) grid.getAdapter().getItem(i)).getImageUrl();
			// A tile shows a number only when it is picked, so an empty text leaves the name bare:
			// e.g. "p1.jpg #2" against "p4.jpg".
			String number = TestSupport.texts(grid.getAdapter().getView(i, null, grid)).trim();
			tiles.add(path.substring(path.lastIndexOf('/') + 1) + (number.isEmpty() ? "" : " #" + number));
		}
		return String.join(", ", tiles);
	}

	/** The screen "next" opened for 48059 and its photos ("photos" or "preselectedPhotos"), file name -> service and number. */
	private static Intent next(Activity picker, Class<?> screen) {
		// Reads the latest activity started for a result, and fails unless it is the given screen
		// with request code 48059.
		IntentForResult next = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		assertEquals(48059, next.requestCode);
		return next.intent;
	}

	private static String photos(Intent next, String key) {
		Bundle photos = next.getBundleExtra(key);
		// A TreeMap sorts by file name, so the text is stable whatever order the bundle keeps:
		// e.g. "{p1.jpg=16#1, p2.jpg=16#0}", the service value then the pick index.
		Map<String, String> out = new TreeMap<>();
		for (String url : photos.keySet()) {
			GenericPhoto photo = photos.getParcelable(url);
			out.put(url.substring(url.lastIndexOf('/') + 1), photo.getService() + "#" + photo.getIndexOfPhoto());
		}
		return out.toString();
	}

	@Test
	public void pickerOpensWithCounterAndTheHostsSources() throws Exception {
		// Four sources in an order unlike the default, to show the tiles follow the host's list.
		PIO.setPhotoSources(Arrays.asList(PhotoSource.FLICKR, PhotoSource.PHONE, PhotoSource.DROPBOX, PhotoSource.INSTAGRAM));
		ActivityImageUpload picker = open(thickPrints());
		assertEquals("0/8 photos selected", counter(picker));
		assertEquals(View.VISIBLE, picker.findViewById(R.id.multiphoto).getVisibility());
		// Four sources: two rows of two, in the host's order.
		assertEquals("Flickr\nPhone\n", TestSupport.texts(picker.findViewById(R.id.dummy_1)));
		assertEquals("Dropbox\nInstagram\n", TestSupport.texts(picker.findViewById(R.id.dummy_2)));
		picker.findViewById(R.id.layout_flickr).performClick();
		GridView grid = picker.findViewById(R.id.gridview_product);
		// Waits for Flickr's 12 photos before checking that the source tiles are hidden.
		TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 12);
		assertEquals(View.GONE, picker.findViewById(R.id.scrollview_select_photos_from).getVisibility());
	}

	@Test
	public void sourceTilesFollowTheHostsList() throws Exception {
		ActivityImageUpload picker = open(thickPrints());
		// With no host list the seven default tiles appear in this order.
		assertEquals("Phone\nInstagram\nFacebook\nDropbox\nPicasa\nFlickr\nPhotobucket\n", TestSupport.texts(picker.findViewById(R.id.scrollview_select_photos_from)));
		// With every PhotoSource value the first row holds three tiles and six names are shown.
		PIO.setPhotoSources(Arrays.asList(PhotoSource.values()));
		picker = open(thickPrints());
		assertEquals(3, ((ViewGroup) picker.findViewById(R.id.dummy_1)).getChildCount());
		assertEquals("Phone\nInstagram\nFacebook\nDropbox\nPicasa\nFlickr\n", TestSupport.texts(picker.findViewById(R.id.scrollview_select_photos_from)));
		PIO.setPhotoSources(Arrays.asList(PhotoSource.PHONE, PhotoSource.FACEBOOK));
		picker = open(thickPrints());
		assertEquals("Phone\nFacebook\n", TestSupport.texts(picker.findViewById(R.id.scrollview_select_photos_from)));
		// Two sources fit in the first row, so the second row is hidden.
		assertEquals(View.GONE, picker.findViewById(R.id.dummy_2).getVisibility());
	}

	@Test
	public void hostPhotosComePickedFirstAndStay() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		String first = new File(dir, "host1.jpg").getPath(), second = new File(dir, "host2.jpg").getPath();
		// The null between the two paths is not counted: the counter starts at 2 of 8.
		PIO.setImageUrls(new String[] { first, null, second });
		PIO.setPassedImageFirstInPhotoSources(true);
		ActivityImageUpload picker = open(thickPrints());
		assertEquals("2/8 photos selected", counter(picker));
		GridView grid = phone(picker);
		// Position 0 is host1, already picked, and it stays picked; position 3 is p5, which takes
		// number 3 after the two host photos. The host photos lead the grid, and the gallery
		// follows newest first.
		tap(grid, 0, 3);
		assertEquals("host1.jpg #1, host2.jpg #2, p3.jpg, p5.jpg #3, p1.jpg, p4.jpg, p2.jpg, p0.jpg", tiles(grid));
		assertEquals("3/8 photos selected", counter(picker));
		picker.onClickNext(null);
		Intent next = next(picker, ActivityStickerBook.class);
		// The host photos go under "preselectedPhotos" with indexes 0 and 1, and the gallery pick
		// goes under "photos" with the next index, 2.
		assertEquals("{host1.jpg=16#0, host2.jpg=16#1}", photos(next, "preselectedPhotos"));
		assertEquals("{p5.jpg=16#2}", photos(next, "photos"));
		// Photo sources off: the picker goes on with the host's photos at once.
		PIO.setPhotosourcesDisabled(true);
		// With sources disabled, opening alone starts the sticker book with the host photos; no
		// tap or "next" is needed.
		picker = open(thickPrints());
		assertEquals("{host1.jpg=16#0, host2.jpg=16#1}", photos(next(picker, ActivityStickerBook.class), "preselectedPhotos"));
	}

	@Test
	public void galleryListsNewestFirstAndTogglesPicks() throws Exception {
		ActivityImageUpload picker = open(thickPrints());
		GridView grid = phone(picker);
		// Tapping 4 picks p2 (#1), 0 picks p3 (#2) and 2 picks p1 (#3); the second tap on 0
		// unpicks p3, and p1 moves down to #2.
		tap(grid, 4, 0, 2, 0);
		assertEquals("p3.jpg, p5.jpg, p1.jpg #2, p4.jpg, p2.jpg #1, p0.jpg", tiles(grid));
		assertEquals("2/8 photos selected", counter(picker));
		picker.onClickNext(null);
		assertEquals("{p1.jpg=16#1, p2.jpg=16#0}", photos(next(picker, ActivityStickerBook.class), "photos"));
	}

	@Test
	public void pickingStopsAtTheLimit() throws Exception {
		// Adds p6 to p9 with dates 60 to 90, all older than p0, so they take positions 6 to 9
		// newest first: p9, p8, p7, p6.
		for (int i = 6; i < 10; i++)
			Gallery.rows.add(new Object[] { i, "/sdcard/DCIM/p" + i + ".jpg", "Camera", 10L * i });
		ActivityImageUpload picker = open(thickPrints());
		GridView grid = phone(picker);
		// Eight picks reach the limit of eight with no toast.
		tap(grid, 0, 1, 2, 3, 4, 5, 6, 7);
		assertNull(ShadowToast.getTextOfLatestToast());
		// The ninth pick, p7, is refused with a toast.
		tap(grid, 8);
		assertEquals("You have already selected the maximum number of photos.", ShadowToast.getTextOfLatestToast());
		assertEquals("8/8 photos selected", counter(picker));
		// Tapping 7 unpicks p8, and tapping 8 then picks p7, so the count ends at 8 again.
		tap(grid, 7, 8);
		assertEquals("8/8 photos selected", counter(picker));
	}

	@Test
	public void limitAndCounterFollowTheProduct() throws Exception {
		// Metal magnets: a count with no maximum, and no stop.
		ActivityImageUpload picker = open(new Intent().putExtra("product", product(107)).putExtra("product_variant", variant(107, 0)));
		// Product 107 shows a bare count with no "/maximum", and a fifth pick is still accepted.
		tap(phone(picker), 0, 1, 2, 3, 4);
		assertEquals("5 photos selected", counter(picker));
		// Coasters: the type sent with them; pillows: front and back slots together ("" = solid back).
		assertEquals("0/4 photos selected", counter(open(new Intent().putExtra("product", product(102)).putExtra("product_coasters_type", 4))));
		Intent pillow = new Intent().putExtra("product", product(101)).putExtra("product_variant", variant(101, 0)).putExtra("customize_product", TWO_SLOTS);
		// Two-slot designs for both front and back give four slots; an empty background string
		// leaves only the front's two.
		assertEquals("0/4 photos selected", counter(open(new Intent(pillow).putExtra("customize_product_background", TWO_SLOTS))));
		assertEquals("0/2 photos selected", counter(open(new Intent(pillow).putExtra("customize_product_background", ""))));
		// From the cart: a coaster of type 1 allows one photo.
		ArrayList<String> designs = new ArrayList<>(Arrays.asList(TWO_SLOTS));
		// Built from a cart item with one two-slot design; the picker shows a limit of one and
		// switches to its single-photo layout.
		picker = open(new Intent().putExtra("cart_item", new CartItem(102, "Coasters", null, null, 1, 24.99, designs, product(102), variant(102, 0), -2, -1, 1)));
		assertEquals("0/1 photos selected", counter(picker));
		assertEquals(View.VISIBLE, picker.findViewById(R.id.singlephoto).getVisibility());
	}

	@Test
	public void nextAsksWhenSlotsAreLeftThenOpensTheDesigner() throws Exception {
		// Product 43 with a two-slot design and a selected color of -2, which the designer must
		// receive unchanged.
		Intent canvas = new Intent().putExtra("product", product(43)).putExtra("product_variant", variant(43, 0)).putExtra("customize_product", TWO_SLOTS)
				.putExtra("selected_color", -2);
		ActivityImageUpload picker = open(canvas);
		// One pick against two slots, so "next" opens the short-of-photos dialog instead of
		// starting a screen.
		tap(phone(picker), 1);
		picker.onClickNext(null);
		View dialog = picker.findViewById(R.id.dialog_less_photos);
		assertEquals("You selected 1 of 2 photos. Continue anyway?\nNo\nContinue with 1\n", TestSupport.texts(dialog));
		// "No" hides the dialog and starts nothing; the second "next" reopens it, and "Yes" goes
		// on.
		picker.onClickNo(null);
		assertEquals(View.GONE, dialog.getVisibility());
		assertNull(shadowOf(picker).getNextStartedActivity());
		picker.onClickNext(null);
		picker.onClickYes(null);
		Intent next = next(picker, ActivityCustomizeProduct.class);
		assertEquals(TWO_SLOTS, next.getStringExtra("customize_product"));
		assertEquals(variant(43, 0), next.getStringExtra("product_variant"));
		assertEquals(-2, next.getIntExtra("selected_color", 0));
		// Position 1 is p5, sent with index 0; no host photos were passed, so the preselected
		// bundle is empty.
		assertEquals("{p5.jpg=16#0}", photos(next, "photos"));
		assertEquals("{}", photos(next, "preselectedPhotos"));
		// An OK result from the designer makes the picker finish with OK as its own result.
		shadowOf(picker).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
	}

	@Test
	public void nextNeedsAPickAndRoutesByProduct() throws Exception {
		ActivityImageUpload picker = open(thickPrints());
		// Without a pick, "next" only shows a toast.
		picker.onClickNext(null);
		assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(picker).getNextStartedActivity());
		// Coasters: type 4 is a sticker book, type 1 a design.
		Intent coasters = new Intent().putExtra("product", product(102)).putExtra("product_variant", variant(102, 0)).putExtra("customize_product", TWO_SLOTS);
		// Type 4 allows four photos, so two picks open the dialog, and "Yes" is needed before the
		// sticker book starts.
		picker = open(new Intent(coasters).putExtra("product_coasters_type", 4));
		tap(phone(picker), 0, 1);
		picker.onClickNext(null);
		picker.onClickYes(null);
		next(picker, ActivityStickerBook.class);
		// Type 1 allows one photo, so a single pick goes straight to the designer with no dialog.
		picker = open(new Intent(coasters).putExtra("product_coasters_type", 1));
		tap(phone(picker), 0);
		picker.onClickNext(null);
		next(picker, ActivityCustomizeProduct.class);
		// Product 121 with one pick shows no dialog and goes to the sticker book.
		picker = open(new Intent().putExtra("product", product(121)).putExtra("product_variant", variant(121, 0)));
		tap(phone(picker), 0);
		picker.onClickNext(null);
		assertFalse(picker.findViewById(R.id.dialog_less_photos).isShown());
		next(picker, ActivityStickerBook.class);
	}

	/** The phone gallery's content provider: rows of _id, _data, bucket_display_name, datetaken. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so setUp can fill it before Robolectric creates the provider instance that
		 * answers queries.
		 */
		static final List<Object[]> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Works on a copy, so sorting never reorders rows. Only a sort order of DATE_TAKEN
			// DESC sorts; any other keeps insertion order.
			List<Object[]> sorted = new ArrayList<>(rows);
			if ((MediaStore.Images.Media.DATE_TAKEN + " DESC").equals(sortOrder))
				sorted.sort((a, b) -> Long.compare((Long) b[3], (Long) a[3]));
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only these three columns are answered, and date taken is used just for sorting. A
			// projection column outside this list gives index -1 and throws when the row is read.
			List<String> columns = Arrays.asList(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			for (Object[] row : sorted) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = row[columns.indexOf(projection[i])];
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes change nothing: insert returns null, and delete and update report zero rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
