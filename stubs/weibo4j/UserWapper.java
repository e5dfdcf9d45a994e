// Stand-in for the microblog service's Java client (weibo4j), in-process: one page of users and
// the cursor of the next page (0 = no more).
package weibo4j;

import java.util.List;

public class UserWapper {
	private final List<User> users;
	private final long next;

	UserWapper(List<User> users, long next) {
		this.users = users;
		this.next = next;
	}

	public List<User> getUsers() {
		return users;
	}

	public long getNextCursor() {
		return next;
	}
}
