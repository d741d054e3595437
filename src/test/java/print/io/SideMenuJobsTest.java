package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.facebook.Session;

import print.io.social.Instagram;
import stubserver.ShopServer;
import unnamed.PhotobucketAuth;

@RunWith(RobolectricTestRunner.class)
public class SideMenuJobsTest {

	private ShopServer shop;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startHost();
		TestSupport.saveCountry("US");
		ActivitySideMenu.allProducts = null;
		ActivitySideMenu.productList = null;
		PIO.setSideMenuEnabled(true);
	}

	@After
	public void tearDown() {
		PIO.setSideMenuEnabled(false);
		PIO.setPhotoSources(null);
		PIO.setFacebookPageUrl(null);
		PIO.setGooglePlayRateUrl(null);
		Session.setActiveSession(null);
		shop.stop();
	}

	private static ActivityFeaturedProducts openFeatured() throws Exception {
		final ActivityFeaturedProducts featured = TestSupport.open(ActivityFeaturedProducts.class, new Intent());
		final ListView list = featured.findViewById(R.id.listview_product);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return featured;
	}

	private static String menuTexts(ActivitySideMenu screen) {
		return TestSupport.texts(screen.getSlidingMenu().getMenuFrame());
	}

	/** Taps the menu entry that shows the text, as the user does. */
	private static void tapMenu(ActivitySideMenu screen, String text) {
		View view = find(screen.getSlidingMenu().getMenuFrame(), text);
		assertNotNull("no menu entry " + text, view);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String overlayText(ActivitySideMenu screen) {
		View overlay = screen.findViewById(R.id.item_information);
		return overlay.getVisibility() == View.VISIBLE ? ((TextView) overlay.findViewById(R.id.textview_help)).getText().toString() : "";
	}

	@Test
	public void menuButtonOpensTheDrawerWithItsButtonsAndOptions() throws Exception {
		ActivityFeaturedProducts featured = openFeatured();
		assertEquals("", menuTexts(featured));
		featured.findViewById(R.id.layout_menu_back).performClick();
		assertTrue(featured.getSlidingMenu().isMenuShowing());
		String menu = menuTexts(featured);
		for (String entry : new String[] { "Featured products", "Products", "Help", "Cart", "0", "Country", "Currency", "$", "Pricing chart",
				"Share this app", "Like us on Facebook", "Rate this app", "About", "How it works", "Past orders" }) {
			assertTrue(entry + " in " + menu, Arrays.asList(menu.split("\n")).contains(entry));
		}
		featured.findViewById(R.id.layout_menu_back).performClick();
		assertFalse(featured.getSlidingMenu().isMenuShowing());

		// With the menu switched off the same tap does nothing.
		PIO.setSideMenuEnabled(false);
		ActivityAllProducts all = TestSupport.open(ActivityAllProducts.class, new Intent());
		assertFalse(all.findViewById(R.id.layout_menu_back).performClick());
		assertFalse(all.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void menuSearchFiltersProductsAndOpensTheOneTapped() throws Exception {
		openFeatured();
		final ActivityAllProducts all = TestSupport.open(ActivityAllProducts.class, new Intent());
		all.findViewById(R.id.layout_menu_back).performClick();
		((EditText) all.getSlidingMenu().getMenuFrame().findViewById(R.id.edittext_search)).setText("cases");
		final ListView results = all.findViewById(R.id.list_view_side_menu);
		TestSupport.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, all.findViewById(R.id.layout_for_listview).getVisibility());
		assertEquals("Tablet Cases", ((print.io.beans.Product) results.getAdapter().getItem(1)).getName());
		shadowOf(results).performItemClick(1);
		Intent details = shadowOf(all).getNextStartedActivity();
		assertEquals(ActivityProductDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("Tablet Cases", new JSONObject(details.getStringExtra("product")).getString("Name"));

		// A name that matches nothing empties the list; clearing the text brings the menu back.
		((EditText) all.findViewById(R.id.edittext_search1)).setText("xyz");
		TestSupport.waitFor(() -> results.getAdapter().getCount() == 0);
		all.onClickClearText(null);
		assertEquals(View.VISIBLE, all.findViewById(R.id.scroll_view_side_menu).getVisibility());
		assertEquals(View.GONE, all.findViewById(R.id.layout_for_listview).getVisibility());
	}

	@Test
	public void topButtonsOpenTheirScreens() throws Exception {
		ActivityFeaturedProducts featured = openFeatured();
		ActivityAllProducts all = TestSupport.open(ActivityAllProducts.class, new Intent());
		all.findViewById(R.id.layout_menu_back).performClick();
		tapMenu(all, "Featured products");
		Intent next = shadowOf(all).getNextStartedActivity();
		assertEquals(ActivityFeaturedProducts.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
		assertFalse(all.getSlidingMenu().isMenuShowing());

		featured.findViewById(R.id.layout_menu_back).performClick();
		tapMenu(featured, "Featured products");
		assertNull(shadowOf(featured).getNextStartedActivity());
		featured.findViewById(R.id.layout_menu_back).performClick();
		tapMenu(featured, "Products");
		assertEquals(ActivityAllProducts.class.getName(), shadowOf(featured).getNextStartedActivity().getComponent().getClassName());
		tapMenu(featured, "Cart");
		assertEquals(ActivityShoppingCart.class.getName(), shadowOf(featured).getNextStartedActivity().getComponent().getClassName());
		tapMenu(featured, "Help");
		ActivityHelp help = TestSupport.openNext(featured, ActivityHelp.class);
		assertTrue(TestSupport.texts(help.getWindow().getDecorView()).contains("Choose a product from the list"));

		// The screen's own help button plays the help video.
		featured.onClickHelp(null);
		ShadowActivity.IntentForResult video = shadowOf(featured).getNextStartedActivityForResult();
		assertEquals(ActivityAnimatedHelp.class.getName(), video.intent.getComponent().getClassName());
		assertEquals("android.resource://print.io/" + R.raw.help_first, video.intent.getStringExtra("video_to_play"));
		assertEquals(56797, video.requestCode);
	}

	@Test
	public void languageAndInfoButtonsShowTheirPages() throws Exception {
		PIO.setFacebookPageUrl("https://example.com/our-page");
		PIO.setGooglePlayRateUrl("market://details?id=com.example.host");
		ActivityFeaturedProducts featured = openFeatured();
		featured.findViewById(R.id.layout_menu_back).performClick();

		tapMenu(featured, "Language");
		assertEquals("Coming soon", overlayText(featured));
		tapMenu(featured, "OK");
		assertEquals("", overlayText(featured));
		tapMenu(featured, "Past orders");
		assertTrue(overlayText(featured).startsWith("For help with a past order"));
		tapMenu(featured, "OK");
		tapMenu(featured, "Pricing chart");
		assertEquals("Coming soon", overlayText(featured));
		tapMenu(featured, "OK");

		tapMenu(featured, "About");
		ActivityAbout about = TestSupport.openNext(featured, ActivityAbout.class);
		assertTrue(TestSupport.texts(about.getWindow().getDecorView()).contains("This shop turns your photos into printed products"));
		tapMenu(featured, "How it works");
		assertEquals(ActivityHowItWorks.class.getName(), shadowOf(featured).getNextStartedActivity().getComponent().getClassName());

		tapMenu(featured, "Share this app");
		Intent chooser = shadowOf(featured).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(featured.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
		tapMenu(featured, "Like us on Facebook");
		Intent like = shadowOf(featured).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, like.getAction());
		assertEquals("https://example.com/our-page", like.getDataString());
		tapMenu(featured, "Rate this app");
		assertEquals("market://details?id=com.example.host", shadowOf(featured).getNextStartedActivity().getDataString());
	}

	@Test
	public void photoSourceButtonsLogInAndOut() throws Exception {
		PIO.setPhotoSources(Arrays.asList(PIO.PhotoSource.PHONE, PIO.PhotoSource.INSTAGRAM, PIO.PhotoSource.FACEBOOK, PIO.PhotoSource.FLICKR,
				PIO.PhotoSource.PICASA, PIO.PhotoSource.DROPBOX, PIO.PhotoSource.PHOTOBUCKET));
		final ActivityFeaturedProducts featured = openFeatured();
		for (int row : new int[] { R.id.layout_row_1, R.id.layout_row_2, R.id.layout_row_3 }) {
			assertEquals(View.VISIBLE, featured.findViewById(row).getVisibility());
		}
		String[] messages = { "Instagram", null, "Flickr", "Picasa", "Dropbox", "Photobucket" };
		int[] ids = { R.id.layout_instagram, R.id.layout_facebook, R.id.layout_flickr, R.id.layout_picasa, R.id.layout_dropbox,
				R.id.layout_photobucket };
		for (int i = 0; i < ids.length; i++) {
			final TextView button = featured.findViewById(ids[i]);
			assertEquals("Log in", button.getText().toString());
			button.performClick();
			TestSupport.waitFor(() -> button.getText().toString().equals("Log out"));
			if (messages[i] != null) {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals("You are logged in to " + messages[i] + ".", shadowOf(dialog).getMessage().toString());
				dialog.dismiss();
			}
		}
		assertNotNull(Instagram.getAccessToken(featured));
		assertTrue(Session.getActiveSession().isOpened());

		// The next screen labels its buttons from the kept tokens; there the user logs out.
		ActivityAllProducts all = TestSupport.open(ActivityAllProducts.class, new Intent());
		for (int id : ids) {
			final TextView button = all.findViewById(id);
			TestSupport.waitFor(() -> button.getText().toString().equals("Log out"));
			button.performClick();
			TestSupport.waitFor(() -> button.getText().toString().equals("Log in"));
		}
		assertNull(Instagram.getAccessToken(all));
		assertNull(PhotobucketAuth.getAccessToken(all));
		assertNull(Session.getActiveSession());
	}

	@Test
	public void photoSourceButtonsFollowTheHostList() throws Exception {
		PIO.setPhotoSources(Arrays.asList(PIO.PhotoSource.PHONE, PIO.PhotoSource.DROPBOX));
		Activity featured = openFeatured();
		assertEquals(View.VISIBLE, featured.findViewById(R.id.layout_row_1).getVisibility());
		assertEquals(View.GONE, featured.findViewById(R.id.layout_row_2).getVisibility());
		assertNotNull(featured.findViewById(R.id.layout_dropbox));
		assertNull(featured.findViewById(R.id.layout_instagram));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login),
				((TextView) featured.findViewById(R.id.layout_dropbox)).getText().toString());
	}
}
