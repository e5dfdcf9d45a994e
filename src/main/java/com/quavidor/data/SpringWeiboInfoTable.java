/*
 * Manages the Weibo table and the image files tied to its rows. insert can save a bitmap as a PNG
 * in a cache folder through FileHelper and store that file's path in the row. delete first reads
 * the image paths of the rows it will remove and deletes those files, then the rows. deleteTable
 * empties the whole cache folder before dropping a table. query copies matching rows into a list
 * supplied by the caller.
 */
package com.quavidor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

public class SpringWeiboInfoTable {
	private static final String TAG = "SpringWeiboInfoTable";
	private SQLiteDatabase mDB;
	public static final String TABLE_NAME = "Weibo";

	public final static String COLUMN_ID = "id";
	/**
	 * AUTOINCREMENT makes SQLite hand out ids that are not reused, even after rows are deleted.
	 */
	public final static String COLUMN_ID_TYPE = "integer PRIMARY KEY AUTOINCREMENT";

	public final static String COLUMN_CATEGORY = "category";
	public final static String COLUMN_CATEGORY_TYPE = "text";

	public final static String COLUMN_SERIAL_NUMBER = "serial_number";
	public final static String COLUMN_SERIAL_NUMBER_TYPE = "integer";

	public final static String COLUMN_RELEASE_DATE = "release_date";
	public final static String COLUMN_RELEASE_DATE_TYPE = "integer";

	public final static String COLUMN_AUTHOR = "author";
	public final static String COLUMN_AUTHOR_TYPE = "text";

	/**
	 * Raw bytes, read back with getBlob into head_portrait_data.
	 */
	public final static String COLUMN_HEAD_PORTRAIT = "head_portrait";
	public final static String COLUMN_HEAD_PORTRAIT_TYPE = "blob";

	public final static String COLUMN_CONTENT = "content";
	public final static String COLUMN_CONTENT_TYPE = "text";

	/**
	 * Holds a file path rather than image data; delete reads it to find which files to remove.
	 */
	public final static String COLUMN_CONTENT_IMAGE = "content_image";
	public final static String COLUMN_CONTENT_IMAGE_TYPE = "text";

	public final static String COLUMN_FORWARD = "forward";
	public final static String COLUMN_FORWARD_TYPE = "text";

	public final static String COLUMN_REMARK = "remark";
	public final static String COLUMN_REMARK_TYPE = "text";

	public final static String COLUMN_REMARK_DATE = "remark_date";
	public final static String COLUMN_REMARK_DATE_TYPE = "integer";

	private static String mSQLCreateWeiboInfoTable = null;
	private static String mSQLDeleteWeiboInfoTable = null;
	/**
	 * Shared by every instance, so file names stay unique across instances within one process. It
	 * is not saved, so after a restart the names follow the clock again.
	 */
	private static long mLastImageTime = 0;

	public static String getCreateTableSQLString() {
		if (mSQLCreateWeiboInfoTable == null) {
			HashMap<String, String> nameTypeMap = new HashMap<String, String>();
			nameTypeMap.put(COLUMN_AUTHOR, COLUMN_AUTHOR_TYPE);
			nameTypeMap.put(COLUMN_CATEGORY, COLUMN_CATEGORY_TYPE);
			nameTypeMap.put(COLUMN_CONTENT, COLUMN_CONTENT_TYPE);
			nameTypeMap.put(COLUMN_CONTENT_IMAGE, COLUMN_CONTENT_IMAGE_TYPE);
			nameTypeMap.put(COLUMN_FORWARD, COLUMN_FORWARD_TYPE);
			nameTypeMap.put(COLUMN_HEAD_PORTRAIT, COLUMN_HEAD_PORTRAIT_TYPE);
			nameTypeMap.put(COLUMN_ID, COLUMN_ID_TYPE);
			nameTypeMap.put(COLUMN_RELEASE_DATE, COLUMN_RELEASE_DATE_TYPE);
			nameTypeMap.put(COLUMN_REMARK, COLUMN_REMARK_TYPE);
			nameTypeMap.put(COLUMN_REMARK_DATE, COLUMN_REMARK_DATE_TYPE);
			nameTypeMap.put(COLUMN_SERIAL_NUMBER, COLUMN_SERIAL_NUMBER_TYPE);

			mSQLCreateWeiboInfoTable = SqlHelper.formCreateTableSqlString(
					TABLE_NAME, nameTypeMap);
		}
		return mSQLCreateWeiboInfoTable;
	}

	public static String getDeleteTableSQLString() {
		if (mSQLDeleteWeiboInfoTable == null) {
			mSQLDeleteWeiboInfoTable = SqlHelper
					.formDeleteTableSqlString(TABLE_NAME);
		}
		return mSQLDeleteWeiboInfoTable;
	}

	public SpringWeiboInfoTable(SQLiteDatabase db) {
		mDB = db;
	}

