package com.quavidor.spring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.quavidor.debug.DBLog;

import weibo4j.Count;
import weibo4j.WeiboException;

/**
 * 消息推送定时器：每次定时到达时向服务器查询未读数，交给 WeiboConfig.mHandler 显示提醒。
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		final Handler handler = WeiboConfig.mHandler;
		if (handler == null) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					Count count = WeiboConfig.GetWeiboInstance().getUnreadCount();
					handler.obtainMessage(HomeTab.SHOW_MSG_NOTIFY, count).sendToTarget();
				} catch (WeiboException e) {
					DBLog.e(TAG, e.getMessage());
				}
			}
		}.start();
	}
}
