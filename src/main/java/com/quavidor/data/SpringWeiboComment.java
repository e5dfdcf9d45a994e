/*
 * Data holder for one comment: author, text, date, the post commented on, and the replied-to
 * comment's author and text.
 */
package com.quavidor.data;

import com.quavidor.spring.WeiboInfo;

import java.util.Date;

public class SpringWeiboComment {
    public long mId;
    public long mUserId;
    public String mUserImageUrlString;
    public String mUserScreenName;
    public String mContent;
    public Date mDate;
    public WeiboInfo mWeiboInfo;
    
    public boolean mIsReplyComment;
    public String mReplyCommentUserName;
    public String mReplyCommentText;
    
}
