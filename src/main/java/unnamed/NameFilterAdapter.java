package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A list of items filtered by a search text: the full list, the shown part, and the filter,
 * which keeps the items that match the trimmed, lower-case text.
 */
public abstract class NameFilterAdapter<T> extends BaseAdapter implements Filterable {
	private ArrayList<T> allItems;
	private ArrayList<T> items;
	private Filter filter;

	/**
	 * The full and shown lists start as the same list, so until a filter runs, changes to it show
	 * at once.
	 */
	protected NameFilterAdapter(ArrayList<T> items) {
		this.allItems = items;
		this.items = items;
	}

	/** Whether the item matches the search text, which is trimmed and in lower case. */
	protected abstract boolean matches(T item, String text);

	/** Whether the value, in lower case, contains the text; a null value never does. */
	static boolean contains(String value, String text) {
		// Only the value is lowered, so the text must already be lower case, as the filter passes
		// it. An empty text matches every non-null value.
		return value != null && value.toLowerCase(Locale.getDefault()).contains(text);
	}

	/** A row of a square icon and a name text (child 1), as the name lists show them. */
	static LinearLayout iconNameRow(Context context, View icon, int iconSize, int textColor) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(10, 10, 10, 10);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
		TextView name = new TextView(context);
		name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		name.setTextColor(textColor);
		name.setPadding(10, 0, 0, 0);
		// Zero width with weight 1 lets the name take all the space right of the icon.
		row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		return row;
	}

	/** The shown item at the position. */
	protected T item(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the shown list, so they change whenever the filter narrows it.
		return position;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// This runs on the filter's worker thread and reads allItems there, so that
					// list must not change meanwhile. A null constraint filters like an empty one.
					String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
					ArrayList<T> found = new ArrayList<T>();
					for (T item : allItems) {
						if (matches(item, text)) {
							found.add(item);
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
					// This runs on the UI thread. Only the shown list is replaced; allItems stays
					// whole, so a later, wider search finds items again.
					items = (ArrayList<T>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
