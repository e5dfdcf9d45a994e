package com.quavidor.spring;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.quavidor.model.UserFriends;

/**
 * 主界面：首页、信息、资料、应用四个标签页；没有账号时先登录。
 */
public class Spring extends TabActivity {
	private static final int REQUEST_LOGIN = 1;

	// 新微博条数，由 HomeTab 的新微博提醒设置
	public static int mNewStatus = 0;

	// ClientUpgrade 下载的登录图片的文件名，Login 显示它
	public static final String LOGIN_PICTURE_KEY = "login_picture";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spring);
		// With no stored account the tabs are built only after a successful login.
		if (WeiboConfig.getAccoutPersist().getAllUser(this).size() == 0) {
			startActivityForResult(new Intent(this, Login.class), REQUEST_LOGIN);
		} else {
			initTabs();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOGIN) {
			// Any result but RESULT_OK, including backing out of Login, closes the main screen.
			if (resultCode == RESULT_OK)
				initTabs();
			else
				finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 有新微博时回到首页并刷新
		if (mNewStatus != 0) {
			// Reset before switching, so a later resume without new statuses stays on the current
			// tab.
			mNewStatus = 0;
			// Index 0 is the "home" tab only while initTabs adds it first.
			getTabHost().setCurrentTab(0);
			sendBroadcast(new Intent("android.spring.com.newstatus"));
		}
	}

	// 关闭时把好友分组数据库备份到 SD 卡，下次新装时 UserFriends 从那里恢复
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UserFriends.backupGroupDB();
	}

	// 登录当前账号并恢复其缓存，再在后台把服务上新关注的人加进关注列表
	static void signInActiveAccout(Context context) {
		// The Accout is filled in place by getActiveAccout.
		AccoutPersist.Accout accout = new AccoutPersist().new Accout();
		WeiboConfig.getAccoutPersist().getActiveAccout(context, accout);
		WeiboConfig.GetWeiboInstance().mUserSpID = accout.id;
		WeiboConfig.GetWeiboInstance().setToken(accout.accessKey, accout.accessSecret);
		WeiboConfig.getWeiboData().loadData(context);
		final UserFriends friends = WeiboConfig.getWeiboData().getUserFriends(context);
		// checkNewFriends runs on its own thread and is not awaited; the caller goes on at once.
		new Thread() {
			public void run() {
				friends.checkNewFriends();
			}
		}.start();
	}

	// 登录当前账号，恢复缓存，再建立标签页
	private void initTabs() {
		FeatureFunction.verifyNetworkNew(this);
		signInActiveAccout(this);

		TabHost tabHost = getTabHost();
		// The order fixes the tab indexes: home 0, info 1, data 2, app 3.
		addTab(tabHost, "home", R.string.homepage, HomeTab.class);
		addTab(tabHost, "info", R.string.tab_info, InfoTab.class);
		addTab(tabHost, "data", R.string.tab_data, DataTab.class);
		addTab(tabHost, "app", R.string.weibo_app, FilterTab.class);
		checkVersion();
	}

	// 检查新版本：下载新的登录图片；有新版本时询问是否下载并安装
	private void checkVersion() {
		final ClientUpgrade client = new ClientUpgrade();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		new Thread() {
			public void run() {
				// If the package info cannot be read, the check runs with an empty version string.
				String version = "";
				try {
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}
				// A false result ends the check: no picture download and no upgrade prompt.
				if (!client.initVersionCheck(version, preferences.getString(LOGIN_PICTURE_KEY, null)))
					return;
				// The stored name changes only after updateResource succeeds, so a failed download
				// keeps the old picture for Login.
				if (client.hasNewResource() && client.updateResource())
					preferences.edit().putString(LOGIN_PICTURE_KEY, client.getResourceName()).commit();
				// The dialog is built on the UI thread; the upgrade itself runs on a new thread.
				if (client.hasNewVersion())
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(Spring.this).setMessage(R.string.new_version)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											new Thread() {
												public void run() {
													client.upgradeApp(Spring.this);
												}
											}.start();
										}
									}).setNegativeButton(R.string.cancel, null).show();
						}
					});
			}
		}.start();
	}

	private void addTab(TabHost tabHost, String tag, int label, Class<?> cls) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label))
				.setContent(new Intent(this, cls)));
	}
}
