/*
 * Lists currencies as rows of name and code, built in code, and lets the NameFilterAdapter filter
 * match text in either field.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.beans.Currency;

/**
 * Currency list: name and code, filtered by either.
 */
public class CurrencyListAdapter extends NameFilterAdapter<Currency> {
	private Context context;

	public CurrencyListAdapter(Context context, ArrayList<Currency> currencies) {
		super(currencies);
		this.context = context;
	}

	@Override
	protected boolean matches(Currency currency, String text) {
		// A missing name or code counts as empty, so it matches an empty text.
		String name = currency.getName() == null ? "" : currency.getName();
		String code = currency.getCode() == null ? "" : currency.getCode();
		return contains(name, text) || contains(code, text);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is built only when the list has none to reuse; a reused row keeps its two children
		// and only gets new text below.
		if (convertView == null) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			// setPadding takes raw pixels, while the text sizes below are in dp, so the padding
			// does not scale with screen density.
			row.setPadding(20, 20, 20, 20);
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			TextView name = new TextView(context);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			name.setTextColor(0xff222222);
			// Width 0 with weight 1 gives the name all width the code does not need, which pushes
			// the code to the right edge.
			row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			TextView code = new TextView(context);
			code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			code.setTextColor(0xff666666);
			row.addView(code);
			convertView = row;
		}
		Currency currency = item(position);
		// The casts and child indexes rely on the order set above: child 0 is the name, child 1 is
		// the code.
		ViewGroup row = (ViewGroup) convertView;
		((TextView) row.getChildAt(0)).setText(currency.getName());
		((TextView) row.getChildAt(1)).setText(currency.getCode());
		return convertView;
	}
}
