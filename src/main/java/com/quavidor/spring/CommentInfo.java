/*
 * Plain holder for one comment, copied from a weibo4j Comment: the author's id, name and avatar
 * URL, the text and date, an optional reply target, the commented post as a WeiboInfo, and a
 * HeadUserInfo summary of the author. Its fields are public, and each getter returns one of them
 * unchanged.
 */
package com.quavidor.spring;

import android.content.Context;

import com.quavidor.model.HeadUserInfo;

import java.util.Date;

import weibo4j.Comment;
import weibo4j.Status;
import weibo4j.User;

public class CommentInfo {

    public long mId;
    public String mUserImageUrlString;
    public long   mUserId; 
    public String mUserScreenName;
    public Date mDate;
    public String mContent; 
    public boolean mIsReplyComment;
    public String mReplyCommentText;
    public String mReplyCommentUserName;
    public WeiboInfo mWeiboInfo;
    public HeadUserInfo mUser;

    /**
     * Leaves ids at 0 and strings null but creates empty nested objects, so getStatus is non-null
     * here.
     */
    public CommentInfo() {
        mWeiboInfo = new WeiboInfo();
        mUser = new HeadUserInfo();
    }
       
    /**
     * Reads comment.getUser() and its profile image URL without null checks, so the comment must
     * carry a user.
     */
    public CommentInfo(Context context, Comment comment) {
        User user = comment.getUser();
        mId = comment.getId();
        mUserImageUrlString = user.getProfileImageURL().toString();
        mUserId = user.getId();
        mUserScreenName = user.getName();
        mDate = comment.getCreatedAt();
        mContent = comment.getText();
        // The reply user name stays null when the replied-to comment has no user.
        mIsReplyComment = comment.getReplyComment() != null;
        if(mIsReplyComment) {
            mReplyCommentText = comment.getReplyComment().getText();
            User replyCommentUser = comment.getReplyComment().getUser();
            if(replyCommentUser != null) {
                mReplyCommentUserName = replyCommentUser.getName();
            }
        }
        // Without a status, mWeiboInfo stays null, unlike with the no-argument constructor.
        Status weibo = comment.getStatus();
        if(weibo != null) {
            mWeiboInfo = new WeiboInfo(comment.getStatus(), context, false);
        }
        mUser = new HeadUserInfo();
        mUser.blog = user.getStatusesCount();
        mUser.city = user.getLocation();
        mUser.fans = user.getFollowersCount();
        mUser.friends = user.getFriendsCount();
        mUser.gender = user.getGender();
        mUser.id = user.getId();
        // Takes getScreenName, while mUserScreenName above takes getName.
        mUser.name = user.getScreenName();
    }
    
    public String getUserImageURLString() {
        return mUserImageUrlString;
    }
    public long getUserId() {
        return mUserId;
    }
    public CharSequence getUserScreenName() {
        return mUserScreenName;
    }
    public Date getCreatedAt() {
        return mDate;
    }
    public String getText() {
        return mContent;
    }
    public WeiboInfo getStatus() {
        return mWeiboInfo;
    }
    public String getReplyCommentUserName() {
        return mReplyCommentUserName;
    }
    public String getReplyCommentText() {
        return mReplyCommentText;
    }

    public long getId() {
        return mId;
    }
}
