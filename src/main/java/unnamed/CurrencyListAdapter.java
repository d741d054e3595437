package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import print.io.beans.Currency;

/**
 * Currency list: name and code, filtered by either.
 */
public class CurrencyListAdapter extends BaseAdapter implements Filterable {
	private Context context;
	private ArrayList<Currency> allCurrencies;
	private ArrayList<Currency> currencies;
	private Filter filter;

	public CurrencyListAdapter(Context context, ArrayList<Currency> currencies) {
		this.context = context;
		this.allCurrencies = currencies;
		this.currencies = currencies;
	}

	@Override
	public int getCount() {
		return currencies.size();
	}

	@Override
	public Object getItem(int position) {
		return currencies.get(position);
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
			TextView name = new TextView(context);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			name.setTextColor(0xff222222);
			row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			TextView code = new TextView(context);
			code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			code.setTextColor(0xff666666);
			row.addView(code);
			convertView = row;
		}
		Currency currency = currencies.get(position);
		ViewGroup row = (ViewGroup) convertView;
		((TextView) row.getChildAt(0)).setText(currency.getName());
		((TextView) row.getChildAt(1)).setText(currency.getCode());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
					ArrayList<Currency> found = new ArrayList<Currency>();
					for (Currency currency : allCurrencies) {
						String name = currency.getName() == null ? "" : currency.getName().toLowerCase(Locale.getDefault());
						String code = currency.getCode() == null ? "" : currency.getCode().toLowerCase(Locale.getDefault());
						if (name.contains(text) || code.contains(text)) {
							found.add(currency);
						}
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					currencies = (ArrayList<Currency>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