	/**
	 * When an image is given, it is written to the cache folder under the current time in
	 * milliseconds plus ".png", e.g. "1700000000000.png", and the full path is put into values,
	 * overwriting any content_image already there. An insert in the same millisecond as the one
	 * before takes the next number, so two images never share one file name.
	 */
	public void insert(String nullColumnHack, ContentValues values,
			Bitmap contentImage) {
		if (contentImage != null) {
			mLastImageTime = Math.max(System.currentTimeMillis(), mLastImageTime + 1);
			StringBuffer fileNameStringBuffer = new StringBuffer(String.valueOf(mLastImageTime));
			fileNameStringBuffer.append(".png");
			// The stored path is this directory string followed directly by the file name; no
			// separator is added here.
			StringBuffer dirStringBuffer = new StringBuffer(FileHelper.getCachePath(FileHelper.mSubFolderNameString));
			FileHelper.writeImageData(contentImage,
					dirStringBuffer.toString(), fileNameStringBuffer.toString());
			dirStringBuffer.append(fileNameStringBuffer);
			values.put(COLUMN_CONTENT_IMAGE, dirStringBuffer.toString());
		}
		try {
			// A constraint failure is printed and swallowed, and an image file written above stays
			// on disk with no row pointing to it.
			mDB.insertOrThrow(TABLE_NAME, nullColumnHack, values);
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes the image files of all rows matching the clause, then the rows, and returns the row
	 * count that SQLiteDatabase.delete reports. If no row matches, it returns 0 without running
	 * the delete. If removing a file throws, the remaining files are skipped but the rows are
	 * still deleted.
	 */
	public int delete(String whereClause, String[] whereArgs) {
		Cursor cursor = mDB.query(TABLE_NAME, new String[] { COLUMN_CONTENT_IMAGE }, whereClause, whereArgs,
				null, null, null);
		if (cursor == null) {
			return 0;
		}else{
			try {
				if (cursor.moveToFirst()) {
					int mIndex = cursor.getColumnIndexOrThrow(COLUMN_CONTENT_IMAGE);
					do {
						String file = cursor.getString(mIndex);
						FileHelper.deleteFile(file);
					} while (cursor.moveToNext());
				}else {
					return 0;
				}
			} catch (Exception e) {
				cursor.close();
				return mDB.delete(TABLE_NAME, whereClause, whereArgs);
			}finally{
				cursor.close();
			}
			return mDB.delete(TABLE_NAME, whereClause, whereArgs);
		}
	}

	/**
	 * Appends one SpringWeiboInfo per matching row to listWeiboInfos, which must be non-null and
	 * is not cleared first. columns must name all eleven columns, or be null to select all of
	 * them, because each index comes from getColumnIndexOrThrow. A missing column throws before
	 * any row is read. Like any other exception here, it is printed, and the list keeps whatever
	 * was added so far.
	 */
	public void query(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit, LinkedList<SpringWeiboInfo> listWeiboInfos) {
		Cursor cursor = null;
		try {
			cursor = mDB.query(TABLE_NAME, columns,
					selection, selectionArgs, groupBy, having, orderBy, limit);
			if (cursor == null) {
				Log.i(TAG, "cursor is null!");
				return;
			}

			if (cursor.moveToFirst()) {
				int mAuthorIndex = cursor.getColumnIndexOrThrow(COLUMN_AUTHOR);
				int mCategoryIndex = cursor
						.getColumnIndexOrThrow(COLUMN_CATEGORY);
				int mContentIndex = cursor
						.getColumnIndexOrThrow(COLUMN_CONTENT);
				int mContentImageIndex = cursor
						.getColumnIndexOrThrow(COLUMN_CONTENT_IMAGE);
				int mForwardIndex = cursor
						.getColumnIndexOrThrow(COLUMN_FORWARD);
				int mHeadPortraitIndex = cursor
						.getColumnIndexOrThrow(COLUMN_HEAD_PORTRAIT);
				int mIDIndex = cursor.getColumnIndexOrThrow(COLUMN_ID);
				int mReleaseDateIndex = cursor
						.getColumnIndexOrThrow(COLUMN_RELEASE_DATE);
				int mRemarkIndex = cursor.getColumnIndexOrThrow(COLUMN_REMARK);
				int mRemarkDateIndex = cursor
						.getColumnIndexOrThrow(COLUMN_REMARK_DATE);
				int mSerialNumberIndex = cursor
						.getColumnIndexOrThrow(COLUMN_SERIAL_NUMBER);

				SpringWeiboInfo weiboInfo;
				do {
					weiboInfo = new SpringWeiboInfo();
					
					weiboInfo.author = cursor.getString(mAuthorIndex);
					weiboInfo.category = cursor.getString(mCategoryIndex);
					weiboInfo.content = cursor.getString(mContentIndex);
					weiboInfo.forward = cursor.getString(mForwardIndex);
					weiboInfo.content_image_path = cursor.getString(mContentImageIndex);
					weiboInfo.head_portrait_data = cursor.getBlob(mHeadPortraitIndex);
					weiboInfo.id = cursor.getLong(mIDIndex);
					weiboInfo.release_date = cursor.getLong(mReleaseDateIndex);
					weiboInfo.remark = cursor.getString(mRemarkIndex);
					weiboInfo.remark_date = cursor.getLong(mRemarkDateIndex);
					weiboInfo.serial_number = cursor.getLong(mSerialNumberIndex);
					
					listWeiboInfos.add(weiboInfo);
				} while (cursor.moveToNext());
			} else {
				Log.i(TAG, "cursor is empty!");
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Empties the whole image cache folder, not only this table's files, then drops the table
	 * named by the argument, which need not be Weibo.
	 */
	public void deleteTable(String tableName) {
		FileHelper.deleteAllFile(FileHelper.getCachePath(FileHelper.mSubFolderNameString));
		mDB.execSQL(SqlHelper.formDeleteTableSqlString(tableName));
	}
}
