package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shipping country with its flag, measurement unit and default currency.
 */
public class Country {

	/**
	 * The raw JSON is kept so that toString returns exactly what was read. The launcher saves that
	 * text in preferences.
	 */
	private final JSONObject json;
	private String code;
	private String name;
	private String flagUrl;
	private String measurementCode;
	private Currency currency;

	public Country(JSONObject json) throws JSONException {
		this.json = json;
		// Code is the only required field, so JSON without it is not a country.
		code = json.getString("Code");
		name = json.optString("Name");
		// FlagUrl is null when absent, while the other text fields become empty strings.
		flagUrl = json.optString("FlagUrl", null);
		measurementCode = json.optString("MeasurementCode");
		JSONObject currencyJson = json.optJSONObject("Currency");
		// A country without a Currency object has a null currency.
		currency = currencyJson == null ? null : new Currency(currencyJson);
	}

	/** Null when the text is empty or not a country. */
	public static Country fromJsonString(String jsonString) {
		try {
			return new Country(new JSONObject(jsonString));
		} catch (JSONException e) {
			return null;
		}
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getFlagUrl() {
		return flagUrl;
	}

	public String getMeasurementCode() {
		return measurementCode;
	}

	/** The country's default currency. */
	public Currency getCurrency() {
		return currency;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
