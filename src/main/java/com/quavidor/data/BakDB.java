package com.quavidor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The Class BakDB.
 * Backup database.
 */
public class BakDB {
	
	/** The database name. */
	public static String mDBName = "SpringDB.db";
	
	/** The m database helper. */
	private BakDBHelper 	 mDBHelper;
	
	/** The m database. */
	private SQLiteDatabase   mDB;
	
	/** The m database version. */
	private int 		     mDBVersion = 1;
	
	/** The m context. */
	private Context 		 mContext;
	
	/**
	 * Instantiates a new BakDB object and build a new database.
	 *
	 * @param context the context
	 */
	public BakDB(Context context) {
		mContext = context;
		// The database is opened in writable mode as soon as the object is built, so construction
		// can run schema creation or upgrade through BakDBHelper.
		createDatabase(mContext);
	}
	
	/**
	 * Creates the database.
	 *
	 * @param context the context
	 */
	private void createDatabase(Context context) {
		// The null checks keep a second call from replacing an existing helper or open database.
		if(mDBHelper == null) {
			mDBHelper = new BakDBHelper(context, mDBName, null, mDBVersion);
		}
		if(mDB == null && mDBHelper != null) {
			mDB = mDBHelper.getWritableDatabase();
		}
	}
	
	/**
	 * Gets the database.
	 *
	 * @return the database and the type is SQLiteDatabase.
	 */
	public SQLiteDatabase getDatabase() {
		return mDB;
	}
	
	/**
	 * Close the database.
	 */
	public void close() {
		// Throws if createDatabase never set mDB; after this the object cannot reopen the
		// database.
		mDB.close();
	}
}
