/*
 * Base activity for the screens that share a sliding side menu. It builds the menu from PIO
 * settings in onCreate, and each onResume rereads the country, currency and cart from shared
 * preferences and wires up the product search. loadCountry fetches countries, currencies and the
 * product feed through blocking RestClient calls, keeps the results in static lists shared by
 * every instance, caches the raw feed in preferences and refreshes it on a background thread.
 * putProductFromApp and putProductExtras fill an Intent with product data and report the outcome
 * only through a ResultListener. Photo source buttons keep their login state in their own label
 * text.
 */
package print.io;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.ProductVariants;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.OrderPriceResult;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.social.Flickr;
import print.io.social.Instagram;
import print.io.view.TextViewFontLight;

import unnamed.AppUtils;
import unnamed.ProductListAdapter;
import unnamed.PhotobucketLogin;
import unnamed.FacebookHelper;
import unnamed.LoginListener;
import unnamed.PicasaAuth;
import unnamed.DebugLog;
import unnamed.RemoteImageLoader;
import unnamed.TagDatabaseHelper;
import unnamed.LoadingDialog;
import unnamed.PhotobucketAuth;

/**
 * Subclasses inherit the menu, search, cart and login handling, and call setContentView so the
 * gear icon option is applied to their own layout.
 */
public class ActivitySideMenu extends SlidingFragmentActivity implements OnClickListener
{
	/**
	 * Guarded by synchronized(this) in showProgressDialog and dismissProgressDialog. A new dialog
	 * is created on every show, so this field only ever refers to the latest one.
	 */
	protected LoadingDialog loadingDialog;
	/**
	 * Loaded from the "shoping_cart" preference on every onResume and written back by saveCart.
	 * Most cart methods dereference it without a check, so they rely on onResume having run first.
	 */
	protected ShoppingCart shoppingCart;
	/**
	 * Reread from preferences in onCreate, onResume and refreshCartPrices, and replaced by
	 * loadCountry. updateCountryInfo and the REST calls dereference it without a check.
	 */
	protected Currency currency;
	protected Country country;
	/**
	 * Created only when bindPhotoSourceButton finds an open Facebook session. Every lifecycle
	 * forward checks it for null first.
	 */
	protected UiLifecycleHelper facebookLifecycleHelper;
	/**
	 * Main search box. Its watcher copies typed text into searchEditTextAlt, and the adapter
	 * filtering runs off that second field.
	 */
	protected EditText searchEditText;
	protected EditText searchEditTextAlt;
	/**
	 * Only one listener is held. It is called from the background sync thread in loadCountry, not
	 * from the UI thread.
	 */
	private ProductsListener productsListener;

	/**
	 * True from onResume until onPause, finish or onBackPressed. dismissProgressDialog only acts
	 * while it is true.
	 */
	protected boolean visible = false;

	/**
	 * Static and shared by all instances. It is non-null while a feed refresh is running, which
	 * keeps a second refresh from starting, and the thread sets it back to null when it ends.
	 */
	private static Thread syncThread;
	protected static ArrayList<Country> countries;
	protected static ArrayList<Currency> currencies;
	/**
	 * Full product catalogue set by loadCountry. It is null until a load succeeds, and
	 * putProductFromApp and the search adapter read it.
	 */
	protected static ArrayList<Product> allProducts;
	/**
	 * Cleared by loadCountry whenever the country changes.
	 */
	protected static ArrayList<Product> productList;

	/**
	 * Assigned in onResume. The click handlers that show this overlay dereference it, so they
	 * depend on onResume having run.
	 */
	protected View helpOverlay;

	private ListView sideMenuListView;
	/**
	 * Static result read in onResume. When it has no error and a coupon was applied, the coupon
	 * savings become the cart discount.
	 */
	public static OrderPriceResult priceResult;
	/**
	 * Rebuilt by loadCountry as one entry per distinct first category, sorted by id, with an extra
	 * "all" entry added last.
	 */
	protected static ArrayList<Product.Category> categories;

	private RemoteImageLoader imageLoader;

	/**
	 * setPriceText dereferences this without a check. It is never assigned here, so whoever calls
	 * setPriceText must set it first.
	 */
	TextView priceView;

	private LayoutInflater layoutInflater;

	/**
	 * Called once with the outcome by putProductFromApp and putProductExtras. They report every
	 * result this way and return nothing.
	 */
	public interface ResultListener
	{
		public void onResult(boolean success);
	}

	/**
	 * Receives the freshly fetched product list, but only when the background refresh finds that
	 * the feed differs from the cache.
	 */
	public interface ProductsListener
	{
		public void onProductsLoaded(ArrayList<Product> products);
	}

