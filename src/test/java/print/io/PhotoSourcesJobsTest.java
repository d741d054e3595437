/*
 * Robolectric tests that open the picker for thick prints (product 104, second variant, a limit of
 * sixteen) and pick through each online photo service against the host server. Each test clicks a
 * service tile and waits for a given adapter class and count in the shared grid. It then taps
 * tiles and walks back with onBackPressed, and checks what "next" sends to the sticker book as a
 * map of path to service value. Some tests also check sign-in results: tokens, re-sign-in after
 * refused tokens, and the retry dialog. setUp clears any active Facebook session, and tearDown
 * resets the Photobucket settings one test sets.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.facebook.Session;

import print.io.beans.GenericPhoto;
import print.io.social.Flickr;
import print.io.social.Instagram;
import stubserver.ShopServer;
import unnamed.AppUtils;
import unnamed.DropboxAdapter;
import unnamed.FacebookAlbumAdapter;
import unnamed.FacebookFriendAdapter;
import unnamed.FacebookPhotoAdapter;
import unnamed.FlickrPhotoAdapter;
import unnamed.PhotobucketAlbumAdapter;
import unnamed.PhotobucketAuth;
import unnamed.PhotobucketPhotoAdapter;
import unnamed.PicasaAlbumAdapter;
import unnamed.PicasaAuth;
import unnamed.PicasaPhotoAdapter;

/** Picking from each photo service through its class and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSourcesJobsTest {

	private ShopServer shop;
	private ActivityImageUpload picker;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startHost();
		TestSupport.saveCountry("US");
		// Clearing the session makes each test's Facebook sign-in start from none.
		Session.setActiveSession(null);
		// Thick prints, set of 16, as ActivityThickPrintGrid sends them.
		picker = TestSupport.open(ActivityImageUpload.class, new Intent().putExtra("product", PhotoPickerJobsTest.product(104))
				.putExtra("product_variant", PhotoPickerJobsTest.variant(104, 1)).putExtra("customize_product", "{\"Width\":600,\"Height\":600}"));
		// Every source loads into this one grid, changing its adapter as it moves between albums,
		// friends and photos.
		grid = picker.findViewById(R.id.gridview_product);
	}

	@After
	public void tearDown() {
		shop.stop();
		// Set by the refused-token test; cleared so other tests sign in to Photobucket afresh.
		PIO.setPhotobucketAccessToken(null);
		PIO.setPhotobucketUsername(null);
	}

	private void source(int id) {
		picker.findViewById(id).performClick();
	}

	private void await(final Class<?> adapter, final int count) throws Exception {
		// Checks the adapter class as well as the count, since the count alone could match the
		// adapter shown before the grid changed.
		TestSupport.waitFor(() -> adapter.isInstance(grid.getAdapter()) && grid.getAdapter().getCount() == count);
	}

	private void tap(int... positions) {
		for (int position : positions)
			grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** The label of a tile: a folder, album or friend name, or the number of a picked photo. */
	private String tile(int position) {
		return TestSupport.texts(grid.getAdapter().getView(position, null, grid)).trim();
	}

	/** "Next": the photos handed to the sticker book, address -> service. */
	private Map<String, Integer> next() {
		picker.onClickNext(null);
		Intent next = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(ActivityStickerBook.class.getName(), next.getComponent().getClassName());
		Bundle photos = next.getBundleExtra("photos");
		Map<String, Integer> services = new TreeMap<>();
		for (String key : photos.keySet())
			services.put(key.substring(key.indexOf("/", 8)), ((GenericPhoto) photos.getParcelable(key)).getService());
		return services;
	}

	@Test
	public void instagramSignsInAndLoadsEveryPage() throws Exception {
		source(R.id.layout_instagram);
		// 24 photos over three pages; the source tiles go once the last page is in.
		TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 24
				&& picker.findViewById(R.id.scrollview_select_photos_from).getVisibility() == View.GONE);
		assertTrue(Instagram.getAccessToken(picker).startsWith("instagram-token-"));
		// Picks the first and last of the 24, on the first and third pages.
		tap(0, 23);
		assertEquals("2/16 photos selected", ((TextView) picker.findViewById(R.id.textview_pic_num)).getText().toString());
		assertEquals("{/photos/instagram0/red-640x640.png=17, /photos/instagram23/gray-640x640.png=17}", next().toString());
	}

	@Test
	public void facebookOpensOwnAlbumsFriendsAndTheirAlbums() throws Exception {
		source(R.id.layout_facebook);
		await(FacebookAlbumAdapter.class, 3);
		// The user's own album list begins with a "Friends" tile.
		assertEquals("Friends|Holidays of Test User|Family of Test User", tile(0) + "|" + tile(1) + "|" + tile(2));
		tap(1);
		await(FacebookPhotoAdapter.class, 5);
		// Picks the third photo in "Holidays", returns to the albums and opens "Friends".
		tap(2);
		picker.onBackPressed();
		tap(0);
		await(FacebookFriendAdapter.class, 2);
		// The search bar filters the friends by name.
		((TextView) picker.findViewById(R.id.edittext_search1)).setText("bob");
		await(FacebookFriendAdapter.class, 1);
		tap(0);
		await(FacebookAlbumAdapter.class, 3);
		// A friend's album list begins with a "Back" tile instead of "Friends".
		assertEquals("Back|Holidays of Bob Example", tile(0) + "|" + tile(1));
		tap(1);
		await(FacebookPhotoAdapter.class, 5);
		tap(1);
		// The new pick shows number 2, after the photo picked in the user's own album.
		assertEquals("2", tile(1));
		// Back walks up: the friend's albums, the friends, the own albums.
		picker.onBackPressed();
		picker.onBackPressed();
		assertTrue(grid.getAdapter() instanceof FacebookFriendAdapter);
		picker.onBackPressed();
		assertEquals("Friends", tile(0));
		assertEquals("{/photos/facebook10011/orange-1000x1000.png=18, /photos/facebook10210/blue-1200x1600.png=18}", next().toString());
	}

	@Test
	public void dropboxBrowsesFoldersAndBackUp() throws Exception {
		source(R.id.layout_dropbox);
		await(DropboxAdapter.class, 3);
		// The root has no back cell: its first photo is picked, the notes file is left out.
		assertEquals("|Holidays|", tile(0) + "|" + tile(1) + "|" + tile(2));
		tap(0);
		// A photo tap at the root picks the photo and does not leave the picker.
		assertFalse(picker.isFinishing());
		assertEquals("1", tile(0));
		tap(1);
		await(DropboxAdapter.class, 4);
		assertEquals("Back|Beach", tile(0) + "|" + tile(1));
		tap(1);
		await(DropboxAdapter.class, 3);
		// Picks the third tile in Beach. Back returns to Holidays (four tiles), and its "Back"
		// tile returns to the root.
		tap(2);
		picker.onBackPressed();
		await(DropboxAdapter.class, 4);
		tap(0);
		await(DropboxAdapter.class, 3);
		assertEquals("1|Holidays", tile(0) + "|" + tile(1));
		assertEquals("{/dropbox/1/files/auto/Holidays/Beach/teal-5.png=21, /dropbox/1/files/auto/green-1.png=21}", next().toString());
		// With the browser at the root, back finishes the picker.
		picker.onBackPressed();
		assertTrue(picker.isFinishing());
	}

	@Test
	public void picasaSignsInAndOpensAnAlbum() throws Exception {
		source(R.id.layout_picasa);
		await(PicasaAlbumAdapter.class, 3);
		// An album tile may show several lines; the first is its name.
		assertEquals("Picasa album 2", tile(1).split("\n")[0]);
		tap(1);
		await(PicasaPhotoAdapter.class, 6);
		tap(1, 3);
		picker.onBackPressed();
		assertTrue(grid.getAdapter() instanceof PicasaAlbumAdapter);
		assertEquals("{/photos/picasa10/blue-1200x1600.png=20, /photos/picasa12/purple-800x600.png=20}", next().toString());
	}

	@Test
	public void flickrSignsInAndListsPhotos() throws Exception {
		source(R.id.layout_flickr);
		await(FlickrPhotoAdapter.class, 12);
		// The two taps on 4 pick and unpick it, so 5 becomes pick number 1.
		tap(4, 4, 5);
		assertEquals("1", tile(5));
		assertEquals("{/photos/flickr5/teal-1200x1600.png=19}", next().toString());
	}

	@Test
	public void photobucketPagesThirtyAtATime() throws Exception {
		source(R.id.layout_photobucket);
		await(PhotobucketAlbumAdapter.class, 2);
		tap(0);
		await(PhotobucketPhotoAdapter.class, 31);
		// Takes the grid's own scroll listener by reflection, so paging can be driven by calling
		// onScroll directly.
		OnScrollListener scroll = ReflectionHelpers.getField(grid, "mOnScrollListener");
		// First visible 20 and 11 visible reach item 30, the last of 31, so the next page of 30
		// loads and the total becomes 61.
		scroll.onScroll(grid, 20, 11, 31);
		await(PhotobucketPhotoAdapter.class, 61);
		scroll.onScroll(grid, 50, 11, 61);
		// The third page brings 15 more, for 76.
		await(PhotobucketPhotoAdapter.class, 76);
		// The page after the last one is empty and ends the paging.
		scroll.onScroll(grid, 65, 11, 76);
		TestSupport.waitFor(() -> !(Boolean) ReflectionHelpers.getField(picker, "photobucketHasMore"));
		// Once paging has ended, a scroll at the end starts no further load.
		scroll.onScroll(grid, 65, 11, 76);
		assertFalse(ReflectionHelpers.getField(picker, "photobucketLoading"));
		tap(75);
		assertEquals("{/photos/photobucket74/blue-1000x1000.png=22}", next().toString());
	}

	@Test
	public void refusedTokensSignInAgainAndAFailedSignInAsksToRetry() throws Exception {
		// Old tokens are stored for Instagram, Picasa and Photobucket, so each sign-in starts with
		// a token the server refuses.
		AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("instagram_access_token", "old")
				.putString("picasa_access_token", "old").commit();
		PIO.setPhotobucketUsername("testuser");
		PIO.setPhotobucketAccessToken("old");
		source(R.id.layout_instagram);
		TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 24);
		// The token changed, so the refused one was replaced by a new sign-in.
		assertNotEquals("old", Instagram.getAccessToken(picker));
		// Picasa answers "Token invalid": the token is cleared and sign-in runs again.
		source(R.id.layout_picasa);
		await(PicasaAlbumAdapter.class, 3);
		assertNotEquals("old", PicasaAuth.getAccessToken(picker));
		// Photobucket answers 401: sign-in, then the albums load.
		source(R.id.layout_photobucket);
		await(PhotobucketAlbumAdapter.class, 2);
		assertNotEquals("old", PhotobucketAuth.getAccessToken(picker));
		// Appending "/gone" changes where Flickr requests are sent; the test expects the retry
		// dialog to appear.
		Flickr.baseUrl = Flickr.baseUrl + "/gone";
		source(R.id.layout_flickr);
		TestSupport.waitFor(() -> picker.findViewById(R.id.dialog_please_try_again).getVisibility() == View.VISIBLE);
	}
}
