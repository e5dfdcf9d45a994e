/*
 * Opens the writable SpringDatabase.db at version 3 through DBHelper, and keeps the helper and the
 * handle for the life of the instance. Each call to createDatabase also runs the widget table's
 * create SQL. getDatabase gives out the shared handle, and close closes it.
 */
package com.quavidor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quavidor.widget.SpringWeiboWidgetTable;

public class SpringDB {
    private DBHelper mDBHelper;
    private SQLiteDatabase mDB;
    public static String mDBName = "SpringDatabase.db";

    private Context mContext;
    private int mDBVersion = 3;

    public SpringDB(Context mContext) {

        this.mContext = mContext;
        createDatabase(mContext);
    }

    public void createDatabase(Context context) {

        if (mDBHelper == null) {

            mDBHelper = new DBHelper(context, mDBName, null,
                    mDBVersion);
        }
        // An existing handle is reused, so calling createDatabase again does not reopen the file.
        if (mDB == null && mDBHelper != null) {
            mDB = mDBHelper.getWritableDatabase();
        }
        if (mDB != null) {
            mDB.execSQL(SpringWeiboWidgetTable.getCreateTableSQLString());
        }
    }

    public SQLiteDatabase getDatabase() {
        return mDB;
    }

    public void close() {
        mDB.close();
    }

}
