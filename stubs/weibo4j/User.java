// Stand-in for the microblog service's Java client (weibo4j), in-process: a user of the service.
// The store keeps one per account; callers get copies whose counts and following flag are computed
// for the signed-in user.
package weibo4j;

import java.net.MalformedURLException;
import java.net.URL;

public class User implements Cloneable {
	long id;
	String name, screenName, gender = "m", location = "", description = "", profileImageUrl, url;
	boolean isProtected, verified, following;
	int followersCount, friendsCount, statusesCount, favouritesCount;
	String password, token, secret; // kept by the store only, never on copies
	long[] marks; // unread marks: statuses, comments, mentions, direct messages, followers

	User(long id, String name) {
		this.id = id;
		this.name = screenName = name;
	}

	public User(long id, String name, String screenName, String gender, String location, String description,
			String profileImageUrl, String url, boolean isProtected, int followersCount, int friendsCount,
			int statusesCount, int favouritesCount) {
		this.id = id;
		this.name = name;
		this.screenName = screenName;
		this.gender = gender;
		this.location = location;
		this.description = description;
		this.profileImageUrl = profileImageUrl;
		this.url = url;
		this.isProtected = isProtected;
		this.followersCount = followersCount;
		this.friendsCount = friendsCount;
		this.statusesCount = statusesCount;
		this.favouritesCount = favouritesCount;
	}

	User copy() {
		try {
			User u = (User) clone();
			u.password = u.token = u.secret = null;
			u.marks = null;
			return u;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	static URL toURL(String s) {
		try {
			return s == null || s.length() == 0 ? null : new URL(s);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getGender() {
		return gender;
	}

	public String getLocation() {
		return location;
	}

	public String getDescription() {
		return description;
	}

	public URL getProfileImageURL() {
		return toURL(profileImageUrl);
	}

	public URL getURL() {
		return toURL(url);
	}

	public boolean isProtected() {
		return isProtected;
	}

	public boolean isVerified() {
		return verified;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	public int getFriendsCount() {
		return friendsCount;
	}

	public int getStatusesCount() {
		return statusesCount;
	}

	public int getFavouritesCount() {
		return favouritesCount;
	}

	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}
}
