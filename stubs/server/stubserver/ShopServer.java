// A stand-in for the shop's API server (catalogue, prices, shipping, coupons, orders and payments), a small
// working replacement on the JDK's HTTP server for tests and the start example. Its data is shop-data.json
// beside this file. Payments are declined unless a test calls setAcceptPayments(true).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ShopServer {

	public static final String DATA_FILE = "stubs/server/stubserver/shop-data.json";

	private static final Pattern SIZE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*x\\s*(\\d+(?:\\.\\d+)?)");
	private static final Pattern SQUARE = Pattern.compile("(\\d+(?:\\.\\d+)?) inch Square");

	private final HttpServer server;
	private final ExecutorService executor;
	private final JSONObject data;
	private final Map<String, JSONObject> countries = new LinkedHashMap<>();
	private final Map<String, JSONObject> currencies = new LinkedHashMap<>();
	private final Map<Integer, JSONObject> products = new LinkedHashMap<>();
	private final Map<Integer, List<Variant>> productVariants = new HashMap<>();
	private final Map<String, Variant> variants = new HashMap<>();
	private final List<JSONObject> orders = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final List<JSONObject> mails = Collections.synchronizedList(new ArrayList<JSONObject>());
	private volatile boolean acceptPayments;
	private int nextOrderNumber = 100001;

	/** One purchasable combination of a product's option values. */
	private static class Variant {
		JSONObject product;
		List<JSONObject> options = new ArrayList<>();
		List<JSONObject> values = new ArrayList<>();
		String sku;
		double usd;
		int maxImages;
	}

	private ShopServer(int port) throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
			index();
		} catch (JSONException e) {
			throw new IOException("Bad " + DATA_FILE + ": " + e.getMessage(), e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "shop-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		PhotoServices.register(server, this);
		server.start();
	}

	public static ShopServer start(int port) throws IOException {
		return new ShopServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Root address; the API answers at its root, so it is also the value for PIO.setApiUrl. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public void setAcceptPayments(boolean accept) {
		acceptPayments = accept;
	}

	/** Orders received, each {"OrderNumber","Status","CurrencyCode","ItemsTotal","Discount","Shipping","Total","Order"[,"Payment"]}. */
	public List<JSONObject> orders() {
		return orders;
	}

	/** "Notify me" requests for coming-soon products, each {"ProductId","Email"}. */
	public List<JSONObject> mails() {
		return mails;
	}

	/** The address of a plain generated image, as the data refers to it. */
	public String imageUrl(String name) {
		return baseUrl() + "/images/" + name + ".png";
	}

	// ---------------------------------------------------------------- data

	private void index() throws JSONException {
		JSONArray array = data.getJSONArray("Currencies");
		for (int i = 0; i < array.length(); i++) {
			currencies.put(array.getJSONObject(i).getString("Code"), array.getJSONObject(i));
		}
		array = data.getJSONArray("Countries");
		for (int i = 0; i < array.length(); i++) {
			countries.put(array.getJSONObject(i).getString("Code"), array.getJSONObject(i));
		}
		array = data.getJSONArray("Products");
		for (int i = 0; i < array.length(); i++) {
			JSONObject p = array.getJSONObject(i);
			products.put(p.getInt("Id"), p);
			List<Variant> list = new ArrayList<>();
			addVariants(p, p.getJSONArray("Options"), 0, new Variant(), list);
			productVariants.put(p.getInt("Id"), list);
			for (Variant v : list) {
				variants.put(v.sku.toUpperCase(Locale.US), v);
			}
		}
	}

	/** Builds every allowed combination of option values; a value with "For" only goes with those value codes. */
	private void addVariants(JSONObject p, JSONArray opts, int i, Variant chosen, List<Variant> out) throws JSONException {
		if(i == opts.length()) {
			Variant v = new Variant();
			v.product = p;
			v.options.addAll(chosen.options);
			v.values.addAll(chosen.values);
			StringBuilder sku = new StringBuilder(p.getString("Sku"));
			v.usd = p.optDouble("Base", 0);
			v.maxImages = p.optInt("Max", 1);
			for (JSONObject value : v.values) {
				sku.append('-').append(value.getString("C"));
				v.usd += value.optDouble("P", 0);
				v.maxImages = value.optInt("Max", v.maxImages);
			}
			v.sku = sku.toString();
			out.add(v);
			return;
		}
		JSONObject option = opts.getJSONObject(i);
		JSONArray values = option.getJSONArray("Values");
		for (int j = 0; j < values.length(); j++) {
			JSONObject value = values.getJSONObject(j);
			if(allowed(value, chosen.values)) {
				chosen.options.add(option);
				chosen.values.add(value);
				addVariants(p, opts, i + 1, chosen, out);
				chosen.options.remove(chosen.options.size() - 1);
				chosen.values.remove(chosen.values.size() - 1);
			}
		}
	}

	private static boolean allowed(JSONObject value, List<JSONObject> chosen) {
		String only = value.optString("For", null);
		if(only == null) {
			return true;
		}
		for (JSONObject c : chosen) {
			for (String code : only.split(",")) {
				if(code.equals(c.optString("C"))) {
					return true;
				}
			}
		}
		return false;
	}

	private Variant variant(String sku) {
		return sku == null ? null : variants.get(sku.toUpperCase(Locale.US));
	}

	private JSONObject currency(String code, String countryCode) {
		JSONObject c = code == null ? null : currencies.get(code.toUpperCase(Locale.US));
		if(c == null && countryCode != null) {
			JSONObject country = countries.get(countryCode.toUpperCase(Locale.US));
			if(country != null) {
				c = currencies.get(country.optString("Currency"));
			}
		}
		return c != null ? c : currencies.get("USD");
	}

	private JSONObject country(String code) {
		JSONObject c = code == null ? null : countries.get(code.toUpperCase(Locale.US));
		return c != null ? c : countries.get(data.optString("DefaultCountry", "US"));
	}

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	private static double toCurrency(double usd, JSONObject currency) {
		return round(usd * currency.optDouble("Rate", 1));
	}

	private static String format(double amount, JSONObject currency) {
		return currency.optString("Format", "{1}").replace("{1}", String.format(Locale.US, "%.2f", amount));
	}

	/** A price bean {"Price","FormattedPrice"} for an amount in US dollars. */
	private static JSONObject price(double usd, JSONObject currency) throws JSONException {
		double amount = toCurrency(usd, currency);
		return new JSONObject().put("Price", amount).put("FormattedPrice", format(amount, currency));
	}

	// ---------------------------------------------------------------- answers

	private JSONObject currencyJson(JSONObject c) throws JSONException {
		return new JSONObject().put("Name", c.getString("Name")).put("Code", c.getString("Code")).put("Format", c.getString("Format"));
	}

	private JSONObject countryJson(JSONObject c) throws JSONException {
		return new JSONObject().put("Code", c.getString("Code")).put("Name", c.getString("Name"))
				.put("FlagUrl", imageUrl("flag-" + c.getString("Code").toLowerCase(Locale.US)))
				.put("MeasurementCode", c.optString("Measure", "cm"))
				.put("Currency", currencyJson(currencies.get(c.getString("Currency"))));
	}

	private JSONObject countries() throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject c : countries.values()) {
			list.put(countryJson(c));
		}
		return new JSONObject().put("Countries", list);
	}

	private JSONObject currencies() throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject c : currencies.values()) {
			list.put(currencyJson(c));
		}
		return new JSONObject().put("Currencies", list);
	}

	private JSONObject userInfo(String language) throws JSONException {
		String code = data.getJSONObject("LanguageCountries").optString(language == null ? "" : language.toLowerCase(Locale.US), null);
		JSONObject country = country(code);
		JSONObject currency = currencies.get(country.getString("Currency"));
		return new JSONObject().put("CountryCode", country.getString("Code")).put("CountryName", country.getString("Name"))
				.put("CurrencyName", currency.getString("Name")).put("CurrencyCode", currency.getString("Code"))
				.put("CurrencyFormat", currency.getString("Format"));
	}

	private JSONObject productJson(JSONObject p, JSONObject currency) throws JSONException {
		int id = p.getInt("Id");
		double min = Double.MAX_VALUE;
		for (Variant v : productVariants.get(id)) {
			min = Math.min(min, v.usd);
		}
		JSONObject json = new JSONObject().put("Id", id).put("Name", p.getString("Name"))
				.put("IsFeatured", p.optBoolean("Featured")).put("IsComingSoon", p.optBoolean("ComingSoon"))
				.put("ImageUrl", imageUrl("product-" + id));
		JSONArray categories = new JSONArray();
		JSONArray cats = data.getJSONArray("Categories");
		for (int i = 0; i < cats.length(); i++) {
			if(cats.getJSONObject(i).getInt("Id") == p.getInt("Cat")) {
				categories.put(new JSONObject().put("Id", p.getInt("Cat")).put("Name", cats.getJSONObject(i).getString("Name")));
			}
		}
		json.put("Categories", categories);
		json.put("PriceInfo", price(min, currency));
		json.put("RetailPrice", price(min * p.optDouble("Retail", 1.3), currency));
		JSONArray images = new JSONArray();
		for (int i = 1; i <= 2; i++) {
			images.put(new JSONObject().put("Url", imageUrl("product-" + id + "-" + i)).put("Types", new JSONArray().put("AppDetails")));
		}
		json.put("Images", images);
		JSONArray info = new JSONArray();
		JSONArray texts = p.optJSONArray("Text");
		for (int i = 0; texts != null && i < texts.length(); i++) {
			info.put(new JSONObject().put("ContentType", "Text").put("Content", new JSONArray().put(texts.getString(i))));
		}
		JSONArray details = p.optJSONArray("Details");
		if(details != null) {
			info.put(new JSONObject().put("ContentType", "List").put("Key", "Details").put("Content", details));
		}
		return json.put("Info", info);
	}

	private JSONObject products(JSONObject currency, boolean featuredOnly) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject p : products.values()) {
			if(!featuredOnly || p.optBoolean("Featured")) {
				list.put(productJson(p, currency));
			}
		}
		return new JSONObject().put("Products", list);
	}

	private JSONObject optionJson(JSONObject option, JSONObject value) throws JSONException {
		JSONArray values = option.getJSONArray("Values");
		int sort = 0;
		for (int i = 0; i < values.length(); i++) {
			if(values.getJSONObject(i) == value) {
				sort = i;
			}
		}
		return new JSONObject().put("Name", option.getString("Name")).put("Value", value.getString("V"))
				.put("CmValue", value.optString("Cm", "")).put("SortOrder", sort)
				.put("ImageUrl", imageUrl("option-" + option.getString("Name").toLowerCase(Locale.US).replace(' ', '-') + "-" + value.getString("C").toLowerCase(Locale.US)));
	}

	private JSONObject variantJson(Variant v, JSONObject currency) throws JSONException {
		JSONArray options = new JSONArray();
		for (int i = 0; i < v.values.size(); i++) {
			options.put(optionJson(v.options.get(i), v.values.get(i)));
		}
		return new JSONObject().put("Sku", v.sku).put("MaxImages", v.maxImages).put("PriceInfo", price(v.usd, currency)).put("Options", options);
	}

	private JSONObject variants(JSONObject p, JSONObject currency) throws JSONException {
		JSONArray list = new JSONArray();
		for (Variant v : productVariants.get(p.getInt("Id"))) {
			list.put(variantJson(v, currency));
		}
		JSONArray options = new JSONArray();
		JSONArray opts = p.getJSONArray("Options");
		for (int i = 0; i < opts.length(); i++) {
			JSONArray values = new JSONArray();
			JSONArray vals = opts.getJSONObject(i).getJSONArray("Values");
			for (int j = 0; j < vals.length(); j++) {
				values.put(optionJson(opts.getJSONObject(i), vals.getJSONObject(j)));
			}
			options.put(new JSONObject().put("Name", opts.getJSONObject(i).getString("Name")).put("Values", values));
		}
		return new JSONObject().put("ProductVariants", list).put("ProductOptions", options);
	}

	/** Print size in pixels: the product's "Design", else the first "WxH" or "N inch Square" option value, at up to 150 per inch. */
	private static int[] designSize(Variant v) throws JSONException {
		JSONArray design = v.product.optJSONArray("Design");
		if(design != null) {
			return new int[] { design.getInt(0), design.getInt(1) };
		}
		for (JSONObject value : v.values) {
			double w = 0, h = 0;
			Matcher m = SIZE.matcher(value.getString("V"));
			Matcher s = SQUARE.matcher(value.getString("V"));
			if(m.find()) {
				w = Double.parseDouble(m.group(1));
				h = Double.parseDouble(m.group(2));
			} else if(s.find()) {
				w = h = Double.parseDouble(s.group(1));
			}
			if(w > 0) {
				double dpi = Math.min(150, 2400 / Math.max(w, h));
				return new int[] { (int) Math.round(w * dpi), (int) Math.round(h * dpi) };
			}
		}
		return new int[] { 1200, 1200 };
	}

	/** Layout templates for one variant: per template a DESIGN entry and one IMAGE entry per photo slot. */
	private JSONObject buildInfo(Variant v) throws JSONException {
		int[] size = designSize(v);
		String layoutName = v.product.optString("Layout", "one");
		JSONArray layouts = data.getJSONObject("Layouts").getJSONArray(layoutName);
		String sku = v.product.getString("Sku").toLowerCase(Locale.US);
		JSONArray options = new JSONArray();
		for (int i = 0; i < layouts.length(); i++) {
			JSONArray infos = new JSONArray();
			infos.put(new JSONObject().put("Type", "DESIGN").put("Width", size[0]).put("Height", size[1])
					.put("X1", 0).put("Y1", 0).put("X2", size[0]).put("Y2", size[1])
					.put("BackgroundImageUrl", imageUrl("background-" + sku)).put("OverlayImageUrl", imageUrl("overlay-" + sku)));
			JSONArray slots = layouts.getJSONArray(i);
			for (int j = 0; j < slots.length(); j++) {
				JSONArray slot = slots.getJSONArray(j);
				int x1 = (int) Math.round(slot.getDouble(0) * size[0]), y1 = (int) Math.round(slot.getDouble(1) * size[1]);
				int x2 = (int) Math.round(slot.getDouble(2) * size[0]), y2 = (int) Math.round(slot.getDouble(3) * size[1]);
				infos.put(new JSONObject().put("Type", "IMAGE").put("X1", x1).put("Y1", y1).put("X2", x2).put("Y2", y2)
						.put("Width", x2 - x1).put("Height", y2 - y1));
			}
			options.put(new JSONObject().put("ImageUrl", imageUrl("layout-" + layoutName + "-" + (i + 1)))
					.put("Spaces", new JSONArray().put(new JSONObject().put("BuildInfos", infos))));
		}
		return new JSONObject().put("Options", options);
	}

	/** The shipping methods of a product's group that reach the country's zone; each {"Option","Zone"}. */
	private List<JSONObject> shipMethods(JSONObject product, JSONObject country) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		int zone = country.optInt("Zone");
		JSONArray methods = data.getJSONObject("Shipping").getJSONArray(product.getString("Ship"));
		for (int i = 0; i < methods.length(); i++) {
			JSONObject m = methods.getJSONObject(i);
			if(!m.getJSONArray("First").isNull(zone)) {
				list.add(m);
			}
		}
		return list;
	}

	private JSONObject shipEstimate(JSONObject p, JSONObject country, JSONObject currency) throws JSONException {
		int zone = country.optInt("Zone");
		double min = Double.MAX_VALUE;
		int fastest = Integer.MAX_VALUE, slowest = 0;
		for (JSONObject m : shipMethods(p, country)) {
			min = Math.min(min, m.getJSONArray("First").getDouble(zone));
			fastest = Math.min(fastest, m.getJSONArray("Days").getInt(zone));
			slowest = Math.max(slowest, m.getJSONArray("Days").getInt(zone));
		}
		JSONObject estimate = new JSONObject();
		if(slowest == 0) {
			return estimate.put("EstShipDays", "");
		}
		return estimate.put("EstShipDays", fastest == slowest ? "" + fastest : fastest + "-" + slowest).put("MinPrice", price(min, currency));
	}

	/**
	 * One shipment per shipping group of the asked SKUs, with the group's methods for the country: first item price
	 * plus a price for each further item. A shipment whose items cannot reach the country has no options.
	 */
	private JSONObject shippingPrices(String countryCode, JSONObject currency, JSONArray items) throws JSONException {
		JSONObject country = country(countryCode);
		int zone = country.optInt("Zone");
		Map<String, JSONArray> skus = new LinkedHashMap<>();
		Map<String, Integer> quantities = new HashMap<>();
		Map<String, JSONObject> groupProduct = new HashMap<>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			Variant v = variant(item.optString("Sku"));
			String group = v == null ? "?" + item.optString("Sku") : v.product.getString("Ship");
			if(!skus.containsKey(group)) {
				skus.put(group, new JSONArray());
				quantities.put(group, 0);
				groupProduct.put(group, v == null ? null : v.product);
			}
			skus.get(group).put(v == null ? item.optString("Sku") : v.sku);
			quantities.put(group, quantities.get(group) + Math.max(1, item.optInt("Quantity", 1)));
		}
		JSONArray result = new JSONArray();
		for (String group : skus.keySet()) {
			JSONArray options = new JSONArray();
			if(groupProduct.get(group) != null) {
				for (JSONObject m : shipMethods(groupProduct.get(group), country)) {
					double usd = m.getJSONArray("First").getDouble(zone) + m.getJSONArray("Each").getDouble(zone) * (quantities.get(group) - 1);
					options.put(new JSONObject().put("Id", m.getInt("Id")).put("Name", m.getString("Name"))
							.put("CarrierName", m.getString("Carrier")).put("MethodType", m.getString("Method"))
							.put("DaysToDelivery", m.getJSONArray("Days").getInt(zone)).put("Price", price(usd, currency)));
				}
			}
			result.put(new JSONObject().put("Skus", skus.get(group)).put("ShipOptions", options));
		}
		return new JSONObject().put("Result", result);
	}

	private JSONObject coupon(String code) throws JSONException {
		JSONArray coupons = data.getJSONArray("Coupons");
		for (int i = 0; code != null && i < coupons.length(); i++) {
			if(coupons.getJSONObject(i).getString("Code").equalsIgnoreCase(code.trim())) {
				return coupons.getJSONObject(i);
			}
		}
		return null;
	}

	/** Item total and coupon savings in US dollars: {items, savings}; null when a SKU is unknown. */
	private double[] itemsAndSavings(JSONArray items, JSONObject coupon) throws JSONException {
		double total = 0, eligible = 0;
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			Variant v = variant(item.optString("Sku"));
			if(v == null) {
				return null;
			}
			double line = v.usd * Math.max(1, item.optInt("Quantity", 1));
			total += line;
			JSONArray only = coupon == null ? null : coupon.optJSONArray("Products");
			boolean counts = only == null;
			for (int j = 0; only != null && j < only.length(); j++) {
				counts |= only.getInt(j) == v.product.getInt("Id");
			}
			if(counts) {
				eligible += line;
			}
		}
		double savings = 0;
		if(coupon != null && !coupon.optBoolean("Expired") && total >= coupon.optDouble("MinTotal", 0)) {
			savings = coupon.has("Percent") ? eligible * coupon.getDouble("Percent") / 100 : Math.min(eligible, coupon.optDouble("Amount", 0));
		}
		return new double[] { total, savings };
	}

	private static JSONArray items(JSONObject order) {
		JSONArray items = order.optJSONArray("Items");
		return items != null ? items : new JSONArray();
	}

	private JSONObject orderCurrency(JSONObject order) {
		JSONObject payment = order.optJSONObject("Payment");
		JSONObject address = order.optJSONObject("ShipToAddress");
		return currency(payment == null ? null : payment.optString("CurrencyCode", null), address == null ? null : address.optString("CountryCode", null));
	}

	/** Coupon check for the cart: an unknown SKU or an unknown or expired code is an error. */
	private JSONObject priceEstimate(JSONObject order) throws JSONException {
		JSONObject currency = orderCurrency(order);
		String code = order.optString("CouponCode", "");
		JSONObject coupon = coupon(code);
		double[] totals = itemsAndSavings(items(order), coupon);
		boolean error = totals == null || (!code.trim().isEmpty() && (coupon == null || coupon.optBoolean("Expired")));
		JSONObject estimate = new JSONObject().put("HadError", error).put("HadCouponApply", !error && totals[1] > 0);
		if(!error) {
			estimate.put("ItemsTotal", price(totals[0], currency));
			if(totals[1] > 0) {
				estimate.put("CouponSavings", price(totals[1], currency)).put("CouponCode", code.trim());
			}
		}
		return estimate;
	}

	/** Keeps the order, awaiting its payment, with totals worked out from the data; answers its number. */
	private synchronized JSONObject submitOrder(JSONObject order) throws JSONException, RequestException {
		JSONObject currency = orderCurrency(order);
		JSONObject address = order.optJSONObject("ShipToAddress");
		String countryCode = address == null ? null : address.optString("CountryCode", null);
		if(items(order).length() == 0) {
			throw new RequestException(400, "The order has no items");
		}
		JSONObject coupon = coupon(order.optString("CouponCode", null));
		double[] totals = itemsAndSavings(items(order), coupon);
		if(totals == null) {
			throw new RequestException(400, "Unknown SKU in the order");
		}
		// The chosen ship option applies to every shipment: the same id, else the same method type, else the first.
		int chosen = order.optInt("ShipOptionId", -1);
		String method = null;
		JSONArray shipments = shippingPrices(countryCode, currencies.get("USD"), items(order)).getJSONArray("Result");
		for (int i = 0; i < shipments.length(); i++) {
			JSONArray options = shipments.getJSONObject(i).getJSONArray("ShipOptions");
			for (int j = 0; j < options.length(); j++) {
				if(options.getJSONObject(j).getInt("Id") == chosen) {
					method = options.getJSONObject(j).getString("MethodType");
				}
			}
		}
		double shipping = 0;
		for (int i = 0; i < shipments.length(); i++) {
			JSONArray options = shipments.getJSONObject(i).getJSONArray("ShipOptions");
			if(options.length() == 0) {
				throw new RequestException(400, "Cannot ship " + shipments.getJSONObject(i).getJSONArray("Skus").join(", ") + " to " + countryCode);
			}
			JSONObject pick = null;
			for (int j = 0; j < options.length(); j++) {
				if(options.getJSONObject(j).getInt("Id") == chosen) {
					pick = options.getJSONObject(j);
				}
			}
			for (int j = 0; pick == null && j < options.length(); j++) {
				if(options.getJSONObject(j).getString("MethodType").equals(method)) {
					pick = options.getJSONObject(j);
				}
			}
			if(pick == null) {
				pick = options.getJSONObject(0);
			}
			shipping += pick.getJSONObject("Price").getDouble("Price");
		}
		String number = "PIO-" + nextOrderNumber++;
		JSONObject record = new JSONObject().put("OrderNumber", number).put("Status", "AwaitingPayment")
				.put("CurrencyCode", currency.getString("Code"))
				.put("ItemsTotal", price(totals[0], currency)).put("Discount", price(totals[1], currency))
				.put("Shipping", price(shipping, currency)).put("Total", price(totals[0] - totals[1] + shipping, currency))
				.put("Order", order);
		orders.add(record);
		return new JSONObject().put("OrderNumber", number).put("Status", "AwaitingPayment").put("Total", record.get("Total"));
	}

	/** The billing stand-in: declines unless a test switched it to accept. */
	private synchronized JSONObject pay(String number, JSONObject payment) throws JSONException, RequestException {
		JSONObject record = null;
		for (JSONObject o : orders) {
			if(o.getString("OrderNumber").equalsIgnoreCase(number)) {
				record = o;
			}
		}
		if(record == null) {
			throw new RequestException(404, "No order " + number);
		}
		if(!"Paid".equals(record.getString("Status"))) {
			if(!acceptPayments) {
				return new JSONObject().put("Success", false).put("OrderNumber", record.getString("OrderNumber")).put("ErrorMessage", "Payment declined");
			}
			record.put("Status", "Paid").put("Payment", payment);
		}
		return new JSONObject().put("Success", true).put("OrderNumber", record.getString("OrderNumber"));
	}

	// ---------------------------------------------------------------- HTTP

	private static class RequestException extends Exception {
		final int status;

		RequestException(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if(raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if(eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private JSONObject product(String id) throws RequestException {
		try {
			JSONObject p = products.get(Integer.parseInt(id));
			if(p != null) {
				return p;
			}
		} catch (NumberFormatException e) {
			// answered below
		}
		throw new RequestException(404, "No product " + id);
	}

	private JSONObject route(String method, String[] path, Map<String, String> q, JSONObject body) throws JSONException, RequestException {
		boolean get = method.equals("GET");
		String first = path.length > 1 ? path[1] : "";
		JSONObject currency = currency(q.get("currencyCode"), q.get("countryCode"));
		if(get && path.length == 2 && first.equals("countries")) {
			return countries();
		} else if(get && path.length == 2 && first.equals("currencies")) {
			return currencies();
		} else if(get && path.length == 2 && first.equals("userinfo")) {
			return userInfo(q.get("languageCode"));
		} else if(get && path.length == 2 && first.equals("products")) {
			return products(currency, false);
		} else if(get && path.length == 3 && first.equals("products") && path[2].equals("featured")) {
			return products(currency, true);
		} else if(get && path.length == 4 && first.equals("products") && path[3].equals("variants")) {
			return variants(product(path[2]), currency);
		} else if(get && path.length == 4 && first.equals("products") && path[3].equals("shipestimate")) {
			return shipEstimate(product(path[2]), country(q.get("countryCode")), currency);
		} else if(!get && path.length == 4 && first.equals("products") && path[3].equals("notify")) {
			mails.add(new JSONObject().put("ProductId", product(path[2]).getInt("Id")).put("Email", body.optString("Email")));
			return new JSONObject().put("Success", true);
		} else if(get && path.length == 2 && first.equals("buildinfo")) {
			Variant v = variant(q.get("sku"));
			if(v == null) {
				throw new RequestException(404, "No SKU " + q.get("sku"));
			}
			return buildInfo(v);
		} else if(get && path.length == 3 && first.equals("currency") && path[2].equals("convert")) {
			JSONObject from = currency(q.get("from"), null), to = currency(q.get("to"), null);
			double amount = Double.parseDouble(q.get("amount").replace(',', '.'));
			return new JSONObject().put("Price", round(amount / from.getDouble("Rate") * to.getDouble("Rate"))).put("CurrencyCode", to.getString("Code"));
		} else if(!get && path.length == 3 && first.equals("shipping") && path[2].equals("prices")) {
			return shippingPrices(body.optString("CountryCode", null), currency(body.optString("CurrencyCode", null), body.optString("CountryCode", null)), items(body));
		} else if(!get && path.length == 3 && first.equals("orders") && path[2].equals("estimate")) {
			return priceEstimate(body);
		} else if(!get && path.length == 2 && first.equals("orders")) {
			return submitOrder(body);
		} else if(!get && path.length == 4 && first.equals("orders") && path[3].equals("payment")) {
			return pay(path[2], body);
		}
		throw new RequestException(404, "No such call: " + method + " " + String.join("/", path));
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			String path = exchange.getRequestURI().getPath();
			if(path.startsWith("/images/") && path.endsWith(".png")) {
				Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
				String name = path.substring(8, path.length() - 4);
				boolean flag = name.startsWith("flag-");
				int w = q.containsKey("w") ? Integer.parseInt(q.get("w")) : flag ? 60 : 300;
				int h = q.containsKey("h") ? Integer.parseInt(q.get("h")) : flag ? 40 : 300;
				send(exchange, 200, "image/png", png(Math.min(w, 2000), Math.min(h, 2000), colorOf(name), name.startsWith("overlay-")));
				return;
			}
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			if(q.get("recipeId") == null || q.get("recipeId").isEmpty()) {
				throw new RequestException(401, "Missing recipe id");
			}
			JSONObject body = null;
			if(!exchange.getRequestMethod().equals("GET")) {
				String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
				body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
			}
			answer = route(exchange.getRequestMethod(), path.split("/"), q, body);
		} catch (RequestException e) {
			status = e.status;
			answer = error(e.getMessage());
		} catch (JSONException | RuntimeException e) {
			status = 400;
			answer = error(e.toString());
		}
		send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("HadError", true).put("ErrorMessage", message);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	// ---------------------------------------------------------------- images

	/** A soft opaque colour picked from the name, so each image has its own. */
	private static int colorOf(String name) {
		int h = name.hashCode() * 0x9E3779B1;
		return 0xFF000000 | (0x50 + ((h >>> 8) & 0x9F)) << 16 | (0x50 + ((h >>> 16) & 0x9F)) << 8 | (0x50 + ((h >>> 24) & 0x9F));
	}

	/** A PNG of one colour; with frame, only a border in that colour around a transparent middle (for overlays). */
	public static byte[] png(int width, int height, int argb, boolean frame) {
		int border = Math.max(1, Math.min(width, height) * 6 / 100);
		byte[] raw = new byte[(width * 4 + 1) * height];
		int k = 0;
		for (int y = 0; y < height; y++) {
			raw[k++] = 0;
			for (int x = 0; x < width; x++) {
				boolean clear = frame && x >= border && y >= border && x < width - border && y < height - border;
				int c = clear ? 0 : argb;
				raw[k++] = (byte) (c >> 16);
				raw[k++] = (byte) (c >> 8);
				raw[k++] = (byte) c;
				raw[k++] = (byte) (c >>> 24);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			packed.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x89);
		out.writeBytes("PNG\r\n\u001a\n".getBytes(StandardCharsets.ISO_8859_1));
		byte[] header = { (byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
				(byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 6, 0, 0, 0 };
		chunk(out, "IHDR", header);
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
		byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
		int n = body.length;
		out.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.writeBytes(name);
		out.writeBytes(body);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(body);
		long c = crc.getValue();
		out.writeBytes(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
