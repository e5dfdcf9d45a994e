/*
 * Manages the Corpus table, which holds named corpora with an author and a creation date, through
 * a database handle passed to the constructor. Static methods build and cache the create and
 * delete SQL. Two more build triggers that keep rows of a Weibo table in step through its category
 * column: renaming a corpus renames matching categories, and deleting a corpus deletes the rows
 * that match. The instance methods insert, rename by name, delete by name and query into a list
 * the caller supplies. The trigger SQL must run after the Corpus table exists.
 */
package com.quavidor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedList;

public class SpringCorpusInfoTable {
    public static final String COLUMN_ID = "id";
    /**
     * AUTOINCREMENT keeps ids from being reused after rows are deleted.
     */
    public static final String COLUMN_ID_TYPE = "integer PRIMARY KEY AUTOINCREMENT";

    public static final String COLUMN_CORPUS_NAME = "corpus_name";
    /**
     * A repeated name aborts the statement with a constraint error. insert and update catch it and
     * return -1.
     */
    public static final String COLUMN_CORPUS_NAME_TYPE = "text UNIQUE ON CONFLICT ABORT";

    public static final String COLUMN_CREATED_DATE = "created_date";
    public static final String COLUMN_CREATED_DATE_TYPE = "integer";

    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_AUTHOR_TYPE = "text";

    private static String mSQLCreateCorpusInfoTable = null;
    private static String mSQLDeleteCorpusInfoTable = null;
    private SQLiteDatabase mDB;
    public static final String TABLE_NAME = "Corpus";
    private String TAG = "SpringCorpusInfoTable";

    public SpringCorpusInfoTable(SQLiteDatabase db) {
        mDB = db;
    }

    public static String getCreateTableSQLString() {
        if (mSQLCreateCorpusInfoTable == null) {
            HashMap<String, String> TableColumns = new HashMap<String, String>();
            TableColumns.put(COLUMN_AUTHOR, COLUMN_AUTHOR_TYPE);
            TableColumns.put(COLUMN_CORPUS_NAME, COLUMN_CORPUS_NAME_TYPE);
            TableColumns.put(COLUMN_CREATED_DATE, COLUMN_CREATED_DATE_TYPE);
            TableColumns.put(COLUMN_ID, COLUMN_ID_TYPE);

            mSQLCreateCorpusInfoTable = SqlHelper.formCreateTableSqlString(TABLE_NAME,
                    TableColumns);
        }
        return mSQLCreateCorpusInfoTable;
    }

    public static String getDeleteTableSQLString() {
        if (mSQLDeleteCorpusInfoTable == null) {
            mSQLDeleteCorpusInfoTable = SqlHelper.formDeleteTableSqlString(TABLE_NAME);
        }
        return mSQLDeleteCorpusInfoTable;
    }

    /**
     * The trigger fires after corpus_name changes on a row. It sets category to the new name on
     * every Weibo row that held the old one, so renaming a corpus from travel to trips moves all
     * its travel rows to trips. Running this SQL a second time fails because the trigger
     * update_corpus_name already exists.
     */
    public static String getCreateUpdateCorpusTriggerSQLString() {
        StringBuffer sqlCreateTrigger = new StringBuffer();
        sqlCreateTrigger.append("CREATE TRIGGER ");
        sqlCreateTrigger.append(" update_corpus_name ");
        sqlCreateTrigger.append(" AFTER UPDATE OF ");
        sqlCreateTrigger.append(COLUMN_CORPUS_NAME);
        sqlCreateTrigger.append(" ON ");
        sqlCreateTrigger.append(TABLE_NAME);
        sqlCreateTrigger.append(" FOR EACH ROW ");
        sqlCreateTrigger.append(" BEGIN  UPDATE ");
        sqlCreateTrigger.append("Weibo");
        sqlCreateTrigger.append(" SET ");
        sqlCreateTrigger.append("category");
        sqlCreateTrigger.append("=");
        sqlCreateTrigger.append("NEW.");
        sqlCreateTrigger.append(COLUMN_CORPUS_NAME);
        sqlCreateTrigger.append(" WHERE ");
        sqlCreateTrigger.append("category");
        sqlCreateTrigger.append("=");
        sqlCreateTrigger.append("OLD.");
        sqlCreateTrigger.append(COLUMN_CORPUS_NAME);
        sqlCreateTrigger.append(";END");

        return sqlCreateTrigger.toString();
    }

