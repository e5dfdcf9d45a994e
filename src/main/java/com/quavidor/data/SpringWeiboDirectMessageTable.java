/*
 * Stores private messages in an SQLite table keyed by message id, with each row tagged by the id
 * of the login user who owns it, and reads them back as PrivateMessage objects. The static getters
 * build and cache the CREATE and DROP statements through SqlHelper, so they can be used before any
 * instance exists. An instance wraps an already open database. insert flattens each message and
 * its friend info into one row. query rebuilds one login user's messages and refills their friend
 * info. The two delete methods remove one message or all of one user's messages.
 */
package com.quavidor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quavidor.spring.PrivateMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SpringWeiboDirectMessageTable {

	private SQLiteDatabase mDBStore;
	private static final String TAG = "SpringWeiboDirectMessageTable";
	public static final String TABLE_NAME = "WeiboDirectMessage";

	/**
	 * The message id is also the integer primary key, so an id can appear only once in the table,
	 * whatever login user it was stored under; a second insert with that id fails the constraint
	 * in insert.
	 */
	public static final String COLUMN_ID = "mId";
	public static final String COLUMN_ID_TYPE = "integer PRIMARY KEY";

	public static final String COLUMN_LOGINUSERID = "loginUserid";
	public static final String COLUMN_LOGINUSERID_TYPE = "integer";

	public static final String COLUMN_SENDERID = "mSenderId";
	public static final String COLUMN_SENDERID_TYPE = "integer";

	public static final String COLUMN_RECIPIENTID = "mRecipientId";
	public static final String COLUMN_RECIPIENTID_TYPE = "integer";

	/**
	 * Holds milliseconds since the epoch, written from Date.getTime and turned back into a Date by
	 * query.
	 */
	public static final String COLUMN_DATE = "mDate";
	public static final String COLUMN_DATE_TYPE = "integer";

	public static final String COLUMN_SENDERSCREENNAME = "mSenderScreenName";
	public static final String COLUMN_SENDERSCREENNAME_TYPE = "text";

	public static final String COLUMN_CONTENT = "mContent";
	public static final String COLUMN_CONTENT_TYPE = "text";

	public static final String COLUMN_RECIPIENTSCREENNAME = "mRecipientScreenName";
	public static final String COLUMN_RECIPIENTSCREENNAME_TYPE = "text";

	public static final String COLUMN_SENDERHEADICON = "mSenderHeadIcon";
	public static final String COLUMN_SENDERHEADICON_TYPE = "text";

	public static final String COLUMN_RECIPIENTHEADICON = "mRecipientHeadIcon";
	public static final String COLUMN_RECIPIENTHEADICON_TYPE = "text";

	/**
	 * Stored as 1 for true and 0 for false; query treats only 1 as true.
	 */
	public static final String COLUMN_ISSENDOUT = "mIsSendOut";
	public static final String COLUMN_ISSENDOUT_TYPE = "integer";

	/**
	 * This column and the four after it hold the other party's city, gender and counts, which
	 * query copies back into mFriendInfo.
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
	 * Lazily built SQL text, shared by all instances and reused after the first call to each
	 * getter.
	 */
	private static String mSQLCreateWeiboInfoTable = null;
	private static String mSQLDeleteWeiboInfoTable = null;

	/**
	 * Builds the CREATE statement from a map of all sixteen column names to their type strings on
	 * the first call, then returns the cached string. The map is a HashMap, so its entries are not
	 * kept in insertion order.
	 */
	public static String getCreateTableSQLString() {
		if (mSQLCreateWeiboInfoTable == null) {
			HashMap<String, String> nameTypeMap = new HashMap<String, String>();
			nameTypeMap.put(COLUMN_ID, COLUMN_ID_TYPE);
			nameTypeMap.put(COLUMN_LOGINUSERID, COLUMN_LOGINUSERID_TYPE);
			nameTypeMap.put(COLUMN_SENDERID, COLUMN_SENDERID_TYPE);
			nameTypeMap.put(COLUMN_RECIPIENTID, COLUMN_RECIPIENTID_TYPE);
			nameTypeMap.put(COLUMN_DATE, COLUMN_DATE_TYPE);
			nameTypeMap.put(COLUMN_SENDERSCREENNAME,
					COLUMN_SENDERSCREENNAME_TYPE);
			nameTypeMap.put(COLUMN_CONTENT, COLUMN_CONTENT_TYPE);
			nameTypeMap.put(COLUMN_RECIPIENTSCREENNAME,
					COLUMN_RECIPIENTSCREENNAME_TYPE);
			nameTypeMap.put(COLUMN_SENDERHEADICON, COLUMN_SENDERHEADICON_TYPE);
			nameTypeMap.put(COLUMN_RECIPIENTHEADICON,
					COLUMN_RECIPIENTHEADICON_TYPE);
			nameTypeMap.put(COLUMN_ISSENDOUT, COLUMN_ISSENDOUT_TYPE);
			nameTypeMap.put(COLUMN_USER_LOCATION, COLUMN_USER_LOCATION_TYPE);
			nameTypeMap.put(COLUMN_USER_GENDER, COLUMN_USER_GENDER_TYPE);
			nameTypeMap.put(COLUMN_USER_FANS, COLUMN_USER_FANS_TYPE);
			nameTypeMap.put(COLUMN_USER_BLOGS, COLUMN_USER_BLOGS_TYPE);
			nameTypeMap.put(COLUMN_USER_FRIENDS, COLUMN_USER_FRIENDS_TYPE);

			mSQLCreateWeiboInfoTable = SqlHelper.formCreateTableSqlString(
					TABLE_NAME, nameTypeMap);
		}
		return mSQLCreateWeiboInfoTable;
	}

	/**
	 * Uses the same lazy caching as the create getter, for the statement that removes the whole
	 * table.
	 */
	public static String getDeleteTableSQLString() {
		if (mSQLDeleteWeiboInfoTable == null) {
			mSQLDeleteWeiboInfoTable = SqlHelper
					.formDeleteTableSqlString(TABLE_NAME);
		}
		return mSQLDeleteWeiboInfoTable;
	}

	public SpringWeiboDirectMessageTable(SQLiteDatabase sqlLiteDatabase) {
		this.mDBStore = sqlLiteDatabase;
	}

	/**
	 * Writes one row per message, all tagged with loginUserId. Each message needs a non-null mDate
	 * and mFriendInfo, because both are dereferenced. A row that breaks a constraint, such as a
	 * repeated mId, is skipped after its stack trace is printed, and the loop goes on with the
	 * rest of the batch.
	 */
	public void insert(List<PrivateMessage> weiboDirectMessage, long loginUserId) {
		// Iterates over a copy, so the caller's list is not changed here.
		List<PrivateMessage> listWeiboDirectMessage = new ArrayList<PrivateMessage>();
		listWeiboDirectMessage.addAll(weiboDirectMessage);
		Iterator<PrivateMessage> iterator = listWeiboDirectMessage.iterator();

		while (iterator.hasNext()) {
			PrivateMessage directMessage = iterator.next();
			ContentValues weiboDirectMessageValues = new ContentValues();
			weiboDirectMessageValues.put(COLUMN_ID, directMessage.mId);
			weiboDirectMessageValues.put(COLUMN_LOGINUSERID, loginUserId);
			weiboDirectMessageValues.put(COLUMN_SENDERID,
					directMessage.mSenderId);
			weiboDirectMessageValues.put(COLUMN_RECIPIENTID,
					directMessage.mRecipientId);
			weiboDirectMessageValues
					.put(COLUMN_DATE, directMessage.mDate.getTime());
			weiboDirectMessageValues.put(COLUMN_SENDERSCREENNAME,
					directMessage.mSenderScreenName);
			weiboDirectMessageValues
					.put(COLUMN_CONTENT, directMessage.mContent);
			weiboDirectMessageValues.put(COLUMN_RECIPIENTSCREENNAME,
					directMessage.mRecipientScreenName);
			weiboDirectMessageValues.put(COLUMN_SENDERHEADICON,
					directMessage.mSenderHeadIcon);
			weiboDirectMessageValues.put(COLUMN_RECIPIENTHEADICON,
					directMessage.mRecipientHeadIcon);
			weiboDirectMessageValues.put(COLUMN_ISSENDOUT,
					directMessage.mIsSendOut == true ? 1 : 0);
			weiboDirectMessageValues.put(COLUMN_USER_LOCATION,
					directMessage.mFriendInfo.city);
			weiboDirectMessageValues.put(COLUMN_USER_GENDER,
					directMessage.mFriendInfo.gender);
			weiboDirectMessageValues.put(COLUMN_USER_FANS,
					directMessage.mFriendInfo.fans);
			weiboDirectMessageValues.put(COLUMN_USER_BLOGS,
					directMessage.mFriendInfo.blog);
			weiboDirectMessageValues.put(COLUMN_USER_FRIENDS,
					directMessage.mFriendInfo.friends);

			try {
				// The null-column argument only matters for empty values, and these values always
				// hold every column.
				mDBStore.insertOrThrow(TABLE_NAME, COLUMN_LOGINUSERID,
						weiboDirectMessageValues);
			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Removes the single row with that message id, whatever login user it belongs to.
	 */
	public void deleteOneDirectMessage(long id) {
		mDBStore.delete(TABLE_NAME, COLUMN_ID + "=" + id, null);
	}

	/**
	 * Removes every message stored for that login user; other users' rows stay.
	 */
	public void delete(long loginUserId) {
		mDBStore.delete(TABLE_NAME, COLUMN_LOGINUSERID + "=" + loginUserId,
				null);
	}

	/**
	 * Returns one login user's messages in cursor order, with no ORDER BY. The result depends on
	 * the path taken: an empty list if the cursor is null, the filled list when rows exist, null
	 * when no row matches, and after any exception the list holding only the rows read before the
	 * failure.
	 */
	public List<PrivateMessage> query(long loginUserId) {
		List<PrivateMessage> weiboDirectMessage = new ArrayList<PrivateMessage>();
		Cursor cursor = null;
		try {
			cursor = mDBStore.rawQuery("SELECT * FROM " + TABLE_NAME
					+ " WHERE " + COLUMN_LOGINUSERID + "=" + loginUserId, null);
			if (cursor == null) {
				return weiboDirectMessage;
			}
			if (cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex(COLUMN_ID);
				int senderIdIndex = cursor.getColumnIndex(COLUMN_SENDERID);
				int recipientIdIndex = cursor.getColumnIndex(COLUMN_RECIPIENTID);
				int dateIndex = cursor.getColumnIndex(COLUMN_DATE);
				int senderScreenNameIndex = cursor.getColumnIndex(COLUMN_SENDERSCREENNAME);
				int contentIndex = cursor.getColumnIndex(COLUMN_CONTENT);
				int recipientScreenNameIndex = cursor
						.getColumnIndex(COLUMN_RECIPIENTSCREENNAME);
				int senderHeadIconIndex = cursor.getColumnIndex(COLUMN_SENDERHEADICON);
				int recipientHeadIconIndex = cursor.getColumnIndex(COLUMN_RECIPIENTHEADICON);
				int isSendOutIndex = cursor.getColumnIndex(COLUMN_ISSENDOUT);
				int userLocationIndex = cursor.getColumnIndex(COLUMN_USER_LOCATION);
				int userGenderIndex = cursor.getColumnIndex(COLUMN_USER_GENDER);
				int userFansIndex = cursor.getColumnIndex(COLUMN_USER_FANS);
				int userBlogsIndex = cursor.getColumnIndex(COLUMN_USER_BLOGS);
				int userFriendsIndex = cursor.getColumnIndex(COLUMN_USER_FRIENDS);

				do {

					long mId = cursor.getLong(idIndex);
					long mSenderId = cursor.getLong(senderIdIndex);
					long mRecipientId = cursor.getLong(recipientIdIndex);
					Date mDate = new Date(cursor.getLong(dateIndex));
					String mSenderScreenName = cursor.getString(senderScreenNameIndex);
					String mContent = cursor.getString(contentIndex);
					String mRecipientScreenName = cursor.getString(recipientScreenNameIndex);
					String mSenderHeadIcon = cursor.getString(senderHeadIconIndex);
					String mRecipientHeadIcon = cursor.getString(recipientHeadIconIndex);
					// Any stored value other than 1 reads as false.
					boolean mIsSendOut = cursor.getInt(isSendOutIndex) == 1 ? true
							: false;
					String city = cursor.getString(userLocationIndex);
					String gender = cursor.getString(userGenderIndex);
					int fans = cursor.getInt(userFansIndex);
					int friends = cursor.getInt(userFriendsIndex);
					int blogs = cursor.getInt(userBlogsIndex);

					PrivateMessage privateMessage = new PrivateMessage(mId,
							mSenderId, mRecipientId, mDate, mSenderScreenName,
							mContent, mRecipientScreenName, mSenderHeadIcon,
							mRecipientHeadIcon, mIsSendOut);
					privateMessage.mFriendInfo.city = city;
					privateMessage.mFriendInfo.gender = gender;
					privateMessage.mFriendInfo.fans = fans;
					privateMessage.mFriendInfo.friends = friends;
					privateMessage.mFriendInfo.blog = blogs;
					// The friend is the other party: the recipient for a message sent out,
					// otherwise the sender. For example, sender 10 and recipient 20 with
					// mIsSendOut 1 give friend id 20; with mIsSendOut 0 they give 10.
					if (mIsSendOut == true) {
						privateMessage.mFriendInfo.id = mRecipientId;
						privateMessage.mFriendInfo.name = mRecipientScreenName;
					} else {
						privateMessage.mFriendInfo.id = mSenderId;
						privateMessage.mFriendInfo.name = mSenderScreenName;
					}
					weiboDirectMessage.add(privateMessage);
				} while (cursor.moveToNext());

				return weiboDirectMessage;
			} else {
				// Reached when no row matches. Control then passes the finally block and returns
				// null.
				Log.i(TAG, "cursor is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return weiboDirectMessage;
		} finally {

			// The finally block runs on every return above, including the early ones, so the
			// cursor is closed whenever it was opened.
			if (cursor != null) {
				cursor.close();
			}

		}
		return null;
	}

}
