/*
 * Public-field record of a post: ids, author details, counts, a creation Date, text, a Bitmap
 * thumbnail and image URLs. Two of the image URL fields start as empty strings, and the rest start
 * at Java defaults.
 */
package com.quavidor.data;

import android.graphics.Bitmap;

import java.util.Date;

public class SpringWeiboAtMe {
    public long mId;
    public long mUserId;
    public long mLoginUserId;
    public String mUserProfile;
    public String mName;
    public String mLocation;
    public String mReleasedTime;

    public String mSource;
    public long mCommentNum;
    public long mForwardNum;

    public Date mCreateAt;
    public String mForwardContent;
    public String mContent;
    public Bitmap mThumbnail;
    public String mImageThumbnailURL = "";
    public String mImageURL = "";
    public String mImageBigURL;
    public boolean mVerifiedUser;
}