    /**
     * After a corpus row is deleted, every Weibo row whose category equals the deleted name is
     * deleted as well.
     */
    public static String getCreateDeleteCorpusTriggerSQLString() {
        StringBuffer sqlCreateTrigger = new StringBuffer();
        sqlCreateTrigger.append("CREATE TRIGGER ");
        sqlCreateTrigger.append(" delete_corpus ");
        sqlCreateTrigger.append(" AFTER DELETE ");
        sqlCreateTrigger.append(" ON ");
        sqlCreateTrigger.append(TABLE_NAME);
        sqlCreateTrigger.append(" FOR EACH ROW ");
        sqlCreateTrigger.append(" BEGIN  DELETE FROM ");
        sqlCreateTrigger.append("Weibo");
        sqlCreateTrigger.append(" WHERE ");
        sqlCreateTrigger.append("category");
        sqlCreateTrigger.append("=");
        sqlCreateTrigger.append("OLD.");
        sqlCreateTrigger.append(COLUMN_CORPUS_NAME);
        sqlCreateTrigger.append(";END");

        return sqlCreateTrigger.toString();
    }

    /**
     * Returns the new row id, or -1 when a constraint such as the unique name rejects the row.
     * nullColumnHack is passed to SQLite unchanged.
     */
    public long insert(String nullColumnHack, ContentValues values) {
        long id = -1;
        try {
            id = mDB.insertOrThrow(TABLE_NAME, nullColumnHack, values);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Matches rows by their current name through a bound argument. It returns how many rows
     * changed: 0 when no name matched, and -1 when a constraint fails, such as renaming to a name
     * that is already taken. A null oldCategory becomes the text null.
     */
    public int update(ContentValues values, String oldCategory) {
        int result = -1;
        try {
            String where = SpringCorpusInfoTable.COLUMN_CORPUS_NAME + "=?";
            result = mDB.update(SpringCorpusInfoTable.TABLE_NAME, values, where,
                    new String[] { String.valueOf(oldCategory) });
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void delete(String oldCategory) {
        String where = SpringCorpusInfoTable.COLUMN_CORPUS_NAME + "=?";
        // Deleting by name fires the delete trigger, so the Weibo rows in this corpus go too. No
        // exception is caught here.
        mDB.delete(SpringCorpusInfoTable.TABLE_NAME, where,
                new String[] { String.valueOf(oldCategory) });
    }

    /**
     * Passes every argument straight to SQLiteDatabase.query and appends one SpringCorpusInfo per
     * row to listCorpusInfos, without clearing it first. The columns argument must be null or
     * include all four columns, because getColumnIndexOrThrow otherwise throws and the catch below
     * leaves the list without new rows.
     */
    public void query(String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit, LinkedList<SpringCorpusInfo> listCorpusInfos) {

        Cursor cursor = null;
        try {
            cursor = mDB.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having,
                    orderBy,
                    limit);
            if (cursor == null) {
                return;
            }
            if (!cursor.moveToFirst()) {
                return;
            }
            int authorColumn = cursor.getColumnIndexOrThrow(COLUMN_AUTHOR);
            int corpusNameColumn = cursor.getColumnIndexOrThrow(COLUMN_CORPUS_NAME);
            int createdDateColumn = cursor.getColumnIndexOrThrow(COLUMN_CREATED_DATE);
            int idColumn = cursor.getColumnIndexOrThrow(COLUMN_ID);
            do {
                SpringCorpusInfo corpusInfo = new SpringCorpusInfo();
                corpusInfo.author = cursor.getString(authorColumn);
                corpusInfo.corpus_name = cursor.getString(corpusNameColumn);
                corpusInfo.created_date = cursor.getLong(createdDateColumn);
                corpusInfo.id = cursor.getLong(idColumn);
                listCorpusInfos.add(corpusInfo);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            // Keep whatever rows were read before the failure
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }
}
