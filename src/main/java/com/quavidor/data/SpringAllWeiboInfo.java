package com.quavidor.data;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * The Class SpringAllWeiboInfo.Define the all weibo Infomation.
 */
public class SpringAllWeiboInfo
{

	/** Weibo Id of weibo shared by all connected users. */
	public long 	mId = 0;
	
	/** Weibo  time of weibo shared by all connected users. */
	public String   mReleasedTime;
	
	/** Location of weibo shared by all connected users. */
	public String   mLocation;	
	
	/** Weibo text content of weibo shared by all connected users. */
	public String   mContent;
	
	/** Weibo forward content of weibo shared by all connected users. */
	public String   mForwardContent;
	
	/** Image URL of weibo shared by all connected users. */
	public String   mImageBigURL;
	
	/** Image URL of weibo shared by all connected users. */
	public String   mImageThumbnailURL = "";
	
	/** Image URL of weibo shared by all connected users. */
	public String   mImageURL = "";
	
	/** Source of weibo shared by all connected users. */
	public String 	mSource;	
	
	/** Comment number of weibo shared by all connected users. */
	public long   	mCommentNum = 0;
	
	/** Weibo forward number of weibo shared by all connected users. */
	public long   	mForwardNum = 0;
	
	/** Weibo ID of owner of weibo shared by all connected users. */
	public long   	mUserId = 0;
	
	/** The person shares the weibo name. */
	public String 	mName;
	
	/** Weibo dataTime of owner of weibo shared by all connected users. */
	public Date 	mCreateAt;
	
	/** Bitmap of thumbnail of owner of weibo shared by all connected users. */
	public Bitmap 	mThumbnail = null;
	
	/** Profile of owner of weibo shared by all connected users. */
	public String 	mUserProfile;
	
	/** Mark of login user for owner of weibo shared by all connected users. */
	public long 	mLoginUserId = 0;
	
	/** The m verified user. */
	public boolean 	mVerifiedUser = false;
}
