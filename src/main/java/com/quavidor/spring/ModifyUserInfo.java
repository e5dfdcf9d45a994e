/*
 * Lets the signed-in user change their avatar, name, location and description. onCreate fills the
 * fields from the current user that WeiboConfig's data holds. Tapping the avatar asks another app
 * for an image, which onActivityResult decodes, saves to a temporary file and shows. Save hands
 * the network calls to a background thread that uploads the image first and then, if needed, the
 * text fields. The thread reports back through mHandler, which stores the returned user, sets the
 * result and closes the screen unless a step failed.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.customToast;

import java.io.File;
import java.io.InputStream;

import weibo4j.User;
import weibo4j.WeiboException;

/**
 * 修改当前用户的头像、昵称、位置和简介。结果以 success_flag 返回给 DataTab，
 * 并发送 profile_success/_failed（头像）和 userinfo_success/_failed（资料）广播。
 */
public class ModifyUserInfo extends Activity implements View.OnClickListener {
	/**
	 * Request code that onActivityResult checks to pick out the image chooser's reply from any
	 * other result.
	 */
	private static final int REQUEST_GET_IMAGE = 101;
	private static final String PROFILE_FILE_NAME = "profile.jpg";

	private ImageView mProfileIV;
	private EditText mNameET;
	private EditText mLocationET;
	private EditText mDescriptionET;
	private User mUser;
	private String mImagePath;// 新头像文件，未选择时为 null
	private customToast mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_userinfo);
		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.save_button).setOnClickListener(this);
		mProfileIV = (ImageView) findViewById(R.id.modify_user_profile);
		mProfileIV.setOnClickListener(this);
		mNameET = (EditText) findViewById(R.id.modify_user_name);
		mLocationET = (EditText) findViewById(R.id.modify_user_location);
		mDescriptionET = (EditText) findViewById(R.id.modify_user_description);

		mUser = WeiboConfig.getWeiboData().mCurUser;
		// With no current user the fields stay empty, and a later save compares against null, so
		// the text update is always sent.
		if (mUser != null) {
			WeiboConfig.getImageLoader().getBitmap(getApplicationContext(), mProfileIV,
					mUser.getProfileImageURL().toString(), 0, true);
			mNameET.setText(mUser.getName());
			mLocationET.setText(mUser.getLocation());
			mDescriptionET.setText(mUser.getDescription());
		}
		initTheme();
	}

	private void initTheme() {
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setTitleBackBtnTheme(R.id.back_button);
		th.setTitleSendBtnTheme(R.id.save_button);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.save_button:
			saveUserInfo();
			break;
		case R.id.modify_user_profile:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_GET_IMAGE);
			break;
		}
	}

	// 选中的图片另存为临时文件，保存时上传
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_GET_IMAGE && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			Bitmap bm = null;
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				bm = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed open or decode leaves bm null, which is handled like a failed save: a
			// toast, and mImagePath keeps any image picked earlier.
			String path = bm == null ? null : FeatureFunction.saveTempBitmap(bm, PROFILE_FILE_NAME);
			if (path == null) {
				Toast.makeText(this, getString(R.string.error_image_null), Toast.LENGTH_SHORT).show();
			} else {
				mImagePath = path;
				mProfileIV.setTag(null);
				mProfileIV.setImageBitmap(bm);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 11101 显示进度框；11102 obj 为更新后的用户（无更新为 null），arg1 为 1 表示有失败，
	 * 无失败时返回 DataTab；11105 网络错误。
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11101:
				if (mProgressDialog == null)
					mProgressDialog = new customToast(ModifyUserInfo.this);
				mProgressDialog.setMessage(getString(R.string.saving));
				mProgressDialog.show();
				break;
			case 11102:
				dismissProgressDialog();
				// obj is non-null when at least one update returned a user, so success_flag is set
				// only then.
				if (msg.obj != null) {
					mUser = (User) msg.obj;
					WeiboConfig.getWeiboData().mCurUser = mUser;
					WeiboConfig.getWeiboData().saveData(getApplicationContext(), WeiBoData.USERINFO_DATA);
					setResult(RESULT_OK, new Intent().putExtra("success_flag", true));
				}
				// arg1 is 1 when any step failed: the screen stays open for another try, with the
				// result already set if the other step succeeded.
				if (msg.arg1 == 0)
					finish();
				break;
			case 11105:
				Toast.makeText(ModifyUserInfo.this, getString(R.string.network_error),
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	private void saveUserInfo() {
		// Values are trimmed before both the empty check and the comparison with mUser, so a name
		// of only spaces is rejected.
		final String name = mNameET.getText().toString().trim();
		final String location = mLocationET.getText().toString().trim();
		final String description = mDescriptionET.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(this, getString(R.string.error_content_null), Toast.LENGTH_SHORT).show();
			return;
		}
		// Without network the handler shows its error toast and no progress dialog is opened.
		if (!WeiboConfig.getNetWorkState()) {
			mHandler.sendEmptyMessage(11105);
			return;
		}
		mHandler.sendEmptyMessage(11101);
		new Thread() {
			@Override
			public void run() {
				User user = null;
				int failed = 0;
				if (mImagePath != null) {
					try {
						// mImagePath is cleared only after a successful upload, so saving again
						// after a failure uploads the same file once more.
						user = WeiboConfig.GetWeiboInstance().updateProfileImage(new File(mImagePath));
						mImagePath = null;
						sendBroadcast(new Intent("android.spring.com.profile_success"));
					} catch (WeiboException e) {
						e.printStackTrace();
						failed = 1;
						sendBroadcast(new Intent("android.spring.com.profile_failed"));
					}
				}
				// The profile call is sent only when a trimmed field differs from mUser; e.g.
				// changing only the location from "Paris" to " Paris " sends nothing, since the
				// trimmed text is equal.
				if (mUser == null || !name.equals(mUser.getName())
						|| !location.equals(mUser.getLocation())
						|| !description.equals(mUser.getDescription())) {
					try {
						user = WeiboConfig.GetWeiboInstance().updateProfile(name, null, location, description, null);
						sendBroadcast(new Intent("android.spring.com.userinfo_success"));
					} catch (WeiboException e) {
						e.printStackTrace();
						failed = 1;
						sendBroadcast(new Intent("android.spring.com.userinfo_failed"));
					}
				}
				// When both calls run and succeed, user is the one from updateProfile; it is null
				// when nothing was sent or every sent call failed.
				mHandler.obtainMessage(11102, failed, 0, user).sendToTarget();
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The worker thread keeps running after pause, and its 11102 message still goes to
		// mHandler on the main thread.
		dismissProgressDialog();
	}

	/**
	 * Nulling the field makes a second call do nothing and lets message 11101 build a new dialog
	 * next time.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
