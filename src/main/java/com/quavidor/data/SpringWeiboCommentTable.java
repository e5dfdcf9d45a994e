/*
 * Stores comment objects as rows of one SQLite table and reads them back, with each row scoped to
 * the login account that stored it. The static methods build the create and drop statements from
 * the column constants, cache them, and need no instance. An instance wraps the caller's database:
 * insert flattens each comment, its author's profile counts and the post it belongs to into a
 * single row, query rebuilds the objects for one account, and the two delete methods remove rows
 * by account or by comment id.
 */
package com.quavidor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quavidor.spring.CommentInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SpringWeiboCommentTable {
    
    private static final String TAG = "SrpingWeiboCommentTable";
    
    /**
     * Table name shared by the generated create and drop statements and by every insert, delete
     * and query below, so renaming it changes all of them together.
     */
    public static final String TABLE_NAME = "weiboComment";
    
    /**
     * Each COLUMN_ name pairs with a _TYPE clause that getCreateTableSQLString passes into the
     * create statement; integer PRIMARY KEY makes the comment id SQLite's rowid alias, so an id
     * must be unique across the whole table, not just within one login account.
     */
    public static final String COLUMN_ID = "mId";
    public static final String COLUMN_ID_TYPE = "integer PRIMARY KEY";
    
    /**
     * Owning account of each row; delete and query filter on it, so comments cached for different
     * accounts live in the same table.
     */
    public static final String COLUMN_LOGINUSERID = "loginUserId";
    public static final String COLUMN_LOGINUSERID_TYPE = "integer";
    
    /**
     * Comment time as epoch milliseconds from Date.getTime, turned back into a Date by query; no
     * time zone is stored.
     */
    public static final String COLUMN_DATE = "mDate";
    public static final String COLUMN_DATE_TYPE = "integer";
    
    public static final String COLUMN_CONTENT = "mContent";
    public static final String COLUMN_CONTENT_TYPE = "text";
    
    public static final String COLUMN_USERID = "mUserId";
    public static final String COLUMN_USERID_TYPE = "integer";
    
    public static final String COLUMN_USERIMAGEURLSTRING = "mUserImageUrlString";
    public static final String COLUMN_USERIMAGEURLSTRING_TYPE = "text";
    
    public static final String COLUMN_USERSCREENNAME = "mUserScreenName";
    public static final String COLUMN_USERSCREENNAME_TYPE = "text";
    
    /**
     * Booleans are kept as 1 or 0; query treats only 1 as true, so any other stored value reads
     * back as false.
     */
    public static final String COLUMN_ISREPLYCOMMENT = "mIsReplyComment";
    public static final String COLUMN_ISREPLYCOMMENT_TYPE = "integer";
    
    public static final String COLUMN_REPLYCOMMENTTEXT = "mReplyCommentText";
    public static final String COLUMN_REPLYCOMMENTTEXT_TYPE = "text";
    
    public static final String COLUMN_REPLYCOMMENTUSERNAME = "mReplyCommentUserName";
    public static final String COLUMN_REPLYCOMMENTUSERNAME_TYPE = "text";
    
    /**
     * These five columns copy the commenter's profile fields from mUser; the user's id and name
     * have no columns and are rebuilt by query from mUserId and mUserScreenName.
     */
    public static final String COLUMN_USER_LOCATION = "userLocation";
    public static final String COLUMN_USER_LOCATION_TYPE = "text";
    
    public static final String COLUMN_USER_GENDER = "userGender";
    public static final String COLUMN_USER_GENDER_TYPE = "text";
    
    public static final String COLUMN_USER_FANS = "userFansCount";
    public static final String COLUMN_USER_FANS_TYPE = "integer";
    
    public static final String COLUMN_USER_BLOGS = "userBlogCount";
    public static final String COLUMN_USER_BLOGS_TYPE = "integer";
    
    public static final String COLUMN_USER_FRIENDS = "userFriendsCount";
    public static final String COLUMN_USER_FRIENDS_TYPE = "integer";
    
    /**
     * Columns from here on hold the post the comment belongs to, flattened into the same row, so a
     * post's fields are repeated in every comment row for that post.
     */
    public static final String COLUMN_WEIBOINFO_ID = "mWeiboId";
    public static final String COLUMN_WEIBOINFO_ID_TYPE = "integer";
    
    public static final String COLUMN_WEIBOINFO_USERID = "mWeiboUserId";
    public static final String COLUMN_WEIBOINFO_USERID_TYPE = "integer";
    
    public static final String COLUMN_WEIBOINFO_USERPROFILE = "mUserProfile";
    public static final String COLUMN_WEIBOINFO_USERPROFILE_TYPE = "text";
    
    public static final String COLUMN_WEIBOINFO_NAME = "mName";
    public static final String COLUMN_WEIBOINFO_NAME_TYPE = "text";
    
    public static final String COLUMN_WEIBOINFO_LOCATION = "mLocation";
    public static final String COLUMN_WEIBOINFO_LOCATION_TYPE = "text";
    
    /**
     * Release time is kept as the text given, unlike mCreateAt, which is stored as milliseconds.
     */
    public static final String COLUMN_WEIBOINFO_RELEASEDTIME = "mReleasedTime";
    public static final String COLUMN_WEIBOINFO_RELEASEDTIME_TYPE = "text";
    
    public static final String COLUMN_WEIBOINFO_CREATEAT = "mCreateAt";
    public static final String COLUMN_WEIBOINFO_CREATEAT_TYPE = "integer";
    
    public static final String COLUMN_WEIBOINFO_SOURCE = "mSource";
    public static final String COLUMN_WEIBOINFO_SOURCE_TYPE = "text";
    
    public static final String COLUMN_WEIBOINFO_CONTENT = "mWeiboContent";
    public static final String COLUMN_WEIBOINFO_CONTENT_TYPE = "text";
    
    /**
     * PNG bytes of the post thumbnail, or NULL when the comment had none.
     */
    public static final String COLUMN_WEIBOINFO_THUMBNAIL = "mThumbnail";
    public static final String COLUMN_WEIBOINFO_THUMBNAIL_TYPE = "blob";
    
    public static final String COLUMN_WEIBOINFO_FORWARDCONTENT = "mForwardContent";
    public static final String COLUMN_WEIBOINFO_FORWARDCONTENT_TYPE = "text";
    
    public static final String COLUMN_WEIBOINFO_IMAGETHUMBNAILURL = "mImageThumbnailURL";
    public static final String COLUMN_WEIBOINFO_IMAGETHUMBNAILURL_TYPE = "text";
    
    public static final String COLUMN_WEIBOINFO_IMAGEURL = "mImageURL";
    public static final String COLUMN_WEIBOINFO_IMAGEURL_TYPE = "text";
    
    public static final String COLUMN_WEIBOINFO_IMAGEBIGURL = "mImageBigURL";
    public static final String COLUMN_WEIBOINFO_IMAGEBIGURL_TYPE = "text";
    
    public static final String COLUMN_WEIBOINFO_COMMENTNUM = "mCommentNum";
    public static final String COLUMN_WEIBOINFO_COMMENTNUM_TYPE = "integer";
    
    public static final String COLUMN_WEIBOINFO_FORWARDNUM = "mForwardNum";
    public static final String COLUMN_WEIBOINFO_FORWARDNUM_TYPE = "integer";
    
    /**
     * Verified flag taken from the post object (mWeiboInfo), not from the commenter's user fields,
     * stored as 1 or 0.
     */
    public static final String COLUMN_VERIFIEDUSER = "mVerifiedUser";
    public static final String COLUMN_VERIFIEDUSER_TYPE = "integer";
    
    /**
     * Statements built on first request and returned unchanged by every later call.
     */
    private static String mSQLCreateWeiboInfoTable = null;
    private static String mSQLDeleteWeiboInfoTable = null;
    
    /**
     * Database handle supplied by the caller; this class neither opens nor closes it.
     */
    private SQLiteDatabase mDBStore = null;
    
    public SpringWeiboCommentTable(SQLiteDatabase sqlLiteDatabase) {
        mDBStore = sqlLiteDatabase;
    }
    
    /**
     * Collects each column name with its type in a HashMap and lets SqlHelper turn it into a
     * create statement. HashMap iteration order is unspecified, so the column order in the table
     * need not match this listing; query looks columns up by name, which keeps that harmless. A
     * column added here must also be written in insert and read in query.
     */
    public static String getCreateTableSQLString() {
        if (mSQLCreateWeiboInfoTable == null) {
            HashMap<String, String> table = new HashMap<String, String>();
            table.put(COLUMN_ID, COLUMN_ID_TYPE);
            table.put(COLUMN_LOGINUSERID, COLUMN_LOGINUSERID_TYPE);
            table.put(COLUMN_DATE, COLUMN_DATE_TYPE);
            table.put(COLUMN_CONTENT, COLUMN_CONTENT_TYPE);
            table.put(COLUMN_USERID, COLUMN_USERID_TYPE);
            table.put(COLUMN_USERIMAGEURLSTRING, COLUMN_USERIMAGEURLSTRING_TYPE);
            table.put(COLUMN_USERSCREENNAME, COLUMN_USERSCREENNAME_TYPE);
            table.put(COLUMN_ISREPLYCOMMENT, COLUMN_ISREPLYCOMMENT_TYPE);
            table.put(COLUMN_REPLYCOMMENTTEXT, COLUMN_REPLYCOMMENTTEXT_TYPE);
            table.put(COLUMN_REPLYCOMMENTUSERNAME, COLUMN_REPLYCOMMENTUSERNAME_TYPE);
            table.put(COLUMN_USER_LOCATION, COLUMN_USER_LOCATION_TYPE);
            table.put(COLUMN_USER_GENDER, COLUMN_USER_GENDER_TYPE);
            table.put(COLUMN_USER_FANS, COLUMN_USER_FANS_TYPE);
            table.put(COLUMN_USER_BLOGS, COLUMN_USER_BLOGS_TYPE);
            table.put(COLUMN_USER_FRIENDS, COLUMN_USER_FRIENDS_TYPE);
            table.put(COLUMN_WEIBOINFO_ID, COLUMN_WEIBOINFO_ID_TYPE);
            table.put(COLUMN_WEIBOINFO_USERID, COLUMN_WEIBOINFO_USERID_TYPE);
            table.put(COLUMN_WEIBOINFO_USERPROFILE, COLUMN_WEIBOINFO_USERPROFILE_TYPE);
            table.put(COLUMN_WEIBOINFO_NAME, COLUMN_WEIBOINFO_NAME_TYPE);
            table.put(COLUMN_WEIBOINFO_LOCATION, COLUMN_WEIBOINFO_LOCATION_TYPE);
            table.put(COLUMN_WEIBOINFO_RELEASEDTIME, COLUMN_WEIBOINFO_RELEASEDTIME_TYPE);
            table.put(COLUMN_WEIBOINFO_CREATEAT, COLUMN_WEIBOINFO_CREATEAT_TYPE);
            table.put(COLUMN_WEIBOINFO_SOURCE, COLUMN_WEIBOINFO_SOURCE_TYPE);
            table.put(COLUMN_WEIBOINFO_CONTENT, COLUMN_WEIBOINFO_CONTENT_TYPE);
            table.put(COLUMN_WEIBOINFO_THUMBNAIL, COLUMN_WEIBOINFO_THUMBNAIL_TYPE);
            table.put(COLUMN_WEIBOINFO_FORWARDCONTENT, COLUMN_WEIBOINFO_FORWARDCONTENT_TYPE);
            table.put(COLUMN_WEIBOINFO_IMAGETHUMBNAILURL, COLUMN_WEIBOINFO_IMAGETHUMBNAILURL_TYPE);
            table.put(COLUMN_WEIBOINFO_IMAGEURL, COLUMN_WEIBOINFO_IMAGEURL_TYPE);
            table.put(COLUMN_WEIBOINFO_IMAGEBIGURL, COLUMN_WEIBOINFO_IMAGEBIGURL_TYPE);
            table.put(COLUMN_WEIBOINFO_COMMENTNUM, COLUMN_WEIBOINFO_COMMENTNUM_TYPE);
            table.put(COLUMN_WEIBOINFO_FORWARDNUM, COLUMN_WEIBOINFO_FORWARDNUM_TYPE);
            table.put(COLUMN_VERIFIEDUSER, COLUMN_VERIFIEDUSER_TYPE);
            mSQLCreateWeiboInfoTable = SqlHelper.formCreateTableSqlString(TABLE_NAME, table);
        }
        return mSQLCreateWeiboInfoTable;
    }
    
    /**
     * Builds the drop statement for this table once and returns the cached string on later calls.
     */
    public static String getDeleteTableSQLString() {
        if (mSQLDeleteWeiboInfoTable == null) {
            mSQLDeleteWeiboInfoTable = SqlHelper.formDeleteTableSqlString(TABLE_NAME);
        }
        return mSQLDeleteWeiboInfoTable;
    }
    
    /**
     * Writes one row per comment, tagging each with loginUserId. This method opens no transaction,
     * so an exception other than a constraint failure stops the loop with the earlier rows already
     * stored. Each comment and its mDate, mUser, mWeiboInfo and mWeiboInfo.mCreateAt must be
     * non-null, since they are dereferenced unconditionally.
     */
    public void insert(List<CommentInfo> commentInfo, long loginUserId) {
        for (int i = 0; i < commentInfo.size(); i++) {
            CommentInfo info = commentInfo.get(i);
            ContentValues values = new ContentValues();
            
            // Reusing a comment id already present under any account hits the primary key and ends
            // in the catch below.
            values.put(COLUMN_ID, info.mId);
            values.put(COLUMN_LOGINUSERID, loginUserId);
            values.put(COLUMN_DATE, info.mDate.getTime());
            values.put(COLUMN_CONTENT, info.mContent);
            values.put(COLUMN_USERID, info.mUserId);
            values.put(COLUMN_USERIMAGEURLSTRING, info.mUserImageUrlString);
            values.put(COLUMN_USERSCREENNAME, info.mUserScreenName);
            values.put(COLUMN_ISREPLYCOMMENT, info.mIsReplyComment ? 1 : 0);
            values.put(COLUMN_REPLYCOMMENTTEXT, info.mReplyCommentText);
            values.put(COLUMN_REPLYCOMMENTUSERNAME, info.mReplyCommentUserName);
            values.put(COLUMN_USER_LOCATION, info.mUser.city);
            values.put(COLUMN_USER_GENDER, info.mUser.gender);
            values.put(COLUMN_USER_FANS, info.mUser.fans);
            values.put(COLUMN_USER_BLOGS, info.mUser.blog);
            values.put(COLUMN_USER_FRIENDS, info.mUser.friends);
            
            values.put(COLUMN_WEIBOINFO_ID, info.mWeiboInfo.mId);
            values.put(COLUMN_WEIBOINFO_USERID, info.mWeiboInfo.mUserId);
            values.put(COLUMN_WEIBOINFO_USERPROFILE, info.mWeiboInfo.mUserProfile);
            values.put(COLUMN_WEIBOINFO_NAME, info.mWeiboInfo.mName);
            values.put(COLUMN_WEIBOINFO_LOCATION, info.mWeiboInfo.mLocation);
            values.put(COLUMN_WEIBOINFO_RELEASEDTIME, info.mWeiboInfo.mReleasedTime);
            // Post creation time is stored as epoch milliseconds, the same encoding as the comment
            // date.
            values.put(COLUMN_WEIBOINFO_CREATEAT, info.mWeiboInfo.mCreateAt.getTime());
            values.put(COLUMN_WEIBOINFO_SOURCE, info.mWeiboInfo.mSource);
            values.put(COLUMN_WEIBOINFO_CONTENT, info.mWeiboInfo.mContent);
            // With no thumbnail the column is left out, so SQLite stores NULL and query does not
            // assign mThumbnail.
            if (info.mWeiboInfo.mThumbnail != null) {
                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 100 has no effect; query decodes these
                // bytes with BitmapFactory.
                info.mWeiboInfo.mThumbnail.compress(Bitmap.CompressFormat.PNG, 100, dataStream);
                values.put(COLUMN_WEIBOINFO_THUMBNAIL, dataStream.toByteArray());
            }
            values.put(COLUMN_WEIBOINFO_FORWARDCONTENT, info.mWeiboInfo.mForwardContent);
            values.put(COLUMN_WEIBOINFO_IMAGETHUMBNAILURL, info.mWeiboInfo.mImageThumbnailURL);
            values.put(COLUMN_WEIBOINFO_IMAGEURL, info.mWeiboInfo.mImageURL);
            values.put(COLUMN_WEIBOINFO_IMAGEBIGURL, info.mWeiboInfo.mImageBigURL);
            values.put(COLUMN_WEIBOINFO_COMMENTNUM, info.mWeiboInfo.mCommentNum);
            values.put(COLUMN_WEIBOINFO_FORWARDNUM, info.mWeiboInfo.mForwardNum);
            values.put(COLUMN_VERIFIEDUSER, info.mWeiboInfo.mVerifiedUser ? 1 : 0);
            try {
                // COLUMN_CONTENT only matters as the null-column hack for an empty ContentValues,
                // which cannot occur here because the id is always put. A primary key clash throws
                // SQLiteConstraintException, which is printed and skipped so the remaining
                // comments are still inserted; the existing row is kept, not updated.
                mDBStore.insertOrThrow(TABLE_NAME, COLUMN_CONTENT, values);
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Removes every cached comment of one account; the id is a long concatenated into the WHERE
     * clause, so the clause holds only digits and possibly a minus sign.
     */
    public void delete(long loginUserId) {
        mDBStore.delete(TABLE_NAME, 
                        COLUMN_LOGINUSERID + "=" + loginUserId,
                        null);
    }
    
    /**
     * Removes a single row by comment id regardless of which account stored it, since the id alone
     * is the table's primary key.
     */
    public void deleteOneComment(long id) {
        mDBStore.delete(TABLE_NAME,
                        COLUMN_ID + "=" + id,
                        null);
    }
    
    /**
     * Returns the cached comments of one account and never null: empty when nothing is stored. If
     * reading fails midway, the exception is printed and the rows already built are returned,
     * giving a partial list.
     */
    public List<CommentInfo> query(long loginUserId) {
        Cursor cursor = null;
        List<CommentInfo> commentInfo = new ArrayList<CommentInfo>();
        try {
            // No ORDER BY is given, so row order is whatever SQLite yields; together with the
            // insertion at index 0 below, this decides the order of the returned list.
            cursor = mDBStore.rawQuery("SELECT * FROM " + TABLE_NAME 
                                       + " WHERE " + COLUMN_LOGINUSERID + "=" + loginUserId, 
                                        null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column positions are resolved once by name before the loop, which keeps
                    // reading independent of the column order the create statement produced.
                    final int ID_INDEX = cursor.getColumnIndex(COLUMN_ID);
                    final int DATE_INDEX = cursor.getColumnIndex(COLUMN_DATE);
                    final int CONTENT_INDEX = cursor.getColumnIndex(COLUMN_CONTENT);
                    final int USERID_INDEX = cursor.getColumnIndex(COLUMN_USERID);
                    final int USERIMAGEURLSTRING_INDEX = cursor.getColumnIndex(COLUMN_USERIMAGEURLSTRING);
                    final int USERSCREENNAME_INDEX = cursor.getColumnIndex(COLUMN_USERSCREENNAME);
                    final int ISREPLYCOMMENT_INDEX = cursor.getColumnIndex(COLUMN_ISREPLYCOMMENT);
                    final int REPLYCOMMENTTEXT_INDEX = cursor.getColumnIndex(COLUMN_REPLYCOMMENTTEXT);
                    final int REPLYCOMMENTUSERNAME_INDEX = cursor.getColumnIndex(COLUMN_REPLYCOMMENTUSERNAME);
                    final int WEIBOINFO_ID_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_ID);
                    final int WEIBOINFO_USERID_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_USERID);
                    final int WEIBOINFO_USERPROFILE_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_USERPROFILE);
                    final int WEIBOINFO_NAME_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_NAME);
                    final int WEIBOINFO_LOCATION_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_LOCATION);
                    final int WEIBOINFO_RELEASEDTIME_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_RELEASEDTIME);
                    final int WEIBOINFO_CREATEAT_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_CREATEAT);
                    final int WEIBOINFO_SOURCE_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_SOURCE);
                    final int WEIBOINFO_CONTENT_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_CONTENT);
                    final int WEIBOINFO_THUMBNAIL_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_THUMBNAIL);
                    final int WEIBOINFO_FORWARDCONTENT_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_FORWARDCONTENT);
                    final int WEIBOINFO_IMAGETHUMBNAILURL_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_IMAGETHUMBNAILURL);
                    final int WEIBOINFO_IMAGEURL_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_IMAGEURL);
                    final int WEIBOINFO_IMAGEBIGURL_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_IMAGEBIGURL);
                    final int WEIBOINFO_COMMENTNUM_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_COMMENTNUM);
                    final int WEIBOINFO_FORWARDNUM_INDEX = cursor.getColumnIndex(COLUMN_WEIBOINFO_FORWARDNUM);
                    final int WEIBOINFO_VERIFIEDUSER_INDEX = cursor.getColumnIndex(COLUMN_VERIFIEDUSER);
                    final int USER_LOCATION_INDEX = cursor.getColumnIndex(COLUMN_USER_LOCATION);
                    final int USER_GENDER_INDEX = cursor.getColumnIndex(COLUMN_USER_GENDER);
                    final int USER_FANS_INDEX = cursor.getColumnIndex(COLUMN_USER_FANS);
                    final int USER_BLOGS_INDEX = cursor.getColumnIndex(COLUMN_USER_BLOGS);
                    final int USER_FRIENDS_INDEX = cursor.getColumnIndex(COLUMN_USER_FRIENDS);
                    do {
                        CommentInfo info = new CommentInfo();
                        info.mId = cursor.getLong(ID_INDEX);
                        // Milliseconds written by insert become a Date again; the same holds for
                        // the post's mCreateAt below.
                        info.mDate = new Date(cursor.getLong(DATE_INDEX));
                        info.mContent = cursor.getString(CONTENT_INDEX);
                        info.mUserId = cursor.getLong(USERID_INDEX);
                        info.mUserImageUrlString = cursor.getString(USERIMAGEURLSTRING_INDEX);
                        info.mUserScreenName = cursor.getString(USERSCREENNAME_INDEX);
                        // Only a stored 1 is true; the 1/0 encoding comes from insert.
                        info.mIsReplyComment = cursor.getInt(ISREPLYCOMMENT_INDEX) == 1 ? true : false;
                        info.mReplyCommentText = cursor.getString(REPLYCOMMENTTEXT_INDEX);
                        info.mReplyCommentUserName = cursor.getString(REPLYCOMMENTUSERNAME_INDEX);
                        // Commenter fields are read into locals here and copied into mUser after
                        // the post fields; that ordering has no effect on the result.
                        String userLocation = cursor.getString(USER_LOCATION_INDEX);
                        String userGender = cursor.getString(USER_GENDER_INDEX);
                        int userFansCount = cursor.getInt(USER_FANS_INDEX);
                        int userFriendsCount = cursor.getInt(USER_FRIENDS_INDEX);
                        int userBlogsCount = cursor.getInt(USER_BLOGS_INDEX);
                        
                        info.mWeiboInfo.mId = cursor.getLong(WEIBOINFO_ID_INDEX);
                        info.mWeiboInfo.mUserId = cursor.getLong(WEIBOINFO_USERID_INDEX);
                        info.mWeiboInfo.mUserProfile = cursor.getString(WEIBOINFO_USERPROFILE_INDEX);
                        info.mWeiboInfo.mName = cursor.getString(WEIBOINFO_NAME_INDEX);
                        info.mWeiboInfo.mLocation = cursor.getString(WEIBOINFO_LOCATION_INDEX);
                        info.mWeiboInfo.mReleasedTime = cursor.getString(WEIBOINFO_RELEASEDTIME_INDEX);
                        info.mWeiboInfo.mCreateAt = new Date(cursor.getLong(WEIBOINFO_CREATEAT_INDEX));
                        info.mWeiboInfo.mSource = cursor.getString(WEIBOINFO_SOURCE_INDEX);
                        info.mWeiboInfo.mContent = cursor.getString(WEIBOINFO_CONTENT_INDEX);
                        // The thumbnail column holds NULL when insert saved no thumbnail, and
                        // getBlob then returns null, which is why the decode is guarded.
                        byte[] thumbnailData = cursor.getBlob(WEIBOINFO_THUMBNAIL_INDEX);
                        if (thumbnailData != null) {
                            info.mWeiboInfo.mThumbnail = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
                        }
                        info.mWeiboInfo.mForwardContent = cursor.getString(WEIBOINFO_FORWARDCONTENT_INDEX);
                        info.mWeiboInfo.mImageThumbnailURL = cursor.getString(WEIBOINFO_IMAGETHUMBNAILURL_INDEX);
                        info.mWeiboInfo.mImageURL = cursor.getString(WEIBOINFO_IMAGEURL_INDEX);
                        info.mWeiboInfo.mImageBigURL = cursor.getString(WEIBOINFO_IMAGEBIGURL_INDEX);
                        info.mWeiboInfo.mCommentNum = cursor.getLong(WEIBOINFO_COMMENTNUM_INDEX);
                        info.mWeiboInfo.mForwardNum = cursor.getLong(WEIBOINFO_FORWARDNUM_INDEX);
                        info.mWeiboInfo.mVerifiedUser = cursor.getInt(WEIBOINFO_VERIFIEDUSER_INDEX) == 1 ? true : false;
                        info.mUser.city = userLocation;
                        info.mUser.gender = userGender;
                        info.mUser.fans = userFansCount;
                        info.mUser.friends = userFriendsCount;
                        info.mUser.blog = userBlogsCount;
                        // id and name have no columns of their own; they are copied from the
                        // comment's user id and screen name so mUser carries them too.
                        info.mUser.id = info.mUserId;
                        info.mUser.name = info.mUserScreenName;
                        // Each row goes to the front, so the list is the reverse of cursor order:
                        // rows A, B, C read in that order give [C, B, A].
                        commentInfo.add(0, info);
                    } while (cursor.moveToNext());
                    return commentInfo;
                } else {
                    // This branch is reached when the cursor has no rows, not when it is null;
                    // control then falls through to the final return, so an account with no cached
                    // comments gets an empty list.
                    Log.i(TAG, "cursor is null");
                }
            } else {
                return commentInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return commentInfo;
        } finally {
            // The finally block closes the cursor on every path, including the returns inside the
            // try and the catch.
            if (cursor != null) {
                cursor.close();
            }
        }
        return commentInfo;
    }
    
}
