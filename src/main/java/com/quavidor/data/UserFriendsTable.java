/*
 * Keeps each logged-in account's friends as rows of a SQLite table: one weibo4j User per row,
 * tagged with the owning login user id. The static getters build new CREATE and DROP strings
 * through SqlHelper on every call; the caller runs them, and the table must exist before the
 * instance methods are used. Friends are added singly or from a list, removed per account or per
 * friend, and read back as a list rebuilt from every matching row. Booleans are stored as 1 or 0
 * and URLs as text.
 */
package com.quavidor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weibo4j.User;

public class UserFriendsTable {
	private static final String TAG = "UserFriendsTable";
	private SQLiteDatabase mDBStore;

	/**
	 * id alone is the primary key, so a friend's user id can be stored only once in the whole
	 * table, even under different login accounts.
	 */
	public static final String COLUMN_ID_TYPE = "integer PRIMARY KEY";
	public static final String COLUMN_LOGINUSERID_TYPE = "integer";
	public static final String COLUMN_NAME_TYPE = "text";
	public static final String COLUMN_SCREENNAME_TYPE = "text";
	public static final String COLUMN_GENDER_TYPE = "text";
	public static final String COLUMN_LOCATION_TYPE = "text";
	public static final String COLUMN_DESCRIPTION_TYPE = "text";
	public static final String COLUMN_PROFILEIMAGEURL_TYPE = "text";
	public static final String COLUMN_URL_TYPE = "text";
	public static final String COLUMN_ISPROTECTED_TYPE = "integer";
	public static final String COLUMN_FOLLOWERSCOUNT_TYPE = "integer";
	public static final String COLUMN_FRIENDSCOUNT_TYPE = "integer";
	public static final String COLUMN_STATUSESCOUNT_TYPE = "integer";
	public static final String COLUMN_FAVOURITESCOUNT_TYPE = "integer";

	public static final String TABLE_NAME = "user_friends";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_LOGINUSERID = "loginUserId";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SCREENNAME = "screenName";
	public static final String COLUMN_GENDER = "gender";
	public static final String COLUMN_LOCATION = "location";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_PROFILEIMAGEURL = "profileImageUrl";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_ISPROTECTED = "isProtected";
	public static final String COLUMN_FOLLOWERSCOUNT = "followersCount";
	public static final String COLUMN_FRIENDSCOUNT = "friendsCount";
	public static final String COLUMN_STATUSESCOUNT = "statusesCount";
	public static final String COLUMN_FAVOURITESCOUNT = "favouritesCount";


	public UserFriendsTable(SQLiteDatabase store) {
		this.mDBStore = store;
	}

	/**
	 * Not cached: each call builds a new string.
	 */
	public static String getDeleteTableSQLString() {
		return SqlHelper.formDeleteTableSqlString(TABLE_NAME);
	}

	public static String getCreateTableString() {
		// A HashMap does not keep insertion order, so the put order below does not fix the column
		// order.
		HashMap<String, String> mapColumnNameAndType = new HashMap<String, String>();
		mapColumnNameAndType.put(COLUMN_ID, COLUMN_ID_TYPE);
		mapColumnNameAndType.put(COLUMN_LOGINUSERID, COLUMN_LOGINUSERID_TYPE);
		mapColumnNameAndType.put(COLUMN_NAME, COLUMN_NAME_TYPE);
		mapColumnNameAndType.put(COLUMN_SCREENNAME, COLUMN_SCREENNAME_TYPE);
		mapColumnNameAndType.put(COLUMN_GENDER, COLUMN_GENDER_TYPE);
		mapColumnNameAndType.put(COLUMN_LOCATION, COLUMN_LOCATION_TYPE);
		mapColumnNameAndType.put(COLUMN_DESCRIPTION, COLUMN_DESCRIPTION_TYPE);
		mapColumnNameAndType.put(COLUMN_PROFILEIMAGEURL, COLUMN_PROFILEIMAGEURL_TYPE);
		mapColumnNameAndType.put(COLUMN_URL, COLUMN_URL_TYPE);
		mapColumnNameAndType.put(COLUMN_ISPROTECTED, COLUMN_ISPROTECTED_TYPE);
		mapColumnNameAndType.put(COLUMN_FOLLOWERSCOUNT, COLUMN_FOLLOWERSCOUNT_TYPE);
		mapColumnNameAndType.put(COLUMN_FRIENDSCOUNT, COLUMN_FRIENDSCOUNT_TYPE);
		mapColumnNameAndType.put(COLUMN_STATUSESCOUNT, COLUMN_STATUSESCOUNT_TYPE);
		mapColumnNameAndType.put(COLUMN_FAVOURITESCOUNT, COLUMN_FAVOURITESCOUNT_TYPE);
		return SqlHelper.formCreateTableSqlString(TABLE_NAME, mapColumnNameAndType);
	}

