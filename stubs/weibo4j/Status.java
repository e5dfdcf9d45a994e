// Stand-in for the microblog service's Java client (weibo4j), in-process: a status (a post).
// A repost carries the status it reposts (retweeted: the first original; repostOf: the one reposted).
package weibo4j;

import java.util.Date;

public class Status {
	long id;
	Date createdAt = new Date();
	String text, source = "Spring", thumbnail = "", middle = "", original = "";
	User user;
	Status retweeted, repostOf;

	Status(long id, User user, String text) {
		this.id = id;
		this.user = user;
		this.text = text;
	}

	public long getId() {
		return id;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getText() {
		return text;
	}

	/**
	 * Every status here reports the same fixed source; the real client returns the source the
	 * service sends with each status.
	 */
	public String getSource() {
		return source;
	}

	public User getUser() {
		return user;
	}

	public String getThumbnail_pic() {
		return thumbnail;
	}

	public String getBmiddle_pic() {
		return middle;
	}

	public String getOriginal_pic() {
		return original;
	}

	public boolean isRetweet() {
		return retweeted != null;
	}

	public RetweetDetails getRetweetDetails() {
		return retweeted == null ? null : new RetweetDetails(retweeted);
	}
}
