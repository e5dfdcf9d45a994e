package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.EditText;

import com.quavidor.exception.SPException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weibo4j.WeiboException;

/**
 * Small functions used all over the client: storage, network state, times, images, service errors.
 */
public class FeatureFunction {
	private static final String TAG = "FeatureFunction";
	// a service error: "40025:repeated text"
	private static final Pattern ERROR = Pattern.compile("^\\s*(\\d+)\\s*:?\\s*(.*)$", Pattern.DOTALL);
	private static final Collator COLLATOR = Collator.getInstance(Locale.CHINA);

	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Sets WeiboConfig's network state from the active network. */
	public static void verifyNetworkNew(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		WeiboConfig.setNetWorkState(info != null && info.isConnected());
	}

	/** "5秒前", "3分钟前", "2小时前", older: the date. */
	public static String calculateReleasedTime(Context context, Date date) {
		if (date == null) {
			return "";
		}
		long seconds = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
		if (seconds < 60) {
			return seconds + "秒前";
		} else if (seconds < 3600) {
			return seconds / 60 + "分钟前";
		} else if (seconds < 24 * 3600) {
			return seconds / 3600 + "小时前";
		}
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		boolean thisYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
		return new SimpleDateFormat(thisYear ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm").format(date);
	}

	/** Writes the bitmap as JPEG to "spring/<name>" on the external storage; its path, or null. */
	public static String saveTempBitmap(Bitmap bitmap, String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "spring");
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			return file.getPath();
		} catch (IOException e) {
			Log.w(TAG, "save " + file + " failed: " + e);
			return null;
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Decodes the file at 1/sampleSize; with exifRotation turned as its EXIF orientation says.
	 * Null when it can not be decoded or memory runs out.
	 */
	public static Bitmap tryToDecodeImageFile(String path, int sampleSize, boolean exifRotation) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeFile(path, opts);
			if (bmp != null && exifRotation) {
				int degree = 0;
				switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
				case ExifInterface.ORIENTATION_ROTATE_90: degree = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: degree = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: degree = 270; break;
				}
				if (degree != 0) {
					Bitmap rotated = rotateBitmap(bmp, degree);
					bmp.recycle();
					bmp = rotated;
				}
			}
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "decode " + path + ": out of memory");
		} catch (IOException e) {
			Log.w(TAG, "no EXIF in " + path + ": " + e);
		} catch (SPException e) {
			Log.w(TAG, "rotate " + path + ": out of memory");
		}
		return bmp;
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) throws SPException {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			throw new SPException(R.string.exception_out_of_memory);
		}
	}

	/** The service's code at the start of the message, -1 when there is none. */
	public static int getWeiboExceptionCode(WeiboException e) {
		Matcher m = ERROR.matcher(String.valueOf(e.getMessage()));
		return m.matches() ? Integer.parseInt(m.group(1)) : -1;
	}

	/** The message without the code in front. */
	public static String getWeiboExceptionMsg(WeiboException e) {
		String msg = e.getMessage() == null ? "" : e.getMessage();
		Matcher m = ERROR.matcher(msg);
		return m.matches() ? m.group(2) : msg;
	}

	/** Lets the user pick a friend and inserts "@name " at the cursor. */
	public static void atFriendsToWeibo(Activity activity, final EditText editText) {
		SelectUserDialog.createSelectFriendsDialog(activity, false, new FilterDialog.OnItemSelectListener() {
			@Override
			public void onItemSelect(FilterDialog dialog, AlertDialog alertDialog, int which) {
				if (dialog.getData() != null && which >= 0 && which < dialog.getData().size()) {
					String at = "@" + dialog.getData().get(which) + " ";
					editText.getText().insert(Math.max(editText.getSelectionStart(), 0), at);
				}
			}
		});
	}

	public static int chineseCompare(String s1, String s2) {
		return COLLATOR.compare(s1, s2);
	}

	/** Makes the folder, readable, writable and enterable by all. */
	public static void createWholePermissionFolder(String path) {
		File dir = new File(path);
		dir.mkdirs();
		dir.setReadable(true, false);
		dir.setWritable(true, false);
		dir.setExecutable(true, false);
	}
}
