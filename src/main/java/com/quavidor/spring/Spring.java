package com.quavidor.spring;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * 主界面：首页、信息、资料、应用四个标签页；没有账号时先登录。
 */
public class Spring extends TabActivity {
	private static final int REQUEST_LOGIN = 1;

	// 新微博条数，由 HomeTab 的新微博提醒设置
	public static int mNewStatus = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spring);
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
			mNewStatus = 0;
			getTabHost().setCurrentTab(0);
			sendBroadcast(new Intent("android.spring.com.newstatus"));
		}
	}

	// 登录当前账号，恢复缓存，再建立标签页
	private void initTabs() {
		FeatureFunction.verifyNetworkNew(this);
		AccoutPersist.Accout accout = new AccoutPersist().new Accout();
		WeiboConfig.getAccoutPersist().getActiveAccout(this, accout);
		WeiboConfig.GetWeiboInstance().mUserSpID = accout.id;
		WeiboConfig.GetWeiboInstance().setToken(accout.accessKey, accout.accessSecret);
		WeiboConfig.getWeiboData().loadData(this);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "home", R.string.homepage, HomeTab.class);
		addTab(tabHost, "info", R.string.tab_info, InfoTab.class);
		addTab(tabHost, "data", R.string.tab_data, DataTab.class);
		addTab(tabHost, "app", R.string.weibo_app, FilterTab.class);
	}

	private void addTab(TabHost tabHost, String tag, int label, Class<?> cls) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label))
				.setContent(new Intent(this, cls)));
	}
}
