package com.quavidor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quavidor.model.FriendGroupPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The class FriendsGroupTable represents the relationship between all of the
 * friends and their belonging groups.
 */
public class FriendsGroupTable {
	/** primary key */
	public static final String  COLUMN_INDEX   		 = "index_id";
	/**
	 * index_id is the autoincrement key, so the same friend and group may be inserted more than
	 * once.
	 */
	public static final String  COLUMN_INDEX_TYPE	 = "integer PRIMARY KEY autoincrement";
	/** friends' id in SpringWeibo */
	public static final String 	COLUMN_FRIEND_ID 	 	 = "friend_id";
	public static final String  COLUMN_FRIEND_ID_TYPE   = "integer";
	/** the id of user */
	public static final String 	COLUMN_USER_ID = "user_id";
	public static final String  COLUMN_USER_ID_TYPE   = "integer";
	/** the name of group */
	public static final String 	COLUMN_GROUP_NAME = "group_name";
	public static final String  COLUMN_GROUP_NAME_TYPE   = "text";

	/** the TAG used by Android system for debug */
	private static final String TAG = "FriendsGroupTable";

	private SQLiteDatabase mDBStore;

	/** table name */
	public static final String TABLE_NAME = "friends_group";

	/**
	 * Constructor for FriendsGroupTable.
	 *
	 * @param store
	 *            the store
	 */
	public FriendsGroupTable(SQLiteDatabase store) {
		mDBStore = store;
	}

	/**
	 * Forms the sql string for deleting the table.
	 * 
	 * @return the sql string of deleting table
	 */
	public static String getDeleteTableSQLString() {
		return SqlHelper.formDeleteTableSqlString(TABLE_NAME);
	}

	/**
	 * Gets the creates the table string.
	 *
	 * @return the creates the table string
	 */
	public static String getCreateTableString() {
		// HashMap order is unspecified, so the column order in the generated CREATE statement is
		// not fixed.
		HashMap<String, String> columnNameAndType = new HashMap<String, String>();

		columnNameAndType.put(COLUMN_INDEX, COLUMN_INDEX_TYPE);
		columnNameAndType.put(COLUMN_FRIEND_ID, COLUMN_FRIEND_ID_TYPE);
		columnNameAndType.put(COLUMN_USER_ID, COLUMN_USER_ID_TYPE);
		columnNameAndType.put(COLUMN_GROUP_NAME, COLUMN_GROUP_NAME_TYPE);

		return SqlHelper.formCreateTableSqlString(
				TABLE_NAME, columnNameAndType);
	}

	/**
	 * Insert.
	 *
	 * @param friendID
	 *            the friend id
	 * @param groupName
	 *            the group name
	 * @param loginUserId
	 *            the login user id
	 */
	public void insert(long friendID, String groupName, long loginUserId) {
		// A null group name is silently ignored and no row is written.
		if (groupName == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(FriendsGroupTable.COLUMN_FRIEND_ID, friendID);
		values.put(FriendsGroupTable.COLUMN_USER_ID, loginUserId);
		values.put(FriendsGroupTable.COLUMN_GROUP_NAME, groupName);
		try {
			// insertOrThrow raises on failure rather than returning -1, so constraint errors go to
			// the catch block; other SQL exceptions still reach the caller.
			if (-1 == mDBStore.insertOrThrow(TABLE_NAME,
					FriendsGroupTable.COLUMN_USER_ID, values)) {
				Log.e(TAG, "Error: insert a friend to group failed!"
						+ " friendID = " + friendID + " groupName = " + groupName);
			}
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete depending on the login user id.
	 *
	 * @param loginUserId the id of login user
	 * @return the the number of rows deleted
	 */
	public int delete(long loginUserId) {
		// Removes every friend-to-group row of this user in all groups.
		return mDBStore.delete(TABLE_NAME, COLUMN_USER_ID + "=" + loginUserId,
				null);
	}
	
	/**
	 * Delete depending on the login user id and the group name.
	 *
	 * @param loginUserId the id of login user
	 * @param groupName the group name
	 * @return the the number of rows deleted
	 */
	public int delete(long loginUserId, String groupName) {
		// The ids are written into the SQL text as numbers; only the group name is bound as an
		// argument.
		return mDBStore.delete(TABLE_NAME, COLUMN_USER_ID + "=" + loginUserId 
				+ " and " + COLUMN_GROUP_NAME + "=?", new String[] { groupName });
	}

	/**
	 * Delete depending on the login user id and the friend id and the group name.
	 *
	 * @param loginUserId the id of login user
	 * @param friendID the friend id
	 * @param groupName the group name
	 * @return the the number of rows deleted
	 */
	public int delete(long loginUserId, long friendID, String groupName) {
		return mDBStore.delete(TABLE_NAME, COLUMN_USER_ID + "=" + loginUserId 
				+ " and " + COLUMN_FRIEND_ID + "=" + friendID 
				+ " and " + COLUMN_GROUP_NAME + "=?", new String[] { groupName });
	}
	
	/**
	 * Delete depending on the login user id and the friend id.
	 *
	 * @param loginUserId the id of login user
	 * @param friendID the friend id
	 * @return the the number of rows deleted
	 */
	public int delete(long loginUserId, long friendID) {
		// Removes the friend from every group of this user.
		return mDBStore.delete(TABLE_NAME, COLUMN_USER_ID + "=" + loginUserId 
				+ " and " + COLUMN_FRIEND_ID + "=" + friendID, null);
	}

	/**
	 * Query a data of group by the given id of user.
	 *
	 * @param loginUserId the id of login user
	 * @return the {@link FriendGroupPair} list of the given user including friend's id and the group name
	 */
	public List<FriendGroupPair> query(long loginUserId) {

		List<FriendGroupPair> groups = new ArrayList<FriendGroupPair>();
		Cursor cursor = null;
		try {
			cursor = mDBStore.rawQuery(
					"SELECT * FROM " + TABLE_NAME 
							+ " WHERE " + COLUMN_USER_ID
							+ "=" + loginUserId + ";", null);
			if (cursor != null) {
				// An empty result only logs and returns an empty list.
				if (!cursor.moveToFirst()) {
					Log.i(TAG, "cursor is null");
				} else {
					int indexFriendId = cursor
							.getColumnIndex(COLUMN_FRIEND_ID);
					int indexUserId = cursor
							.getColumnIndex(COLUMN_USER_ID);
					int indexGroupName = cursor
							.getColumnIndex(COLUMN_GROUP_NAME);
					do {
						long friendID = cursor.getLong(indexFriendId);
						long userId = cursor.getLong(indexUserId);
						String groupName = cursor.getString(indexGroupName);
						FriendGroupPair pair = new FriendGroupPair(friendID, groupName); 
						// Inserting at index 0 returns pairs in reverse cursor order, and each
						// insert shifts the list. The user id read above is never used.
						groups.add(0, pair);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return groups;

	}

	/**
	 * Update the name of group from the old one to the new one.
	 *
	 * @param userId the id of use which needs to modify the name.
	 * @param oldName the old name
	 * @param newName the new name
	 * @return the number of rows change
	 */
	public int update(long userId, String oldName, String newName) {
		ContentValues values = new ContentValues();
		values.put(FriendsGroupTable.COLUMN_GROUP_NAME, newName);
		// Renames the group only inside this table; GroupTable has its own update that must be
		// called as well to keep the two in step.
		return mDBStore.update(TABLE_NAME, values, COLUMN_USER_ID + "=" + userId + " and " + COLUMN_GROUP_NAME 
				+ "=?", new String[] { oldName });
	}
}
