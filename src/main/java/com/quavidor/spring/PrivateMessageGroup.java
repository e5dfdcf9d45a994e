/*
 * Keeps the messages exchanged with one friend in a list sorted by date, so that the last element
 * is always the newest, which getLastMessage and getLastMessageText read.
 */
package com.quavidor.spring;

import com.quavidor.model.HeadUserInfo;

import java.util.ArrayList;

/**
 * The direct messages exchanged with one friend, oldest first.
 */
public class PrivateMessageGroup {
	public HeadUserInfo mFriend;
	public String mFriendHeadIcon;
	private ArrayList<PrivateMessage> mMessages = new ArrayList<PrivateMessage>();

	public PrivateMessageGroup(PrivateMessage msg) {
		mFriend = msg.mFriendInfo;
		AddMessage(msg);
	}

	/** Puts msg in date order. */
	public void AddMessage(PrivateMessage msg) {
		// The friend's icon comes from the first message added: the recipient's icon if the
		// current user sent it, else the sender's.
		if (mFriendHeadIcon == null) {
			mFriendHeadIcon = msg.isSendOut() ? msg.mRecipientHeadIcon : msg.mSenderHeadIcon;
		}
		int i = mMessages.size();
		// Walks back past later messages, so equal dates go after the existing ones; e.g. dates
		// [1,3,5] and a new 3 stop at index 2, giving [1,3,3,5].
		while (i > 0 && mMessages.get(i - 1).mDate.after(msg.mDate)) {
			i--;
		}
		mMessages.add(i, msg);
	}

	public void deleteMessage(PrivateMessage msg) {
		mMessages.remove(msg);
	}

	public ArrayList<PrivateMessage> getMessages() {
		return mMessages;
	}

	public int getSize() {
		return mMessages.size();
	}

	/** The newest message, null when the group is empty. */
	public PrivateMessage getLastMessage() {
		return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
	}

	public String getLastMessageText() {
		return getLastMessage() == null ? "" : getLastMessage().mContent;
	}
}
