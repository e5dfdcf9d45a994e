/*
 * Keeps a login user's list of WeiboInfo posts in one SQLite table, with each row tagged by that
 * user's id so that several accounts can share the table. The row key is the post id plus the
 * login user id: insert adds the offset, deleteOneWeibo adds it to find the row, and query
 * subtracts it to get the post id back. The two static getters build the create and drop
 * statements once and cache them for every caller. Instance methods all work on the database
 * handle passed to the constructor. Thumbnails go in as PNG bytes and are decoded back into
 * bitmaps on query.
 */
package com.quavidor.widget;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quavidor.data.SqlHelper;
import com.quavidor.spring.WeiboInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SpringWeiboWidgetTable {
	private static final String TAG = "SpringWeiboWidgetTable";
	
	/**
	 * Every instance method runs against this handle, and the class never opens or closes it
	 * itself.
	 */
	private SQLiteDatabase mDBStore = null;
	
	public SpringWeiboWidgetTable(SQLiteDatabase DBStore) {
		mDBStore = DBStore;
	}

    public static final String TABLE_NAME = "weiboWidgetComment";

    public static final String COLUMN_ID          		= "mId";
    /**
     * Because this is the primary key, storing the same key twice makes insertOrThrow throw
     * SQLiteConstraintException, which insert catches so that it can skip that one row.
     */
    public static final String COLUMN_ID_TYPE     		= "integer PRIMARY KEY";
    public static final String COLUMN_USERID      		= "mUserId";
    public static final String COLUMN_USERID_TYPE 		= "integer";
    public static final String COLUMN_LOGINUSERID       = "mLoginUserId";
    public static final String COLUMN_LOGINUSERID_TYPE  = "integer";
    public static final String COLUMN_USERPROFILE 		= "mUserProfile"; 
    public static final String COLUMN_USERPROFILE_TYPE  = "text";
    public static final String COLUMN_NAME        		= "mName";     
    public static final String COLUMN_NAME_TYPE   		= "text";
    public static final String COLUMN_LOCATION    		= "mLocation"; 
    public static final String COLUMN_LOCATION_TYPE 	= "text";
    public static final String COLUMN_RELEASEDTIME 		= "mReleasedTime";
    public static final String COLUMN_RELEASEDTIME_TYPE = "text";
    public static final String COLUMN_CREATEAT    		= "mCreateAt"; 
    public static final String COLUMN_CREATEAT_TYPE 	= "integer"; 
    public static final String COLUMN_SOURCE      		= "mSource";   
    public static final String COLUMN_SOURCE_TYPE 		= "text";
    public static final String COLUMN_CONTENT     		= "mContent";  
    public static final String COLUMN_CONTENT_TYPE  	= "text";
    public static final String COLUMN_THUMBNAIL   		= "mThumbnail";
    public static final String COLUMN_THUMBNAIL_TYPE 	= "blob";
    public static final String COLUMN_FORWARDCONTENT	= "mForwardContent";
    public static final String COLUMN_FORWARDCONTENT_TYPE= "text";
    public static final String COLUMN_IMAGETHUMBNAILURL = "mImageThumbnailURL";
    public static final String COLUMN_IMAGETHUMBNAILURL_TYPE = "text";
    public static final String COLUMN_IMAGEURL          = "mImageURL";
    public static final String COLUMN_IMAGEURL_TYPE     = "text";
    public static final String COLUMN_IMAGEBIGURL       = "mImageBigURL";
    public static final String COLUMN_IMAGEBIGURL_TYPE  = "text";
    public static final String COLUMN_COMMENTNUM  		= "mCommentNum";
    public static final String COLUMN_COMMENTNUM_TYPE	= "integer";
    public static final String COLUMN_FORWARDNUM  		= "mForwardNum";
    public static final String COLUMN_FORWARDNUM_TYPE	= "integer";
    public static final String COLUMN_VERIFIEDUSER      = "mVerifiedUser";
    public static final String COLUMN_VERIFIEDUSER_TYPE = "integer";

	/**
	 * Built on the first call and then reused by all callers; the map it is built from has no
	 * fixed order of columns.
	 */
	private static String mSQLCreateWeiboInfoTable = null;
    public static String getCreateTableSQLString() {
    	if (mSQLCreateWeiboInfoTable == null) {
    		HashMap<String, String> columnNameAndType = new HashMap<String, String>();
    		columnNameAndType.put(COLUMN_ID, 			  COLUMN_ID_TYPE);
    		columnNameAndType.put(COLUMN_USERID, 		  COLUMN_USERID_TYPE);
    		columnNameAndType.put(COLUMN_LOGINUSERID,     COLUMN_LOGINUSERID_TYPE);
    		columnNameAndType.put(COLUMN_USERPROFILE,     COLUMN_USERPROFILE_TYPE);
    		columnNameAndType.put(COLUMN_NAME, 			  COLUMN_NAME_TYPE);
    		columnNameAndType.put(COLUMN_LOCATION, 		  COLUMN_LOCATION_TYPE);
    		columnNameAndType.put(COLUMN_RELEASEDTIME,    COLUMN_RELEASEDTIME_TYPE);
    		columnNameAndType.put(COLUMN_CREATEAT,        COLUMN_CREATEAT_TYPE);
    		columnNameAndType.put(COLUMN_SOURCE, 		  COLUMN_SOURCE_TYPE);
    		columnNameAndType.put(COLUMN_CONTENT,         COLUMN_CONTENT_TYPE);
    		columnNameAndType.put(COLUMN_THUMBNAIL, 	  COLUMN_THUMBNAIL_TYPE);
    		columnNameAndType.put(COLUMN_FORWARDCONTENT,  COLUMN_FORWARDCONTENT_TYPE);
    		columnNameAndType.put(COLUMN_IMAGETHUMBNAILURL,COLUMN_IMAGETHUMBNAILURL_TYPE);
    		columnNameAndType.put(COLUMN_IMAGEURL,        COLUMN_IMAGEURL_TYPE);
    		columnNameAndType.put(COLUMN_IMAGEBIGURL,     COLUMN_IMAGEBIGURL_TYPE);
    		columnNameAndType.put(COLUMN_COMMENTNUM, 	  COLUMN_COMMENTNUM_TYPE);
    		columnNameAndType.put(COLUMN_FORWARDNUM,  	  COLUMN_FORWARDNUM_TYPE);
    		columnNameAndType.put(COLUMN_VERIFIEDUSER,    COLUMN_VERIFIEDUSER_TYPE);
    		mSQLCreateWeiboInfoTable = SqlHelper.formCreateTableSqlString(TABLE_NAME, columnNameAndType);
    	}
        return mSQLCreateWeiboInfoTable;
    }

    /**
     * Cached drop statement, built lazily the same way as the create statement.
     */
    private static String mSQLDeleteWeiboInfoTable = null;
    public static String getDeleteTableSQLString() {
    	if (mSQLDeleteWeiboInfoTable == null) {
    		mSQLDeleteWeiboInfoTable = SqlHelper.formDeleteTableSqlString(TABLE_NAME);
    	}
    	return mSQLDeleteWeiboInfoTable;
    }
    
    /**
     * Writes one row per post in list order. A row that breaks a constraint, such as a key that is
     * already stored, is printed and skipped, and the loop carries on with the rest.
     */
    public void insert(List<WeiboInfo> allWeiboInfo, long loginUserId)
    {
    	for (int i = 0; i < allWeiboInfo.size(); ++i) {
    		WeiboInfo weiboInfo = allWeiboInfo.get(i); 
    		ContentValues allWeiboInfoValues = new ContentValues();
    		// Key rule shared with deleteOneWeibo and query: post 5000 saved for login user 12 is
    		// stored under key 5012.
    		allWeiboInfoValues.put (COLUMN_ID, weiboInfo.mId + loginUserId);
    		allWeiboInfoValues.put (COLUMN_USERID, weiboInfo.mUserId);
    		allWeiboInfoValues.put (COLUMN_LOGINUSERID, loginUserId);
    		allWeiboInfoValues.put (COLUMN_USERPROFILE, weiboInfo.mUserProfile);
    		allWeiboInfoValues.put (COLUMN_NAME, weiboInfo.mName);
    		allWeiboInfoValues.put (COLUMN_LOCATION, weiboInfo.mLocation);
    		allWeiboInfoValues.put (COLUMN_RELEASEDTIME, weiboInfo.mReleasedTime);
    		// mCreateAt must not be null, since getTime is called on it here and a
    		// NullPointerException would not be caught; the value is stored as epoch milliseconds.
    		allWeiboInfoValues.put (COLUMN_CREATEAT, weiboInfo.mCreateAt.getTime());
    		allWeiboInfoValues.put (COLUMN_SOURCE, weiboInfo.mSource);
    		allWeiboInfoValues.put (COLUMN_CONTENT, weiboInfo.mContent);
    		// With no bitmap the column is left out and stays NULL, so query leaves mThumbnail
    		// unset for that row.
    		if (weiboInfo.mThumbnail != null) {
    			ByteArrayOutputStream os = new ByteArrayOutputStream();  
    			// PNG is lossless, so the quality argument has no effect here; the thumbnail
    			// survives the round trip through the blob unchanged.
    			weiboInfo.mThumbnail.compress(Bitmap.CompressFormat.PNG, 100, os);
    			allWeiboInfoValues.put (COLUMN_THUMBNAIL, os.toByteArray());
    		}
    		allWeiboInfoValues.put (COLUMN_FORWARDCONTENT, weiboInfo.mForwardContent);
    		allWeiboInfoValues.put (COLUMN_IMAGETHUMBNAILURL, weiboInfo.mImageThumbnailURL);
    		allWeiboInfoValues.put (COLUMN_IMAGEURL, weiboInfo.mImageURL);
    		allWeiboInfoValues.put (COLUMN_IMAGEBIGURL, weiboInfo.mImageBigURL);
    		allWeiboInfoValues.put (COLUMN_COMMENTNUM, weiboInfo.mCommentNum);
    		allWeiboInfoValues.put (COLUMN_FORWARDNUM, weiboInfo.mForwardNum);
    		// Stored as 1 or 0, and query turns only 1 back into true.
    		allWeiboInfoValues.put (COLUMN_VERIFIEDUSER, weiboInfo.mVerifiedUser == true ? 1: 0);
    		
        	try {
        		// COLUMN_CONTENT is the null-column hack, which matters only for an empty value
        		// set; that cannot happen here because the id is always put.
        		mDBStore.insertOrThrow(TABLE_NAME, COLUMN_CONTENT, allWeiboInfoValues);
    		} catch (SQLiteConstraintException e) {
    			e.printStackTrace();
    		}
    	}
    }
	
    /**
     * Removes every row tagged with this login user; the id is a long, so it goes straight into
     * the WHERE text as a number.
     */
    public void delete(long loginUserId) {
		mDBStore.delete(TABLE_NAME, COLUMN_LOGINUSERID + "=" + loginUserId, null);
    }
    
    public void deleteOneWeibo(long weiboInfoId,long loginUserId) {
    	// Rebuilds the key the same way insert does: post 5000 for login user 12 deletes the row
    	// keyed 5012.
    	long id = weiboInfoId + loginUserId;
    	mDBStore.delete(TABLE_NAME,COLUMN_ID + "=" +id,null);
    }
    
    /**
     * Returns this login user's posts in the order SQLite yields them, since no ORDER BY is given.
     * The list is empty when there are no rows or when the query fails before the first row.
     */
    public List<WeiboInfo> query(long loginUserId) {
    	List<WeiboInfo> allWeiboInfo = new ArrayList<WeiboInfo>();
    	Cursor cursor = null;
    	try {
    		cursor = mDBStore.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE "+ COLUMN_LOGINUSERID + "=" + loginUserId, null);
    		cursor.getCount();
    		if (cursor != null) {
       			if (cursor.moveToFirst()) {
       				// Column indexes are looked up once, before the loop, and then reused for
       				// every row.
       				int columnIndexOfmId				= cursor.getColumnIndex(COLUMN_ID);
        			int columnIndexOfUserId 			= cursor.getColumnIndex(COLUMN_USERID);
        			int columnIndexOfName 				= cursor.getColumnIndex(COLUMN_NAME);
        			int columnIndexOfThumbnail 			= cursor.getColumnIndex(COLUMN_THUMBNAIL);
        			int columnIndexOfForwardContent		= cursor.getColumnIndex(COLUMN_FORWARDCONTENT);
        			int columnIndexOfCreatedAt			= cursor.getColumnIndex(COLUMN_CREATEAT);
        			int columnIndexOfSource				= cursor.getColumnIndex(COLUMN_SOURCE);
        			int columnIndexOfContent 			= cursor.getColumnIndex(COLUMN_CONTENT);
        			int columnIndexOfReleasedTime		= cursor.getColumnIndex(COLUMN_RELEASEDTIME);
        			int columnIndexOfUserProfile		= cursor.getColumnIndex(COLUMN_USERPROFILE);
        			int columnIndexOfLocation			= cursor.getColumnIndex(COLUMN_LOCATION);
        			int columnIndexOfVerifiedUser       = cursor.getColumnIndex(COLUMN_VERIFIEDUSER);
        			int columnIndexOfImageThumbnailUrl  = cursor.getColumnIndex(COLUMN_IMAGETHUMBNAILURL);
        			int columnIndexofImageUrl           = cursor.getColumnIndex(COLUMN_IMAGEURL);
        			int columnIndexofImageBigUrl        = cursor.getColumnIndex(COLUMN_IMAGEBIGURL);
        			int columnIndexofCommentNum         = cursor.getColumnIndex(COLUMN_COMMENTNUM);
        			int columnIndexofForwardNum         = cursor.getColumnIndex(COLUMN_FORWARDNUM);
        			do 	{
        				WeiboInfo weiboInfo = new WeiboInfo();
        				// Undoes the key offset: key 5012 read for login user 12 gives post id
        				// 5000.
        				weiboInfo.mId = cursor.getLong(columnIndexOfmId) - loginUserId;
        				weiboInfo.mUserId = cursor.getLong(columnIndexOfUserId);
        				weiboInfo.mUserProfile = cursor.getString(columnIndexOfUserProfile);
        				weiboInfo.mName = cursor.getString(columnIndexOfName);
        				weiboInfo.mLocation = cursor.getString(columnIndexOfLocation);
        				weiboInfo.mReleasedTime = cursor.getString(columnIndexOfReleasedTime);
        				weiboInfo.mCreateAt = new Date(cursor.getLong(columnIndexOfCreatedAt));
        				weiboInfo.mSource = cursor.getString(columnIndexOfSource);
        				weiboInfo.mContent = cursor.getString(columnIndexOfContent);
        				// A NULL thumbnail column yields a null blob, and the bitmap is then left
        				// unset.
        				byte[] blob = cursor.getBlob(columnIndexOfThumbnail);
                        if (blob != null) {
                        	weiboInfo.mThumbnail = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        }
        				weiboInfo.mForwardContent = cursor.getString(columnIndexOfForwardContent);
        				weiboInfo.mImageThumbnailURL = cursor.getString(columnIndexOfImageThumbnailUrl);
        				weiboInfo.mImageURL = cursor.getString(columnIndexofImageUrl);
        				weiboInfo.mImageBigURL = cursor.getString(columnIndexofImageBigUrl);
        				weiboInfo.mCommentNum = cursor.getLong(columnIndexofCommentNum);
        				weiboInfo.mForwardNum = cursor.getLong(columnIndexofForwardNum);
        				// Any stored value other than 1 reads back as false.
        				weiboInfo.mVerifiedUser = cursor.getInt(columnIndexOfVerifiedUser) == 1? true : false;	
        				allWeiboInfo.add(weiboInfo);
        			} while (cursor.moveToNext());
        		} else {
        			// Reached when the cursor holds no rows.
        			Log.i(TAG, "cursor is null");
        		}
    		}
    	} catch (Exception e){
    		e.printStackTrace();
    	} finally {
    		// The cursor is closed on every path, whether or not an exception was thrown.
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
		return allWeiboInfo;
    }
}
