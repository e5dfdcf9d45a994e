/*
 * Lets the user turn a picture, given by a file path in EXTRA_PATH, in quarter turns and returns
 * the result to the caller. onCreate decodes the file into mBitmap and closes the screen if that
 * fails. Each rotate button replaces mBitmap with a rotated copy, and OK writes it to a temporary
 * file whose path goes back as EXTRA_PATH. When rotation throws SPException, the image is
 * re-decoded through a temporary file and the rotation retried, at most twice in a row.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavidor.exception.SPException;

public class RotateImageActivity extends Activity {
	private static final String TAG = "RotateImageActivity";
	public static final String EXTRA_PATH = "image_path";
	private static final int DEGREE_RIGHT = 90;
	/**
	 * Left is expressed as three quarter turns in the same direction as the 90 used for right.
	 */
	private static final int DEGREE_LEFT = 270;

	private Bitmap mBitmap;
	private boolean mRotated = false;
	protected String mFilePath;
	private ImageButton mSaveBtn, mCancelBtn, mRotateLeftBtn, mRotateRightBtn;

	private ImageView mImageView;
	
	/**
	 * Counts reloads since the last successful rotation; rotateImage resets it to 0 and stops
	 * retrying once it reaches 2.
	 */
	private int mReloadDeep = 0;
	
	View.OnClickListener mButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.edit_ok_btn:
				// Without any rotation the caller gets RESULT_CANCELED, so no temporary copy is
				// written.
				if(mRotated){
					mFilePath = FeatureFunction.saveTempBitmap(mBitmap, "weibo.jpg");
					Intent intent = new Intent();
					intent.putExtra(EXTRA_PATH, mFilePath);
					setResult(RESULT_OK, intent);
				}else{
					setResult(RESULT_CANCELED);
				}
				finish();
				break;
			case R.id.edit_rotate_left_btn:
				rotateImage(DEGREE_LEFT);
				break;
			case R.id.edit_rotate_right_btn:
				rotateImage(DEGREE_RIGHT);
				break;
			case R.id.edit_cancel_btn:
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_image);
		mImageView = (ImageView)findViewById(R.id.Edit_ImageView);
		mSaveBtn = (ImageButton)findViewById(R.id.edit_ok_btn);
		mCancelBtn = (ImageButton)findViewById(R.id.edit_cancel_btn);
		mRotateLeftBtn = (ImageButton)findViewById(R.id.edit_rotate_left_btn);
		mRotateRightBtn = (ImageButton)findViewById(R.id.edit_rotate_right_btn);
		mSaveBtn.setOnClickListener(mButtonClickListener);
		mCancelBtn.setOnClickListener(mButtonClickListener);
		mRotateLeftBtn.setOnClickListener(mButtonClickListener);
		mRotateRightBtn.setOnClickListener(mButtonClickListener);
		Intent intent = getIntent();
		boolean success = false;
		if(intent.hasExtra(EXTRA_PATH)){
			String path  = intent.getStringExtra(EXTRA_PATH);
			if(path != null){
				Log.d(TAG, "Got file:"+path);
				mBitmap = FeatureFunction.tryToDecodeImageFile(path, 1, true);
				if(mBitmap != null){
					success = true;
					mImageView.setImageBitmap(mBitmap);
				}
			}
		}
		// A missing extra, a null path and a failed decode all end the activity here.
		if(!success){
			Log.d(TAG, "Can not get file path");
			finish();
		}
	}

	private void rotateImage(int degree) {
		if(mBitmap == null){
			Toast.makeText(this, getString(R.string.msg_rotate_failed), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		try{
			mBitmap = FeatureFunction.rotateBitmap(mBitmap, degree);
			mImageView.setImageBitmap(mBitmap);
			mRotated = true;
			mReloadDeep = 0;
		}catch(SPException e){
			// Clears the view first, since reloadImage recycles the bitmap the view is showing.
			mImageView.setImageBitmap(null);
			// Example: the first failure reloads (deep 1) and retries, the second reloads (deep 2)
			// and retries, and the third sees 2 and shows the toast.
			if(mReloadDeep < 2){
				reloadImage();
				rotateImage(degree);
			}else{
				Toast.makeText(this, getString(R.string.msg_rotate_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void reloadImage() {
		mReloadDeep += 1;
		Log.w(TAG, "Image too large, try to reload image!, reload time = " + mReloadDeep);
		if(mBitmap == null){
			finish();
			return;
		}
		// Round-trips through a file so the image is decoded afresh with argument 4 instead of
		// onCreate's 1; if that decode yields null, the retried rotateImage shows the toast and
		// finishes.
		String path = FeatureFunction.saveTempBitmap(mBitmap, "weibo.jpg");
		mBitmap.recycle();
		mBitmap = null;
		mBitmap = FeatureFunction.tryToDecodeImageFile(path, 4, true);
		if(mBitmap != null){
			mImageView.setImageBitmap(mBitmap);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mBitmap != null)
			mBitmap.recycle();
	}
}
