/*
 * Lists Facebook friends as rows of a coloured circle with the initial beside the name, filtered
 * on the name through NameFilterAdapter.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import print.io.beans.FacebookFriend;

/**
 * The user's Facebook friends in one column: avatar and name, filtered by name.
 */
public class FacebookFriendAdapter extends NameFilterAdapter<FacebookFriend> {
	private Context context;
	private int avatarSize;
	private int textColor;

	public FacebookFriendAdapter(Context context, ArrayList<FacebookFriend> friends, int avatarSize, int textColor) {
		super(friends);
		this.context = context;
		this.avatarSize = avatarSize;
		this.textColor = textColor;
	}

	@Override
	protected boolean matches(FacebookFriend friend, String text) {
		return contains(friend.getName(), text);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The avatar is the friend's initial in a circle; the friend list carries no picture.
			TextView avatar = new TextView(context);
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(0xff3b5998);
			avatar.setBackgroundDrawable(circle);
			avatar.setGravity(Gravity.CENTER);
			avatar.setTextColor(0xffffffff);
			// The size is in raw pixels at half the avatar size: a 80 px avatar gives a 40 px
			// letter.
			avatar.setTextSize(TypedValue.COMPLEX_UNIT_PX, avatarSize / 2);
			convertView = iconNameRow(context, avatar, avatarSize, textColor);
		}
		FacebookFriend friend = item(position);
		ViewGroup row = (ViewGroup) convertView;
		// A null name becomes empty. Trimming stops leading spaces from giving a blank initial: "
		// anna" shows "A", and an empty or all-space name shows no letter.
		String name = friend.getName() == null ? "" : friend.getName().trim();
		((TextView) row.getChildAt(0)).setText(name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.getDefault()));
		((TextView) row.getChildAt(1)).setText(friend.getName());
		return convertView;
	}
}
