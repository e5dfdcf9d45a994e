// Stand-in for the microblog service's Java client (weibo4j), in-process: a comment on a status,
// maybe replying to another comment.
package weibo4j;

import java.util.Date;

public class Comment {
	long id;
	Date createdAt = new Date();
	String text;
	User user;
	Status status;
	Comment reply;

	Comment(long id, User user, String text, Status status, Comment reply) {
		this.id = id;
		this.user = user;
		this.text = text;
		this.status = status;
		this.reply = reply;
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

	public User getUser() {
		return user;
	}

	public Status getStatus() {
		return status;
	}

	public Comment getReplyComment() {
		return reply;
	}
}
