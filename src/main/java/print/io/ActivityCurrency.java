/*
 * Lets the user choose a currency from a list loaded from the server and applies it. onCreate
 * shows a loading dialog and starts a thread that fetches the currencies. That thread posts arg1 2
 * on success or 1 on failure to loadHandler, which fills the list or shows the retry panel.
 * Tapping a currency saves it, sets it as the PIO currency code, drops cached products and
 * refreshes cart prices on another thread. resultHandler then opens featured products on success
 * or finishes as cancelled.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import print.io.beans.Currency;
import print.io.network.RestClient;

import unnamed.CurrencyListAdapter;
import unnamed.DebugLog;
import unnamed.LoadingDialog;

public class ActivityCurrency extends ActivitySideMenu {

	private ListView currencyListView;
	protected Currency selectedCurrency;
	private LoadingDialog progressDialog;
	private EditText currencySearchEditText;
	private View pleaseTryAgainDialog;
	/**
	 * Filled by the load thread and read by loadHandler on the main thread only after the success
	 * message arrives.
	 */
	protected ArrayList<Currency> currencyList = null;

	@SuppressLint("HandlerLeak")
	private Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 2 is the success code from the load thread; 1 means one of the caught exceptions was
			// thrown.
			if (msg.arg1 == 2) {
				progressDialog.dismiss();
				currencyListView.setAdapter(new CurrencyListAdapter(ActivityCurrency.this, currencyList));
			} else {
				progressDialog.dismiss();
				pleaseTryAgainDialog.setVisibility(View.VISIBLE);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The visible flag is checked first, so while it is false the message is dropped and
			// the progress dialog stays open.
			if (visible) {
				// 2 is the success code from the cart refresh thread; any other value finishes the
				// screen as cancelled.
				if (msg.arg1 == 2) {
					progressDialog.dismiss();
					Intent intent = new Intent(ActivityCurrency.this, ActivityFeaturedProducts.class);
					startActivity(intent);
					setResult(RESULT_OK);
					finish();
				} else {
					progressDialog.dismiss();
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		}
	};

	@Override
	protected void saveCurrency() {
		getAppPreferences().edit().putString("currency", selectedCurrency.toString()).commit();
	}

	@Override
	public void onClickClearText(View v) {
		currencySearchEditText.setText("");
	}

	@Override
	public void onClickOk(View v) {
		if (pleaseTryAgainDialog.isShown()) {
			pleaseTryAgainDialog.setVisibility(View.GONE);
		}
		super.onClickOk(v);
	}

	public void onClickSearch(View v) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		findViewById(R.id.edittext_search).post(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.edittext_search).requestFocus();
			}
		});
	}

	/**
	 * Filters the list as the user types; before the load sets an adapter, typing does nothing.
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
			if (currencyListView.getAdapter() != null) {
				((CurrencyListAdapter) currencyListView.getAdapter()).getFilter().filter(arg0);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_currency);
		pleaseTryAgainDialog = findViewById(R.id.dialog_please_try_again);
		progressDialog = new LoadingDialog(ActivityCurrency.this);
		progressDialog.show();
		currencyListView = (ListView) findViewById(R.id.listview_choose_currency);
		currencyListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is a position in the adapter, which may be showing a filtered subset.
				Currency selected = (Currency) currencyListView.getAdapter().getItem(arg2);

				if (selected != null) {
					progressDialog.show();
					// Empties the stored "products_all" list and, further down, the in-memory
					// product lists, so prices are loaded again in the new currency.
					getAppPreferences().edit().putString("products_all", "").commit();
					selectedCurrency = selected;
					DebugLog.log("Currency:" + selectedCurrency.toString());
					// The currency is saved and set before the refresh starts, so the new code
					// stays stored even if the refresh fails.
					saveCurrency();
					PIO.setCurrencyCode(selectedCurrency.getCode());
					productList = null;
					allProducts = null;
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Refreshes the cart off the main thread. On failure arg1 stays 0, so
							// the dialog closes and the screen finishes as cancelled.
							Message msg = new Message();
							if (refreshCartPrices()) {
								msg.arg1 = 2;
							}
							resultHandler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
		currencySearchEditText = (EditText) findViewById(R.id.edittext_search);
		currencySearchEditText.addTextChangedListener(searchWatcher);
		currencySearchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currencySearchEditText.getWindowToken(), 0);
				return true;
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				// Starts at the failure code so any caught exception leaves 1 for loadHandler.
				msg.arg1 = 1;
				try {
					currencyList = RestClient.getAllCurrencies(ActivityCurrency.this, getLanguageCode());
					msg.arg1 = 2;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Posted after success or after a caught exception, so the loading dialog is
				// dismissed on the main thread in both cases.
				loadHandler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		((EditText) findViewById(R.id.edittext_search)).removeTextChangedListener(searchWatcher);
		super.onDestroy();
	}
}
