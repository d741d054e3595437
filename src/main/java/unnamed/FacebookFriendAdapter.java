package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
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

import print.io.beans.FacebookFriend;

/**
 * The user's Facebook friends in one column: avatar and name, filtered by name.
 */
public class FacebookFriendAdapter extends BaseAdapter implements Filterable {
	private Context context;
	private ArrayList<FacebookFriend> allFriends;
	private ArrayList<FacebookFriend> friends;
	private int avatarSize;
	private int textColor;
	private Filter filter;

	public FacebookFriendAdapter(Context context, ArrayList<FacebookFriend> friends, int avatarSize, int textColor) {
		this.context = context;
		this.allFriends = friends;
		this.friends = friends;
		this.avatarSize = avatarSize;
		this.textColor = textColor;
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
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
			// The avatar is the friend's initial in a circle; the friend list carries no picture.
			TextView avatar = new TextView(context);
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(0xff3b5998);
			avatar.setBackgroundDrawable(circle);
			avatar.setGravity(Gravity.CENTER);
			avatar.setTextColor(0xffffffff);
			avatar.setTextSize(TypedValue.COMPLEX_UNIT_PX, avatarSize / 2);
			row.addView(avatar, new LinearLayout.LayoutParams(avatarSize, avatarSize));
			TextView name = new TextView(context);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			name.setTextColor(textColor);
			name.setPadding(10, 0, 0, 0);
			row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			convertView = row;
		}
		FacebookFriend friend = friends.get(position);
		ViewGroup row = (ViewGroup) convertView;
		String name = friend.getName() == null ? "" : friend.getName().trim();
		((TextView) row.getChildAt(0)).setText(name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.getDefault()));
		((TextView) row.getChildAt(1)).setText(friend.getName());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
					ArrayList<FacebookFriend> found = new ArrayList<FacebookFriend>();
					for (FacebookFriend friend : allFriends) {
						if (friend.getName() != null && friend.getName().toLowerCase(Locale.getDefault()).contains(text)) {
							found.add(friend);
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
					friends = (ArrayList<FacebookFriend>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
