package print.io.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import print.io.PIO;
import print.io.beans.ConvertedCurrency;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.ProductVariants;
import print.io.beans.cart.OrderPriceResult;
import print.io.beans.cart.ShippingPricesRequest;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.Payment;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ShipPriceEstimate;
import print.io.beans.productvariants.ShippingPricesResponse;
import unnamed.DropboxAuth;
import unnamed.RequestListener;

/**
 * Calls to the shop's API at {@link PIO#getApiUrl()}. Every call carries the recipe id as the query parameter
 * "recipeId". The synchronous calls must run off the UI thread.
 */
public class RestClient {

	/** Raw text of the last getAllProducts answer (an object with a "Products" array); callers store it and reset it. */
	public static String allProductsFeedString;

	/**
	 * Timeouts are in milliseconds: 15 s to connect and 30 s for each read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Java always supports UTF-8, so the catch does not happen in practice. Spaces become "+".
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The API address of path with the recipe id and the given name/value pairs (null values are left out). */
	private static String apiUrl(String path, String... params) throws IOException {
		String base = PIO.getApiUrl();
		// Checked first so that a missing setting fails as an IOException, which every caller
		// already handles.
		if(base == null || base.length() == 0) {
			throw new IOException("No API address set (PIO.setApiUrl)");
		}
		// The trailing slash is dropped because paths start with "/": base "x/" and path
		// "/products" give "x/products".
		StringBuilder url = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
		// The recipe id always comes first, "" when unset, so every other pair follows with '&'.
		url.append(path).append("?recipeId=").append(encode(PIO.getRecipeID() == null ? "" : PIO.getRecipeID()));
		// params holds name, value pairs, and a lone last name is ignored. Only values are
		// encoded; names go in as written.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if(params[i + 1] != null) {
				url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
			}
		}
		return url.toString();
	}

	/**
	 * Sets only Accept; send adds Content-Type when there is a body.
	 */
	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json");
		return connection;
	}

	/**
	 * A null stream, such as a missing error body, reads as "". The stream is closed, and the
	 * bytes are always decoded as UTF-8.
	 */
	private static String read(InputStream in) throws IOException {
		if(in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		try {
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	/** Sends the request and returns the answer's body; an answer other than 2xx is an IOException. */
	private static String send(String method, String url, JSONObject body) throws IOException {
		HttpURLConnection connection = open(url, method);
		try {
			if(body != null) {
				// Encoded first so the fixed length counts bytes, not chars: "é" is one char but
				// two bytes.
				byte[] bytes = body.toString().getBytes("UTF-8");
				// These must be set before getOutputStream(), which starts the request.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int status = connection.getResponseCode();
			if(status < 200 || status >= 300) {
				String error = read(connection.getErrorStream());
				try {
					// Uses the server's ErrorMessage when the body is JSON with one, otherwise the
					// raw body ("" if there is none).
					error = new JSONObject(error).optString("ErrorMessage", error);
				} catch (JSONException e) {
					// not JSON: keep the text
				}
				// The message carries the full address including its query.
				throw new IOException("HTTP " + status + " for " + method + " " + url + ": " + error);
			}
			return read(connection.getInputStream());
		} finally {
			// Runs on success and on every error path.
			connection.disconnect();
		}
	}

	private static JSONObject get(String path, String... params) throws IOException, JSONException {
		return new JSONObject(send("GET", apiUrl(path, params), null));
	}

	private static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
		return new JSONObject(send("POST", apiUrl(path), body));
	}

	/**
	 * A missing "Products" throws JSONException.
	 */
	private static ArrayList<Product> products(JSONObject feed) throws JSONException {
		JSONArray array = feed.getJSONArray("Products");
		ArrayList<Product> products = new ArrayList<Product>();
		for (int i = 0; i < array.length(); i++) {
			products.add(new Product(array.getJSONObject(i)));
		}
		return products;
	}

	/**
	 * A null languageCode is left out of the query.
	 */
	public static ArrayList<Country> getAllCountires(Context context, String languageCode) throws IOException, JSONException {
		JSONArray array = get("/countries", "languageCode", languageCode).getJSONArray("Countries");
		ArrayList<Country> countries = new ArrayList<Country>();
		for (int i = 0; i < array.length(); i++) {
			countries.add(new Country(array.getJSONObject(i)));
		}
		return countries;
	}

	public static ArrayList<Currency> getAllCurrencies(Context context, String languageCode) throws IOException, JSONException {
		JSONArray array = get("/currencies", "languageCode", languageCode).getJSONArray("Currencies");
		ArrayList<Currency> currencies = new ArrayList<Currency>();
		for (int i = 0; i < array.length(); i++) {
			currencies.add(new Currency(array.getJSONObject(i)));
		}
		return currencies;
	}

	/** The whole feed, priced in the currency; also leaves its raw text in {@link #allProductsFeedString}. */
	public static ArrayList<Product> getAllProducts(String countryCode, String currencyCode, String languageCode, Context context) throws IOException, JSONException {
		// The raw text is read first so the same text can be kept.
		String feed = send("GET", apiUrl("/products", "countryCode", countryCode, "currencyCode", currencyCode, "languageCode", languageCode), null);
		ArrayList<Product> products = products(new JSONObject(feed));
		// Set only after the parse succeeded, so a bad feed leaves the previous text in place.
		allProductsFeedString = feed;
		return products;
	}

	public static ArrayList<Product> getFeaturedProducts(String countryCode, String currencyCode, String languageCode, Context context) throws IOException, JSONException {
		return products(get("/products/featured", "countryCode", countryCode, "currencyCode", currencyCode, "languageCode", languageCode));
	}

	public static ProductVariants getProductVariants(int productId, String countryCode, String currencyCode, String languageCode, Context context) throws IOException, JSONException {
		return new ProductVariants(get("/products/" + productId + "/variants", "countryCode", countryCode, "currencyCode", currencyCode, "languageCode", languageCode));
	}

	public static ProductBuildInfoResponse getProductBuildInfo(String sku, Context context, String languageCode) throws IOException, JSONException {
		return new ProductBuildInfoResponse(get("/buildinfo", "sku", sku, "languageCode", languageCode));
	}

	/** The user's likely country and its currency: "CountryCode", "CurrencyName", "CurrencyCode", "CurrencyFormat". */
	public static JSONObject getUserInfo(Context context, String languageCode) throws IOException, JSONException {
		return get("/userinfo", "languageCode", languageCode);
	}

	public static ShipPriceEstimate getShipPriceEstimate(int productId, String countryCode, String currencyCode, String languageCode, Context context) throws IOException, JSONException {
		return new ShipPriceEstimate(get("/products/" + productId + "/shipestimate", "countryCode", countryCode, "currencyCode", currencyCode, "languageCode", languageCode));
	}

	/** amount is a decimal text, with a dot or a comma. */
	public static ConvertedCurrency convertCurrency(String fromCode, String toCode, String amount, Context context) throws IOException, JSONException {
		return new ConvertedCurrency(get("/currency/convert", "from", fromCode, "to", toCode, "amount", amount));
	}

	/** Asks to be told by e-mail when a coming-soon product can be ordered. */
	public static void productReadyMail(String email, Product product, Context context) throws IOException, JSONException {
		// The product id goes both in the path and in the body.
		post("/products/" + product.getId() + "/notify", new JSONObject().put("Email", email).put("ProductId", product.getId()));
	}

	/** Prices the order's items and checks its coupon. */
	public static OrderPriceResult priceEstimate(Order order, Context context) throws IOException, JSONException {
		return new OrderPriceResult(post("/orders/estimate", order.toJson()));
	}

	public static ShippingPricesResponse getShippingPrices(ShippingPricesRequest request, Context context) throws IOException, JSONException {
		return new ShippingPricesResponse(post("/shipping/prices", request.toJson()));
	}

	/**
	 * Places the order with the ship option chosen for it ({@link print.io.beans.productvariants.ShipOption#getId()});
	 * the server keeps it awaiting payment and answers its order number.
	 */
	public static String submitOrder(Order order, int shipOptionId, Context context) throws IOException, JSONException {
		JSONObject body = order.toJson();
		// The order JSON plus the chosen ship option. A missing OrderNumber in the answer throws
		// JSONException.
		body.put("ShipOptionId", shipOptionId);
		return post("/orders", body).getString("OrderNumber");
	}

	/** Pays a placed order; false when the payment was declined. */
	public static boolean payOrder(String orderNumber, Payment payment, Context context) throws IOException, JSONException {
		// The order number is encoded because it forms one path part. A missing "Success" counts
		// as declined, while a non-2xx answer is an IOException, not false.
		return post("/orders/" + encode(orderNumber) + "/payment", payment.toJson()).optBoolean("Success");
	}

	/**
	 * Keys and values are encoded, and values pass through String.valueOf, so a null value becomes
	 * "null". The pair order follows the Bundle's key set.
	 */
	private static String withParams(String url, Bundle params) {
		if(params == null || params.isEmpty()) {
			return url;
		}
		StringBuilder result = new StringBuilder(url);
		// Uses '&' when the address already has a query.
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		for (String key : params.keySet()) {
			result.append(separator).append(encode(key)).append('=').append(encode(String.valueOf(params.get(key))));
			separator = '&';
		}
		return result.toString();
	}

	/** An opened, signed GET of a Dropbox address; the caller reads it. */
	public static URLConnection getOAuthHttpURLConnection(String url, Bundle params, DropboxAuth auth) throws IOException {
		// Not yet connected: the caller's first read sends it, and the caller also disconnects.
		HttpURLConnection connection = open(withParams(url, params), "GET");
		connection.setRequestProperty("Authorization", auth.getAuthorization());
		return connection;
	}

	/**
	 * GETs an outside address (params as query) in the background and calls back on the UI thread: networkSuccess
	 * is true when an answer came (whatever its status, the body then is the answer), false with the error text.
	 */
	public static void asyncGet(final String url, final Bundle params, final RequestListener listener) {
		// Bound to the main looper so the callback runs on the UI thread whatever thread calls.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success;
				String body;
				try {
					HttpURLConnection connection = open(withParams(url, params), "GET");
					try {
						int status = connection.getResponseCode();
						// Below 400 the body stream is read, otherwise the error stream. A 404
						// still gives networkSuccess true with the error body.
						body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
						success = true;
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					// Only an IOException counts as failure, and the body is then the exception's
					// text.
					success = false;
					body = e.toString();
				}
				final boolean networkSuccess = success;
				final String response = body;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onComplete(networkSuccess, response);
					}
				});
			}
		}).start();
	}
}
