/*
 * Fills a size list with one row per product variant: a size label that takes the remaining width,
 * and a price. Currency and country are read once from preferences in the constructor, so later
 * changes to them show only in a new adapter. Each getView picks the variant's size option, tags
 * the size view with it for the caller, and shows either its plain or its centimetre value by
 * country.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import print.io.R;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;

/**
 * Size list of ActivityStepsListView: per variant its size option (the tag of
 * textview_print_size) and its price in the current currency (textview_print_price), which the
 * caller parses back with the currency format.
 */
public class ProductVariantAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ProductVariant> variants;
	private Currency currency;
	private Country country;

	public ProductVariantAdapter(Context context, ArrayList<ProductVariant> variants) {
		this.context = context;
		this.variants = variants;
		SharedPreferences prefs = AppUtils.getPreferences(context);
		this.currency = Currency.fromJsonString(prefs.getString("currency", ""));
		this.country = Country.fromJsonString(prefs.getString("country", ""));
	}

	// The variant's size option: the first whose name holds "size", else its first option
	private static Option sizeOption(ProductVariant variant) {
		// Lowercases with Locale.US so the match does not depend on the device language; a name
		// such as "Print Size" matches, and a variant with no options gives null.
		for (Option option : variant.getOptions()) {
			if (option.getName() != null && option.getName().toLowerCase(Locale.US).contains("size")) {
				return option;
			}
		}
		return variant.getOptions().isEmpty() ? null : variant.getOptions().get(0);
	}

	@Override
	public int getCount() {
		return variants.size();
	}

	@Override
	public Object getItem(int position) {
		return variants.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(20, 20, 20, 20);
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			TextView size = new TextView(context);
			// Fixed ids let findViewById reach both views again when the row is recycled.
			size.setId(R.id.textview_print_size);
			size.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			size.setTextColor(0xff222222);
			// Width 0 with weight 1 lets the size take all the space the price leaves.
			row.addView(size, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			TextView price = new TextView(context);
			price.setId(R.id.textview_print_price);
			price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			price.setTextColor(0xff222222);
			row.addView(price);
			convertView = row;
		}
		ProductVariant variant = variants.get(position);
		Option option = sizeOption(variant);
		TextView size = (TextView) convertView.findViewById(R.id.textview_print_size);
		// The tag is set even when null, so a recycled row never keeps the option of the variant
		// it showed before.
		size.setTag(option);
		// With no option the label is blanked, again so a recycled row shows no stale size; the
		// country code test ignores case, so "US" counts as "us".
		if (option == null) {
			size.setText("");
		} else if (country == null || country.getCode().equalsIgnoreCase("us") || option.getCmValue().equals("")) {
			// US users and options without a cm value see the plain value; others the cm value.
			size.setText(option.getValue());
		} else {
			size.setText(option.getCmValue());
		}
		((TextView) convertView.findViewById(R.id.textview_print_price)).setText(currency.format(String.format("%.02f", variant.getPriceInfo().getPrice())));
		return convertView;
	}
}
