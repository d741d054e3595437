/*
 * Shows the addresses from Address.loadAddresses, with each row's text built by the adapter. A tap
 * on row n opens ActivityShipmentReview with n as "choosen_address". Adding goes through
 * ActivityShippingAddress on request code 52428. Only RESULT_OK on that code finishes this screen,
 * and it passes RESULT_OK up to whoever opened the book.
 */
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
import android.widget.ListView;
import android.widget.TextView;

import print.io.beans.productvariants.Address;

/**
 * The address book behind Address.loadAddresses: choose a saved address to review the shipments
 * to it, as its index "choosen_address", or add one on ActivityShippingAddress, which goes on to
 * payment. A paid order from there closes the book too.
 */
public class ActivityChooseShippingAddress extends ActivitySideMenu {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_shipping_address);
		ListView addressList = (ListView) findViewById(R.id.listview_addresses);
		addressList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent reviewIntent = new Intent(ActivityChooseShippingAddress.this, ActivityShipmentReview.class);
				// The position indexes the list as loadAddresses returned it.
				reviewIntent.putExtra("choosen_address", position);
				startActivity(reviewIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		ArrayList<Address> addresses = Address.loadAddresses(this);
		addressList.setAdapter(new ArrayAdapter<Address>(this, R.layout.item_saved_address, R.id.textview_address, addresses) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				Address address = getItem(position);
				// Builds three lines: the name, the street with Line2 after a comma only when it
				// is non-empty, then city, state, postal code and country code.
				row.setText(address.getFirstName() + " " + address.getLastName() + "\n" + address.getLine1()
						+ (TextUtils.isEmpty(address.getLine2()) ? "" : ", " + address.getLine2()) + "\n" + address.getCity() + " " + address.getState() + " "
						+ address.getPostalCode() + " " + address.getCountryCode());
				return row;
			}
		});
		// Set once, from the list loaded in onCreate.
		findViewById(R.id.textview_no_address).setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void onClickAddAddress(View view) {
		startActivityForResult(new Intent(this, ActivityShippingAddress.class), 52428);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request or result, a cancelled add included, goes to the base class and leaves
		// the book open.
		if (requestCode == 52428 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
