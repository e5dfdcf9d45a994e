package com.quavidor.spring;

import android.content.Context;
import android.widget.Toast;

import com.quavidor.data.SpringWeiboDirectMessage;
import com.quavidor.model.HeadUserInfo;

import java.util.Date;

import weibo4j.DirectMessage;
import weibo4j.User;
import weibo4j.WeiboException;

/**
 * One direct message (the fields are those of SpringWeiboDirectMessage) and the other party of
 * it, the friend.
 */
public class PrivateMessage extends SpringWeiboDirectMessage {

	/**
	 * Starts as an empty HeadUserInfo, so getFriendName never reaches through null; only the
	 * DirectMessage constructor fills it.
	 */
	public HeadUserInfo mFriendInfo = new HeadUserInfo();

	public PrivateMessage(long id, long senderId, long recipientId, Date date, String senderScreenName,
			String content, String recipientScreenName, String senderHeadIcon, String recipientHeadIcon,
			boolean isSendOut) {
		mId = (int) id;
		mSenderId = senderId;
		mRecipientId = recipientId;
		mDate = date;
		mSenderScreenName = senderScreenName;
		mContent = content;
		mRecipientScreenName = recipientScreenName;
		mSenderHeadIcon = senderHeadIcon;
		mRecipientHeadIcon = recipientHeadIcon;
		mIsSendOut = isSendOut;
	}

	/** isSendOut: the current user sent msg. */
	public PrivateMessage(DirectMessage msg, boolean isSendOut) {
		this(msg.getId(), msg.getSender().getId(), msg.getRecipient().getId(), msg.getCreatedAt(),
				msg.getSender().getScreenName(), msg.getText(), msg.getRecipient().getScreenName(),
				icon(msg.getSender()), icon(msg.getRecipient()), isSendOut);
		// The friend is the recipient when the current user sent msg, otherwise the sender.
		mFriendInfo = new HeadUserInfo(isSendOut ? msg.getRecipient() : msg.getSender());
	}

	private static String icon(User user) {
		// A user without a profile image URL gives a null icon rather than an exception.
		return user.getProfileImageURL() == null ? null : user.getProfileImageURL().toString();
	}

	public String getFriendName() {
		return mFriendInfo.name;
	}

	public boolean isSendOut() {
		return mIsSendOut;
	}

	/** Sends text to the user of that screen name; 0 on success, else the service's code (shown). */
	public static int sendPrivateMessage(Context context, String screenName, String text) {
		try {
			WeiboConfig.GetWeiboInstance().sendDirectMessage(screenName, text);
			return 0;
		} catch (WeiboException e) {
			return showError(context, e);
		}
	}

	/** Sends text to the user of that id; 0 on success, else the service's code (shown). */
	public static int sendPrivateMessageById(Context context, String userId, String text) {
		try {
			// userId must be a decimal number; a NumberFormatException from parseLong is not
			// caught here.
			WeiboConfig.GetWeiboInstance().sendDirectMessageById(Long.parseLong(userId), text);
			return 0;
		} catch (WeiboException e) {
			return showError(context, e);
		}
	}

	/**
	 * Toast.makeText needs a thread with a Looper, so the send methods must be called on one.
	 */
	private static int showError(Context context, WeiboException e) {
		int code = FeatureFunction.getWeiboExceptionCode(e);
		// 40023 gets the local error_user_not_exist text; any other code shows the service's
		// message.
		String msg = code == 40023 ? context.getString(R.string.error_user_not_exist)
				: FeatureFunction.getWeiboExceptionMsg(e);
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		return code;
	}
}
