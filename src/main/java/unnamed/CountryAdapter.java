package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.R;
import print.io.beans.Country;

/**
 * Country list: flag and name, filtered by name.
 */
public class CountryAdapter extends NameFilterAdapter<Country> {
	private Context context;
	private int flagSize;
	private RemoteImageLoader imageLoader;

	private static RemoteImageLoader flags;
	private static Context flagsContext;

	/** One flag loader for all country lists, which have no release point; renewed per application. */
	private static synchronized RemoteImageLoader flagLoader(Context context) {
		Context app = context.getApplicationContext();
		// Compared by identity, so only a different application object replaces the shared loader;
		// within one application every country list reuses it.
		if (flags == null || flagsContext != app) {
			flags = new RemoteImageLoader(app);
			flagsContext = app;
		}
		return flags;
	}

	public CountryAdapter(Context context, ArrayList<Country> countries, int flagSize) {
		// The caller passes null when loading failed; the list is then empty.
		super(countries != null ? countries : new ArrayList<Country>());
		this.context = context;
		this.flagSize = flagSize;
		this.imageLoader = flagLoader(context);
	}

	@Override
	protected boolean matches(Country country, String text) {
		return contains(country.getName(), text);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ImageView flag = new ImageView(context);
			flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Rows are built once and then recycled; the binding below reads child 0 as the flag
			// view and child 1 as the name.
			convertView = iconNameRow(context, flag, flagSize, 0xff222222);
		}
		Country country = item(position);
		ViewGroup row = (ViewGroup) convertView;
		// Bound on every call, because a recycled row still holds the previous country's flag and
		// name.
		imageLoader.displayImage(country.getFlagUrl(), (ImageView) row.getChildAt(0), R.drawable.placeholder_flag, flagSize);
		((TextView) row.getChildAt(1)).setText(country.getName());
		return convertView;
	}
}
