/*
 * Runs the SDK under Robolectric with native graphics. PIO is pointed at a local shop server, and
 * PIOActivity is built from the intent that PIO.start leaves on the application. idle() is then
 * repeated until the launcher starts its first screen and that screen's product list has rows.
 * Finally the screen is laid out at 480 by 800 so that texts() and draw work on real bounds, and
 * finally stops the server even when a step throws.
 */
package hostapp;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import print.io.PIO;
import print.io.PIOActivity;
import print.io.PIOCallback;
import print.io.R;
import print.io.beans.CallbackInfo;
import stubserver.ShopServer;

/**
 * A short example host app: it starts the stand-in server, sets PIO's settings, calls PIO.start,
 * runs the main looper until the first screen shows, prints that screen's class and visible texts
 * and writes a screenshot to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostAppExample {

	@Test
	public void run() throws Exception {
		// Port 0 lets the server take a free port, and baseUrl carries it into setApiUrl.
		ShopServer shop = ShopServer.start(0);
		try {
			PIO.setRecipeID("example-recipe");
			PIO.setApiUrl(shop.baseUrl());
			PIO.setCountryCode("US");
			PIO.setCurrencyCode("USD");
			PIO.setPhotoSources(Arrays.asList(PIO.PhotoSource.PHONE, PIO.PhotoSource.INSTAGRAM, PIO.PhotoSource.FLICKR));
			PIO.setDefaultSideMenuButtonsTop();
			PIO.setDefaultSideMenuInfoButtons();
			Application app = RuntimeEnvironment.getApplication();
			PIO.start(app, new PIOCallback() {

				@Override
				public void onCartChange(int itemCount) {
					System.out.println("host: cart has " + itemCount + " items");
				}

				@Override
				public void onOrderComplete(CallbackInfo info) {
					System.out.println("host: order complete " + info);
				}
			});
			// PIO.start only records a started intent on the application's shadow, so the activity
			// is built and taken through its lifecycle here.
			Activity launcher = Robolectric.buildActivity(PIOActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
			Intent first = null;
			// Up to 500 rounds of about 20 ms sleep plus 20 ms of looper time. If nothing is
			// started, first stays null and the build that follows throws NullPointerException.
			for (int i = 0; i < 500 && first == null; i++) {
				idle();
				first = shadowOf(launcher).getNextStartedActivity();
			}
			Activity screen = Robolectric.buildActivity(Class.forName(first.getComponent().getClassName()).asSubclass(Activity.class), first).setup().get();
			ListView list = screen.findViewById(R.id.listview_product);
			// A screen without listview_product skips this wait, because list is null.
			for (int i = 0; i < 500 && list != null && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
				idle();
			}
			View root = screen.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			System.out.println("first screen: " + screen.getClass().getName());
			System.out.println("texts:\n" + texts(root));
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File out = new File("target/first-screen.png");
			try (FileOutputStream stream = new FileOutputStream(out)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			System.out.println("screenshot: " + out.getAbsolutePath());
		} finally {
			shop.stop();
		}
	}

	private static void idle() throws InterruptedException {
		Thread.sleep(20);
		// The sleep gives background threads time to run. idleFor moves the paused looper clock
		// on, so delayed posts such as the splash timeout fire.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	/**
	 * Walks the tree depth-first. A view that is not VISIBLE hides its whole subtree. For example,
	 * a visible group holding TextViews "A" and "" gives "  A\n".
	 */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		String out = view instanceof TextView && ((TextView) view).getText().length() > 0 ? "  " + ((TextView) view).getText() + "\n" : "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out += texts(((ViewGroup) view).getChildAt(i));
			}
		}
		return out;
	}
}
