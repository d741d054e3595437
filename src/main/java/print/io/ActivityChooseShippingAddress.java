package print.io;

import java.util.ArrayList;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.productvariants.Address;

/**
 * The address book behind Address.loadAddresses: choose a saved address to review the shipments
 * to it, or add, edit and delete addresses. The chosen address goes on as its index,
 * "choosen_address".
 */
public class ActivityChooseShippingAddress extends ActivitySideMenu {

	private static final int[]	FIELDS	= { R.id.edittext_first_name, R.id.edittext_last_name, R.id.edittext_email, R.id.edittext_address_1,
			R.id.edittext_address_2, R.id.edittext_city, R.id.edittext_state, R.id.edittext_zip_code, R.id.edittext_telephone_num };
	private static final String[]	KEYS	= { "FirstName", "LastName", "Email", "Line1", "Line2", "City", "State", "PostalCode", "Phone" };

	private ArrayList<Address>	addresses;
	private ListView			addressList;
	private View				addressForm;
	// The index of the address being edited, or -1 for a new one.
	private int					editedIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_shipping_address);
		addressList = (ListView) findViewById(R.id.listview_addresses);
		addressForm = findViewById(R.id.layout_address_form);
		addressList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent reviewIntent = new Intent(ActivityChooseShippingAddress.this, ActivityShipmentReview.class);
				reviewIntent.putExtra("choosen_address", position);
				startActivity(reviewIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		showAddresses();
	}

	private void showAddresses() {
		addresses = Address.loadAddresses(this);
		addressList.setAdapter(new ArrayAdapter<Address>(this, R.layout.item_saved_address, R.id.textview_address, addresses) {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				Address address = getItem(position);
				((TextView) row.findViewById(R.id.textview_address)).setText(address.getFirstName() + " " + address.getLastName() + "\n"
						+ address.getLine1() + (TextUtils.isEmpty(address.getLine2()) ? "" : ", " + address.getLine2()) + "\n" + address.getCity() + " "
						+ address.getState() + " " + address.getPostalCode() + " " + address.getCountryCode());
				row.findViewById(R.id.layout_edit).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						openForm(position);
					}
				});
				row.findViewById(R.id.layout_delete).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						addresses.remove(position);
						Address.saveAddresses(ActivityChooseShippingAddress.this, addresses);
						showAddresses();
					}
				});
				return row;
			}
		});
		findViewById(R.id.textview_no_address).setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void openForm(int index) {
		editedIndex = index;
		JSONObject json = index == -1 ? new JSONObject() : addresses.get(index).toJson();
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) findViewById(FIELDS[i])).setText(json.optString(KEYS[i]));
		}
		((CheckBox) findViewById(R.id.checkbox_business_address)).setChecked(json.optBoolean("IsBusinessAddress"));
		addressForm.setVisibility(View.VISIBLE);
	}

	public void onClickAddAddress(View view) {
		openForm(-1);
	}

	public void onClickCancelAddress(View view) {
		addressForm.setVisibility(View.GONE);
	}

	/**
	 * Saves the form when the name, the first address line, the city and the postal code are
	 * filled in. The address is in the country that the cart ships to.
	 */
	public void onClickSaveAddress(View view) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < FIELDS.length; i++) {
				json.put(KEYS[i], ((EditText) findViewById(FIELDS[i])).getText().toString().trim());
			}
			json.put("IsBusinessAddress", ((CheckBox) findViewById(R.id.checkbox_business_address)).isChecked());
			json.put("CountryCode", country != null ? country.getCode() : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.optString("FirstName").isEmpty() || json.optString("LastName").isEmpty() || json.optString("Line1").isEmpty()
				|| json.optString("City").isEmpty() || json.optString("PostalCode").isEmpty()) {
			Toast.makeText(this, R.string.address_incomplete, Toast.LENGTH_SHORT).show();
			return;
		}
		if (editedIndex == -1) {
			addresses.add(new Address(json));
		} else {
			addresses.set(editedIndex, new Address(json));
		}
		Address.saveAddresses(this, addresses);
		addressForm.setVisibility(View.GONE);
		showAddresses();
	}

	@Override
	public void onBackPressed() {
		if (addressForm.getVisibility() == View.VISIBLE) {
			addressForm.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}
