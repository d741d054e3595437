package print.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.network.RestClient;

import unnamed.ProductListAdapter;
import unnamed.FeaturedProductListAdapter;

public class ActivityFeaturedProducts extends ActivitySideMenu {

	private ListView productListView;
	private FeaturedProductListAdapter defaultAdapter;
	private View pleaseTryAgainDialog;
	private EditText searchEdit;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (visible) {
				dismissProgressDialog();
				switch (msg.arg1) {
				case 1:// populate listview
					// Only a missing or featured adapter is replaced, so an active search list
					// survives a return to this screen. Case 3 below replaces any adapter.
					if (productListView.getAdapter() == null || productListView.getAdapter() instanceof FeaturedProductListAdapter)
						refreshProductAdapter();

					if (getAppPreferences().getBoolean("play_video", false))
						startHelpVideo();

					updateCountryInfo();
					break;
				case 2:// Show alert or error message
					pleaseTryAgainDialog.setVisibility(View.VISIBLE);
					break;
				case 3:
					refreshProductAdapter();
					break;
				}
			}// end if
		}// end handle message
	};// end handler

	/********************************************************************************
	 * This method is responsible is for filtering products by category
	 ********************************************************************************/
	private void filterByCategory(int id) {
		// Id 9 restores the default featured list instead of filtering.
		if (id == 9) {
			productListView.setAdapter(defaultAdapter);
			onClickDropDownMenu(null);
			return;
		}
		ArrayList<Product> productsToReturn = new ArrayList<Product>();

		for (int i = 0; i < allProducts.size(); i++) {
			Product product = allProducts.get(i);
			// Products without categories are skipped, and only the first category is compared.
			if (product.getCategoryArray().length > 0) {
				if (product.getCategoryArray()[0].getId() == id)
					productsToReturn.add(product);
			}
		}
		// An empty result leaves both the list and the open menu unchanged.
		if (productsToReturn.size() > 0) {
			productListView.setAdapter(new FeaturedProductListAdapter(this, productsToReturn, currency));
			onClickDropDownMenu(null);
		}

	}// end filter by category

	/***********************************************************************************
	 * Here we define some logic to show drop down menu appeared when user press
	 * menu drop down button on Feature Products Screen it just use a simple
	 * animation 1) Animation fadeOut = hide menu 2)Animation fadeIn = shows menu
	 ***********************************************************************************/
	private void toggleVisibility(View view) {
		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_cerdit_card);
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_credit_card);

		// Animation Implementation
		view.setAnimation(view.getVisibility() == View.GONE ? fadeIn : fadeOut);

		// Visiblity state
		view.setVisibility(view.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	}

	/**************************************************************
	 * This method update country info on Feature Product Screen
	 **************************************************************/
	private void updateCountryInfo() {
		LinearLayout countryInfoLayout = (LinearLayout) findViewById(R.id.layout_country_drop_down);
		TextView textViewCountry = (TextView) findViewById(R.id.textview_country_drop_down);
		if (PIO.isCountryOnFeaturedProducts()) {
			textViewCountry.setText(getResources().getString(R.string.shipping_to_drop_down) + " "
					+ country.getName().toUpperCase());
			countryInfoLayout.setVisibility(View.VISIBLE);
		} else {
			countryInfoLayout.setVisibility(View.GONE);
		}
	}

	/****************************************************************
	 * clearExpiredCart method works like it first get past time in
	 * millisecond of previous stored cart on first time it takes
	 * current time. as it takes time more then 30 days then this
	 * method clears user cart( removes all items from Shopping Cart)
	 ***************************************************************/
	private void clearExpiredCart() {
		// When no date is stored, the default is now, so a first run never clears the cart.
		long pastCartTime = getAppPreferences().getLong("cart_change_date", Calendar.getInstance().getTimeInMillis());
		long currentCartTime = Calendar.getInstance().getTimeInMillis();
		// 30 days x 24 h x 3600 s x 1000 ms = 2,592,000,000 ms; the L suffix keeps the sum in long
		// range.
		if (currentCartTime > pastCartTime + 2592000000L)// 2592000000 ms = 30 days
		{
			shoppingCart.getItems().clear();
			saveCart();
			updateCartCount();
		}// end if
	}// end clear expire cart method

	// ===========================OnClick
	// Methods====================================================//
	/**
	 * This method is used for displaying products from selected category
	 **/
	private OnClickListener categoryClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			filterByCategory((Integer) view.getTag());
		}
	};

	/***************************************************************************
	 * Sets a new featured products adapter and keeps it as the default one
	 ***************************************************************************/
	private void refreshProductAdapter() {
		FeaturedProductListAdapter adapter = new FeaturedProductListAdapter(this, productList, currency);
		// The adapter kept here is the one restored by onClickClose and by category id 9.
		defaultAdapter = adapter;
		productListView.setAdapter(adapter);
	}

	/**
	 * Starts the help video from the app's raw resources
	 ****/
	private void startHelpVideo() {
		Intent intent = new Intent(this, ActivityAnimatedHelp.class);
		intent.putExtra("video_to_play", "android.resource://" + getPackageName() + "/" + R.raw.help_first);
		// This request code must match the check in onActivityResult.
		startActivityForResult(intent, 56797);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void openProductDetails(String productString) {
		Intent intent = new Intent(this, ActivityProductDetails.class);
		intent.putExtra("product", productString);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * A code with no match leaves the country unchanged. If several match, the last one wins.
	 * Errors are only printed, so the caller goes on with the previous country.
	 */
	protected void selectCountry(String countryCode) {
		try {
			countries = RestClient.getAllCountires(this, getLanguageCode());
			for (Country c : countries) {
				if (c.getCode().equalsIgnoreCase(countryCode)) {
					country = c;
					saveCountry();
					refreshCartPrices();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}// end load country method

	/**
	 * The loop variable shadows the field, hence the explicit this. Same rules as selectCountry: no
	 * match keeps the old currency, and the last match wins.
	 */
	protected void loadCurrency(String currencyCode) {
		try {
			currencies = RestClient.getAllCurrencies(this, getLanguageCode());
			for (Currency currency : currencies) {
				if (currency.getCode().equalsIgnoreCase(currencyCode)) {
					this.currency = currency;
					saveCurrency();
					refreshCartPrices();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag is cleared only on RESULT_OK, so a cancelled video plays again the next time
		// the list is populated.
		if (requestCode == 56797) {
			if (resultCode == Activity.RESULT_OK)
				getAppPreferences().edit().putBoolean("play_video", false).commit();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/***************************************************
	 * This method is responsible for hiding the
	 * search bar this method handled in XML
	 **************************************************/
	public void onClickClose(View v) {

		searchEdit.setVisibility(View.GONE);
		findViewById(R.id.imageview_close).setVisibility(View.GONE);
		findViewById(R.id.textview_all_products).setVisibility(View.VISIBLE);
		findViewById(R.id.text_view_categories).setVisibility(View.VISIBLE);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		// Clearing the text fires afterTextChanged, which can swap in the search adapter, so the
		// default adapter must be set after this line and not before.
		searchEdit.setText("");
		productListView.setAdapter(defaultAdapter);
		// The featured list uses divider 5; the search list uses 2.
		productListView.setDividerHeight(5);// Here showing default one
	}// end on click close

	/**********************************************
	 * This method is responsible for showing and
	 * hiding drop down category list in XML
	 *********************************************/
	public void onClickDropDownMenu(View v) {
		// Without categories the menu neither builds nor toggles.
		if (categories == null)
			return;

		LinearLayout dropDownLayout = (LinearLayout) findViewById(R.id.drop_down_menu);
		// The menu is built once from the first non-null categories. Later calls only toggle it,
		// so later category changes are not shown.
		if (dropDownLayout.getChildCount() == 0)
			for (int i = 0; i < categories.size(); i++) {
				TextView tv = new TextView(this);
				tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				tv.setClickable(true);

				// The first item has no top padding.
				if (i == 0)
					tv.setPadding(10, 0, 10, 10);
				else
					tv.setPadding(10, 10, 10, 10);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				tv.setTextColor(0xff222222);
				tv.setBackgroundResource(R.drawable.bg_selector_white);
				tv.setOnClickListener(categoryClickListener);

				// categoryClickListener reads this tag back and unboxes it as an Integer id.
				tv.setTag(categories.get(i).getId());
				tv.setText(categories.get(i).getName());
				dropDownLayout.addView(tv);
			}

		// Show drop down updated category menu
		toggleVisibility(dropDownLayout);

	}// end drop down menu

	public void onClickFeatureProducts(View v) {
		// This starts a new instance of this same screen.
		Intent mainIntent = new Intent(this, ActivityFeaturedProducts.class);
		startActivity(mainIntent);
	}

	@Override
	public void onClickHelp(View v) {
		startHelpVideo();
	}

	@Override
	public void onClickOk(View v) {
		if (pleaseTryAgainDialog.isShown()) {
			pleaseTryAgainDialog.setVisibility(View.GONE);
		}
		super.onClickOk(v);
	}

	/****************************************************
	 * This method is responsible for show display search
	 * edit text and removing some elements
	 ***************************************************/
	public void onClickSearch(View v) {
		// A search bar that is already showing is left alone.
		if (!searchEdit.isShown()) {
			findViewById(R.id.text_view_categories).setVisibility(View.GONE);
			findViewById(R.id.textview_all_products).setVisibility(View.GONE);
			searchEdit.setVisibility(View.VISIBLE);
			findViewById(R.id.imageview_close).setVisibility(View.VISIBLE);

			LinearLayout dropDownLayout = (LinearLayout) findViewById(R.id.drop_down_menu);
			// The category menu is closed so it does not cover the search bar.
			if (dropDownLayout.isShown()) {
				toggleVisibility(dropDownLayout);
			}

			searchEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchEdit, 0);
		}
	}// end search edit

	@Override
	public void onClickShoppingCart(View v) {
		Intent mainIntent = new Intent(this, ActivityShoppingCart.class);
		startActivity(mainIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void onClickViewAllProducts(View v) {
		Intent mainIntent = new Intent(this, ActivityAllProducts.class);
		startActivity(mainIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_featured_products);

		// Side menu
		if (PIO.isSideMenuEnabled()) {
			if (PIO.isRightSideMenu()) {
				View v = findViewById(R.id.imageview_menu_right);
				v.setOnClickListener(this);
				v.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.layout_menu_back).setOnClickListener(this);
				findViewById(R.id.imageview_menu).setVisibility(View.VISIBLE);
			}
		}

		pleaseTryAgainDialog = findViewById(R.id.dialog_please_try_again);
		searchEdit = (EditText) findViewById(R.id.edittext_search);

		if (PIO.isHideCategorySearchBar()) {
			findViewById(R.id.layout_categories).setVisibility(View.GONE);
		}
		if (isTagDbInitialized() == false) {// build tag data base database
			initDatabase();
		}
		productListView = (ListView) findViewById(R.id.listview_product);
		productListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
				Product product = (Product) productListView.getAdapter().getItem(position);
				openProductDetails(product.toString());
				// Clearing the text re-filters the search list with an empty query once details
				// are opened.
				if (productListView.getAdapter() instanceof ProductListAdapter)
					searchEdit.setText("");
			}
		});
		/**
		 * Actual search of products from search bar
		 */
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable text) {
				if (productListView != null && productListView.getAdapter() != null) {
					// The first keystroke swaps the featured list for a search list over all
					// products. Item size is 70 by default, 50 on normal screens and 30 on small
					// ones.
					BaseAdapter adapter = (BaseAdapter) productListView.getAdapter();
					if (adapter instanceof FeaturedProductListAdapter) {
						int pSize = 70;
						if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
							pSize = 50;
						}
						if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
							pSize = 30;
						}

						productListView.setAdapter(new ProductListAdapter(ActivityFeaturedProducts.this, allProducts,
								pSize, 0xff222222));
						productListView.setDividerHeight(2);

					}
					if (productListView.getAdapter() instanceof ProductListAdapter) {
						((ProductListAdapter) productListView.getAdapter()).getFilter().filter(text);
					}

				}
			}
		});// end search text changed

		setProductsListener(new ProductsListener() {

			@Override
			public void onProductsLoaded(ArrayList<Product> products) {
				// Unlike onResume, this keeps only featured products, and code 3 replaces even a
				// search adapter.
				allProducts = products;
				productList = new ArrayList<Product>();
				for (int i = 0; i <allProducts.size(); i++) {
					Product p = allProducts.get(i);
					if (p.isFeatured())
						productList.add(p);

				}
				Message msg = new Message();
				msg.arg1 = 3;
				handler.sendMessage(msg);
			}

		});

	}// end on create

	@Override
	protected void onResume() {
		super.onResume();
		if (productList == null) {
			showProgressDialog();
			// An empty list is set at once so that a second resume before loading ends takes the
			// else branch instead of starting another thread. A failed load sets it back to null,
			// so the next resume loads again.
			productList = new ArrayList<Product>();
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					try {
						// Only these three checked exceptions are caught; any other exception ends
						// the thread before a message is sent.
						msg.arg1 = 2;// Error message by default, replaced
										// with the success message once
										// everything is loaded
						loadCountry(PIO.getCountryCode());
						selectCountry(PIO.getCountryCode());
						loadCurrency(PIO.getCurrencyCode());
						// With products already loaded, featured ones come first, then the rest,
						// each group keeping its original order.
						if (allProducts != null) {
							productList = new ArrayList<Product>();
							ArrayList<Product> tempPoducts = new ArrayList<Product>();
							for (int i = 0; i < allProducts.size(); i++) {
								Product p = allProducts.get(i);
								if (p.isFeatured())
									productList.add(p);
								else
									tempPoducts.add(p);
							}
							productList.addAll(tempPoducts);
						} else {
							productList = RestClient.getFeaturedProducts(country.getCode(), currency.getCode(),
									getLanguageCode(), ActivityFeaturedProducts.this);
						}
						msg.arg1 = 1;
					} catch (org.apache.http.client.ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (msg.arg1 == 2)
						productList = null;
					// A message is always sent, so the progress dialog is dismissed on success and
					// on a caught error.
					handler.sendMessage(msg);
				}
			}.start();
		} else {
			Message msg = new Message();
			msg.arg1 = 1;
			handler.sendMessage(msg);
		}
		// This runs on every resume on the main thread, whether or not loading succeeds.
		clearExpiredCart();
	}
}// end main class
