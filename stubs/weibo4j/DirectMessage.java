// Stand-in for the microblog service's Java client (weibo4j), in-process: a direct message.
package weibo4j;

import java.util.Date;

public class DirectMessage {
	long id;
	Date createdAt = new Date();
	String text;
	User sender, recipient;
	boolean goneForSender, goneForRecipient; // destroyed by that side

	DirectMessage(long id, User sender, User recipient, String text) {
		this.id = id;
		this.sender = sender;
		this.recipient = recipient;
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

	public User getSender() {
		return sender;
	}

	public User getRecipient() {
		return recipient;
	}
}
