/*
 * Stores and loads the posts that mention the logged-in user in one SQLite table, with one row per
 * post per login user. Static helpers supply the table's create and drop statements, built once
 * and then cached. An instance wraps an already open database and turns WeiboInfo objects into
 * ContentValues on insert, and cursor rows back into WeiboInfo on query. The primary key is the
 * post id plus the login user id, so insert, deleteOneWeibo and query must all apply the same sum
 * or its inverse. delete and query pick rows by the login user column.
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

public class SpringWeiboAtMeTable {
    private static final String TAG = "SpringWeiboAtMeTable";
    
    public static final String TABLE_NAME = "WeiboAtMe"; 
    
    public static final String COLUMN_ID = "mId"; 
    /**
     * mId is the integer primary key and holds the post id plus the login user id, so inserting
     * the same sum twice fails a constraint.
     */
    public static final String COLUMN_ID_TYPE = "integer PRIMARY KEY";     
    
    public static final String COLUMN_USERID = "mUserId"; 
    public static final String COLUMN_USERID_TYPE = "integer";     
    
    /**
     * Scopes rows to one login user; delete and query filter on this column.
     */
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
    
    public static final String COLUMN_CREATEAT = "mCreateAt"; 
    /**
     * Holds the creation time as epoch milliseconds from Date.getTime().
     */
    public static final String COLUMN_CREATEAT_TYPE = "integer";     
    
    public static final String COLUMN_SOURCE = "mSource"; 
    public static final String COLUMN_SOURCE_TYPE = "text";     
    
    public static final String COLUMN_CONTENT = "mContent"; 
    public static final String COLUMN_CONTENT_TYPE = "text";     
    
    public static final String COLUMN_THUMBNAIL = "mThumbnail"; 
    /**
     * PNG bytes of the thumbnail bitmap, or NULL when the post had none.
     */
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

    public static final String COLUMN_VERIFIEDUSER = "mVerifiedUser"; 
    /**
     * Stored as 1 for true and 0 for false.
     */
    public static final String COLUMN_VERIFIEDUSER_TYPE = "integer";     
 
    public static final String COLUMN_USER_GENDER = "userGender"; 
    public static final String COLUMN_USER_GENDER_TYPE = "text";        

    public static final String COLUMN_USER_FANS = "userFansCount"; 
    public static final String COLUMN_USER_FANS_TYPE = "integer";        
    
    public static final String COLUMN_USER_BLOGS = "userBlogCount"; 
    public static final String COLUMN_USER_BLOGS_TYPE = "integer";        
    
    public static final String COLUMN_USER_FRIENDS = "userFriendsCount"; 
    public static final String COLUMN_USER_FRIENDS_TYPE = "integer";      
    
    /**
     * Database handle supplied by the caller; this class neither opens nor closes it.
     */
    private SQLiteDatabase mDBStore;
    
    /**
     * Cached SQL strings, null until the matching static getter first runs.
     */
    private static String mSQLCreateWeiboInfoTable = null;
    private static String mSQLDeleteWeiboInfoTable = null;
    

    public SpringWeiboAtMeTable(SQLiteDatabase dbStore) {
        mDBStore = dbStore;
    }
    
    /**
     * Only the first call builds the column-to-type map and asks SqlHelper for the statement;
     * later calls return the cached string. HashMap keeps no insertion order, so the order
     * SqlHelper sees need not match the constants above; query looks columns up by name, so that
     * order does not affect reading.
     */
    public static String getCreateTableSQLString() {
        if (mSQLCreateWeiboInfoTable == null) {
            HashMap<String, String> columns = new HashMap<String, String>();
            columns.put(COLUMN_ID, COLUMN_ID_TYPE); 
            columns.put(COLUMN_USERID, COLUMN_USERID_TYPE); 
            columns.put(COLUMN_LOGINUSERID, COLUMN_LOGINUSERID_TYPE);
            columns.put(COLUMN_USERPROFILE, COLUMN_USERPROFILE_TYPE);
            columns.put(COLUMN_NAME, COLUMN_NAME_TYPE); 
            columns.put(COLUMN_LOCATION, COLUMN_LOCATION_TYPE); 
            columns.put(COLUMN_RELEASEDTIME, COLUMN_RELEASEDTIME_TYPE); 
            columns.put(COLUMN_CREATEAT, COLUMN_CREATEAT_TYPE); 
            columns.put(COLUMN_SOURCE, COLUMN_SOURCE_TYPE); 
            columns.put(COLUMN_CONTENT, COLUMN_CONTENT_TYPE); 
            columns.put(COLUMN_THUMBNAIL, COLUMN_THUMBNAIL_TYPE); 
            columns.put(COLUMN_FORWARDCONTENT, COLUMN_FORWARDCONTENT_TYPE); 
            columns.put(COLUMN_IMAGETHUMBNAILURL, COLUMN_IMAGETHUMBNAILURL_TYPE); 
            columns.put(COLUMN_IMAGEURL, COLUMN_IMAGEURL_TYPE);
            columns.put(COLUMN_IMAGEBIGURL, COLUMN_IMAGEBIGURL_TYPE);
            columns.put(COLUMN_COMMENTNUM, COLUMN_COMMENTNUM_TYPE);
            columns.put(COLUMN_FORWARDNUM, COLUMN_FORWARDNUM_TYPE);                    
            columns.put(COLUMN_VERIFIEDUSER, COLUMN_VERIFIEDUSER_TYPE);
            columns.put(COLUMN_USER_GENDER, COLUMN_USER_GENDER_TYPE);
            columns.put(COLUMN_USER_FANS, COLUMN_USER_FANS_TYPE);
            columns.put(COLUMN_USER_BLOGS, COLUMN_USER_BLOGS_TYPE);
            columns.put(COLUMN_USER_FRIENDS, COLUMN_USER_FRIENDS_TYPE);
            
            mSQLCreateWeiboInfoTable = SqlHelper.formCreateTableSqlString(TABLE_NAME, columns);            
        }
       
        return mSQLCreateWeiboInfoTable;
    }     
    
    /**
     * Built on the first call and reused afterwards, like the create statement.
     */
    public static String getDeleteTableSQLString() {
        if (mSQLDeleteWeiboInfoTable == null) {
            mSQLDeleteWeiboInfoTable = SqlHelper.formDeleteTableSqlString(TABLE_NAME);         
        }
        
        return mSQLDeleteWeiboInfoTable;
    }
    
    /**
     * Writes one row per post, tagged with loginUserId. Every WeiboInfo must have a non-null
     * mCreateAt and mUser, since both are dereferenced below.
     */
    public void insert(List <WeiboInfo> weiboList, long loginUserId) {
        ContentValues weiboAtMeValues;
        // The loop runs over this snapshot, so later changes to the caller's list don't affect it.
        List <WeiboInfo> weiboListCopy = new ArrayList <WeiboInfo> ();
        weiboListCopy.addAll(weiboList);       
        
        for (WeiboInfo weibo : weiboListCopy) {
            weiboAtMeValues = new ContentValues();

            // Example: post 1000 for login user 7 is stored under key 1007; query subtracts 7 to
            // get 1000 back.
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_ID, weibo.mId + loginUserId);          
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_USERID, weibo.mUserId);    
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_LOGINUSERID, loginUserId);   
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_USERPROFILE, weibo.mUserProfile);
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_NAME, weibo.mName);
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_LOCATION, weibo.mLocation);
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_RELEASEDTIME, weibo.mReleasedTime);
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_CREATEAT, weibo.mCreateAt.getTime());
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_SOURCE, weibo.mSource);
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_CONTENT, weibo.mContent); 
            
            // With no thumbnail the column is left out of the values, so it is stored as NULL and
            // query skips decoding it.
            if (weibo.mThumbnail != null) {
                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the bytes.
                weibo.mThumbnail.compress(Bitmap.CompressFormat.PNG, 100, blob);
                weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_THUMBNAIL, blob.toByteArray());
            }

            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_FORWARDCONTENT, weibo.mForwardContent);
            
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_IMAGETHUMBNAILURL, weibo.mImageThumbnailURL);
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_IMAGEURL, weibo.mImageURL);
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_IMAGEBIGURL, weibo.mImageBigURL);            
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_COMMENTNUM, weibo.mCommentNum);
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_FORWARDNUM, weibo.mForwardNum);   
             
            // query turns this back into a boolean, treating only 1 as true.
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_VERIFIEDUSER, weibo.mVerifiedUser ? 1 : 0);                
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_USER_GENDER, weibo.mUser.gender);            
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_USER_FANS, weibo.mUser.fans);
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_USER_BLOGS, weibo.mUser.blog);       
            weiboAtMeValues.put(SpringWeiboAtMeTable.COLUMN_USER_FRIENDS, weibo.mUser.friends);
            
            try
            {
                   // COLUMN_CONTENT is the column SQLite would fill with NULL if the values were
                   // empty; here they never are.
                   mDBStore.insertOrThrow(SpringWeiboAtMeTable.TABLE_NAME, SpringWeiboAtMeTable.COLUMN_CONTENT, 
                           weiboAtMeValues);       
            } catch (SQLiteConstraintException  e) {
                // A constraint failure, such as the same post inserted twice for the same login
                // user, is only printed, so the rest of the list is still inserted; other
                // SQLException types propagate to the caller.
                e.printStackTrace();
            }
        }   
    }
    
    /**
     * Removes every row of that login user; rows of other login users stay.
     */
    public void delete(long loginUserId) {
        mDBStore.delete(TABLE_NAME, COLUMN_LOGINUSERID + "=" + loginUserId, null);
    }
    
    /**
     * Rebuilds the stored key the same way insert does: post 1000 for login user 7 deletes row
     * 1007.
     */
    public void deleteOneWeibo(long weiboId, long loginUserId) {
        long idInDatabase = weiboId + loginUserId;
        mDBStore.delete(TABLE_NAME, COLUMN_ID + "=" + idInDatabase, null);
    }

    /**
     * Returns the login user's posts, or null when no row matches. If the cursor is null, an empty
     * list comes back; if an exception is thrown partway through, the posts read so far come back.
     */
    public List <WeiboInfo> query(long loginUserId) {
        List <WeiboInfo> weiboList = new ArrayList<WeiboInfo>();
        Cursor cursor = null;
        try {
            // loginUserId is a long, so only digits and an optional minus sign enter the SQL text.
            String SQLStr = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_LOGINUSERID + "=" + String.valueOf(loginUserId);
            cursor = mDBStore.rawQuery(SQLStr, null);
            if (cursor != null) {                            
                if (cursor.moveToFirst()) {

                    // Column indexes are resolved once, before the loop, and reused for every row.
                    int idColumn = cursor.getColumnIndex(COLUMN_ID);
                    int userIdColumn = cursor.getColumnIndex(COLUMN_USERID);
                    int userProfileColumn = cursor.getColumnIndex(COLUMN_USERPROFILE);
                    int nameColumn = cursor.getColumnIndex(COLUMN_NAME);
                    int locationColumn = cursor.getColumnIndex(COLUMN_LOCATION);
                    int releasedTimeColumn = cursor.getColumnIndex(COLUMN_RELEASEDTIME);
                    int createAtColumn = cursor.getColumnIndex(COLUMN_CREATEAT);
                    int sourceColumn = cursor.getColumnIndex(COLUMN_SOURCE);
                    int contentColumn = cursor.getColumnIndex(COLUMN_CONTENT);
                    int thumbnailColumn = cursor.getColumnIndex(COLUMN_THUMBNAIL);
                    int forwardContentColumn = cursor.getColumnIndex(COLUMN_FORWARDCONTENT);
                    int imageThumbnailUrlColumn = cursor.getColumnIndex(COLUMN_IMAGETHUMBNAILURL);
                    int imageUrlColumn = cursor.getColumnIndex(COLUMN_IMAGEURL);
                    int imageBigUrlColumn = cursor.getColumnIndex(COLUMN_IMAGEBIGURL);                     
                    int commentNumColumn = cursor.getColumnIndex(COLUMN_COMMENTNUM);                    
                    int forwardNumColumn = cursor.getColumnIndex(COLUMN_FORWARDNUM);
                    int verifiedUserColumn = cursor.getColumnIndex(COLUMN_VERIFIEDUSER);
                    int userGenderColumn = cursor.getColumnIndex(COLUMN_USER_GENDER);
                    int userFansColumn = cursor.getColumnIndex(COLUMN_USER_FANS);
                    int userBlogColumn = cursor.getColumnIndex(COLUMN_USER_BLOGS);
                    int userFriendsColumn = cursor.getColumnIndex(COLUMN_USER_FRIENDS);
                      
                    do {
                        WeiboInfo weiboInfo = new WeiboInfo();
                        
                        // Undoes the sum made in insert to recover the post id.
                        weiboInfo.mId = cursor.getLong(idColumn) - loginUserId;
                        weiboInfo.mUserId = cursor.getLong(userIdColumn);   
                        weiboInfo.mUserProfile = cursor.getString(userProfileColumn);
                        weiboInfo.mName = cursor.getString(nameColumn);
                        weiboInfo.mLocation = cursor.getString(locationColumn);
                        weiboInfo.mReleasedTime = cursor.getString(releasedTimeColumn);
                        weiboInfo.mCreateAt = new Date(cursor.getLong(createAtColumn));
                        weiboInfo.mSource = cursor.getString(sourceColumn);
                        weiboInfo.mContent = cursor.getString(contentColumn);
                        
                        // Null when insert left the thumbnail out; decodeByteArray returns null if
                        // the bytes can't be decoded.
                        byte[] thumbnailBlob = cursor.getBlob(thumbnailColumn);
                        if (thumbnailBlob != null) {
                            weiboInfo.mThumbnail = BitmapFactory.decodeByteArray(thumbnailBlob, 0,thumbnailBlob.length);
                        }
                        
                        weiboInfo.mForwardContent = cursor.getString(forwardContentColumn);
                        weiboInfo.mImageThumbnailURL = cursor.getString(imageThumbnailUrlColumn);
                        weiboInfo.mImageURL = cursor.getString(imageUrlColumn);
                        weiboInfo.mImageBigURL = cursor.getString(imageBigUrlColumn);
                        weiboInfo.mCommentNum = cursor.getLong(commentNumColumn);
                        weiboInfo.mForwardNum = cursor.getLong(forwardNumColumn);
                        // Any stored value other than 1 reads as false.
                        weiboInfo.mVerifiedUser = (cursor.getInt(verifiedUserColumn) == 1) ? true:false;
                        weiboInfo.mUser.gender = cursor.getString(userGenderColumn);
                        weiboInfo.mUser.fans = cursor.getInt(userFansColumn);
                        weiboInfo.mUser.friends = cursor.getInt(userFriendsColumn);
                        weiboInfo.mUser.blog = cursor.getInt(userBlogColumn);
                        
                        // The mUser also need to contain values.
                        weiboInfo.mUser.city = weiboInfo.mLocation;
                        // These mUser fields have no columns of their own, so they are rebuilt
                        // from location, user id and name.
                        weiboInfo.mUser.id = weiboInfo.mUserId;
                        weiboInfo.mUser.name = weiboInfo.mName;
                        
                        // Inserting at index 0 reverses the order in which the cursor returned
                        // rows; the SQL has no ORDER BY.
                        weiboList.add(0, weiboInfo);

                    } while (cursor.moveToNext());
                    
                } else {
                    // Reached when the query matched no rows; null is returned, and the finally
                    // block still closes the cursor.
                    Log.i(TAG, "curser is null");
                    return null;
                }
            }
        } catch (Exception e) {
            // Any failure while reading is printed, not rethrown; the list built so far is
            // returned.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return of null.
            if (cursor != null) {
                cursor.close();
            }
        }       
        
        return weiboList;
    }

}
