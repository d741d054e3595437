package print.io;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import print.io.social.Dropbox;
import print.io.social.Flickr;
import print.io.social.Instagram;
import print.io.beans.Country;
import print.io.beans.DropboxItem;
import print.io.network.RestClient;
import stubserver.ShopServer;
import unnamed.AppUtils;
import unnamed.PicasaAuth;

/**
 * What the tests share: the stand-in server with every outside address pointed at it, the host's
 * settings, and waiting for background work while the main looper runs.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** The address of a stopped stand-in server on 127.0.0.1: every request to it fails. */
	public static String closedApi() throws Exception {
		ShopServer gone = ShopServer.start(0);
		gone.stop();
		return gone.baseUrl();
	}

	/** Starts the stand-in server on 127.0.0.1 and sets PIO as a host app would. */
	public static ShopServer startHost() throws Exception {
		ShopServer shop = ShopServer.start(0);
		String base = shop.baseUrl();
		PIO.setRecipeID("test-recipe");
		PIO.setApiUrl(base);
		PIO.setPhotobucketBaseApiUrl(base + "/photobucket");
		Instagram.baseUrl = base + "/instagram";
		Flickr.baseUrl = base + "/flickr/services";
		Dropbox.baseUrl = base + "/dropbox/1";
		DropboxItem.contentUrl = base + "/dropbox/1/";
		PicasaAuth.baseUrl = base + "/picasa/data";
		com.facebook.Request.graphUrl = base + "/facebook";
		PIO.setCountryCode("US");
		PIO.setCurrencyCode("USD");
		PIO.setDefaultSideMenuButtonsTop();
		PIO.setDefaultSideMenuInfoButtons();
		AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		return shop;
	}

	/**
	 * Saves the country and currency preferences as the launcher does, so that a screen can be
	 * opened directly with the extras its caller gives.
	 */
	public static void saveCountry(String countryCode) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (Country country : RestClient.getAllCountires(context, "en")) {
			if (country.getCode().equalsIgnoreCase(countryCode)) {
				AppUtils.getPreferences(context).edit().putString("country", country.toString())
						.putString("currency", country.getCurrency().toString()).commit();
				return;
			}
		}
		throw new AssertionError("no country " + countryCode);
	}

	/** Opens a screen with the given intent, through its whole start-up. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
	}

	/** Opens the screen that the given activity started last, as the system would. */
	public static <T extends Activity> T openNext(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
		}
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Every visible text on a screen, in layout order. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
