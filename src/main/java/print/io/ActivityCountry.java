/*
 * Lets the user pick a shipping country from a list loaded from the server and sorted by name,
 * then applies that choice. onCreate starts a worker thread that fetches the countries and the
 * user info, works out the current country and currency, and posts the outcome to loadHandler.
 * loadHandler fills the list and shows either a shipping-to confirmation or the retry panel. A
 * chosen country reaches updateCountryInfo either directly or after its change notice is
 * confirmed. updateCountryInfo stores the choice, drops cached product lists and, when the cart
 * has items, refreshes prices on another thread before resultHandler opens the next screen and
 * finishes.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.network.RestClient;

import unnamed.CountryAdapter;
import unnamed.DebugLog;
import unnamed.LoadingDialog;

public class ActivityCountry extends ActivitySideMenu {

	private ListView countryListView;
	/**
	 * Currency applied together with the chosen country; it comes from the user info response, the
	 * stored "currency" preference or the country itself.
	 */
	protected Currency selectedCurrency;
	private LoadingDialog progressDialog;
	private EditText countrySearchEditText;
	/**
	 * One panel carries two messages, the retry notice after a failed load and the change-country
	 * notice; onClickOk tells them apart by its current text.
	 */
	private View pleaseTryAgainDialog;

	/**
	 * Filters the list as the user types; until the load has set an adapter, typing filters
	 * nothing.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			if (countryListView.getAdapter() != null) {
				((CountryAdapter) countryListView.getAdapter()).getFilter().filter(arg0);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			// Drops the result only once the activity is finishing. A result that comes while it is
			// hidden is still shown, so the list is there on return.
			if (isFinishing()) {
				return;
			}

			/* Adapter size value depends on the screen size class */
			int flagSize = 0;
			// Picks the flag size passed to the adapter from the screen size class: large gives
			// 70, normal 50 and small 30.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				flagSize = 70;
			} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				flagSize = 50;
			} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				flagSize = 30;
			} else {
				// Any other size class, such as xlarge or an undefined one, falls back to the
				// large size of 70.
				flagSize = 70;
			}
			progressDialog.dismiss();
			countryListView.setAdapter(new CountryAdapter(ActivityCountry.this, countries, flagSize));
			// Clear the search text so the full list shows
			if (!countrySearchEditText.getText().toString().equals("")) {
				countrySearchEditText.setText("");
			}
			// arg1 2 means loading threw; countries may still hold an earlier list. The retry text
			// is then shown in place of the confirmation.
			if (countries == null || msg.arg1 == 2) {
				((TextView) pleaseTryAgainDialog.findViewById(R.id.textview_please_try_again)).setText(R.string.please_try_again);
				pleaseTryAgainDialog.setVisibility(View.VISIBLE);
			} else {
				// arg2 is the index of the matched country in the sorted list, set by the load
				// thread.
				Log.d("Handler", "name: " + countries.get(msg.arg2).getName());
				findViewById(R.id.layout_dialog).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textview_shipping_to)).setText(getString(R.string.shipping_to, countries.get(msg.arg2).getName()));
			}
		};
	};

	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// 4 is the success code from updateCountryInfo; any other value means the cart price
			// refresh failed.
			if (msg.arg1 == 4) {
				progressDialog.dismiss();
				getAppPreferences().edit().putBoolean("play_video", false).commit();
				// -1 means the app has no preset product, so the featured products screen opens
				// instead.
				if (PIO.getProductIdFromApp() != -1) {
					PIOActivity.startAppropriateActivity(ActivityCountry.this);
				} else {
					Intent intent = new Intent(ActivityCountry.this, ActivityFeaturedProducts.class);
					startActivity(intent);
				}
				setResult(RESULT_OK);
				finish();
			} else {
				progressDialog.dismiss();
				setResult(RESULT_CANCELED);
				finish();
			}
		};
	};

	@Override
	protected void saveCurrency() {
		getAppPreferences().edit().putString("currency", selectedCurrency.toString()).commit();
	}

	private void updateCountryInfo() {
		// Does nothing until both a country and a currency are known, so the progress dialog shown
		// by callers stays open in that case.
		if ((country != null) && (selectedCurrency != null)) {
			saveCountry();
			PIO.setCountryCode(country.getCode());
			// The currency is only overwritten when the app does not let the user change it
			// separately.
			if (!PIO.isChangeableCurrency()) {
				PIO.setCurrencyCode(selectedCurrency.getCode());
				saveCurrency();
			}
			// Clears the cached product lists so they are loaded again for the new country.
			productList = null;
			allProducts = null;
			// An empty cart has no prices to refresh, so success is posted to resultHandler at
			// once.
			if (shoppingCart.getItems().size() <= 0) {
				Message msg = new Message();
				msg.arg1 = 4;
				resultHandler.sendMessage(msg);
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						// If the refresh fails, arg1 stays 0, so the dialog closes and the screen
						// finishes as cancelled.
						Message msg = new Message();
						if (refreshCartPrices()) {
							msg.arg1 = 4;
						}
						resultHandler.sendMessage(msg);
					}
				}).start();
			}
		}
	}

	@Override
	public void onClickClearText(View v) {
		countrySearchEditText.setText("");
	}

	public void onClickNo(View v) {
		findViewById(R.id.layout_dialog).setVisibility(View.GONE);
	}

	@Override
	public void onClickOk(View v) {
		if (pleaseTryAgainDialog.isShown()) {
			pleaseTryAgainDialog.setVisibility(View.GONE);
		}
		// Only the change-country notice triggers the update; dismissing the retry notice just
		// hides the panel.
		if (((TextView) pleaseTryAgainDialog.findViewById(R.id.textview_please_try_again)).getText().toString().equals(getString(R.string.change_country_notification))) {
			progressDialog.show();
			updateCountryInfo();
		}
		super.onClickOk(v);
	}

	public void onClickSearch(View v) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		findViewById(R.id.edittext_search).setSelected(true);
		findViewById(R.id.edittext_search).post(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.edittext_search).requestFocus();
			}
		});
	}

	/**
	 * Accepts the shipping-to confirmation, applying the country and currency set by the load
	 * thread.
	 */
	public void onClickYes(View v) {
		findViewById(R.id.layout_dialog).setVisibility(View.GONE);
		progressDialog.show();
		updateCountryInfo();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country);
		pleaseTryAgainDialog = findViewById(R.id.dialog_please_try_again);
		progressDialog = new LoadingDialog(ActivityCountry.this);
		progressDialog.show();
		countryListView = (ListView) findViewById(R.id.listview_choose_country);

		countryListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is a position in the adapter, which may be showing a filtered subset.
				Country selected = (Country) countryListView.getAdapter().getItem(arg2);

				if (selected != null) {
					getAppPreferences().edit().putString("products_all", "").commit();
					// Applies the choice at once when no country is set yet, the same country is
					// picked again, or the cart is empty, because then no cart prices change.
					if ((country == null) || selected.getCode().equals(country.getCode()) || (shoppingCart.getItems().size() <= 0)) {
						country = selected;
						selectedCurrency = country.getCurrency();
						progressDialog.show();
						updateCountryInfo();
					} else {
						((TextView) pleaseTryAgainDialog.findViewById(R.id.textview_please_try_again)).setText(R.string.change_country_notification);
						pleaseTryAgainDialog.setVisibility(View.VISIBLE);
						// The choice is kept but only applied once onClickOk sees the
						// change-country notice confirmed.
						country = selected;
						selectedCurrency = country.getCurrency();
					}
				}
			}
		});
		countrySearchEditText = (EditText) findViewById(R.id.edittext_search);
		countrySearchEditText.addTextChangedListener(searchWatcher);
		countrySearchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(countrySearchEditText.getWindowToken(), 0);
				return true;
			}
		});
		getIntent().getIntExtra("request_code", -1);
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				// Result codes for loadHandler: 2 stays if a caught exception is thrown, 3 means
				// loaded with no matching country, 1 means a match at index arg2.
				msg.arg1 = 2;
				try {
					countries = RestClient.getAllCountires(ActivityCountry.this, getLanguageCode());
					// Sorts by country name so the list and the arg2 index refer to the same
					// order.
					Collections.sort(countries, new Comparator<Object>() {

						public int compareByName(Country c1, Country c2) {
							return c1.getName().compareTo(c2.getName());
						}

						@Override
						public int compare(Object lhs, Object rhs) {
							return compareByName((Country) lhs, (Country) rhs);
						}
					});
					JSONObject json = RestClient.getUserInfo(ActivityCountry.this, getLanguageCode());
					String currentCode;
					// With no country and no currency chosen yet, both come from the server's user
					// info and the currency is stored.
					if ((country == null) && (PIO.getCurrencyCode() == null)) {
						currentCode = json.optString("CountryCode").toUpperCase();
						selectedCurrency = new Currency(json.optString("CurrencyName"), json.optString("CurrencyCode"), json.optString("CurrencyFormat"));
						saveCurrency();
					} else {
						currentCode = country.getCode().toUpperCase();
						selectedCurrency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
						if (selectedCurrency == null) {
							selectedCurrency = country.getCurrency();
						}
					}
					DebugLog.log("Current code = " + currentCode);
					DebugLog.log("Currency:" + selectedCurrency.toString());
					msg.arg1 = 3;
					if (currentCode != null) {
						// Scans the whole list, so if several codes match ignoring case, the last
						// one becomes the country.
						for (int i = 0; i < countries.size(); i++) {
							Country c = countries.get(i);
							if (c.getCode().equalsIgnoreCase(currentCode)) {
								country = c;
								msg.arg1 = 1;
								msg.arg2 = i;
							}
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Posted after success or after any of the three caught exceptions, so the main
				// thread also dismisses the loading dialog in those cases.
				loadHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		((EditText) findViewById(R.id.edittext_search)).removeTextChangedListener(searchWatcher);
		super.onDestroy();
	}

}
