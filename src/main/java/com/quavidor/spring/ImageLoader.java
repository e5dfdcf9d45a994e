package com.quavidor.spring;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.quavidor.data.FileHelper;
import com.quavidor.data.LocalImageLoader;
import com.quavidor.widget.AdvancedTextView;
import com.quavidor.widget.springwidgetprovider;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL, kept in memory until recycleBitmap; with cache they are also kept as files in
 * the FileHelper cache folder. A bitmap not in memory is loaded on a new thread and handed, on
 * the main thread, to the view whose tag is still the URL (getBitmap sets the tag).
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private Map<String, Bitmap> mImageBuffer = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private HashMap<String, Bitmap> mEmotions = new HashMap<String, Bitmap>();

	public Bitmap getBitmap(Context context, ImageView view, String url, int unused, boolean cache) {
		Bitmap bmp = getCached(view, url, cache, context, 0);
		if (bmp != null) {
			view.setImageBitmap(bmp);
		}
		return bmp;
	}

	public Bitmap getBitmap(Context context, AdvancedTextView view, String url, int unused, boolean cache) {
		Bitmap bmp = getCached(view, url, cache, context, 0);
		if (bmp != null) {
			setToView(view, bmp);
		}
		return bmp;
	}

	/** viewId: the ImageView in views that takes the bitmap. */
	public Bitmap getBitmap(Context context, RemoteViews views, String url, int viewId, boolean cache) {
		Bitmap bmp = getCached(views, url, cache, context, viewId);
		if (bmp != null) {
			views.setImageViewBitmap(viewId, bmp);
		}
		return bmp;
	}

	/** The bitmap of an emotion code such as "[嘻嘻]", or null for an unknown code. */
	public Bitmap getEmotion(Context context, String code) {
		Bitmap bmp = mEmotions.get(code);
		if (bmp == null) {
			int id = EmotionSelectDialog.mEmotionsMap.getDrawableID(code);
			if (id != 0) {
				bmp = BitmapFactory.decodeResource(context.getResources(), id);
				mEmotions.put(code, bmp);
			}
		}
		return bmp;
	}

	public void recycleBitmap(String url) {
		if (url == null) {
			return;
		}
		Bitmap bmp = mImageBuffer.remove(url);
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}

	/**
	 * The usable bitmap in memory, or null after starting its load into target.
	 */
	private Bitmap getCached(final Object target, final String url, final boolean cache,
			final Context context, final int viewId) {
		if (target instanceof View) {
			((View) target).setTag(url);
		}
		if (url == null || url.length() == 0) {
			return null;
		}
		Bitmap bmp = mImageBuffer.get(url);
		if (bmp != null && !bmp.isRecycled()) {
			return bmp;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final Bitmap loaded = load(url, cache);
				if (loaded != null) {
					handler.post(new Runnable() {
						public void run() {
							handOver(target, url, loaded, context, viewId);
						}
					});
				}
			}
		}.start();
		return null;
	}

	private Bitmap load(String url, boolean cache) {
		Bitmap bmp = mImageBuffer.get(url);
		if (bmp != null && !bmp.isRecycled()) {
			return bmp;
		}
		String dir = cache ? FileHelper.getCachePath(FileHelper.mSubFolderNameString) : null;
		String name = Integer.toHexString(url.hashCode()) + ".png";
		bmp = cache ? LocalImageLoader.loadImage(dir + name) : null;
		if (bmp == null) {
			try (InputStream in = new URL(url).openStream()) {
				bmp = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.w(TAG, "load " + url + " failed: " + e);
			} catch (OutOfMemoryError e) {
				Log.w(TAG, "load " + url + " failed: " + e);
			}
			if (bmp != null && cache) {
				FileHelper.writeImageData(bmp, dir, name);
			}
		}
		if (bmp != null) {
			mImageBuffer.put(url, bmp);
		}
		return bmp;
	}

	private void handOver(Object target, String url, Bitmap bmp, Context context, int viewId) {
		if (bmp.isRecycled()) {
			return;
		}
		if (target instanceof RemoteViews) {
			((RemoteViews) target).setImageViewBitmap(viewId, bmp);
			AppWidgetManager.getInstance(context).updateAppWidget(
					new ComponentName(context, springwidgetprovider.class), (RemoteViews) target);
		} else if (url.equals(((View) target).getTag())) {
			if (target instanceof ImageView) {
				((ImageView) target).setImageBitmap(bmp);
			} else {
				setToView((AdvancedTextView) target, bmp);
			}
		}
	}

	private void setToView(AdvancedTextView view, Bitmap bmp) {
		view.setBitmap(bmp, WeiboConfig.WEIBO_IMAGE_SIZE);
		view.requestLayout();
	}
}
