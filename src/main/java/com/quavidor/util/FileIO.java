/*
 * Copies one file to another path in 8 KB blocks, creating the target's folders first. Failures
 * are logged and reported as false instead of being thrown.
 */
package com.quavidor.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileIO {
	private static final String TAG = "FileIO";

	/**
	 * Copies src to dst, making dst's folder; false on any failure.
	 */
	public static boolean copyFile(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File target = new File(dst);
			// A bare file name has no parent, so no folder is made.
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			in = new FileInputStream(src);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "copy " + src + " to " + dst + " failed: " + e);
			return false;
		} finally {
			// A return inside finally replaces the try's true, so a failed close also gives false.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				return false;
			}
		}
	}
}