	/**
	 * Returns the row id from insertOrThrow, or -1 when friendInfo is null or a constraint fails,
	 * e.g. the friend's id is already stored.
	 */
	public long insert(User friendInfo, long loginUserId) {
		if (friendInfo != null) {
			ContentValues weiboUserInfoValues = new ContentValues();
			weiboUserInfoValues.put(COLUMN_ID, friendInfo.getId());
			weiboUserInfoValues.put(COLUMN_LOGINUSERID, loginUserId);
			weiboUserInfoValues.put(COLUMN_NAME, friendInfo.getName());
			weiboUserInfoValues.put(COLUMN_SCREENNAME, friendInfo.getScreenName());
			weiboUserInfoValues.put(COLUMN_GENDER, friendInfo.getGender());
			weiboUserInfoValues.put(COLUMN_LOCATION, friendInfo.getLocation());
			weiboUserInfoValues.put(COLUMN_DESCRIPTION, friendInfo.getDescription());
			weiboUserInfoValues.put(COLUMN_PROFILEIMAGEURL, friendInfo.getProfileImageURL().toString());
			// A null URL leaves the column NULL, and query then passes a null url to User.
			if (friendInfo.getURL() != null) {
				weiboUserInfoValues.put(COLUMN_URL, friendInfo.getURL().toString());
			}
			weiboUserInfoValues.put(COLUMN_ISPROTECTED, friendInfo.isProtected() ? 1 : 0);
			weiboUserInfoValues.put(COLUMN_FOLLOWERSCOUNT, friendInfo.getFollowersCount());
			weiboUserInfoValues.put(COLUMN_FRIENDSCOUNT, friendInfo.getFriendsCount());
			weiboUserInfoValues.put(COLUMN_STATUSESCOUNT, friendInfo.getStatusesCount());
			weiboUserInfoValues.put(COLUMN_FAVOURITESCOUNT, friendInfo.getFavouritesCount());
			try {
				// Only constraint failures are caught; other SQL exceptions propagate to the
				// caller.
				return mDBStore.insertOrThrow(TABLE_NAME, COLUMN_NAME, weiboUserInfoValues);
			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Null elements are skipped by the single-row insert, and each row's result is discarded, so a
	 * partly failed batch is not reported; a null list throws at the loop.
	 */
	public void insert(List<User> userFriendsList, long loginUserId) {
		for (User friendInfo : userFriendsList) {
			insert(friendInfo, loginUserId);
		}
	}

	/**
	 * Returns the number of rows removed, 0 when the account has no friends stored.
	 */
	public int delete(long loginUserId) {
		String whereClause = COLUMN_LOGINUSERID + "=" + loginUserId;
		return mDBStore.delete(TABLE_NAME, whereClause, null);
	}

	public int delete(long loginUserId, long friendID) {
		// Both values are longs, so the clause holds plain numbers, e.g. loginUserId=7 and id=42;
		// it removes at most one row because id is the primary key.
		String whereClause = COLUMN_LOGINUSERID + "=" + loginUserId + " and " + COLUMN_ID + "=" + friendID;
		return mDBStore.delete(TABLE_NAME, whereClause, null);
	}

	public List<User> query(long loginUserId) {
		// Starts empty, so an account with no rows yields an empty list, never null.
		List<User> userfriends = new ArrayList<User>();
		Cursor cursor = null;
		try {
			String queryStr = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_LOGINUSERID + "=" + loginUserId + ";";
			cursor = mDBStore.rawQuery(queryStr, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Looked up once before the loop because the indices are the same for every
					// row.
					int idIndex = cursor.getColumnIndex(COLUMN_ID);
					int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
					int screenNameIndex = cursor.getColumnIndex(COLUMN_SCREENNAME);
					int genderIndex = cursor.getColumnIndex(COLUMN_GENDER);
					int locationIndex = cursor.getColumnIndex(COLUMN_LOCATION);
					int descriptionIndex = cursor.getColumnIndex(COLUMN_DESCRIPTION);
					int profileIndex = cursor.getColumnIndex(COLUMN_PROFILEIMAGEURL);
					int urlIndex = cursor.getColumnIndex(COLUMN_URL);
					int isProtectIndex = cursor.getColumnIndex(COLUMN_ISPROTECTED);
					int followercountIndex = cursor.getColumnIndex(COLUMN_FOLLOWERSCOUNT);
					int friendscountIndex = cursor.getColumnIndex(COLUMN_FRIENDSCOUNT);
					int statusCountIndex = cursor.getColumnIndex(COLUMN_STATUSESCOUNT);
					int favouritesCountIndex = cursor.getColumnIndex(COLUMN_FAVOURITESCOUNT);
					do {
						int friends_count = cursor.getInt(friendscountIndex);
						long id = cursor.getLong(idIndex);
						String name = cursor.getString(nameIndex);
						int favourites_count = cursor.getInt(favouritesCountIndex);
						String screen_name = cursor.getString(screenNameIndex);
						String gender = cursor.getString(genderIndex);
						String location = cursor.getString(locationIndex);
						String description = cursor.getString(descriptionIndex);
						String profile_image_url = cursor.getString(profileIndex);
						String url = cursor.getString(urlIndex);
						boolean isProtect = (cursor.getInt(isProtectIndex) == 1);
						int followers_count = cursor.getInt(followercountIndex);
						int statuses_count = cursor.getInt(statusCountIndex);
						// The arguments are positional and must follow the User constructor's
						// parameter order.
						User user = new User(id, name, screen_name, gender, location, description, profile_image_url, url, isProtect, followers_count, friends_count, statuses_count,
								favourites_count);
						// Each row goes in at index 0, so the list comes out in reverse cursor
						// order: rows A, B, C return as C, B, A.
						userfriends.add(0, user);
					} while (cursor.moveToNext());
				} else {
					// Reached when no row matches loginUserId; the empty list is returned.
					Log.i(TAG, "cursor is null");
				}
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, and users added before the failure stay in the
			// returned list.
			e.printStackTrace();
		} finally {
			// Closing in finally releases the cursor on success, on an empty result and on an
			// exception.
			if (cursor != null) {
				cursor.close();
			}
		}
		return userfriends;
	}

}
