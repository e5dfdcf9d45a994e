/*
 * Holds static state shared across the app: the Weibo client, account persistence, data and image
 * loaders, the friendship map, settings, a network flag and a single-thread executor. Callers
 * reach each item through static getters. ResetInstance replaces only the Weibo client and
 * WeiBoData and leaves the rest in place. Two methods schedule and cancel the repeating broadcast
 * to AlarmReceiver that drives message push.
 */
package com.quavidor.spring;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import weibo4j.Weibo;

/**
 * @描述：微博的配置
 * 
 */
public class WeiboConfig {
	// 微博相关的变量以及其它
	private static Weibo mWeibo = new Weibo(); // 微博对象

	// 文件操作类
	private static AccoutPersist mAccoutPersist = new AccoutPersist();

	// 微博类型
	public static enum WEIBO_TYPE {
		/**
		 * Each value's number is what screens pass in intents, e.g. OTHER_WEIBO sends 3.
		 */
		FRIENDS(0), // 相应的微博类型分别是：0为朋友微博，1为自己的微博，2为收藏的微博，3为某个人的微博
		MY_WEIBO(1), MY_FAVORITE(2), OTHER_WEIBO(3), FILTER_WEIBO(4), GLANCE_OVER(5), TRENDS(6);

		int mValue;

		WEIBO_TYPE(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static final int WEIBO_CONTENT_FONTSIZE = 15; // 默认字体大小
	public static final int WEIBO_IMAGE_SIZE = 5; // 图片大小

	// 微博数据操作类
	private static WeiBoData mWeiboData = new WeiBoData();
	private static ImageLoader mImageLoader = new ImageLoader();

	// 程序设置数值结构
	static class SettingStructure {
		public boolean mAutoNotify; // 自动检查更新
		public boolean mNotifyByRingtone; // 使用铃声提示
		public boolean mNotifyByVibrate; // 使用震动提示
		public boolean mAutoExtendPic; // 自动显示缩略图
		public boolean mClearBuffer; // 退出时清除缓存图片
		public String[] mNotifyContentItem; // 通知内容
		public int mUploadPicQuality; // 上传图片质量
		public int mDownloadPicQuality; // 下载图片质量
		public int mWeiboFontSize; // 微博字体大小
		/**
		 * The only setting given a default here; the other fields start as false, null or 0.
		 */
		public int mVerifySpace = 3; // 验证码刷新时间间隔
	}

	private static SettingStructure mSettingValue = new SettingStructure(); // 当前配置
	public static Handler mHandler = null; // 全局调用的handler

	/**
	 * Starts false, so the app reports no network until setNetWorkState is first called.
	 */
	private static Boolean bNetWorkState = false; // 表示当前网络是否连接
	public static Boolean mIsTheFirstTime = false; // 表示是否是第一次登录

	private static FriendShips mFriendShips = new FriendShips(); // 关注的好友id列表

	/**
	 * One worker thread, so tasks submitted here run one at a time in the order they were
	 * submitted.
	 */
	public static ExecutorService exec = Executors.newFixedThreadPool(1);

	public static FriendShips getFriendShips() {
		return mFriendShips;
	}

	// 外部修改
	public static void setNetWorkState(boolean state) {
		bNetWorkState = state;
	}

	// 外部访问
	public static boolean getNetWorkState() {
		return bNetWorkState;
	}

	// 配置保存
	public static AccoutPersist getAccoutPersist() {
		return mAccoutPersist;
	}

	// 返回唯一的微博实例
	public static Weibo GetWeiboInstance() {
		return mWeibo;
	}

	/**
	 * Loaded screens that still hold the old client or data keep using them until they fetch again
	 * through the getters.
	 */
	public static void ResetInstance() {
		mWeibo = new Weibo();
		mWeiboData = new WeiBoData();
	}

	public static WeiBoData getWeiboData() {
		return mWeiboData;
	}

	public static ImageLoader getImageLoader() {
		return mImageLoader;
	}

	// 程序设置数值获取
	public static SettingStructure getSettingValue() {
		return mSettingValue;
	}

	/** 开启消息推送定时器任务 */
	public static void SettingNotifyAlarm(Context context, int interval) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Values outside 1 to 600 seconds fall back to 120, e.g. 0 or 900 becomes 120.
		if (interval <= 0 || interval > 600)
			interval = 120; // 默认时间
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		// Calendar is lenient, so a second past 59 rolls into later minutes, e.g. 10:00:50 plus
		// 120 gives 10:02:50.
		c.set(Calendar.SECOND, c.get(Calendar.SECOND) + interval);
		Intent inte = new Intent(context, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, inte, 0);
		// 设置重复间隔，interval以秒为单位
		am.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), interval * 1000, sender);
	}

	/** 取消消息推送定时器任务 */
	public static void CancelNotifyAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent inte = new Intent(context, AlarmReceiver.class);
		// The PendingIntent is built with the same target, request code 0 and flags as in
		// SettingNotifyAlarm, so it matches and cancels the alarm set there.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, inte, 0);
		am.cancel(sender);
	}
}
