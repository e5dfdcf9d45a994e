package com.quavidor.spring;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.springwidgetprovider;

import weibo4j.Weibo;
import weibo4j.WeiboException;

/**
 * 登录页面：用户名和密码登录，保存账号并设为当前账号，返回 RESULT_OK。
 */
public class Login extends Activity implements View.OnClickListener {
	private static final int MSG_LOGIN_OK = 1;
	private static final int MSG_LOGIN_FAILED = 2;

	private EditText mName;
	private EditText mPassword;
	private Button mLoginBtn;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mLoginBtn.setEnabled(true);
			if (msg.what == MSG_LOGIN_OK) {
				// 通知桌面小部件已登录
				sendBroadcast(new Intent(springwidgetprovider.LOGIN_ACTION));
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(Login.this, getString(msg.arg1), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mName = (EditText) findViewById(R.id.login_name);
		mPassword = (EditText) findViewById(R.id.login_password);
		mLoginBtn = (Button) findViewById(R.id.login_button);
		mLoginBtn.setOnClickListener(this);
		// 升级检查下载的登录图片
		String picture = PreferenceManager.getDefaultSharedPreferences(this).getString(Spring.LOGIN_PICTURE_KEY, null);
		if (picture != null)
			((ImageView) findViewById(R.id.login_picture)).setImageBitmap(BitmapFactory.decodeFile(
					Environment.getExternalStorageDirectory() + ClientUpgrade.LOGIN_PICTURE_PATH + picture));
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setButtonTheme(R.id.login_button);
	}

	@Override
	public void onClick(View v) {
		final String name = mName.getText().toString().trim();
		final String password = mPassword.getText().toString();
		if (name.length() == 0 || password.length() == 0) {
			Toast.makeText(this, getString(R.string.login_input_null), Toast.LENGTH_SHORT).show();
			return;
		}
		mLoginBtn.setEnabled(false);
		new Thread() {
			public void run() {
				Message msg = mHandler.obtainMessage(MSG_LOGIN_FAILED, R.string.exception, 0);
				try {
					Weibo weibo = WeiboConfig.GetWeiboInstance();
					String[] token = weibo.login(name, password);
					AccoutPersist.Accout accout = new AccoutPersist().new Accout();
					accout.id = weibo.mUserSpID;
					accout.name = weibo.mUserSpName;
					accout.accessKey = token[0];
					accout.accessSecret = token[1];
					// 新账号第一次登录时显示欢迎页
					boolean isNew = true;
					for (AccoutPersist.Accout user : WeiboConfig.getAccoutPersist().getAllUser(Login.this)) {
						if (user.id == accout.id)
							isNew = false;
					}
					WeiboConfig.getAccoutPersist().saveAccout(Login.this, accout);
					if (isNew)
						WeiboConfig.mIsTheFirstTime = true;
					msg.what = MSG_LOGIN_OK;
				} catch (WeiboException e) {
					if (FeatureFunction.getWeiboExceptionCode(e) == 40301)
						msg.arg1 = R.string.login_password_error;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}
}
