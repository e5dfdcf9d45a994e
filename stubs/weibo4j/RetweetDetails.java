// Stand-in for the microblog service's Java client (weibo4j), in-process: the original status that
// a repost carries, seen from the repost.
package weibo4j;

public class RetweetDetails {
	private final Status s;

	RetweetDetails(Status original) {
		s = original;
	}

	public long getRetweetId() {
		return s.id;
	}

	public String getText() {
		return s.text;
	}

	public User getRetweetingUser() {
		return s.user;
	}

	public String getThumbnail_pic() {
		return s.thumbnail;
	}

	public String getBmiddle_pic() {
		return s.middle;
	}
}
