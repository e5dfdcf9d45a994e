package com.quavidor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The class GroupTable represents a type of group.
 */
public class GroupTable {
	/** group id, primary key */
	public static final String 	COLUMN_GROUP_ID 	 = "group_id";
	/**
	 * group_id autoincrements and nothing marks user_id with group_name as unique, so the same
	 * name can be stored twice for one user.
	 */
	public static final String  COLUMN_GROUP_ID_TYPE  = "integer PRIMARY KEY autoincrement";
	/** user id */
	public static final String 	COLUMN_USER_ID 	 = "user_id";
	public static final String  COLUMN_USER_ID_TYPE  = "integer";
	/** group name */
	public static final String 	COLUMN_GROUP_NAME = "group_name";
	public static final String  COLUMN_GROUP_NAME_TYPE   = "text";

	/** the TAG used by Android system for debug */
	private static final String TAG = "GroupTable";

	private SQLiteDatabase mDBStore;

	/** table name */
	public static final String TABLE_NAME = "groups";

	/**
	 * Constructor for GroupTable.
	 *
	 * @param store
	 *            the store.
	 */
	public GroupTable(SQLiteDatabase store) {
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
		HashMap<String, String> columnNameAndType = new HashMap<String, String>();

		columnNameAndType.put(COLUMN_GROUP_ID, COLUMN_GROUP_ID_TYPE);
		columnNameAndType.put(COLUMN_USER_ID, COLUMN_USER_ID_TYPE);
		columnNameAndType.put(COLUMN_GROUP_NAME, COLUMN_GROUP_NAME_TYPE);

		return SqlHelper.formCreateTableSqlString(
				TABLE_NAME, columnNameAndType);
	}
	
	/**
	 * Insert a new group.
	 *
	 * @param groupName the new group name
	 * @param loginUserId the login user id
	 */
	public void insert(String groupName, long loginUserId) {
		// A null name is ignored and no group is created.
		if (groupName == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(GroupTable.COLUMN_USER_ID, loginUserId);
		values.put(GroupTable.COLUMN_GROUP_NAME, groupName);
		try {
			// group_name is the null column hack, but it always holds a value here.
			if (-1 == mDBStore.insertOrThrow(TABLE_NAME,
					GroupTable.COLUMN_GROUP_NAME, values)) {
				Log.e(TAG, "Insert a new group failed!"
						+ " groupName = " + groupName);
			}
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete the groups by the login user id.
	 *
	 * @param loginUserId the login user id
	 * @return the the number of rows deleted
	 */
	public int delete(long loginUserId) {
		// Removes all groups of this user; FriendsGroupTable rows for them stay until that table
		// is cleared too.
		return mDBStore.delete(TABLE_NAME, COLUMN_USER_ID + "="
				+ loginUserId, null);
	}

	/**
	 * Delete the groups by the login user id and the group name.
	 *
	 * @param loginUserId the login user id
	 * @param groupName the group name
	 * @return the number of rows deleted
	 */
	public int delete(long loginUserId, String groupName) {
		// The user id is inlined as a number and the name is bound, so names with quotes need no
		// escaping.
		return mDBStore.delete(TABLE_NAME, COLUMN_USER_ID + "="
				+ loginUserId + " and " + COLUMN_GROUP_NAME + "=?", 
				new String[] { groupName });
	}

	/**
	 * Query.
	 *
	 * @param loginUserId the login user id
	 * @return the list of the groups name belonging to the given user
	 */
	public List<String> query(long loginUserId) {
		List<String> groups = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = mDBStore.rawQuery(
					"SELECT * FROM " + TABLE_NAME 
					+ " WHERE " + COLUMN_USER_ID
							+ "=" + loginUserId + ";", null);
			if (cursor != null) {
				// No rows only logs and returns an empty list.
				if (!cursor.moveToFirst()) {
					Log.i(TAG, "cursor is null");
				} else {
					int indexGroupId = cursor
							.getColumnIndex(COLUMN_GROUP_ID);
					int indexUserId = cursor
							.getColumnIndex(COLUMN_USER_ID);
					int indexGroupName = cursor
							.getColumnIndex(COLUMN_GROUP_NAME);
					do {
						int groupId = cursor.getInt(indexGroupId);
						long userId = cursor.getLong(indexUserId);
						String groupName = cursor.getString(indexGroupName);
						// Names come back in reverse cursor order; the group and user ids read
						// above are unused.
						groups.add(0, groupName);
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
	 * Update the group name.
	 *
	 * @param userId the user id
	 * @param oldName the old group name
	 * @param newName the new group name
	 * @return the number of rows changed
	 */
	public int update(long userId, String oldName, String newName) {
		ContentValues values = new ContentValues();
		values.put(GroupTable.COLUMN_GROUP_NAME, newName);
		
		// Changes every row of this user whose name equals oldName, including duplicates.
		return mDBStore.update(TABLE_NAME, values, COLUMN_USER_ID + "="
				+ userId + " and " + COLUMN_GROUP_NAME + "=?", new String[] { oldName });
	}
}
