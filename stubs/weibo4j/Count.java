// Stand-in for the microblog service's Java client (weibo4j), in-process: the comment and repost
// counts of one status, or the unread counts of the signed-in user.
package weibo4j;

public class Count {
	long id, comments, rt;
	int status, dm, mentions, followers;

	public long getId() {
		return id;
	}

	public long getComments() {
		return comments;
	}

	public long getRt() {
		return rt;
	}

	public int getStatus() {
		return status;
	}

	public int getDm() {
		return dm;
	}

	public int getMentions() {
		return mentions;
	}

	public int getFollowers() {
		return followers;
	}
}
