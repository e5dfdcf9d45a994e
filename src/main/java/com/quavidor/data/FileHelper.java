package com.quavidor.data;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image files in the cache folder on the external storage ("spring/<sub folder>/").
 */
public class FileHelper {
	private static final String TAG = "FileHelper";
	public static String mSubFolderNameString = "cache";

	/**
	 * Makes the folder when missing; the path ends with a separator.
	 */
	public static String getCachePath(String subFolderName) {
		File dir = new File(Environment.getExternalStorageDirectory(), "spring" + File.separator + subFolderName);
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}

	/**
	 * Writes the bitmap as PNG to dir + fileName.
	 */
	public static boolean writeImageData(Bitmap bitmap, String dir, String fileName) {
		FileOutputStream out = null;
		try {
			new File(dir).mkdirs();
			out = new FileOutputStream(new File(dir, fileName));
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e(TAG, "write " + fileName + " failed: " + e);
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * The file's bytes, or null when it can not be read.
	 */
	public static byte[] readImageData(String filePath) {
		if (filePath == null) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(filePath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	public static boolean deleteFile(String filePath) {
		return filePath != null && new File(filePath).delete();
	}

	/**
	 * Deletes the files in the folder (not the folder itself).
	 */
	public static void deleteAllFile(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
