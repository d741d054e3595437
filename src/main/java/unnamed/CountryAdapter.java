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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import print.io.R;
import print.io.beans.Country;

/**
 * Country list: flag and name, filtered by name.
 */
public class CountryAdapter extends BaseAdapter implements Filterable {
	private Context context;
	private ArrayList<Country> allCountries;
	private ArrayList<Country> countries;
	private int flagSize;
	private RemoteImageLoader imageLoader;
	private Filter filter;

	private static RemoteImageLoader flags;
	private static Context flagsContext;

	/** One flag loader for all country lists, which have no release point; renewed per application. */
	private static synchronized RemoteImageLoader flagLoader(Context context) {
		Context app = context.getApplicationContext();
		if (flags == null || flagsContext != app) {
			flags = new RemoteImageLoader(app);
			flagsContext = app;
		}
		return flags;
	}

	public CountryAdapter(Context context, ArrayList<Country> countries, int flagSize) {
		this.context = context;
		// The caller passes null when loading failed; the list is then empty.
		this.allCountries = countries != null ? countries : new ArrayList<Country>();
		this.countries = allCountries;
		this.flagSize = flagSize;
		this.imageLoader = flagLoader(context);
	}

	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Object getItem(int position) {
		return countries.get(position);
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
			row.setPadding(10, 10, 10, 10);
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			ImageView flag = new ImageView(context);
			flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
			row.addView(flag, new LinearLayout.LayoutParams(flagSize, flagSize));
			TextView name = new TextView(context);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			name.setTextColor(0xff222222);
			name.setPadding(10, 0, 0, 0);
			row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			convertView = row;
		}
		Country country = countries.get(position);
		ViewGroup row = (ViewGroup) convertView;
		imageLoader.displayImage(country.getFlagUrl(), (ImageView) row.getChildAt(0), R.drawable.placeholder_flag, flagSize);
		((TextView) row.getChildAt(1)).setText(country.getName());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
					ArrayList<Country> found = new ArrayList<Country>();
					for (Country country : allCountries) {
						if (country.getName() != null && country.getName().toLowerCase(Locale.getDefault()).contains(text)) {
							found.add(country);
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
					countries = (ArrayList<Country>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