	/**
	 * Attached to searchEditTextAlt. Each change filters the side menu list adapter. When the
	 * field empties, the normal menu scroll view comes back and the main search field is cleared
	 * as well.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
			// Clearing searchEditText fires that field's own watcher. With empty text it only
			// switches the clear icon back to the search icon.
			if (s.length() == 0)
			{
				findViewById(R.id.scroll_view_side_menu).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_for_listview).setVisibility(View.GONE);
				searchEditText.setText("");
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// The adapter stays null until the main field first gets text while products are
			// loaded. Until then typing here filters nothing.
			if (sideMenuListView != null)
			{
				if (sideMenuListView.getAdapter() != null)
				{
					((ProductListAdapter) sideMenuListView.getAdapter()).getFilter().filter(s);
				}
			}
		}
	};

	/**
	 * Keeps the Facebook button, found by the id that bindPhotoSourceButton gives it, in step with
	 * the session state. Open shows logout and the white icon. Closed shows login and the
	 * transparent icon. Any other state leaves the button as it is.
	 */
	Session.StatusCallback facebookStatusCallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			TextViewFontLight textView = (TextViewFontLight) findViewById(R.id.layout_facebook);
			if (session.isOpened())
			{
				try
				{
					// Extra read permissions are requested only when user_photos was not granted.
					// This callback runs again once that request completes.
					if (!session.getPermissions().contains("user_photos"))
					{
						List<String> permissions = new ArrayList<String>();
						permissions.add("user_photos");
						permissions.add("read_friendlists");
						permissions.add("friends_photos");
						session.requestNewReadPermissions(new Session.NewPermissionsRequest(ActivitySideMenu.this, permissions));
					}
					textView.setText(R.string.logout);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_facebook_white), null, null, null);
				}
				catch (FacebookException e)
				{
					// Falls back to the click handler, which opens a new session if the label
					// still reads login and otherwise closes the current one.
					onClickLoginToFacebook(textView);
				}
			}

			// This is a separate check rather than an else. A session cannot be open and closed at
			// once, so at most one of the two blocks runs.
			if (session.isClosed())
			{
				textView.setText(R.string.login);
				textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_facebook_transparent), null, null, null);
			}
		}
	};

	/**
	 * Turns one of the fixed row buttons into a login toggle for a photo source. Each case gives
	 * the view a fixed per-source id, shows login and the transparent icon when no stored token or
	 * open session exists, otherwise logout and the white icon, and routes clicks to that source's
	 * login handler.
	 */
	private void bindPhotoSourceButton(TextView textView, PIO.PhotoSource source)
	{
		switch (source)
		{
			case FACEBOOK:
				Session session = Session.getActiveSession();

				try
				{
					// An existing session that is not open is opened for read with these
					// permissions. With no active session, or one that is already open,
					// openActiveSession is called without the login UI, so only a cached session
					// is restored.
					if (session != null && !session.isOpened())
					{
						session.openForRead(new Session.OpenRequest(this).setPermissions(
								Arrays.asList(new String[] { "user_photos", "publish_actions", "read_friendlists", "friends_photos" })).setCallback(
								facebookStatusCallback));
					}
					else
					{
						session = Session.openActiveSession(this, false, facebookStatusCallback);
						Session.setActiveSession(session);
					}
					// The lifecycle helper is only needed once a session is actually open.
					// onPause, onResume, onSaveInstanceState and onDestroy forward to it when it
					// exists.
					if (session != null && session.isOpened())
					{
						facebookLifecycleHelper = new UiLifecycleHelper(this, null);
					}
				}
				catch (Exception e)
				{
					// Any session failure is only logged. The label below is still set from
					// whatever session is active.
					e.printStackTrace();
				}

				// The fixed id lets facebookStatusCallback find this view later with findViewById.
				textView.setId(R.id.layout_facebook);
				if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened())
				{
					textView.setText(R.string.login);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_facebook_transparent), null, null, null);
				}
				else
				{
					textView.setText(R.string.logout);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_facebook_white), null, null, null);
				}

				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onClickLoginToFacebook(view);
					}
				});

				break;

			case INSTAGRAM:
				textView.setId(R.id.layout_instagram);
				// A null token means the user is logged out. The same token check drives the label
				// and icon for each of the other sources below.
				if (Instagram.getAccessToken(this) == null)
				{
					textView.setText(R.string.login);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_instagram_transparent), null, null, null);
				}
				else
				{
					textView.setText(R.string.logout);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_instagram_white), null, null, null);
				}

				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onClickLoginToInstagram(view);
					}
				});
				break;

			case FLICKR:
				textView.setId(R.id.layout_flickr);
				if (Flickr.getAccessToken(this) == null)
				{
					textView.setText(R.string.login);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_flickr_transparent), null, null, null);
				}
				else
				{
					textView.setText(R.string.logout);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_flickr_white), null, null, null);
				}

				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onClickLoginToFlickr(view);
					}
				});
				break;

			case PICASA:
				textView.setId(R.id.layout_picasa);
				if (PicasaAuth.getAccessToken(this) == null)
				{
					textView.setText(R.string.login);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_picasa_transparent), null, null, null);
				}
				else
				{
					textView.setText(R.string.logout);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_picasa_white), null, null, null);
				}

				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onClickLoginToPicasa(view);
					}
				});
				break;

			case DROPBOX:
				textView.setId(R.id.layout_dropbox);
				if (Dropbox.getAccessToken(this) == null)
				{
					textView.setText(R.string.login);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_dropbox_transparent), null, null, null);
				}
				else
				{
					textView.setText(R.string.logout);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_dropbox_white), null, null, null);
				}

				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onClickLoginToDropbox(view);
					}
				});
				break;

			case PHOTOBUCKET:
				textView.setId(R.id.layout_photobucket);
				if (PhotobucketAuth.getAccessToken(this) == null)
				{
					textView.setText(R.string.login);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_photobucket_transparent), null, null, null);
				}
				else
				{
					textView.setText(R.string.logout);
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_photobucket_white), null, null, null);
				}

				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onClickLoginToPhotobucket(view);
					}
				});
				break;

			// PHONE never reaches this method, because onCreate filters it out. Any other source
			// without a case leaves the button unbound.
			default:
				break;
		}
	}

	/**
	 * The label text is the only login state the buttons keep. Anything other than the login
	 * string counts as logged in and flips to login.
	 */
	private void toggleLoginText(TextViewFontLight textView)
	{
		if (textView.getText().equals(getResources().getString(R.string.login)))
		{
			textView.setText(R.string.logout);
		}
		else
		{
			textView.setText(R.string.login);
		}
	}

	/*
	 * --------------------------------------------------------- PUBLIC API -----------------------------------------------------------------
	 * ---------------------------------------------------------------------------------------------------------------------------------------
	 * ---------------------------------------------------------------------------------------------------------------------------------------
	 */

	/**
	 * Loads the country from {@link PIO#getCountryCode()}, finds the product set by the host app ({@link PIO#getProductIdFromApp()}) and puts its
	 * extras into the intent. When no product is set, the listener is told about success right away.
	 */
	protected void putProductFromApp(final Intent intent, final ResultListener listener)
	{
		// -1 means the host app did not set a product. If the id is not among the loaded products,
		// or none could be loaded, the listener is told about failure.
		if (PIO.getProductIdFromApp() != -1)
		{
			// loadCountry performs its RestClient requests on the calling thread and posts its
			// view update with runOnUiThread.
			loadCountry(PIO.getCountryCode());
			// The first product whose id matches is used.
			Product productBuff = null;
			// allProducts stays null when no country is known or loading failed. No match is then
			// found and failure is reported.
			if (allProducts != null)
			for (Product p : allProducts)
			{
				if (p.getId() == PIO.getProductIdFromApp())
				{
					productBuff = p;
					break;
				}
			}

			if(productBuff != null)
			{
				// The product itself travels as its JSON string, and putProductExtras then adds
				// the variant data and calls the listener.
				intent.putExtra("product", productBuff.toString());
				putProductExtras(productBuff, intent, listener);
			}
			else
			{
				listener.onResult(false);
			}
		}
		else
		{
			listener.onResult(true);
		}
	}

	/**
	 * Replaces any previous listener. Passing null stops the refresh notifications.
	 */
	public void setProductsListener(ProductsListener productsListener)
	{
		this.productsListener = productsListener;
	}

	/**
	 * Synchronous method
	 */
	protected void putProductExtras(Product product, Intent productIntent, ResultListener listener) throws IllegalArgumentException
	{
		// The check comes before any network request, because every result of this method is
		// delivered only through the listener.
		if (listener == null)
		{
			throw new IllegalArgumentException("You must set listener for this method");
		}
		else
		{
			// Products with these ids take a customize path. It uses only the first variant and
			// the first option and space of its build info, and sends a CustomizeProduct built
			// from the design and image entries.
			if (product.getId() == 49 || product.getId() == 50
					|| product.getId() == 48 || product.getId() == PublicConstants.ProductIds.METAL_MAGNETS
					|| product.getId() == PublicConstants.ProductIds.COASTERS)
			{
				ProductVariant productVariant = null;
				ProductBuildInfo designBuildInfo = null;
				ProductBuildInfo imageBuildInfo = null;
				// Each entry is checked in order, so a later DESIGN or IMAGE entry overwrites an
				// earlier one and the last of each type is used.
				int index = 0;
				try
				{
					productVariant = RestClient.getProductVariants(product.getId(), country.getCode(), currency.getCode(),
							getLanguageCode(), this).getProductVariants().get(0);

					ArrayList<ProductBuildInfo> productBuildInfos = RestClient.getProductBuildInfo(
							productVariant.getSku(), this, getLanguageCode()).getOptions().get(0).getProductBuildInfoSpaces().get(0)
							.getProductBuildInfos();

					while (index < productBuildInfos.size())
					{
						if (productBuildInfos.get(index).getType() == ProductBuildInfo.ProductBuildInfoType.DESIGN)
						{
							designBuildInfo = productBuildInfos.get(index);
						}
						else if (productBuildInfos.get(index).getType() == ProductBuildInfo.ProductBuildInfoType.IMAGE)
						{
							imageBuildInfo = productBuildInfos.get(index);
						}
						index++;
					}

					// The size and overlay come from the design entry. When no DESIGN entry
					// exists, dereferencing it throws, and the catch below reports failure. The
					// image entry is passed as found, which may be null.
					final CustomizeProduct customizeProduct = new CustomizeProduct("ID", designBuildInfo.getWidth(), designBuildInfo.getHeight(),
							designBuildInfo.getOverlayImageUrl(), imageBuildInfo, designBuildInfo);
					productIntent.putExtra("product_variant", productVariant.toString());
					productIntent.putExtra("customize_product", customizeProduct.toJson().toString());

					listener.onResult(true);
				}
				catch (Exception e)
				{
					// Any failure, including an empty variant, option or space list, is reported
					// as false. Extras already put stay in the intent.
					e.printStackTrace();
					listener.onResult(false);
				}

			}
			else
			{

				try
				{
					// The intent carries these beans as their JSON strings, so each variant and
					// option is converted with toString.
					ArrayList<String> productVariants = new ArrayList<String>();
					ArrayList<String> productOptions = new ArrayList<String>();

					ProductVariants productVariantsResult = RestClient.getProductVariants(product.getId(), country.getCode(), currency.getCode(),
							getLanguageCode(), this);
					ArrayList<ProductVariant> productVariantsBuf = productVariantsResult.getProductVariants();
					ArrayList<ProductOption> productOptionsBuf = productVariantsResult.getProductOptions();

					for (ProductVariant productVariant : productVariantsBuf)
					{
						productVariants.add(productVariant.toString());
					}

					for (ProductOption productOption : productOptionsBuf)
					{
						productOptions.add(productOption.toString());
					}

					// Products with these ids get only the first variant and its price as
					// selected_canvas_price. All other products get the full variant and option
					// string lists.
					if (product.getId() == PublicConstants.ProductIds.SHOWER_CURTAINS || product.getId() == PublicConstants.ProductIds.BEACH_BAGS
							|| product.getId() == 62)
					{
						// With no variants, get(0) throws, and the outer catch reports failure.
						productIntent.putExtra("product_variant", productVariants.get(0).toString());

						try
						{
							// Parses back the string built just above. If that parse fails, only
							// the price extra is lost and the result is still reported as success.
							ProductVariant productVariant = new ProductVariant(new JSONObject(productVariants.get(0)));
							productIntent.putExtra("selected_canvas_price", productVariant.getPriceInfo().getPrice());
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						productIntent.putStringArrayListExtra("product_variants_string_array", productVariants);
						productIntent.putStringArrayListExtra("product_options_string_array", productOptions);
					}

					listener.onResult(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					listener.onResult(false);
				}
			}
		}

	}

	/**
	 * Stored as the JSON string of the currency. onCreate, onResume and refreshCartPrices read it
	 * back with Currency.fromJsonString.
	 */
	protected void saveCurrency()
	{
		getAppPreferences().edit().putString("currency", currency.toString()).commit();
	}

	/**
	 * Decides whether the country and currency must change, then loads the catalogue when it is
	 * absent or the country changed. Products come from the "products_all" cache, or from the
	 * network when the cache is empty, and categories are rebuilt from them. Network requests run
	 * on the calling thread.
	 */
	protected void loadCountry(final String countryCode)
	{
		boolean loadCountry;
		boolean loadCurrency = false;

		// A reload happens only for a non-null code that differs, ignoring case, from the current
		// country. For example, current "US" and requested "us" gives false. A null code never
		// triggers a reload.
		if (countryCode != null && country == null)
		{
			loadCountry = true;
			Log.d("LOAD COUNTRY", "load: " + loadCountry + ", OLD: NULL" + ", NEW: " + countryCode);
		}
		else if (countryCode != null && country != null && !country.getCode().equalsIgnoreCase(countryCode))
		{
			loadCountry = true;
			Log.d("LOAD COUNTRY", "load: " + loadCountry + ", OLD: " + country.getCode() + ", NEW: " + countryCode);
		}
		else
		{
			loadCountry = false;
			Log.d("LOAD COUNTRY", "load: " + loadCountry);
		}

		// The currency is overridden only when PIO gives a code different from the current
		// currency. Otherwise the new country's own currency is taken below.
		if (currency == null && PIO.getCurrencyCode() != null)
		{
			loadCurrency = true;
		}
		else if (currency != null && PIO.getCurrencyCode() != null && !currency.getCode().equalsIgnoreCase(PIO.getCurrencyCode()))
		{
			loadCurrency = true;
		}

		Log.d("LOAD CURRENCY", (currency != null ? currency.getCode() : "currency == null") + " " + (PIO.getCurrencyCode() != null ? PIO.getCurrencyCode() : "PIO.currencycode == null")
				+ " loadCurrency == " + loadCurrency);

		// Nothing happens when products are already loaded and the country is unchanged. The
		// product lists stay as they are.
		if (allProducts == null || loadCountry)
		{
			if (loadCountry)
			{
				try
				{
					ArrayList<Country> allCountries = RestClient.getAllCountires(ActivitySideMenu.this, getLanguageCode());
					DebugLog.log("COUNTRY BEFORE");
					Country countryBuff = null;
					// Case-insensitive search. An unknown code leaves the country and currency
					// untouched, and products are then loaded for the old country.
					for (final Country c : allCountries)
					{
						if (c.getCode().equalsIgnoreCase(countryCode))
						{
							DebugLog.log("COUNTRY WITH CODE: " + c.getCode()+" FOUND!");
							countryBuff = c;
							break;
						}
					}

					if (countryBuff != null)
					{
						country = countryBuff;
						saveCountry();

						if (loadCurrency)
						{
							// The loop does not break, so with duplicate codes the last match
							// wins. If nothing matches, the previous currency stays.
							for (final Currency c : RestClient.getAllCurrencies(ActivitySideMenu.this, getLanguageCode()))
							{
								if (c.getCode().equalsIgnoreCase(PIO.getCurrencyCode()))
								{
									currency = c;
									saveCurrency();
								}
							}
						}
						else
						{
							// Without a currency override, the country's default currency is used.
							currency = country.getCurrency();
							saveCurrency();
						}

						// Both static lists are cleared here, and allProducts is reloaded just
						// below for the new country.
						productList = null;
						allProducts = null;
						// updateCountryInfo touches views, so it is posted to the UI thread.
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								updateCountryInfo();
							}
						});
					}
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
			DebugLog.log("COUNTRY AFTER");
			try
			{
				// With no country known, no products are loaded and allProducts keeps whatever it
				// held.
				if (country != null)
				{
					ArrayList<Product> productBuffer = null;
					// The cache holds the raw feed text. An empty string means nothing is cached
					// yet.
					final String cachedProducts = getAppPreferences().getString("products_all", "");
					boolean showCache;
					if (cachedProducts.equals(""))
					{
						// getAllProducts leaves the raw feed text in
						// RestClient.allProductsFeedString. It is saved as the cache and then
						// cleared.
						productBuffer = RestClient.getAllProducts(country.getCode(), currency.getCode(), getLanguageCode(), ActivitySideMenu.this);
						getAppPreferences().edit().putString("products_all", RestClient.allProductsFeedString).commit();
						RestClient.allProductsFeedString = null;
						showCache = false;
					}
					else
					{
						// Cache path: entries of the "Products" array are rebuilt as Products.
						// Entries that are not objects are skipped, and an absent array gives an
						// empty list.
						JSONObject json = new JSONObject(cachedProducts);
						ArrayList<Product> productsArray = new ArrayList<Product>();

						if (json != null)
						{
							JSONArray jsonArray = json.optJSONArray("Products");

							if (jsonArray != null)
							{
								int jsonArrayLenght = jsonArray.length();
								for (int i = 0; i < jsonArrayLenght; i++)
								{
									JSONObject jsonObject = jsonArray.optJSONObject(i);
									if (jsonObject != null)
									{
										Product product = new Product(jsonObject);
										productsArray.add(product);
									}
								}
							}
						}
						productBuffer = productsArray;
						showCache = true;
					}

					allProducts = productBuffer;

					// Only each product's first category counts, and duplicates are dropped by id.
					// For example, products with first categories 3, 1, 3 give [3, 1], sorted to
					// [1, 3]. Products with no category add nothing.
					categories = new ArrayList<Product.Category>();
					Product product = null;
					for (int i = 0; i < allProducts.size(); i++)
					{
						product = allProducts.get(i);
						if (product.getCategoryArray().length > 0)
						{
							boolean categoryExists = false;
							for (int j = 0; j < categories.size(); j++)
							{
								if (product.getCategoryArray()[0].getId() == categories.get(j).getId())
								{
									categoryExists = true;
									break;
								}
							}

							if (!categoryExists)
							{
								categories.add(product.new Category(product.getCategoryArray()[0].getId(), product.getCategoryArray()[0].getName()));
							}
						}
					}

					// Sorted by ascending id.
					Collections.sort(categories, new Comparator<Product.Category>()
					{
						public int compare(Product.Category first, Product.Category second)
						{
							return (first.getId() >= second.getId()) ? 1 : -1;
						}
					});
					// product holds the last product seen in the loop. It is null only when the
					// catalogue is empty, and then no "all" entry is added.
					if (product != null)
					{
						categories.add(product.new Category(9, getResources().getString(R.string.all)));
					}

					// Products came from the cache, so refresh them in the background
					if (syncThread == null && showCache)
					{
						// Runs after cached products were used. It fetches the feed again, and
						// only when the raw text differs from the cache does it store the new text
						// and pass the new list to productsListener, still on this worker thread.
						syncThread = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// The country and currency fields are read when the thread
									// runs, not when it was created.
									ArrayList<Product> products = RestClient.getAllProducts(country.getCode(), currency.getCode(), getLanguageCode(), ActivitySideMenu.this);
									if (!cachedProducts.equals(RestClient.allProductsFeedString))
									{
										getAppPreferences().edit().putString("products_all", RestClient.allProductsFeedString).commit();
										
										if (productsListener != null)
										{
											productsListener.onProductsLoaded(products);
										}
									

										RestClient.allProductsFeedString = null;
									}
								}
								catch (ClientProtocolException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
								// Cleared when done, so the next load from the cache refreshes
								// again.
								syncThread = null;
							}
						});
						syncThread.start();

					}
				}
			}
			catch (org.apache.http.client.ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/*
	 * A price longer than six characters is split into the currency part and the amount on two lines, the amount loses its comma.
	 */
	public void setPriceText(String price)
	{

		// For example, with format "${1}" and price "$1,234.56" (nine characters), the index of
		// "{1}" is 1. That gives "$" and "1,234.56", shown as "$" over "1234.56" at 15dip. A price
		// of six characters or fewer, such as "$9.99", is shown unchanged.
		if (price.length() > 6)
		{
			// The split point comes from the currency format, so the price string must begin with
			// the same prefix as the format.
			String priceString = price.substring(0, currency.getFormat().indexOf("{1}"));
			String priceValue = price.substring(currency.getFormat().indexOf("{1}"));

			if (priceValue.contains(","))
			{
				// Every comma is removed, so a price with two thousands separators keeps all its
				// digits.
				priceValue = priceValue.replace(",", "");
			}

			price = priceString + "\n" + priceValue;
			priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		}

		priceView.setText(price);
	}

	/**
	 * Shows the currency format with its placeholder removed, so "${1}" shows "$", and loads the
	 * country flag. The flag is 70 by default, 50 on normal screens and 30 on small ones. Both
	 * checks read the same size bits, so at most one of them applies.
	 */
	private void updateCountryInfo()
	{
		TextView currencyTextView = (TextView) findViewById(R.id.text_view_change_currency);
		currencyTextView.setText((currency.getFormat().replace("{1}", "")));
		ImageView imageViewCountry = (ImageView) findViewById(R.id.image_view_country);

		int imageCountryFlagSize = 70;
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{
			imageCountryFlagSize = 50;
		}
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
		{
			imageCountryFlagSize = 30;
		}

		
		
			// The flag is loaded only when a country is known. The currency label above requires a
			// non-null currency.
			if (country != null)
				imageLoader.displayImage(country.getFlagUrl(), imageViewCountry, R.drawable.placeholder_flag, imageCountryFlagSize);
	}

	@Override
	public void finish()
	{
		// Clearing the flag first makes any later dismissProgressDialog call do nothing for this
		// finishing activity.
		visible = false;
		super.finish();
	}

	/**
	 * Both counts show the number of items in the current cart. Either view may be absent from the
	 * current layout.
	 */
	public void updateCartCount()
	{
		TextView overlayCartCount = (TextView) findViewById(R.id.textview_overlay_num_items);
		TextView menuCartCount = (TextView) findViewById(R.id.sidemenu_cart_num);

		if (overlayCartCount != null)
			overlayCartCount.setText(shoppingCart.getItems().size() + "");
		if (menuCartCount != null)
			menuCartCount.setText(shoppingCart.getItems().size() + "");
	}

	/**
	 * Reads the stored cart before overwriting it, so PIO's callback is told only when the item
	 * count changes. For example, 2 stored items and 3 current items posts onCartChange(3) to the
	 * UI thread, while swapping one item for another fires nothing. The change time is kept only
	 * while the cart has items.
	 */
	public void saveCart()
	{
		if (PIO.getPioCallback() != null)
		{
			// This read has to come before the write below, or the two counts would always match.
			ShoppingCart oldShoppingCart = ShoppingCart.fromJson(getAppPreferences().getString("shoping_cart", ""));
			if (oldShoppingCart.getItems().size() != shoppingCart.getItems().size())
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						PIO.getPioCallback().onCartChange(shoppingCart.getItems().size());

					}
				});

			}
		}
		getAppPreferences().edit().putString("shoping_cart", shoppingCart.toString()).commit();
		if (shoppingCart.getItems().size() > 0)
		{
			getAppPreferences().edit().putLong("cart_change_date", Calendar.getInstance().getTimeInMillis()).commit();
		}
		else
		{
			getAppPreferences().edit().remove("cart_change_date").commit();
		}
	}

	/**
	 * After storing the country, a country picked on the featured products screen clears PIO's
	 * country code. Later loadCountry(PIO.getCountryCode()) calls then get null and do not reload.
	 */
	protected void saveCountry()
	{
		if (country != null)
		{
			getAppPreferences().edit().putString("country", country.toString()).commit();

			if (PIO.isCountryOnFeaturedProducts())
			{
				PIO.setCountryCode(null);
			}
		}
	}

	/**
	 * Every preference in this class is read and written through this one AppUtils instance.
	 */
	public SharedPreferences getAppPreferences()
	{
		return AppUtils.getPreferences(ActivitySideMenu.this);
	}

	/**
	 * Any dialog already held is dismissed and replaced, so this activity shows at most one at a
	 * time.
	 */
	public void showProgressDialog()
	{
		synchronized (this)
		{
			if (loadingDialog != null)
			{
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			loadingDialog = new LoadingDialog(this);
			if (!loadingDialog.isShowing())
			{
				loadingDialog.show();
			}
		}
	}

	/**
	 * Only dismisses while visible is true. onPause calls this before clearing the flag, so the
	 * dialog still closes when the screen pauses.
	 */
	public void dismissProgressDialog()
	{
		synchronized (this)
		{
			if (isProgressShowing() && visible)
			{
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * False when no dialog has been created.
	 */
	protected boolean isProgressShowing()
	{
		if (loadingDialog != null)
		{
			return loadingDialog.isShowing();
		}
		return false;
	}

	/**
	 * Reloads the country and currency from preferences and fetches the variants for each cart
	 * item. It matches the stored variant by SKU, sets the price, and saves the cart only when
	 * every item succeeded. Network requests run on the calling thread.
	 */
	protected boolean refreshCartPrices()
	{
		ArrayList<CartItem> items = shoppingCart.getItems();
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));
		for (int i = 0; i < items.size(); i++)
		{
			CartItem item = items.get(i);
			// -1 stays as the price when no variant with a matching SKU, ignoring case, is found.
			// A failed lookup returns false at once and saves nothing.
			double price = -1.0;
			try
			{
				ProductVariants pv = RestClient.getProductVariants(item.getProductId(), country.getCode(), currency.getCode(), getLanguageCode(),
						ActivitySideMenu.this);
				ProductVariant variant = new ProductVariant(new JSONObject(item.getProductVariantString()));
				if (pv != null)
				{
					ArrayList<ProductVariant> variants = pv.getProductVariants();
					if (variants != null)
					{
						for (int j = 0; j < variants.size(); j++)
						{
							ProductVariant productVariant = variants.get(j);
							if (variant.getSku().equalsIgnoreCase(productVariant.getSku()))
							{
								price = productVariant.getPriceInfo().getPrice();
								break;
							}
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return false;
			}

			// Items priced before a later failure keep their new price in memory, although
			// saveCart is skipped.
			item.setPrice(price);
		}

		saveCart();

		return true;
	}

	/**
	 * Set by initDatabase as soon as it starts, not when the database thread finishes.
	 */
	public boolean isTagDbInitialized()
	{
		return getAppPreferences().getBoolean("tag_db_init", false);
	}

/*
 * --------------------------------------------------------- Click methods -----------------------------------------------------------------
 * ---------------------------------------------------------------------------------------------------------------------------------------
 * ---------------------------------------------------------------------------------------------------------------------------------------
 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The superclass runs first, so fragments still receive their results before the checks
		// below.
		super.onActivityResult(requestCode, resultCode, data);
		// These codes are the ones used to start the country and currency screens. A successful
		// change finishes this activity, and every other result is passed to the Facebook session,
		// when there is one.
		if (requestCode == 65535 || requestCode == 61166)
		{
			if (resultCode == RESULT_OK)
			{
				finish();
			}
		}
		else if (Session.getActiveSession() != null)
		{
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed()
	{
		visible = false;
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Only these two ids toggle the menu. Clicks from any other view do nothing here.
		int id = view.getId();
		if (id == R.id.layout_menu_back || id == R.id.imageview_menu_right)
		{
			onClickMenu(view);
		}
	}

	public void onClickAboutPartner(View view)
	{
		Intent aboutIntent = new Intent(this, ActivityAbout.class);
		startActivity(aboutIntent);
	}

	public void onClickChangeCountry(View view)
	{
		Intent countryIntent = new Intent(this, ActivityCountry.class);
		// The same code goes into the extra and into the request, and onActivityResult checks it
		// on return.
		countryIntent.putExtra("request_code", 65535);
		startActivityForResult(countryIntent, 65535);
	}

	public void onClickChangeCurrency(View view)
	{

		Intent currencyIntent = new Intent(this, ActivityCurrency.class);

		// The currency screen gets no extra. Its result is matched by this request code alone.
		startActivityForResult(currencyIntent, 61166);
	}

	public void onClickChangeLanguage(View view)
	{
		((TextView) helpOverlay.findViewById(R.id.textview_help)).setText(R.string.coming_soon);
		helpOverlay.setVisibility(View.VISIBLE);
	}

	public void onClickClearText(View view)
	{
		// Both fields were assigned together in onResume, so this check covers the second too.
		// Emptying searchEditTextAlt makes its watcher restore the menu view.
		if (searchEditText != null)
		{
			searchEditText.setText("");
			searchEditTextAlt.setText("");
		}
	}

	public void onClickExitSDK(View view)
	{
		String hostActivity = PIO.getHostAppActivity();

		// Without a host activity set through PIO, the click throws instead of navigating.
		if (hostActivity != null)
		{
			Intent hostActivityIntent = new Intent();
			// The host activity is a fully qualified class name in this application, whatever its
			// own package.
			hostActivityIntent.setComponent(new ComponentName(getPackageName(), hostActivity));
			// CLEAR_TOP finishes the activities above the host activity when it is already in the
			// task.
			hostActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Names are collected in cart order, and duplicates are kept.
			ArrayList<String> productNameList = new ArrayList<String>();
			for (CartItem item : shoppingCart.getItems())
			{
				productNameList.add(item.getProductName());
			}
			hostActivityIntent.putStringArrayListExtra("ShoppingCartItems", productNameList);
			startActivity(hostActivityIntent);
		}
		else
		{
			throw new RuntimeException("HostAppActivity not set. Set host app activity using PIO.setHostAppActivity() method to be able to use EXIT button.");
		}
	}

	public void onClickGeneralHelp(View view)
	{
		Intent helpIntent = new Intent(this, ActivityHelp.class);
		startActivity(helpIntent);
	}

	public void onClickHelp(View view)
	{
		Log.d("SIDE MENU", "onClickHelpOld");
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}

	public void onClickHowItWorks(View view)
	{
		Intent intent = new Intent(this, ActivityHowItWorks.class);
		startActivity(intent);

	}

	public void onClickLike(View view)
	{
		Log.d("SIDE MENU", "onClickLike");
		// The URL comes from PIO. Unlike onClickRateOurApp, a missing handler for it is not caught
		// here.
		Intent fbLikeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PIO.getFacebookPageUrl()));
		startActivity(fbLikeIntent);
	}

	public void onClickLoginToDropbox(final View view)
	{
		// The label decides the action. Login starts the source's login, and the label and icon
		// change only on success. Any other label logs out at once and switches straight back to
		// login.
		TextViewFontLight textView = (TextViewFontLight) view;

		if (textView.getText().equals(getResources().getString(R.string.login)))
		{
			Dropbox.login(this, new LoginListener()
			{
				@Override
				public void onLoginResult(final boolean success, final String message)
				{
					if (success)
					{
						AppUtils.showMessage(ActivitySideMenu.this, getString(R.string.success_login_dropbox), null, null);
						toggleLoginText((TextViewFontLight) view);
						((TextViewFontLight) view).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_dropbox_white), null, null, null);
					}
					else
						AppUtils.showMessage(ActivitySideMenu.this, message, null, null);
				}
			});
		}
		else
		{
			Dropbox.logout(this);
			toggleLoginText((TextViewFontLight) view);
			((TextViewFontLight) view).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_dropbox_transparent), null,
					null, null);
		}
	}

	/**
	 * A login label opens a session with the login UI allowed, and facebookStatusCallback then
	 * updates the button. Otherwise the session is closed and its cached token cleared. A
	 * throwaway session is created when none is active, so a stored token is still cleared. The
	 * active session is set to null in both cases.
	 */
	public void onClickLoginToFacebook(View view)
	{
		if (((TextViewFontLight) view).getText().equals(getResources().getString(R.string.login)))
		{
			Session.openActiveSession(this, true, facebookStatusCallback);
		}
		else
		{
			Session session = Session.getActiveSession();

			if (session != null)
			{
				if (!session.isClosed())
				{
					session.close();
					session.closeAndClearTokenInformation();
				}
			}
			else
			{
				session = new Session(this);
				Session.setActiveSession(session);

				session.close();
				session.closeAndClearTokenInformation();
			}
			Session.setActiveSession(null);
		}
	}

	public void onClickLoginToFlickr(final View view)
	{
		TextViewFontLight textView = (TextViewFontLight) view;

		if (textView.getText().equals(getResources().getString(R.string.login)))
		{
			Flickr.login(this, new LoginListener()
			{
				@Override
				public void onLoginResult(final boolean success, final String message)
				{
					if (success)
					{
						AppUtils.showMessage(ActivitySideMenu.this, getString(R.string.success_login_flickr), null, null);
						toggleLoginText((TextViewFontLight) view);
						((TextViewFontLight) view).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_flickr_white), null, null, null);
					}
					else
						AppUtils.showMessage(ActivitySideMenu.this, message, null, null);
				}
			});
		}
		else
		{
			Flickr.logout(this);
			toggleLoginText((TextViewFontLight) view);
			((TextViewFontLight) view).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_flickr_transparent), null, null,
					null);
		}
	}

	public void onClickLoginToInstagram(final View view)
	{
		TextViewFontLight textView = (TextViewFontLight) view;

		if (textView.getText().equals(getResources().getString(R.string.login)))
		{
			Instagram.login(this, new LoginListener()
			{

				@Override
				public void onLoginResult(final boolean success, final String message)
				{
					if (success)
					{
						AppUtils.showMessage(ActivitySideMenu.this, getString(R.string.success_login_instagram), null, null);
						toggleLoginText((TextViewFontLight) view);
						((TextViewFontLight) view).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_instagram_white), null,
								null, null);
					}
					else
						AppUtils.showMessage(ActivitySideMenu.this, message, null, null);
				}
			});
		}
		else
		{
			Instagram.logout(this);
			toggleLoginText((TextViewFontLight) view);
			((TextViewFontLight) view).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_instagram_transparent), null,
					null, null);
		}
	}

	public void onClickLoginToPhotobucket(final View view)
	{
		TextViewFontLight textView = (TextViewFontLight) view;

		if (textView.getText().equals(getResources().getString(R.string.login)))
		{
			// This listener posts its UI work with runOnUiThread before touching the button. The
			// other sources update the button directly in their callback.
			PhotobucketAuth.login(this, new PhotobucketLogin.LoginListener()
			{
				@Override
				public void onLogin(final boolean success, final String message)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (success)
							{
								AppUtils.showMessage(ActivitySideMenu.this, getString(R.string.success_login_photobucket), null, null);
								toggleLoginText((TextViewFontLight) view);
								((TextViewFontLight) view).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_photobucket_white), null, null, null);
							}
							else
								AppUtils.showMessage(ActivitySideMenu.this, message, null, null);
						}
					});
				}
			});
		}
		else
		{
			PhotobucketAuth.logout(this);
			toggleLoginText((TextViewFontLight) view);
			((TextViewFontLight) view).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_photobucket_transparent), null,
					null, null);
		}
	}

	public void onClickLoginToPicasa(final View view)
	{
		TextViewFontLight textView = (TextViewFontLight) view;

		if (textView.getText().equals(getResources().getString(R.string.login)))
		{
			PicasaAuth.login(this, new LoginListener()
			{
				@Override
				public void onLoginResult(final boolean success, final String message)
				{
					if (success)
					{
						AppUtils.showMessage(ActivitySideMenu.this, getString(R.string.success_login_picasa), null, null);
						toggleLoginText((TextViewFontLight) view);
						((TextViewFontLight) view).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_picasa_white), null, null, null);
					}
					else
						AppUtils.showMessage(ActivitySideMenu.this, message, null, null);
				}
			});
		}
		else
		{
			PicasaAuth.logout(this);
			toggleLoginText((TextViewFontLight) view);
			((TextViewFontLight) view).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_picasa_transparent), null, null,
					null);

		}
	}

	public void onClickLoginToPinterest(View view)
	{
		// Only logs. No login takes place.
		Log.d("SIDE MENU", "onClickLoginToPinterest");
	}

	public void onClickMenu(View view)
	{
		// When PIO disables the side menu, the menu does not open or close.
		if (PIO.isSideMenuEnabled())
		{
			toggle();
		}
	}

	/**
	 * Restores the default help text, then hides both help views. Each lookup is checked because a
	 * layout may lack that view.
	 */
	public void onClickOk(View view)
	{
		if (findViewById(R.id.textview_help) != null)
			((TextView) findViewById(R.id.textview_help)).setText(getString(R.string.help_text));
		if (findViewById(R.id.item_help) != null)
			findViewById(R.id.item_help).setVisibility(View.GONE);
		if (helpOverlay != null)
			helpOverlay.setVisibility(View.GONE);
	}

	public void onClickPastOrders(View view)
	{
		Log.d("SIDE MENU", "onClickPastOrders");
		((TextView) helpOverlay.findViewById(R.id.textview_help)).setText(R.string.support_text);
		helpOverlay.setVisibility(View.VISIBLE);
	}

	public void onClickPricingChart(View view)
	{
		Log.d("SIDE MENU", "onClickPricingChart");
		((TextView) helpOverlay.findViewById(R.id.textview_help)).setText(R.string.coming_soon);
		helpOverlay.setVisibility(View.VISIBLE);
	}

	public void onClickProducts(View view)
	{
		Log.d("SIDE MENU", "onClickProducts");
		// The menu closes before the new screen starts, so it is not left open behind it.
		toggle();
		Intent productListIntent = new Intent(this, ActivityAllProducts.class);
		startActivity(productListIntent);
	}

	public void onClickRateOurApp(View view)
	{
		Log.d("SIDE MENU", "onClickRateOurApp");
		// When no app can open the store link, the error is only logged.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PIO.getGooglePlayRateUrl()));
		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	public void onClickShareApp(View view)
	{
		Log.d("SIDE MENU", "onClickShareApp");
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text));
		// The chooser lets the user pick the app that receives the share text.
		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_using)));
	}

	public void onClickShoppingCart(View view)
	{
		toggle();
		Intent cartIntent = new Intent(this, ActivityShoppingCart.class);
		startActivity(cartIntent);
	}

	public void onClickSpecialOffers(View view)
	{
		// The featured screen only closes its menu. Other screens bring an existing featured
		// activity to the top, using CLEAR_TOP together with SINGLE_TOP, instead of stacking a new
		// one.
		if (this instanceof ActivityFeaturedProducts)
		{
			toggle();
		}
		else
		{
			toggle();
			Intent featuredProductsIntent = new Intent(this, ActivityFeaturedProducts.class);
			featuredProductsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			featuredProductsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(featuredProductsIntent);
		}
	}

	public void onClickStore(View view)
	{
	}

	/*
	 * --------------------------------------------------------- GENERAL -----------------------------------------------------------------
	 * ---------------------------------------------------------------------------------------------------------------------------------------
	 * ---------------------------------------------------------------------------------------------------------------------------------------
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate, or Android does not apply it to the window.
		if (PIO.isHideStatusBar())
			setTheme(R.style.ThemePrintIONoStatusBar);
		else
			setTheme(R.style.ThemePrintIO);

		super.onCreate(savedInstanceState);

		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The menu layout is set as the behind view first, because the findViewById calls below
		// look up views inside it.
		setBehindContentView(R.layout.side_menu);

		if (PIO.isSideMenuEnabled())
		{
			List<PIO.SideMenuButton> buttons = PIO.getSideMenuButtonsTop();
			DebugLog.log("SideMenuButton", "LOGGING SIDEMENUBUTTONS (" +ActivitySideMenu.this.getClass().getSimpleName() + ")");
			if (buttons != null)
			{
				LinearLayout layoutButtons = (LinearLayout) findViewById(R.id.linearlayout_top_buttons);

				// Buttons are added in the order PIO lists them, and each is followed by a
				// separator line. SHARE_WITH_IMAGE and EMAIL_SUPPORT add only a separator.
				for (PIO.SideMenuButton button : buttons)
				{
					DebugLog.log("SideMenuButton", button.name());
					switch (button)
					{
						case SEARCH_BAR:
							layoutInflater.inflate(R.layout.side_menu_button_search, layoutButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutButtons, true);
							break;

						case PRODUCTS:
							layoutInflater.inflate(R.layout.side_menu_button_products, layoutButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutButtons, true);
							break;

						case FEATURED_PRODUCTS:
							layoutInflater.inflate(R.layout.side_menu_button_featured_products, layoutButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutButtons, true);
							break;

						case SHARE_WITH_IMAGE:
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutButtons, true);
							break;

						case EMAIL_SUPPORT:
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutButtons, true);
							break;

						case VIEW_CART:
							layoutInflater.inflate(R.layout.side_menu_button_view_cart, layoutButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutButtons, true);
							break;

						case EXIT_BUTTON:
							layoutInflater.inflate(R.layout.side_menu_button_exit_sdk, layoutButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutButtons, true);
							break;

						case HELP:
							layoutInflater.inflate(R.layout.side_menu_button_help, layoutButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutButtons, true);
							break;

						default:
							break;
					}
				}
			}

			// The whole options block is hidden when none of the three flags is set. Otherwise the
			// country row stays when the country can change or is chosen on featured products, and
			// the currency row follows the same rule.
			if (!PIO.isChangeableCountry() && !PIO.isChangeableCurrency() && !PIO.isCountryOnFeaturedProducts())
			{
				findViewById(R.id.layout_side_menu_options).setVisibility(View.GONE);
			}
			else
			{
				if (!PIO.isChangeableCountry() && !PIO.isCountryOnFeaturedProducts())
				{
					findViewById(R.id.layout_change_country).setVisibility(View.GONE);
				}

				if (!PIO.isChangeableCurrency() && !PIO.isCountryOnFeaturedProducts())
				{
					findViewById(R.id.layout_change_currency).setVisibility(View.GONE);
				}
			}

			List<PIO.PhotoSource> sources = PIO.getPhotoSources();
			DebugLog.log("Photosource", "LOGGING PHOTOSOURCES ("+ActivitySideMenu.this.getClass().getSimpleName() + ")");
			// With no configured sources, all photo source rows keep their layout visibility.
			if (sources != null && PIO.getPhotoSources().size() > 0)
			{
				for (PIO.PhotoSource source : sources)
				{
					DebugLog.log("Photosource", source.name());
				}

				LinearLayout row1 = (LinearLayout) findViewById(R.id.layout_row_1);
				LinearLayout row2 = (LinearLayout) findViewById(R.id.layout_row_2);
				LinearLayout row3 = (LinearLayout) findViewById(R.id.layout_row_3);

				List<PIO.PhotoSource> photoSources = new ArrayList<PIO.PhotoSource>();
				for (PIO.PhotoSource photoSource : sources)
				{
					// PHONE gets no login button, so it is left out before the button slots are
					// counted.
					if (photoSource != PIO.PhotoSource.PHONE)
						photoSources.add(photoSource);
				}

				// Only six buttons fit: two per row in child slots 0 and 3. For example, three
				// sources give row2 slot 0 the third, row1 slot 3 the second and row1 slot 0 the
				// first, so row1 and row2 become visible and row3 stays hidden.
				int fixedCount = photoSources.size();
				if (fixedCount > 6)
					fixedCount = 6;

				// Buttons fill the rows from the last one backwards, so each case falls through
				switch (fixedCount)
				{
					case 6:
						bindPhotoSourceButton((TextView) row3.getChildAt(3), photoSources.get(5));
					case 5:
						bindPhotoSourceButton((TextView) row3.getChildAt(0), photoSources.get(4));
						row3.setVisibility(View.VISIBLE);
					case 4:
						bindPhotoSourceButton((TextView) row2.getChildAt(3), photoSources.get(3));
					case 3:
						bindPhotoSourceButton((TextView) row2.getChildAt(0), photoSources.get(2));
						row2.setVisibility(View.VISIBLE);
					case 2:
						bindPhotoSourceButton((TextView) row1.getChildAt(3), photoSources.get(1));
					case 1:
						bindPhotoSourceButton((TextView) row1.getChildAt(0), photoSources.get(0));
						row1.setVisibility(View.VISIBLE);
						break;

					default:
						break;
				}
			}

			List<PIO.SideMenuInfoButton> infoButtons = PIO.getSideMenuInfoButtons();
			DebugLog.log("SideMenuInfoButton", "LOGGING SIDEMENUINFOBUTTONS (" +ActivitySideMenu.this.getClass().getSimpleName() + ")");
			if (infoButtons != null)
			{
				LinearLayout layoutInfoButtons = (LinearLayout) findViewById(R.id.linearlayout_info_buttons);
				// The info block is shown only when the list has entries. Each entry is inflated
				// in list order with a separator after it.
				if (infoButtons.size() != 0)
					layoutInfoButtons.setVisibility(View.VISIBLE);

				for (PIO.SideMenuInfoButton button : infoButtons)
				{
					DebugLog.log("SideMenuButton", button.name());
					switch (button)
					{
						case PAST_ORDERS:
							layoutInflater.inflate(R.layout.side_menu_info_button_past_orders, layoutInfoButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutInfoButtons, true);
							break;

						case HOW_IT_WORKS:
							layoutInflater.inflate(R.layout.side_menu_info_button_how_it_works, layoutInfoButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutInfoButtons, true);
							break;

						case ABOUT:
							layoutInflater.inflate(R.layout.side_menu_info_button_about, layoutInfoButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutInfoButtons, true);
							break;

						case RATE_APP:
							layoutInflater.inflate(R.layout.side_menu_info_button_rate_app, layoutInfoButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutInfoButtons, true);
							break;

						case LIKE_US_FB:
							layoutInflater.inflate(R.layout.side_menu_info_button_like_us_fb, layoutInfoButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutInfoButtons, true);
							break;

						case SHARE_APP:
							layoutInflater.inflate(R.layout.side_menu_info_button_share_app, layoutInfoButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutInfoButtons, true);
							break;

						case PRICING_CHART:
							layoutInflater.inflate(R.layout.side_menu_info_button_pricing_chart, layoutInfoButtons, true);
							layoutInflater.inflate(R.layout.side_menu_separator_line, layoutInfoButtons, true);
							break;

						default:
							break;
					}
				}
			}
		}

		// The offset comes from the "tag_sidebar_hor_offset" preference and defaults to 100.
		getSlidingMenu().setBehindOffset(getSidebarOffset());
		if (PIO.isRightSideMenu())
			getSlidingMenu().setMode(SlidingMenu.RIGHT);

		imageLoader = new RemoteImageLoader(this);

		// The last saved country and currency are restored here. onResume reads them again each
		// time the screen returns.
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));

		// With the menu disabled, neither touches nor programmatic sliding can open it.
		if (!PIO.isSideMenuEnabled())
		{
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			getSlidingMenu().setTouchModeBehind(SlidingMenu.TOUCHMODE_NONE);
			getSlidingMenu().setSlidingEnabled(false);
			setSlidingActionBarEnabled(false);
		}
	}

	@Override
	protected void onDestroy()
	{
		// The superclass is destroyed first, then the Facebook helper if one exists, and finally
		// the image loader's cache is cleared.
		super.onDestroy();
		if (facebookLifecycleHelper != null)
		{
			facebookLifecycleHelper.onDestroy();
		}

		imageLoader.clearCache();
	}

	@Override
	protected void onPause()
	{
		// dismissProgressDialog needs visible to still be true to close the dialog, so it runs
		// before the flag is cleared.
		dismissProgressDialog();
		visible = false;
		super.onPause();
		if (facebookLifecycleHelper != null)
		{
			facebookLifecycleHelper.onPause();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null)
		{
			// Restores the flag that onSaveInstanceState stored into the static FacebookHelper
			// field. It defaults to false.
			FacebookHelper.pendingPublishReauthorization = savedInstanceState.getBoolean("pendingPublishReauthorization", false);
		}
	}

	@Override
	protected void onResume()
	{
		// Set before anything else so dialogs shown or dismissed during resume see the screen as
		// visible.
		visible = true;
		super.onResume();

		// A value of 0 means no header colour was set. Each view update is wrapped so that a
		// layout lacking the view is silently skipped.
		if (PIO.getHeaderColor() != 0)
		{
			try
			{
				findViewById(R.id.layout_titlebar).setBackgroundColor(PIO.getHeaderColor());
			}
			catch (Exception e)
			{
			}

			try
			{

				// Both gradient stops use the same colour, which gives a flat fill with 4px
				// rounded corners.
				GradientDrawable helpBackground = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { PIO.getHeaderColor(), PIO.getHeaderColor() });
				helpBackground.setCornerRadius(4f);

				findViewById(R.id.layout_help).setBackground(helpBackground);
			}
			catch (Exception e)
			{

			}
		}

		if (PIO.getApplicationIconId() != 0)
		{
			try
			{
				((ImageView) findViewById(R.id.imageview_top_left_logo)).setImageResource(PIO.getApplicationIconId());
			}
			catch (Exception e)
			{
			}
		}

		if (!PIO.isShowHelp())
		{
			View questionMarkImage = findViewById(R.id.imageview_question_mark);
			if (questionMarkImage != null)
				questionMarkImage.setVisibility(View.GONE);
			View helpLayout = findViewById(R.id.layout_help);
			if (helpLayout != null)
				helpLayout.setVisibility(View.GONE);
			View infoImage = findViewById(R.id.imageview_info);
			if (infoImage != null)
				infoImage.setVisibility(View.GONE);
		}

		if (PIO.isLiveApplication())
		{
			AppEventsLogger.activateApp(this, PIO.getFacebookAppId());
		}

		// Reread on every resume because other screens, such as the country, currency and cart
		// screens, write these preferences while this one is paused.
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));
		shoppingCart = ShoppingCart.fromJson(getAppPreferences().getString("shoping_cart", ""));

		if (priceResult != null && !priceResult.isHadError())
		{
			if (priceResult.isHadCouponApply())
			{
				shoppingCart.setDiscountAmount(priceResult.getCouponSavings().getPrice());
			}
		}

		updateCartCount();
		// updateCountryInfo dereferences currency, so it must come after the reload above.
		updateCountryInfo();

		sideMenuListView = (ListView) findViewById(R.id.list_view_side_menu);
		sideMenuListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped product is opened in the details screen as its JSON string, with a
				// right-to-left slide.
				final Product product = (Product) sideMenuListView.getAdapter().getItem(position);
				if (product != null)
				{

					final Intent productDetailsIntent = new Intent(ActivitySideMenu.this, ActivityProductDetails.class);
					productDetailsIntent.putExtra("product", product.toString());
					startActivity(productDetailsIntent);

					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});

		searchEditText = (EditText) findViewById(R.id.edittext_search);
		if (searchEditText != null)
		{
			searchEditText.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{
					// Typing does nothing until the catalogue is loaded.
					if (allProducts != null)
					{
						ImageView clearImage = (ImageView) findViewById(R.id.imageview_clear);

						if (s.length() > 0)
						{
							findViewById(R.id.scroll_view_side_menu).setVisibility(View.GONE);
							findViewById(R.id.layout_for_listview).setVisibility(View.VISIBLE);
							clearImage.setImageResource(R.drawable.icon_x);

							// The adapter is created once, on the first non-empty text, from the
							// allProducts list held at that moment. Its image size follows the
							// same screen size rule as the flag.
							if (sideMenuListView.getAdapter() == null)
							{
								int imageCountryFlagSize = 70;
								if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
								{
									imageCountryFlagSize = 50;
								}
								if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
								{
									imageCountryFlagSize = 30;
								}

								sideMenuListView.setAdapter(new ProductListAdapter(ActivitySideMenu.this, allProducts, imageCountryFlagSize, -1));
							}

							// Copying the text fires searchTextWatcher on the second field, which
							// filters the list. Focus then moves there with the cursor at the end,
							// so further typing goes to that field.
							searchEditTextAlt.setText(s.toString());
							searchEditTextAlt.requestFocus();
							searchEditTextAlt.setSelection(searchEditTextAlt.getText().length());
						}
						else
						{
							clearImage.setImageResource(R.drawable.icon_search_b);
						}
					}
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});

			searchEditTextAlt = (EditText) findViewById(R.id.edittext_search1);
			searchEditTextAlt.addTextChangedListener(searchTextWatcher);
		}

		this.helpOverlay = findViewById(R.id.item_information);

		if (facebookLifecycleHelper != null)
		{
			facebookLifecycleHelper.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored so onRestoreInstanceState can put it back after the activity is recreated.
		outState.putBoolean("pendingPublishReauthorization", FacebookHelper.pendingPublishReauthorization);

		if (facebookLifecycleHelper != null)
		{
			facebookLifecycleHelper.onSaveInstanceState(outState);
		}
	}

	/**
	 * Opens and closes the tag database on a separate thread, which lets the helper create it if
	 * needed. The init flag is written at once with apply, without waiting for that thread.
	 */
	public void initDatabase()
	{
		Log.d("DBInit", "Init");
		new Thread()
		{
			@Override
			public void run()
			{
				TagDatabaseHelper dbHelper = new TagDatabaseHelper(ActivitySideMenu.this);
				dbHelper.getReadableDatabase();
				dbHelper.close();
			}
		}.start();

		getAppPreferences().edit().putBoolean("tag_db_init", true).apply();
	}

	public int getSidebarOffset()
	{
		return getAppPreferences().getInt("tag_sidebar_hor_offset", 100);
	}

	public String getLanguageCode()
	{
		// The "language" preference wins. Otherwise the device locale's language code is used,
		// such as "en".
		return getAppPreferences().getString("language", Locale.getDefault().getLanguage());
	}

	/**
	 * Either menu image may be absent from the current layout, so each is checked separately.
	 */
	protected void setGearIcons()
	{
		ImageView menuLeft = (ImageView) findViewById(R.id.imageview_menu);
		ImageView menuRight = (ImageView) findViewById(R.id.imageview_menu_right);

		if (menuLeft != null)
			menuLeft.setImageResource(R.drawable.btn_menu_gear);

		if (menuRight != null)
			menuRight.setImageResource(R.drawable.btn_menu_gear);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// The superclass runs first so the new layout exists before the gear icons are looked up
		// in it.
		super.setContentView(layoutResID);

		if (PIO.isMenuIconGear())
		{
			setGearIcons();
		}
	}

}
