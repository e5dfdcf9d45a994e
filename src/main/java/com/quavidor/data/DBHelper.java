package com.quavidor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavidor.widget.SpringWeiboWidgetTable;

/**
 * The Class DBHelper.
 * Create handler for initialization of database.
 */
public class DBHelper extends SQLiteOpenHelper {
	
	/** The m database object. */
	private SQLiteDatabase mDB = null;
	
	/**
	 * Instantiates a new database helper. Using super class to hook in.
	 *
	 * @param context the context
	 * @param name the name
	 * @param factory the factory
	 * @param version the version
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Keeps the first database handed in; later onCreate calls do not replace it.
		if(mDB == null) {
			mDB = db;
		}
		db.execSQL(SpringCorpusInfoTable.getCreateTableSQLString());
		db.execSQL(SpringWeiboInfoTable.getCreateTableSQLString());
		// Both corpus triggers are created after the corpus and weibo info tables, since a
		// trigger's CREATE statement names its table.
		db.execSQL(SpringCorpusInfoTable.getCreateUpdateCorpusTriggerSQLString());
		db.execSQL(SpringCorpusInfoTable.getCreateDeleteCorpusTriggerSQLString());
		db.execSQL(SpringAllWeiboInfoTable.getCreateTableSQLString());
		db.execSQL(SpringWeiboAtMeTable.getCreateTableSQLString());
		db.execSQL(SpringWeiboCommentTable.getCreateTableSQLString());
		db.execSQL(SpringWeiboDirectMessageTable.getCreateTableSQLString());
		db.execSQL(SpringWeiboUserInfoTable.getCreateTableSQLString());
		db.execSQL(SpringWeiboWidgetTable.getCreateTableSQLString());
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops these tables and rebuilds them through onCreate, discarding all
		// cached rows.
		db.execSQL(SpringCorpusInfoTable.getDeleteTableSQLString());
		db.execSQL(SpringWeiboInfoTable.getDeleteTableSQLString());
		db.execSQL(SpringAllWeiboInfoTable.getDeleteTableSQLString());
		db.execSQL(SpringWeiboAtMeTable.getDeleteTableSQLString());
		db.execSQL(SpringWeiboCommentTable.getDeleteTableSQLString());
		db.execSQL(SpringWeiboDirectMessageTable.getDeleteTableSQLString());
		db.execSQL(SpringWeiboUserInfoTable.getDeleteTableSQLString());
		db.execSQL(SpringWeiboWidgetTable .getDeleteTableSQLString());
		onCreate(db);
	}
}
