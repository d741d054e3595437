package print.io;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.network.RestClient;

import unnamed.AppUtils;
import unnamed.DebugLog;

/**
 * The SDK's launcher, opened by PIO.start. It shows the splash when the host enabled it, makes
 * sure a country and a currency are saved (every side-menu screen reads both on resume), then
 * opens the screen that the host asked for.
 */
public class PIOActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is chosen before super.onCreate, which creates the window with it.
		if (PIO.isHideStatusBar())
			setTheme(R.style.ThemePrintIONoStatusBar);
		else
			setTheme(R.style.ThemePrintIO);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pio_splash);
		// With the splash disabled only its text is hidden; the launcher still waits for the
		// country and currency look-ups.
		if (!PIO.isSplashScreenEnabled()) {
			findViewById(R.id.textview_splash).setVisibility(View.GONE);
		}
		// Uptime does not jump with wall-clock changes, so it measures how long the look-ups took.
		final long start = SystemClock.uptimeMillis();
		new Thread(new Runnable() {

			@Override
			public void run() {
				saveCountryAndCurrency();
				// The splash shows for at least its timeout, and look-ups that ran longer open the
				// next screen at once. Example: a 3000 ms timeout with 1200 ms of look-ups waits
				// 1800 ms; 4000 ms of look-ups give -1000, which is clamped to 0.
				long wait = PIO.isSplashScreenEnabled() ? PIO.getSplashScreenTimeout() - (SystemClock.uptimeMillis() - start) : 0;
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

					@Override
					public void run() {
						// The user may leave during the wait, and a finishing launcher opens
						// nothing.
						if (!isFinishing()) {
							openFirstScreen();
						}
					}
				}, Math.max(0, wait));
			}
		}).start();
	}

	private void openFirstScreen() {
		// Screen id 1 takes precedence over a preset product.
		if (PIO.getScreenIdFromApp() == 1) {
			startActivity(new Intent(this, ActivityShoppingCart.class));
		} else if (PIO.getProductIdFromApp() != -1) {
			startAppropriateActivity(this);
		} else {
			startActivity(new Intent(this, ActivityFeaturedProducts.class));
		}
		// The launcher finishes itself, so back from the first screen returns to the host.
		finish();
	}

	/**
	 * On first use, the country is the host's country code or else the one the user-info look-up
	 * gives; the currency is the host's currency code or else that country's own.
	 */
	private void saveCountryAndCurrency() {
		SharedPreferences preferences = AppUtils.getPreferences(this);
		Country country = Country.fromJsonString(preferences.getString("country", ""));
		Currency currency = Currency.fromJsonString(preferences.getString("currency", ""));
		// Saved values are kept unless the host set a country or currency code; host codes
		// override them on every start.
		if (country != null && currency != null && PIO.getCountryCode() == null && PIO.getCurrencyCode() == null) {
			return;
		}
		try {
			String language = preferences.getString("language", java.util.Locale.getDefault().getLanguage());
			String countryCode = PIO.getCountryCode();
			if (countryCode == null) {
				if (country != null) {
					countryCode = country.getCode();
				} else {
					// The user-info look-up runs only when nothing is saved and the host gave no
					// country.
					JSONObject userInfo = RestClient.getUserInfo(this, language);
					countryCode = userInfo.optString("CountryCode");
				}
			}
			// Codes are matched case-insensitively. An unknown or empty code keeps the saved
			// country, and when none is saved, nothing is stored.
			for (Country c : RestClient.getAllCountires(this, language)) {
				if (c.getCode().equalsIgnoreCase(countryCode)) {
					country = c;
					break;
				}
			}
			if (country == null) {
				return;
			}
			// A host country code resets the currency to that country's own, unless a host
			// currency code replaces it just below.
			if (currency == null || PIO.getCountryCode() != null) {
				currency = country.getCurrency();
			}
			if (PIO.getCurrencyCode() != null) {
				ArrayList<Currency> currencies = RestClient.getAllCurrencies(this, language);
				// There is no break, so the last match wins; with no match the currency found
				// above is kept.
				for (Currency c : currencies) {
					if (c.getCode().equalsIgnoreCase(PIO.getCurrencyCode())) {
						currency = c;
					}
				}
			}
			// commit blocks until written, so the values are stored before the first screen opens.
			preferences.edit().putString("country", country.toString()).putString("currency", currency.toString()).commit();
		} catch (Exception e) {
			// On any failure, network included, nothing is saved, but the first screen still
			// opens.
			DebugLog.log("Country and currency could not be loaded: " + e);
		}
	}

	/**
	 * Opens the screen of the product that the host preset. Each of these screens fills the
	 * product's extras itself through putProductFromApp; products without an option screen of
	 * their own, or a host that asks for the details first, get the product details screen.
	 */
	public static void startAppropriateActivity(Activity activity) {
		int id = PIO.getProductIdFromApp();
		Class<?> screen;
		// The details flag wins over every per-product screen.
		if (PIO.isGoToProductDetails()) {
			screen = ActivityProductDetails.class;
		} else if (id == 57 || id == 58 || id == PublicConstants.ProductIds.FLEECE_BLANKETS || id == PublicConstants.ProductIds.WOVEN_BLANKETS) {
			screen = ActivityPhoneCaseGrid.class;
		} else if (id == PublicConstants.ProductIds.THICK_PRINTS || id == PublicConstants.ProductIds.MAGNETGRAM) {
			screen = ActivityThickPrintGrid.class;
		} else if (id == PublicConstants.ProductIds.ACRYLIC_PRINTS || id == 42 || id == 43 || id == 41 || id == PublicConstants.ProductIds.WOOD_PRINTS) {
			screen = ActivityCanvasWrapsGrid.class;
		} else if (id == PublicConstants.ProductIds.SHOWER_CURTAINS || id == 62 || id == PublicConstants.ProductIds.BEACH_BAGS) {
			screen = ActivityChooseGridLayout.class;
		} else if (id == PublicConstants.ProductIds.THROW_PILLOWS) {
			screen = ActivityThrowPillowGrid.class;
		} else if (id == 47) {
			screen = ActivityAcrylicBlocksGrid.class;
		} else if (id == 121) {
			screen = ActivityStepsListView.class;
		} else {
			screen = ActivityProductDetails.class;
		}
		activity.startActivity(new Intent(activity, screen));
	}
}
