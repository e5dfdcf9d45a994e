/*
 * Carries one post's display data: author name, avatar URL, text, release time, picture URLs,
 * location, source, and comment and repost counts. All of it sits in public fields that callers
 * read directly. One constructor copies plain values. Another maps a weibo4j Status, taking a
 * repost's pictures from the reposted original. Counts come from a blocking getCounts request,
 * made inside the Status constructor when asked or later through refreshCounts. mIsCountsLoaded
 * turns true only after a request returns at least one Count.
 */
package com.quavidor.spring;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.quavidor.model.HeadUserInfo;

import java.util.Date;
import java.util.List;

import weibo4j.Count;
import weibo4j.RetweetDetails;
import weibo4j.Status;
import weibo4j.WeiboException;

public class WeiboInfo {
	private static final String TAG = "WeiboInfo";

	public WeiboInfo() {

	}

	/**
	 * Builds an entry from ready values. mId and mCreateAt stay at their defaults, and mUser gets
	 * placeholder statistics.
	 */
	public WeiboInfo(String userProfile, String name, long userId,
			String releasedTime, String content, Bitmap thumbnail,
			String forward, String location, String source) {
		super();
		this.mUserProfile = userProfile;

		this.mName = name;
		this.mUserId = userId;
		this.mReleasedTime = releasedTime;
		this.mContent = content;
		this.mThumbnail = thumbnail;
		this.mForwardContent = forward;
		this.mLocation = location;
		this.mSource = source;

	
		// mUser is already a HeadUserInfo here because field initializers run before a constructor
		// body.
		this.mUser.blog=0;   
		this.mUser.city=location;  
		this.mUser.fans=0;   
		this.mUser.friends=0;
		this.mUser.gender="m";
		this.mUser.id = userId;
		this.mUser.name = name;
	}

	public WeiboInfo(Status weibo, Context context, boolean needCountInfo) {
		this.mId = weibo.getId();
		this.mUserProfile = weibo.getUser().getProfileImageURL().toString();
		this.mName = weibo.getUser().getName();
		this.mCreateAt = weibo.getCreatedAt();
		// The release-time text is computed once from mCreateAt and stored as a string, so it
		// stays fixed until the entry is rebuilt.
		this.mReleasedTime =  FeatureFunction.calculateReleasedTime(context, this.mCreateAt);
		this.mContent = weibo.getText();
		this.mUserId = weibo.getUser().getId();
		this.mVerifiedUser = weibo.getUser().isVerified();
		this.mUser = new HeadUserInfo(weibo);
		String forwardContent = null;
		String middlePic = null;
		String originalPic = null;
		String thumbnail = null;
		
		// For a repost by a user named X with text T, forwardContent becomes "@X: T" and the
		// picture URLs come from the reposted post. For an original post mForwardContent stays
		// null.
		if (weibo.isRetweet()) {
			RetweetDetails rt = weibo.getRetweetDetails();
			forwardContent = "@" + rt.getRetweetingUser().getName() + ": " + rt.getText();
			middlePic = rt.getBmiddle_pic();
			originalPic = rt.getBmiddle_pic();
			thumbnail = rt.getThumbnail_pic();
		} else {
			middlePic = weibo.getBmiddle_pic();
			originalPic = weibo.getOriginal_pic();
			thumbnail = weibo.getThumbnail_pic();
		}
		this.mForwardContent = forwardContent;
		this.mImageURL = middlePic;
		this.mImageBigURL = originalPic;
		this.mImageThumbnailURL = thumbnail;
		this.mLocation = weibo.getUser().getLocation();
		this.mSource = weibo.getSource();
		if (needCountInfo) {
			try {
				// The id is sent as a string and only the first Count is read. A null or empty
				// list, or a WeiboException, leaves both counts at 0 and the flag false.
				List<Count> counts = WeiboConfig
						.GetWeiboInstance().getCounts("" + weibo.getId());

				if (counts != null && counts.size() > 0) {
					this.mCommentNum = counts.get(0).getComments();
					this.mForwardNum = counts.get(0).getRt();
					this.mIsCountsLoaded = true;
				} else {
					Log.e(TAG, "getCounts() failed!");
				}
			} catch (WeiboException e) {
				e.printStackTrace();
			}
		}else{
			mIsCountsLoaded = false;
		}
	}

	/**
	 * Repeats the count request for mId. On failure the earlier counts and flag are kept, so stale
	 * values survive a failed refresh.
	 */
	public void refreshCounts() {
		try {
			List<Count> counts = WeiboConfig
					.GetWeiboInstance().getCounts("" + mId);
			if (counts != null && counts.size() > 0) {
				this.mCommentNum = counts.get(0).getComments();
				this.mForwardNum = counts.get(0).getRt();
				this.mIsCountsLoaded = true;
			} else {
				Log.e(TAG, "getCounts() failed!");
			}
		} catch (WeiboException e1) {
			e1.printStackTrace();
		}
	}

	public String mUserProfile;
	public String mName;
	public long mId;

	public String mReleasedTime;
	public String mContent;
	public Bitmap mThumbnail;
	public String mForwardContent;
	public Date mCreateAt;

	public String mImageURL = "";
	public String mImageBigURL;
	public String mImageThumbnailURL = "";

	public long mUserId;
	public boolean mVerifiedUser;
	public String mLocation;
	public String mSource;

	public boolean mIsCountsLoaded = false;
	public long mCommentNum = 0;
	public long mForwardNum = 0;

	public long mOriginalBlogId;
	public long mOriginalBlogCommentNum;
	public long mOriginalBlogForwardNum;

	public HeadUserInfo mUser = new HeadUserInfo();
}
