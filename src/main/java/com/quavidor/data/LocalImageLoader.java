/*
 * Caches decoded bitmaps by file path and loads missing ones either at once or on a new thread per
 * request. Each threaded getBitmap builds a Handler on the calling thread, which needs that thread
 * to have a Looper. It then starts a worker that reads the file through FileHelper and decodes it,
 * puts the result in the shared synchronized map, and posts it back so the callback or view is
 * updated on the caller's thread. A cached bitmap is reused only while it is not recycled; a
 * recycled one is removed and loaded again.
 */
package com.quavidor.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.quavidor.widget.AdvancedTextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LocalImageLoader {
	/**
	 * Maps file path to bitmap. A failed threaded load stores null under the path, so containsKey
	 * can be true with nothing usable; the getters then fall through to a fresh load.
	 */
	private Map<String, Bitmap> mImageBuffer = null;
	private static LocalImageLoader mInstance = null;
	public LocalImageLoader(){
		mImageBuffer = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	}
	
	public static LocalImageLoader getInstance() {
		if (mInstance == null) {
			mInstance = new LocalImageLoader();
		} 
		
		return mInstance;
	}
	
	/**
	 * Returns null when FileHelper gives no bytes or decoding runs out of memory. It is static and
	 * never touches the cache, so callers decide whether to store the result.
	 */
	public static Bitmap loadImage(final String filePath) {
		Bitmap image = null;
		try {
			byte[] imgBytes = FileHelper.readImageData(filePath);
			if (imgBytes != null) {
				image = BitmapFactory.decodeByteArray(imgBytes, 0,
						imgBytes.length);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return image;
	}
	
	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String imagePath);
	}
	
	/**
	 * On a cache hit the bitmap is returned and the callback is never called. On a miss it returns
	 * null, and imageLoaded runs later on the caller's thread only if the load produced a bitmap.
	 */
	public Bitmap getBitmap(final String imagePath, final ImageCallback imageCallback) {
		if (mImageBuffer.containsKey(imagePath)) {
			Bitmap bmp = mImageBuffer.get(imagePath);
			if (bmp != null) {
				if (!bmp.isRecycled()) {
					return bmp;
				}
				else {
					mImageBuffer.remove(imagePath);
				}
			}
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.obj != null) {
					imageCallback.imageLoaded((Bitmap) message.obj, imagePath);
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				Bitmap image = loadImage(imagePath);
				// Written from the worker thread into the synchronized map; a failed load stores
				// null under the path.
				mImageBuffer.put(imagePath, image);
				Message message = handler.obtainMessage(0, image);
				handler.sendMessage(message);
			}
		}.start();
		
		return null;
	}
	
	/**
	 * Pairs the loaded bitmap with its target view so one handler can tell which view to update;
	 * it caches the result even when it is null.
	 */
	class LoadThread implements Runnable {
		private Handler mHandler;
		private String mFilePath;
		private View mView;
		public LoadThread(Handler handler, View view, String filePath) {
			mHandler = handler;
			mView = view;
			mFilePath = filePath;
		}
		
		@Override
		public void run() {
			Bitmap image = loadImage(mFilePath);
			mImageBuffer.put(mFilePath, image);
			Message message = new Message();
			message.what = 0;
			message.obj = new ViewBitmap(image, mView);
			mHandler.sendMessage(message);
		}
	}
	
	
	
	/**
	 * Decodes bytes already in memory; neither reads nor writes the cache.
	 */
	class GenerateBitmap implements Runnable {
		private byte[] mImageData;
		private Handler mHandler;
		private View mView;
		
		public GenerateBitmap(Handler handler, View view, byte[] imageData) {
			mHandler = handler;
			mView = view;
			mImageData = imageData;
		}
		
		@Override
		public void run() {
			Bitmap image = null;
			try {
				image = BitmapFactory.decodeByteArray(mImageData, 0,
						mImageData.length);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			Message message = new Message();
			message.what = 0;
			message.obj = new ViewBitmap(image, mView);
			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * The handler always receives a non-null ViewBitmap, so the null check in setBmpToView is what
	 * skips failed loads.
	 */
	class ViewBitmap {
		public Bitmap mBmp = null;
		public View mView = null;
		public ViewBitmap(Bitmap bmp, View view) {
			mBmp = bmp;
			mView = view;
		}
		
		public void setBmpToView() {
			// Views other than ImageView or AdvancedTextView are silently left unchanged.
			if (mView == null || mBmp == null) {
				return;
			}
			if (mView instanceof ImageView) {
				((ImageView)mView).setImageBitmap(mBmp);
			} else if (mView instanceof AdvancedTextView) {
				((AdvancedTextView)mView).setBitmap(mBmp, 5);
				((AdvancedTextView)mView).requestLayout();
			}
		}
	}
	
	/**
	 * On a hit the image is set at once and returned; on a miss null is returned and the view is
	 * filled in when the thread finishes.
	 */
	public Bitmap getBitmap(final String imagePath, final ImageView view) {
		if (mImageBuffer.containsKey(imagePath)) {
			Bitmap bmp = mImageBuffer.get(imagePath);
			if (bmp != null) {
				if (!bmp.isRecycled()) {
					view.setImageBitmap(bmp);
					return bmp;
				}
				else {
					mImageBuffer.remove(imagePath);
				}
			}
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.obj != null) {
					((ViewBitmap) message.obj).setBmpToView();
				}
			}
		};
		// Loads on a new thread; the view update is posted back to the calling thread.
		new Thread(new LoadThread(handler, view, imagePath)).start();
		
		return null;
	}

	/**
	 * Nothing is cached here, so each call decodes the bytes again.
	 */
	public Bitmap getBitmap(final byte[] imageData, final ImageView view) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.obj != null) {
					((ViewBitmap) message.obj).setBmpToView();
				}
			}
		};
		// Decoding also runs on a new thread; the method always returns null.
		new Thread(new GenerateBitmap(handler, view, imageData)).start();
		
		return null;
	}
	
	
	public Bitmap getBitmap(final String imagePath, final AdvancedTextView view) {
		Bitmap bmp = null;
		if (mImageBuffer.containsKey(imagePath)) {
			bmp = mImageBuffer.get(imagePath);
			if (bmp != null) {
				if (!bmp.isRecycled()) {
					view.setBitmap(bmp, 5);
					view.requestLayout();
					return bmp;
				}
				else {
					mImageBuffer.remove(imagePath);
				}
			}
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.obj != null) {
					((ViewBitmap) message.obj).setBmpToView();
				}
			}
		};
		new Thread(new LoadThread(handler, view, imagePath)).start();
		
		// Returns null when the bitmap was not cached; it is set to the view once loaded.
		return bmp;
	}

	
	/**
	 * Blocks the caller for the file read and decode, and unlike the threaded loaders caches only
	 * non-null results, so a failed path is tried again on the next call.
	 */
	public Bitmap getBitmap(final String imagePath) {
		
		Bitmap bmp = null;
		if (mImageBuffer.containsKey(imagePath)) {
			bmp = mImageBuffer.get(imagePath);
			if (bmp != null) {
				if (!bmp.isRecycled()) {
					return bmp;
				}
				else {
					mImageBuffer.remove(imagePath);
				}
			}
		}
		bmp = loadImage(imagePath);
		if (bmp != null) {
			mImageBuffer.put(imagePath, bmp);
		}
		
		return bmp;
	}
}
