/*
 * Maps WeiboInfo posts to rows of the AllWeibo SQLite table and back, keeping each logged-in
 * user's rows apart. Static getters build the create and delete table SQL once through SqlHelper
 * and cache it. An instance works on the database handle given to its constructor. insert stores
 * each post under a key equal to post id plus login user id, deleteOneWeibo rebuilds that sum to
 * remove one row, and query subtracts the login user id to get the post id back. Thumbnails are
 * written as PNG bytes and decoded into Bitmaps again on read.
 */
package com.quavidor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quavidor.spring.WeiboInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SpringAllWeiboInfoTable {

    public static final String COLUMN_ID = "mId";
    /**
     * mId is the primary key and holds the sum of post id and login user id, so the same post
     * saved for two users gives two keys. A key that already exists makes insertOrThrow throw a
     * constraint exception, which insert catches so that post is skipped.
     */
    public static final String COLUMN_ID_TYPE = "integer PRIMARY KEY";

    public static final String COLUMN_USERID = "mUserId";
    public static final String COLUMN_USERID_TYPE = "integer";

    public static final String COLUMN_ORIGINALBLOGID = "mOriginalBlogId";
    public static final String COLUMN_ORIGINALBLOGID_TYPE = "integer";

    public static final String COLUMN_LOGINUSERID = "mLoginUserId";
    public static final String COLUMN_LOGINUSERID_TYPE = "integer";

    public static final String COLUMN_USERPROFILE = "mUserProfile";
    public static final String COLUMN_USERPROFILE_TYPE = "text";

    public static final String COLUMN_NAME = "mName";
    public static final String COLUMN_NAME_TYPE = "text";

    public static final String COLUMN_LOCATION = "mLocation";
    public static final String COLUMN_LOCATION_TYPE = "text";

    public static final String COLUMN_RELEASEDTIME = "mReleasedTime";
    public static final String COLUMN_RELEASEDTIME_TYPE = "text";

    /**
     * Stored as epoch milliseconds from Date.getTime and turned back into a Date by query.
     */
    public static final String COLUMN_CREATEAT = "mCreateAt";
    public static final String COLUMN_CREATEAT_TYPE = "integer";

    public static final String COLUMN_SOURCE = "mSource";
    public static final String COLUMN_SOURCE_TYPE = "text";

    public static final String COLUMN_CONTENT = "mContent";
    public static final String COLUMN_CONTENT_TYPE = "text";

    /**
     * Holds PNG-encoded bytes of the thumbnail Bitmap, or NULL when the post had none.
     */
    public static final String COLUMN_THUMBNAIL = "mThumbnail";
    public static final String COLUMN_THUMBNAIL_TYPE = "blob";

    public static final String COLUMN_FORWARDCONTENT = "mForwardContent";
    public static final String COLUMN_FORWARDCONTENT_TYPE = "text";

    public static final String COLUMN_IMAGETHUMBNAILURL = "mImageThumbnailURL";
    public static final String COLUMN_IMAGETHUMBNAILURL_TYPE = "text";

    public static final String COLUMN_IMAGEURL = "mImageURL";
    public static final String COLUMN_IMAGEURL_TYPE = "text";

    public static final String COLUMN_IMAGEBIGURL = "mImageBigURL";
    public static final String COLUMN_IMAGEBIGURL_TYPE = "text";

    public static final String COLUMN_COMMENTNUM = "mCommentNum";
    public static final String COLUMN_COMMENTNUM_TYPE = "integer";

    public static final String COLUMN_FORWARDNUM = "mForwardNum";
    public static final String COLUMN_FORWARDNUM_TYPE = "integer";

    public static final String COLUMN_ORIGINALCOMMENTNUM = "mOriginalBlogCommentNum";
    public static final String COLUMN_ORIGINALCOMMENTNUM_TYPE = "integer";

    public static final String COLUMN_ORIGINALFORWARDNUM = "mOriginalBlogForwardNum";
    public static final String COLUMN_ORIGINALFORWARDNUM_TYPE = "integer";

    /**
     * SQLite has no boolean type, so verification is stored as 1 or 0.
     */
    public static final String COLUMN_VERIFIEDUSER = "mVerifiedUser";
    public static final String COLUMN_VERIFIEDUSER_TYPE = "integer";

    public static final String COLUMN_USER_GENDER = "userGender";
    public static final String COLUMN_USER_GENDER_TYPE = "text";

    public static final String COLUMN_USER_FANS = "userFansCount";
    public static final String COLUMN_USER_FANS_TYPE = "integer";

    public static final String COLUMN_USER_BLOGS = "userBlogCount";
    public static final String COLUMN_USER_BLOGS_TYPE = "integer";

    public static final String COLUMN_USER_FRIENDS = "userFriendsCount";
    public static final String COLUMN_USER_FRIENDS_TYPE = "integer";

    private static final String TAG = "SpringAllWeiboInfoTable";
    /**
     * Built on the first call to getCreateTableSQLString and returned unchanged after that, as is
     * the delete string below.
     */
    private static String mSQLCreateWeiboInfoTable = null;

    private static String mSQLDeleteWeiboInfoTable = null;
    /**
     * Handle supplied by the caller; this class neither opens nor closes it, so it must stay open
     * for as long as the instance is used.
     */
    private SQLiteDatabase mDBStore;

    public SpringAllWeiboInfoTable(SQLiteDatabase db) {
        this.mDBStore = db;
    }

    public static final String TABLE_NAME = "AllWeibo";

    /**
     * Puts every column name with its SQL type into a map and lets SqlHelper turn the map into one
     * CREATE statement. Columns added here must also be written in insert and read in query, or
     * they stay NULL.
     */
    public static String getCreateTableSQLString() {

        if (mSQLCreateWeiboInfoTable == null) {
            // Keys are column names, so a column put more than once still gives a single map
            // entry.
            HashMap<String, String> TableColumns = new HashMap<String, String>();
            TableColumns.put(COLUMN_ID, COLUMN_ID_TYPE);
            TableColumns.put(COLUMN_USERID, COLUMN_USERID_TYPE);
            TableColumns.put(COLUMN_ORIGINALBLOGID, COLUMN_ORIGINALBLOGID_TYPE);
            TableColumns.put(COLUMN_LOGINUSERID, COLUMN_LOGINUSERID_TYPE);
            TableColumns.put(COLUMN_USERPROFILE, COLUMN_USERPROFILE_TYPE);
            TableColumns.put(COLUMN_NAME, COLUMN_NAME_TYPE);
            TableColumns.put(COLUMN_LOCATION, COLUMN_LOCATION_TYPE);
            TableColumns.put(COLUMN_RELEASEDTIME, COLUMN_RELEASEDTIME_TYPE);
            TableColumns.put(COLUMN_CREATEAT, COLUMN_CREATEAT_TYPE);
            TableColumns.put(COLUMN_SOURCE, COLUMN_SOURCE_TYPE);
            TableColumns.put(COLUMN_CONTENT, COLUMN_CONTENT_TYPE);
            TableColumns.put(COLUMN_THUMBNAIL, COLUMN_THUMBNAIL_TYPE);
            TableColumns.put(COLUMN_FORWARDCONTENT, COLUMN_FORWARDCONTENT_TYPE);
            TableColumns.put(COLUMN_IMAGETHUMBNAILURL, COLUMN_IMAGETHUMBNAILURL_TYPE);
            TableColumns.put(COLUMN_IMAGEURL, COLUMN_IMAGEURL_TYPE);
            TableColumns.put(COLUMN_IMAGEBIGURL, COLUMN_IMAGEBIGURL_TYPE);
            TableColumns.put(COLUMN_COMMENTNUM, COLUMN_COMMENTNUM_TYPE);
            TableColumns.put(COLUMN_FORWARDNUM, COLUMN_FORWARDNUM_TYPE);
            TableColumns.put(COLUMN_FORWARDNUM, COLUMN_FORWARDNUM_TYPE);
            TableColumns.put(COLUMN_ORIGINALCOMMENTNUM, COLUMN_ORIGINALCOMMENTNUM_TYPE);
            TableColumns.put(COLUMN_ORIGINALFORWARDNUM, COLUMN_ORIGINALFORWARDNUM_TYPE);
            TableColumns.put(COLUMN_VERIFIEDUSER, COLUMN_VERIFIEDUSER_TYPE);
            TableColumns.put(COLUMN_USER_GENDER, COLUMN_USER_GENDER_TYPE);
            TableColumns.put(COLUMN_USER_FANS, COLUMN_USER_FANS_TYPE);
            TableColumns.put(COLUMN_USER_BLOGS, COLUMN_USER_BLOGS_TYPE);
            TableColumns.put(COLUMN_USER_FRIENDS, COLUMN_USER_FRIENDS_TYPE);
            mSQLCreateWeiboInfoTable = SqlHelper.formCreateTableSqlString(TABLE_NAME,
                    TableColumns);
        }
        return mSQLCreateWeiboInfoTable;
    }

    /**
     * Same lazy caching as the create string, for the statement that removes the table.
     */
    public static String getDeleteTableSQLString() {
        if (mSQLDeleteWeiboInfoTable == null) {
            mSQLDeleteWeiboInfoTable = SqlHelper.formDeleteTableSqlString(TABLE_NAME);
        }
        return mSQLDeleteWeiboInfoTable;
    }

    /**
     * Writes one row per post, all tagged with loginUserId. Each insert stands alone, so rows
     * written before a failure stay in the table.
     */
    public void insert(List<WeiboInfo> allWeiboInfo, long loginUserId) {
        List<WeiboInfo> listAllWeiboInfos = new ArrayList<WeiboInfo>();
        // The loop runs over a copy taken at call time rather than over the caller's list.
        listAllWeiboInfos.addAll(allWeiboInfo);
        for (WeiboInfo allWeibo : listAllWeiboInfos) {
            ContentValues allWeiboInfoValues = new ContentValues();
            // Example: post 1000 saved for login user 7 is stored with mId 1007.
            allWeiboInfoValues.put(COLUMN_ID, allWeibo.mId + loginUserId);
            allWeiboInfoValues.put(COLUMN_USERID, allWeibo.mUserId);
            allWeiboInfoValues.put(COLUMN_ORIGINALBLOGID, allWeibo.mOriginalBlogId);
            allWeiboInfoValues.put(COLUMN_LOGINUSERID, loginUserId);
            allWeiboInfoValues.put(COLUMN_USERPROFILE, allWeibo.mUserProfile);
            allWeiboInfoValues.put(COLUMN_NAME, allWeibo.mName);
            allWeiboInfoValues.put(COLUMN_LOCATION, allWeibo.mLocation);
            allWeiboInfoValues.put(COLUMN_RELEASEDTIME, allWeibo.mReleasedTime);
            // mCreateAt must be non-null here, or getTime throws and the remaining posts are not
            // written.
            allWeiboInfoValues.put(COLUMN_CREATEAT, allWeibo.mCreateAt.getTime());
            allWeiboInfoValues.put(COLUMN_SOURCE, allWeibo.mSource);
            allWeiboInfoValues.put(COLUMN_CONTENT, allWeibo.mContent);
            // With no thumbnail the column is left out of the values and ends up NULL, which query
            // reads back as no Bitmap.
            if (allWeibo.mThumbnail != null) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                allWeibo.mThumbnail.compress(Bitmap.CompressFormat.PNG, 100, os);
                allWeiboInfoValues.put(COLUMN_THUMBNAIL, os.toByteArray());
            }
            allWeiboInfoValues.put(COLUMN_FORWARDCONTENT, allWeibo.mForwardContent);
            allWeiboInfoValues.put(COLUMN_IMAGETHUMBNAILURL, allWeibo.mImageThumbnailURL);
            allWeiboInfoValues.put(COLUMN_IMAGEURL, allWeibo.mImageURL);
            allWeiboInfoValues.put(COLUMN_IMAGEBIGURL, allWeibo.mImageBigURL);
            allWeiboInfoValues.put(COLUMN_COMMENTNUM, allWeibo.mCommentNum);
            allWeiboInfoValues.put(COLUMN_FORWARDNUM, allWeibo.mForwardNum);
            allWeiboInfoValues.put(COLUMN_ORIGINALCOMMENTNUM, allWeibo.mOriginalBlogCommentNum);
            allWeiboInfoValues.put(COLUMN_ORIGINALFORWARDNUM, allWeibo.mOriginalBlogForwardNum);
            allWeiboInfoValues.put(COLUMN_VERIFIEDUSER, (allWeibo.mVerifiedUser == true) ? 1 : 0);
            // mUser must be non-null, because its gender and counts are read directly.
            allWeiboInfoValues.put(COLUMN_USER_GENDER, allWeibo.mUser.gender);
            allWeiboInfoValues.put(COLUMN_USER_FANS, allWeibo.mUser.fans);
            allWeiboInfoValues.put(COLUMN_USER_BLOGS, allWeibo.mUser.blog);
            allWeiboInfoValues.put(COLUMN_USER_FRIENDS, allWeibo.mUser.friends);
            try {
                // COLUMN_CONTENT is passed as the null-column hack for insertOrThrow. Only
                // constraint errors such as a repeated mId are caught and printed, and the loop
                // then moves on. Other SQL errors leave the method and skip the posts still to
                // come.
                mDBStore.insertOrThrow(TABLE_NAME, COLUMN_CONTENT, allWeiboInfoValues);
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every row stored for this login user. The id is a number, so putting it straight
     * into the WHERE text needs no quoting.
     */
    public void delete(long loginUserId) {
        mDBStore.delete(TABLE_NAME, "mLoginUserId=" + loginUserId, null);
    }

    /**
     * Rebuilds the same sum key that insert used; weiboId is the post id as passed in.
     */
    public void deleteOneWeibo(long weiboId, long loginUserId) {
        // Example: weiboId 1000 with loginUserId 7 deletes the row whose mId is 1007.
        long id = weiboId + loginUserId;
        mDBStore.delete(TABLE_NAME, "mId=" + id, null);
    }

    /**
     * Returns the posts saved for loginUserId in a new list. It returns null, not an empty list,
     * when the user has no rows. If an exception occurs partway through, the rows read before it
     * are returned.
     */
    public List<WeiboInfo> query(long loginUserId) {
        List<WeiboInfo> allWeiboInfo = new ArrayList<WeiboInfo>();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + "mLoginUserId=" + loginUserId;
            cursor = mDBStore.rawQuery(query, null);
            cursor.getCount();

            if (cursor == null) {
                return allWeiboInfo;
            }
            // moveToFirst is false when no row matched, which sends control to the branch that
            // returns null.
            if (cursor.moveToFirst()) {
                // Column positions are looked up once here and reused for every row in the loop.
                int mIdInt = cursor.getColumnIndex(COLUMN_ID);
                int userIdInt = cursor.getColumnIndex(COLUMN_USERID);
                int originalBlogIdInt = cursor.getColumnIndex(COLUMN_ORIGINALBLOGID);
                int userProfileInt = cursor.getColumnIndex(COLUMN_USERPROFILE);
                int nameInt = cursor.getColumnIndex(COLUMN_NAME);
                int locationInt = cursor.getColumnIndex(COLUMN_LOCATION);
                int releasedTimeInt = cursor.getColumnIndex(COLUMN_RELEASEDTIME);
                int createdTimeInt = cursor.getColumnIndex(COLUMN_CREATEAT);
                int sourceInt = cursor.getColumnIndex(COLUMN_SOURCE);
                int contentInt = cursor.getColumnIndex(COLUMN_CONTENT);
                int thumbnailInt = cursor.getColumnIndex(COLUMN_THUMBNAIL);
                int forwardContentInt = cursor.getColumnIndex(COLUMN_FORWARDCONTENT);
                int imageThumbnailUrlInt = cursor.getColumnIndex(COLUMN_IMAGETHUMBNAILURL);
                int imageUrlInt = cursor.getColumnIndex(COLUMN_IMAGEURL);
                int imageBigUrlInt = cursor.getColumnIndex(COLUMN_IMAGEBIGURL);
                int commentsNumInt = cursor.getColumnIndex(COLUMN_COMMENTNUM);
                int forwardNumInt = cursor.getColumnIndex(COLUMN_FORWARDNUM);
                int originalCommentsInt = cursor.getColumnIndex(COLUMN_ORIGINALCOMMENTNUM);
                int originalForwardInt = cursor.getColumnIndex(COLUMN_ORIGINALFORWARDNUM);
                int verifiedUserInt = cursor.getColumnIndex(COLUMN_VERIFIEDUSER);

                int userGenderInt = cursor.getColumnIndex(COLUMN_USER_GENDER);
                int userFansInt = cursor.getColumnIndex(COLUMN_USER_FANS);
                int userBlogInt = cursor.getColumnIndex(COLUMN_USER_BLOGS);
                int userFriendsInt = cursor.getColumnIndex(COLUMN_USER_FRIENDS);

                do {
                    WeiboInfo weiboInfo = new WeiboInfo();
                    // Reverses the sum made by insert: a stored mId of 1007 for login user 7 gives
                    // post id 1000.
                    weiboInfo.mId = cursor.getLong(mIdInt) - loginUserId;
                    weiboInfo.mUserId = cursor.getLong(userIdInt);
                    weiboInfo.mOriginalBlogId = cursor.getLong(originalBlogIdInt);
                    weiboInfo.mUserProfile = cursor.getString(userProfileInt);
                    weiboInfo.mName = cursor.getString(nameInt);
                    weiboInfo.mLocation = cursor.getString(locationInt);
                    weiboInfo.mReleasedTime = cursor.getString(releasedTimeInt);
                    weiboInfo.mCreateAt = new Date(cursor.getLong(createdTimeInt));
                    weiboInfo.mSource = cursor.getString(sourceInt);
                    weiboInfo.mContent = cursor.getString(contentInt);
                    // getBlob returns null for a NULL column, and then mThumbnail keeps whatever
                    // the new WeiboInfo started with. Bytes that cannot be decoded give a null
                    // Bitmap.
                    byte[] thumbnailBlob = cursor.getBlob(thumbnailInt);
                    if (thumbnailBlob != null) {
                        weiboInfo.mThumbnail = BitmapFactory.decodeByteArray(thumbnailBlob, 0,
                                thumbnailBlob.length);
                    }
                    weiboInfo.mForwardContent = cursor.getString(forwardContentInt);
                    weiboInfo.mImageThumbnailURL = cursor.getString(imageThumbnailUrlInt);
                    weiboInfo.mImageURL = cursor.getString(imageUrlInt);
                    weiboInfo.mImageBigURL = cursor.getString(imageBigUrlInt);
                    weiboInfo.mCommentNum = cursor.getLong(commentsNumInt);
                    weiboInfo.mForwardNum = cursor.getLong(forwardNumInt);
                    weiboInfo.mOriginalBlogCommentNum = cursor.getLong(originalCommentsInt);
                    weiboInfo.mOriginalBlogForwardNum = cursor.getLong(originalForwardInt);
                    // Any stored value other than 1 reads as unverified.
                    weiboInfo.mVerifiedUser = (cursor.getInt(verifiedUserInt) == 1) ? true : false;

                    // Fields of mUser are set directly, so this needs mUser to be non-null right
                    // after new WeiboInfo().
                    weiboInfo.mUser.gender = cursor.getString(userGenderInt);
                    weiboInfo.mUser.fans = cursor.getInt(userFansInt);
                    weiboInfo.mUser.friends = cursor.getInt(userFriendsInt);
                    weiboInfo.mUser.blog = cursor.getInt(userBlogInt);
                    // City, id and name have no columns of their own, so they are copied from the
                    // post's location, user id and name.
                    weiboInfo.mUser.city = weiboInfo.mLocation;
                    weiboInfo.mUser.id = weiboInfo.mUserId;
                    weiboInfo.mUser.name = weiboInfo.mName;
                    allWeiboInfo.add(weiboInfo);

                } while (cursor.moveToNext());
            } else {
                // This message is logged when the query matched no rows at all.
                Log.i(TAG, "cursor is null");
                return null;
            }
        } catch (Exception e) {
            // Any failure, including one in the middle of the loop, is only printed, and the
            // method still returns the rows added so far.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns, so the cursor is always released.
            if (cursor != null) {
                cursor.close();
            }
        }
        return allWeiboInfo;

    }
}
