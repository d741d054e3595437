package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import print.io.beans.CallbackInfo;
import stubserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private ShopServer shop;

	@Before
	public void setUp() throws Exception {
		shop = TestSupport.startHost();
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	private static final PIOCallback NO_CALLBACK = new PIOCallback() {

		@Override
		public void onCartChange(int itemCount) {
		}

		@Override
		public void onOrderComplete(CallbackInfo info) {
		}
	};

	@Test
	public void startOpensFeaturedProductsFromTheServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PIO.start(app, NO_CALLBACK);
		assertEquals(NO_CALLBACK, PIO.getPioCallback());
		final PIOActivity launcher = Robolectric.buildActivity(PIOActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TestSupport.waitFor(() -> launcher.isFinishing());
		final ActivityFeaturedProducts featured = TestSupport.openNext(launcher, ActivityFeaturedProducts.class);
		final ListView list = featured.findViewById(R.id.listview_product);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		String shown = TestSupport.texts(featured.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Canvas Wraps"));
	}

	@Test
	public void startChecksTheHostSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PIO.setRecipeID("");
		assertStartFails(app, "recipe id");
		PIO.setRecipeID("test-recipe");
		PIO.setCountryCode("USA");
		assertStartFails(app, "2 letters");
		PIO.setCountryCode("US");
		PIO.setPhotosourcesDisabled(true);
		PIO.setImageUrls(null);
		assertStartFails(app, "No images");
		PIO.setPhotosourcesDisabled(false);
	}

	private static void assertStartFails(Application app, String message) {
		try {
			PIO.start(app, NO_CALLBACK);
			fail("start should refuse: " + message);
		} catch (PIOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
