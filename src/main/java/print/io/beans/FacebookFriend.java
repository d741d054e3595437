/*
 * Holds a friend's name and id, set once by the constructor and only read afterwards.
 */
package print.io.beans;

public class FacebookFriend {

	private String name;
	private String friendId;

	public FacebookFriend(String name, String friendId) {
		this.name = name;
		this.friendId = friendId;
	}

	public String getName() {
		return name;
	}

	public String getFriendId() {
		return friendId;
	}
}
