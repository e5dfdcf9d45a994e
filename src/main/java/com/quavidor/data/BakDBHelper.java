package com.quavidor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Class BakDBHelper.
 * Backup database helper.
 */
public class BakDBHelper extends SQLiteOpenHelper {
	/**
	 * Instantiates a new database helper.
	 *
	 * @param context the context
	 * @param name the name
	 * @param factory the factory
	 * @param version the version
	 */
	public BakDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created; creates the three backup tables.
		db.execSQL(UserFriendsTable.getCreateTableString());
		db.execSQL(GroupTable.getCreateTableString());
		db.execSQL(FriendsGroupTable.getCreateTableString());
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops all three tables and recreates them empty, so stored backup
		// data is lost.
		db.execSQL(UserFriendsTable.getDeleteTableSQLString());
		db.execSQL(GroupTable.getDeleteTableSQLString());
		db.execSQL(FriendsGroupTable.getDeleteTableSQLString());
		onCreate(db);
	}
	
}
