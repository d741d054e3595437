/*
 * Holds one postal address parsed from JSON and writes it back under the same keys, so toJson
 * output rebuilds an equal address through the constructor. The static loadAddresses and
 * saveAddresses keep the whole address book as one JSON array string under a single preference
 * key. Saving serializes each entry with toJson, and loading parses that array and rebuilds each
 * entry. Order also embeds addresses through toJson.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import android.content.Context;

/**
 * A postal address; the saved ones form the user's address book in the preferences.
 */
public class Address {

	private static final String PREF_ADDRESSES = "saved_addresses";

	private String firstName, lastName, line1, line2, city, state, postalCode, countryCode, phone, email;
	private boolean businessAddress;

	/**
	 * Missing keys leave the text fields as empty strings and the business flag false, so no field
	 * is null after parsing.
	 */
	public Address(JSONObject json) {
		firstName = json.optString("FirstName");
		lastName = json.optString("LastName");
		line1 = json.optString("Line1");
		line2 = json.optString("Line2");
		city = json.optString("City");
		state = json.optString("State");
		postalCode = json.optString("PostalCode");
		countryCode = json.optString("CountryCode");
		phone = json.optString("Phone");
		email = json.optString("Email");
		businessAddress = json.optBoolean("IsBusinessAddress");
	}

	/** The saved address book; empty when nothing is saved. */
	public static ArrayList<Address> loadAddresses(Context context) {
		ArrayList<Address> addresses = new ArrayList<>();
		try {
			// An absent preference falls back to "[]", so a first run gives an empty list rather
			// than an error.
			JSONArray array = new JSONArray(AppUtils.getPreferences(context).getString(PREF_ADDRESSES, "[]"));
			for (int i = 0; i < array.length(); i++) {
				addresses.add(new Address(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			// On malformed stored text, the entries parsed before the fault are kept and returned;
			// a bad first element gives an empty list.
			e.printStackTrace();
		}
		return addresses;
	}

	public static void saveAddresses(Context context, ArrayList<Address> addresses) {
		JSONArray array = new JSONArray();
		for (Address address : addresses) {
			array.put(address.toJson());
		}
		// The stored array is replaced as a whole, so callers must pass the full address book, not
		// only new entries; commit() writes synchronously.
		AppUtils.getPreferences(context).edit().putString(PREF_ADDRESSES, array.toString()).commit();
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("FirstName", firstName);
			json.put("LastName", lastName);
			json.put("Line1", line1);
			json.put("Line2", line2);
			json.put("City", city);
			json.put("State", state);
			json.put("PostalCode", postalCode);
			json.put("CountryCode", countryCode);
			json.put("Phone", phone);
			json.put("Email", email);
			json.put("IsBusinessAddress", businessAddress);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public boolean isBusinessAddress() {
		return businessAddress;
	}
}
