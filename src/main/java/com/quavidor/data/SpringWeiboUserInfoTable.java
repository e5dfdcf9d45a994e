/*
 * Stores one weibo4j User per row in a SQLite table and tags each row with the id of the logged-in
 * account it belongs to. The static getters only build the CREATE and DROP statements through
 * SqlHelper and cache them; the caller runs them, and the table must exist before any instance
 * method is used. An instance works on the database passed to its constructor. It inserts a User,
 * deletes rows by login id, and rebuilds a User from the first matching row.
 */
package com.quavidor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

import weibo4j.User;

/**
 * 该类用于管理微博的用户信息表
 */
public class SpringWeiboUserInfoTable {
	
	private static final String TAG = "SpringWeiboUserInfoTable";
	private SQLiteDatabase mDBStore;

	/**
	 * Type clauses paired with the column names below when the CREATE statement is built; id alone
	 * is the primary key, so two rows can never share a user id.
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

	/**
	 * Shared by the CREATE statement, the ContentValues keys in insert and the column lookups in
	 * query, so a rename here changes all three together.
	 */
	public static final String TABLE_NAME = "WeiboUserInfo";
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

	/**
	 * Filled on the first call to the matching getter and returned unchanged on every later call.
	 */
	private static String mSQLCreateWeiboInfoTable = null;
	private static String mSQLDeleteWeiboInfoTable = null;

	/**
	 * 构造函数传入数据库对象引用
	 * 
	 * @param sqlLiteDatabase
	 *            数据库对象
	 */
	public SpringWeiboUserInfoTable(SQLiteDatabase sqlLiteDatabase) {
		mDBStore = sqlLiteDatabase;
	}

	/**
	 * 返回创建该表的SQL创建语句
	 * 
	 * @return 创建该表的SQL语句
	 */
	public static String getCreateTableSQLString() {
		if (mSQLCreateWeiboInfoTable == null) {
			// A HashMap does not keep insertion order, so the put order below does not fix the
			// column order handed to SqlHelper.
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
			mSQLCreateWeiboInfoTable = SqlHelper.formCreateTableSqlString(TABLE_NAME, mapColumnNameAndType);
		}
		return mSQLCreateWeiboInfoTable;
	}

	/**
	 * 返回删除此表的SQL语句
	 * 
	 * @return 删除此表的SQL语句
	 */
	public static String getDeleteTableSQLString() {
		if (mSQLDeleteWeiboInfoTable == null) {
			mSQLDeleteWeiboInfoTable = SqlHelper.formDeleteTableSqlString(TABLE_NAME);
		}
		return mSQLDeleteWeiboInfoTable;
	}

	/**
	 * 向数据库添加新的用户信息
	 * 
	 * @param WeiboUserInfo
	 *            新添的用户信息
	 * @param loginUserId
	 *            保存登录用户id，用以使新添的用户信息与其关联
	 */
	public void insert(User WeiboUserInfo, long loginUserId) {
		// A null user is ignored: nothing is inserted and nothing is logged.
		if (WeiboUserInfo != null) {
			ContentValues weiboUserInfoValues = new ContentValues();
			weiboUserInfoValues.put(COLUMN_ID, WeiboUserInfo.getId());
			// Links the profile to the logged-in account; delete and query find rows by this
			// value, not by the user's own id.
			weiboUserInfoValues.put(COLUMN_LOGINUSERID, loginUserId);
			weiboUserInfoValues.put(COLUMN_NAME, WeiboUserInfo.getName());
			weiboUserInfoValues.put(COLUMN_SCREENNAME, WeiboUserInfo.getScreenName());
			weiboUserInfoValues.put(COLUMN_GENDER, WeiboUserInfo.getGender());
			weiboUserInfoValues.put(COLUMN_LOCATION, WeiboUserInfo.getLocation());
			weiboUserInfoValues.put(COLUMN_DESCRIPTION, WeiboUserInfo.getDescription());
			weiboUserInfoValues.put(COLUMN_PROFILEIMAGEURL, WeiboUserInfo.getProfileImageURL().toString());
			// The URL is optional: when it is null the column is left out, the row stores NULL,
			// and query later passes a null url to the User constructor.
			if (WeiboUserInfo.getURL() != null) {
				weiboUserInfoValues.put(COLUMN_URL, WeiboUserInfo.getURL().toString());
			}
			weiboUserInfoValues.put(COLUMN_ISPROTECTED, WeiboUserInfo.isProtected() ? 1 : 0);
			weiboUserInfoValues.put(COLUMN_FOLLOWERSCOUNT, WeiboUserInfo.getFollowersCount());
			weiboUserInfoValues.put(COLUMN_FRIENDSCOUNT, WeiboUserInfo.getFriendsCount());
			weiboUserInfoValues.put(COLUMN_STATUSESCOUNT, WeiboUserInfo.getStatusesCount());
			weiboUserInfoValues.put(COLUMN_FAVOURITESCOUNT, WeiboUserInfo.getFavouritesCount());
			try {
				// insertOrThrow throws on failure instead of returning -1; the COLUMN_NAME
				// argument only matters for an empty ContentValues, which cannot happen because id
				// and loginUserId are always put.
				mDBStore.insertOrThrow(TABLE_NAME, COLUMN_NAME, weiboUserInfoValues);
				Log.i(TAG, "Insert user information to database success!");
			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据loginUserId删除用户信息
	 * 
	 * @param loginUserId
	 *            待删除的账户信息
	 */
	public void delete(long loginUserId) {
		// loginUserId is a long, so the clause is always a plain number comparison, e.g.
		// loginUserId=12345, and it removes every row for that account.
		String whereClause = COLUMN_LOGINUSERID + "=" + loginUserId;
		mDBStore.delete(TABLE_NAME, whereClause, null);
	}

	/**
	 * 根据loginUserId查找并返回用户的信息，若查找不到则返回null
	 * 
	 * @param loginUserId
	 *            待查找的用户id
	 * @return 查找到的用户信息，若查找不到则返回null
	 */
	public User query(long loginUserId) {
		User WeiboUserInfo = null;
		Cursor cursor = null;
		try {
			String queryStr = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_LOGINUSERID + "=" + loginUserId + ";";
			cursor = mDBStore.rawQuery(queryStr, null);
			if (cursor != null) {
				// Only the first matching row is read; any further rows for the account are
				// ignored.
				if (cursor.moveToFirst()) {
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
					// Only the stored value 1 reads as protected, matching the 1 or 0 that insert
					// writes.
					boolean isProtect = (cursor.getInt(isProtectIndex) == 1);
					int followers_count = cursor.getInt(followercountIndex);
					int statuses_count = cursor.getInt(statusCountIndex);
					// The arguments are positional, so their order must match the parameter order
					// of the User constructor.
					WeiboUserInfo = new User(id, name, screen_name, gender, location, description, profile_image_url, url, isProtect,
							followers_count, friends_count, statuses_count, favourites_count);
				} else {
					// Reached when no row matches loginUserId; the method then returns null.
					Log.i(TAG, "cursor is null");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return WeiboUserInfo;
	}
}
