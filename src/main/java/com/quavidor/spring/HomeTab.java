package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.exception.ExceptionHandler;
import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.AdvancedTextView;
import com.quavidor.widget.WeiboContentProcesser;
import com.quavidor.widget.customToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import weibo4j.Count;
import weibo4j.Status;
import weibo4j.User;
import weibo4j.WeiboException;

public class HomeTab extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {

	private static final String TAG = "HomeTab";
	
	// 列表加载参数值
	public final static int LIST_LOAD_FIRST = 501;
	public final static int LIST_LOAD_REFRESH = LIST_LOAD_FIRST + 1;
	public final static int LIST_LOAD_MORE = LIST_LOAD_FIRST + 2;

	public final static int FOLLOW_TOPIC = 11111;

	// 微博类型
	private int mWeiboType;
	// 微博列表
	private List<WeiboInfo> mListArray;
	// 微博列表视图命名名称
	private ListView mListView;
	// 头部视图
	private LinearLayout mHeaderView;
	// 脚部视图
	private LinearLayout mFootView;
	// 标题栏名称视图
	private TextView mTitleView;
	// 刷新按钮
	private View mRefreshBtn;
	// 写微博按钮
	private View mWriteBlogButton;
	// 加入或者取消topic
	private Button mRegardTopic;
	// topic id
	private long mCurrentTopicId;
	// 进度提示框
	private customToast mProgressDialog;
	// 获取用户列表提示
	private customToast mFilterWarn;
	// 震动服务
	private Vibrator vibrator;
	// 列表数据适配器
	private HomeTabAdapter mAdapter;

	// 过滤按钮
	private Button mFilterBtn;
	// 是不是第一次运行判定标记
	private boolean mFirstRun = true;

	//选择的用户昵称数据
	private List<String> mSelectedName;
	
	//选择的用户ID数据
	private List<Long> mFilterUserId = new ArrayList<Long>();
	
	private long mUserId;

	// 微博列表“全部”标志
	public static String mReturnAll;
	// 当前列表删除项
	public static Long mDeleteId;
	// 删除项
	private Long longPressDelete;
	// 长按时list的项
	private int mLongPressPosition;
	// 是否删除标志
	public static boolean mIsDelete;
	// 评论页面里是否删除了微博标志
	public static boolean mIsDelete_incontent;
	// 评论页面被删除微博在本list中的位置
	public int mDeleteItem;
	// 当前用户名称
	public static String mMyName;
	
	// 提醒验证周期
	private int mVerifySpace = 0;

	//是否在favorite列表的标志
	private boolean mIsInFav = false;

	/**
	 * 定时检测微博信息
	 */
	private BroadcastReceiver mNotifyAlarmReceiver = null;

	private BroadcastReceiver mSwitchUserReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.spring.com.switchuser")){
				mHandler.sendEmptyMessage(SHOW_PROGRESSDIALOG);
				if (null != mListView)
					mListView.setVisibility(View.INVISIBLE);
				mWeiboType = WeiboConfig.WEIBO_TYPE.FRIENDS.getValue();
				if (null != mFilterBtn)
					mFilterBtn.setText(R.string.select_all);
				loadWeiboInfo(LIST_LOAD_FIRST, false);
			}else if(intent.getAction().equals("android.spring.com.newstatus")){
				mWeiboType = WeiboConfig.WEIBO_TYPE.FRIENDS.getValue();
				if (null != mFilterBtn)
					mFilterBtn.setText(R.string.select_all);
				mHandler.sendEmptyMessage(SHOW_REFRESHING_INDICATOR);
			}else if(intent.getAction().equals("android.spring.com.changetheme")){
				initTheme();
			}
		}
		
	};

	/**
	 * 进度提示视图消息
	 */
	public static final int SHOW_PROGRESSDIALOG = 11101;

	/**
	 * 关闭进度提示视图消息
	 */
	public static final int HIDE_PROGRESSDIALOG = 11102;

	/**
	 * 更新处理以后的“提醒”消息
	 */
	public static final int SHOW_MSG_NOTIFY = 11103;
	/**
	 * 未读消息ID
	 */
	public static final int UNREAD_ID = 11104;
	
	/**
	 * 消息错误提示
	 */
	public static final int NETWORK_ERROR = 11105;

	/**
	 * 显示微博列表刷新指示符
	 */
	public static final int SHOW_LOADINGMORE_INDICATOR = 11106;
	
	/**
	 * 隐去微博列表刷新指示符
	 */
	public static final int HIDE_LOADINGMORE_INDICATOR = 11107;
	
	/**
	 * 过滤时得到list的item
	 */
	public static final int MSG_GOT_FILTER_LISTITEM = 11108;
	
	/**
	 * 显示正在获取用户列表
	 */
	public static final int LOADING_USERLIST = 11109;
	
	/**
	 * 隐藏正在获取用户列表显示
	 */
	public static final int HIDE_LOADING_USER = 11110;

	/**
	 * 显示/隐去列表头部刷新指示符
	 */
	public static final int SHOW_REFRESHING_INDICATOR = 11112;
	public static final int HIDE_REFRESHING_INDICATOR = 11113;
	
	// 图片自动扩展
	public static final String AUTO_EXTEND_KEY = "auto_extend_image";
	// 字体大小
	public static final String FONT_SIZE = "font_size";
	// 上传图片质量
	public static final String UPLOAD_QUALITY_KEY = "upload_image_quality";
	// 下载图片质量
	public static final String DOWNLOAD_QUALITY_KEY = "download_image_quality";
	// 后台自动提醒
	public static final String AUTO_NOTIFY_KEY = "auto_notify";
	// 提醒出现铃声
	public static final String RINGTONE_NOTIFY_KEY = "ringtone_notify";
	// 提醒出现震动
	public static final String VIBRATE_NOTIFY_KEY = "vibrate_notify";
	// 提醒调用网络验证间隔
	public static final String VERIFY_SPACE_KEY = "verify_space";
	// 提醒哪些内容互斥条件
	public static final String NOTIFY_CONTENT_KEY = "notify_content";
	
	public static final int MSG_DOWN_THEME = 11115;

	/**
	 * 从网上得到了更新的消息
	 */
	public static final int MSG_NOTIFY_LIST = 11116;
	
	private void initTheme(){
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setTitleRefreshBtnTheme(R.id.hometab_refresh_btn);
		th.setMenuTheme(R.id.menu);
		th.setWidgetTheme(R.id.hometab_filter_btn, "btn_filter");
		th.setWidgetTheme(R.id.trend_addfocus_button, "selector_menu_item");
		th.setWidgetTheme(R.id.trend_join_button, "selector_menu_item");
		if(mWeiboType>0)
			th.setTitleBackBtnTheme(R.id.writeblog_btn);
		else
			th.setWidgetTheme(R.id.writeblog_btn, "title_write");
		
	}
	/**
	 * 用于关闭进度提示视图
	 */
	private void dismissProgressDialog() {
		View mRefreshbtn = (View)findViewById(R.id.hometab_refresh_btn);
		ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.hometab_refresh_progressbar);
		mRefreshbtn.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		Button mfilterbtn = (Button)findViewById(R.id.hometab_filter_btn);
		mfilterbtn.setEnabled(true);
		if (null != mListView)
			mListView.setVisibility(View.VISIBLE);
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * 主线程与调度线程之间传递消息
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case HomeTab.SHOW_PROGRESSDIALOG: {
				// 显示进度提示框
				if (null == mProgressDialog) {
					if (getParent() == null) {
						mProgressDialog = new customToast(HomeTab.this);
					} else {
						mProgressDialog = new customToast(getParent());
					}
				}
				mProgressDialog.setMessage(getString(R.string.loading_data));
				mProgressDialog.show();
				//刷新按钮消失，进度条出现
				View mRefreshbtn = (View)findViewById(R.id.hometab_refresh_btn);
				ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.hometab_refresh_progressbar);
				mRefreshbtn.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				// 过滤按钮不可点击状态
				Button mfilterbtn = (Button)findViewById(R.id.hometab_filter_btn);
				mfilterbtn.setEnabled(false);
			}
				break;
			case HomeTab.HIDE_PROGRESSDIALOG: {
				if (mFirstRun) {
					updateListView();
					mFirstRun = false;
				} else {
					filterListView();
				}
				// 关闭进度提示框
				dismissProgressDialog();
			}
				break;
			case HomeTab.SHOW_MSG_NOTIFY: {
				// 在状态栏中显示提醒
				Count userNotify = (Count) msg.obj;
				showNotify(userNotify);
			}
				break;
			case HomeTab.HIDE_REFRESHING_INDICATOR:{
				showRefreshIndicator(false);
				// 刷新列表
				filterListView();
			}
				break;
			case HomeTab.SHOW_REFRESHING_INDICATOR: {
				if(!mIsRefreshIndicatorShow){
					showRefreshIndicator(true);
					// 启动新线程加载微博数据
					loadWeiboInfo(LIST_LOAD_REFRESH, true);
				}
				break;
			}
			case HomeTab.NETWORK_ERROR: {
				dismissProgressDialog();
				Toast.makeText(HomeTab.this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
				break;

		case HomeTab.SHOW_LOADINGMORE_INDICATOR: {
			View layout = (LinearLayout) msg.obj;
			ProgressBar pb = (ProgressBar)layout.findViewById(R.id.hometab_addmore_progressbar);
			pb.setVisibility(View.VISIBLE);
			TextView text = (TextView)layout.findViewById(R.id.hometab_footer_text);
			text.setText(R.string.list_loading);
			// 启动新线程加载微博数据
			loadWeiboInfo(LIST_LOAD_MORE, false);
		}
			break;
		case HomeTab.HIDE_LOADINGMORE_INDICATOR :{
			if (mFootView != null) {
				ProgressBar pb = (ProgressBar)mFootView.findViewById(R.id.hometab_addmore_progressbar);
				pb.setVisibility(View.GONE);
				TextView text = (TextView)mFootView.findViewById(R.id.hometab_footer_text);
				text.setText(R.string.add_more);
			}
			if(mAdapter!=null)
				mAdapter.notifyDataSetChanged();
		}
			break;
		case HomeTab.MSG_GOT_FILTER_LISTITEM:{
			mSelectedName = (List<String>)msg.obj;
			mWeiboType = WeiboConfig.WEIBO_TYPE.FILTER_WEIBO.getValue();
			if (mFilterBtn != null) {
				if(mSelectedName!=null&&mSelectedName.size()!=0)
				mFilterBtn.setText(mSelectedName.get(0));
			}
			genUserIdList();
			loadWeiboInfo(LIST_LOAD_FIRST, false);
			// 显示进度提示框
			handleMessage(obtainMessage(HomeTab.SHOW_PROGRESSDIALOG));
		}
			break;
		case HomeTab.LOADING_USERLIST:{
			if(mFilterWarn==null)
				mFilterWarn = new customToast(HomeTab.this);
			mFilterWarn.setMessage(getString(R.string.loading_userlist));
			mFilterWarn.show();
		}
			break;
		case HomeTab.HIDE_LOADING_USER:{
			if(mFilterWarn!=null){
				mFilterWarn.dismiss();
				mFilterWarn = null;
			}
		}
			break;
		case HomeTab.FOLLOW_TOPIC:{
			switch (msg.arg1) {
			case 1:
				Toast.makeText(HomeTab.this, getString(R.string.add_trend_success), Toast.LENGTH_LONG).show();
				if(mRegardTopic.getText().equals(getString(R.string.cancel_follow)))
					mRegardTopic.setText(R.string.trend_add_focus);
				else
					mRegardTopic.setText(R.string.cancel_follow);
				break;
			case 2:
				Toast.makeText(HomeTab.this, getString(R.string.add_trend_failed), Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(HomeTab.this, getString(R.string.have_follow_trend), Toast.LENGTH_LONG).show();
				mRegardTopic.setText(R.string.cancel_follow);
				break;
			}
			handleMessage(obtainMessage(HomeTab.MSG_NOTIFY_LIST));
		}
			break;
		case HomeTab.MSG_DOWN_THEME:{
			createDownloadThemeDialog();
		}
			break;
		case HomeTab.MSG_NOTIFY_LIST:{
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			createDownloadThemeDialog();
		}
			break;
	}
}
	};
	
	boolean mIsRefreshIndicatorShow = false;
	private void showRefreshIndicator(boolean isShow){
		mIsRefreshIndicatorShow = isShow;
		if(mHeaderView!=null){
			ProgressBar mProgressBar = (ProgressBar)mHeaderView.findViewById(R.id.refresh_progressbar);
			TextView mTextView = (TextView)mHeaderView.findViewById(R.id.refresh_text);
			View mRefreshbtn = (View)findViewById(R.id.hometab_refresh_btn);
			ProgressBar mProgressBar2 = (ProgressBar) findViewById(R.id.hometab_refresh_progressbar);
			if(isShow){
				mProgressBar.setVisibility(View.VISIBLE);
				mTextView.setText(R.string.loading_data);
				mRefreshbtn.setVisibility(View.GONE);
				mProgressBar2.setVisibility(View.VISIBLE);
			}else{
				mProgressBar.setVisibility(View.GONE);
				mTextView.setText(R.string.refresh);
				mRefreshbtn.setVisibility(View.VISIBLE);
				mProgressBar2.setVisibility(View.GONE);
			}
			Button mfilterbtn = (Button)findViewById(R.id.hometab_filter_btn);
			mfilterbtn.setEnabled(!isShow);
		}
	
	}

	/**
	 * 加载各类微博列表
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置窗口体背景
		getWindow().setBackgroundDrawableResource(R.color.home_listview_bg);
		// 加载资源
		setContentView(R.layout.home_tab);
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// 初始化参数
		mIsInFav = false;
		mIsDelete = false;
		mIsDelete_incontent = false;
		mDeleteItem = -1;
		mLongPressPosition = -1;
		mWeiboType = getIntent().getIntExtra("weiboType",
				WeiboConfig.WEIBO_TYPE.FRIENDS.getValue());
		
		mReturnAll = getString(R.string.all);
		mSelectedName = new ArrayList<String>();

		mUserId = getIntent().getLongExtra("user_id", -1);
		//取得topic id
		mCurrentTopicId = getIntent().getLongExtra("trend_id", 0);
		// 初始化组件
		initComponent();
		// 注册快捷菜单
		registerForContextMenu(mListView);
		// 显示进度提示框
		mHandler.sendEmptyMessage(HomeTab.SHOW_PROGRESSDIALOG);
		// 启动新的线程加载微博经典列表数据
		loadWeiboInfo(LIST_LOAD_FIRST, false);
		
		WeiboConfig.mHandler = mHandler;
		
		registerNotifyAlarmReceiverListener();

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("android.spring.com.switchuser");
		intentFilter.addAction("android.spring.com.newstatus");
		intentFilter.addAction("android.spring.com.changetheme");
		registerReceiver(mSwitchUserReceiver, intentFilter);
		
		if(WeiboConfig.mIsTheFirstTime)
		{
			Intent intent = new Intent(this, UpdateDialog.class);
			startActivity(intent);
			
			WeiboConfig.mIsTheFirstTime = false;
		}
		else
		{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				boolean mIsThemeChecked = preferences.getBoolean("checked_theme", false);
				if(!mIsThemeChecked){
					WeiboConfig.mHandler.sendEmptyMessage(MSG_DOWN_THEME);
					PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("checked_theme", true).commit();
				}
		}

		initTheme();	// initial theme
		
		Thread.currentThread().setUncaughtExceptionHandler(
				new ExceptionHandler(this));
	}

	/**
	 * 返回微博隐主线程消息句柄
	 * 
	 * @return Handler 微博主线程消息句柄
	 */
	public Handler getHandler() {
		return this.mHandler;
	}

	/**
	 * 状态栏提醒
	 * 
	 * @param userCount
	 *            未读消息条数
	 */
	private void showNotify(Count userCount) {
		NotificationManager mNotificationManager = null;
		Intent notificationIntent = null;

		mNotificationManager = (NotificationManager) HomeTab.this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		WeiboConfig.SettingStructure settingStructure = WeiboConfig
				.getSettingValue();
		settingStructure.mUploadPicQuality = 1;
		settingStructure.mDownloadPicQuality = 1;

		String[] contentItem = settingStructure.mNotifyContentItem;

		// 显示消息
		if (null != contentItem && settingStructure.mAutoNotify) {
			for (int i = 0; i < contentItem.length; ++i) {
				int tempCount = 0;
				String messageItem = contentItem[i];
				
				if (messageItem.equals("0") && userCount.getStatus()!=0) {
					//new statuses
					notificationIntent = new Intent(this, Spring.class);
					
					Spring.mNewStatus = userCount.getStatus();
					
					CharSequence contentTitle = getString(R.string.notify_new_weibo);
					sendNotify(contentTitle.toString(), mNotificationManager, notificationIntent, 0);
				} else if (messageItem.equals("1") && userCount.getDm()!=0) {
					// Direct Message
					notificationIntent = new Intent(this, InfoTab.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.putExtra("LoadingPage", 1);
					notificationIntent.putExtra("LoadRefresh", true);
					notificationIntent.putExtra("CLEAR_DATA", true);
					CharSequence contentTitle = new StringBuilder(String.valueOf(
							String.valueOf(userCount.getDm())))
							.append(getString(R.string.notify_new_dm))
							.toString();
					sendNotify(contentTitle.toString(), mNotificationManager, notificationIntent, 1);
					tempCount = 3;
				} else if (messageItem.equals("2") && userCount.getComments()!=0) {
					// Comment
					notificationIntent = new Intent(this, InfoTab.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.putExtra("LoadRefresh", true);
					notificationIntent.putExtra("LoadingPage", 2);
					notificationIntent.putExtra("CLEAR_DATA", true);
					CharSequence contentTitle = new StringBuilder(String.valueOf(
							userCount.getComments()))
							.append(getString(R.string.notify_new_comments))
							.toString();
					sendNotify(contentTitle.toString(), mNotificationManager, notificationIntent, 2);
					tempCount = 1;
				} else if (messageItem.equals("3") && userCount.getMentions()!=0) {
					// mentions
					notificationIntent = new Intent(this, InfoTab.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.putExtra("LoadRefresh", true);
					notificationIntent.putExtra("LoadingPage", 0);
					notificationIntent.putExtra("CLEAR_DATA", true);
					CharSequence contentTitle = new StringBuilder(String.valueOf(
							String.valueOf(userCount.getMentions())))
							.append(getString(R.string.notify_new_mentions))
							.toString();
					sendNotify(contentTitle.toString(), mNotificationManager, notificationIntent, 3);
					tempCount = 2;
				} else if (messageItem.equals("4") && userCount.getFollowers()!=0) {
					 // followers
					notificationIntent = new Intent(this, FansUser.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.putExtra("isRefresh", true);
					notificationIntent.putExtra("CLEAR_DATA", true);
					long mMyId = WeiboConfig.getWeiboData()
									.getCurrentUserInfo(this, DataTab.LOAD_INFO)
									.getId();
							notificationIntent.putExtra("user_id", mMyId);
					notificationIntent.putExtra("user_type", "user_fans");// 处理fansuser页面是哪种方式进入的关键字段
					CharSequence contentTitle = new StringBuilder(String.valueOf(
							String.valueOf(userCount.getFollowers())))
							.append(getString(R.string.notify_new_followers))
							.toString();
					sendNotify(contentTitle.toString(), mNotificationManager, notificationIntent, 4);
					tempCount = 4;
				}

				if (tempCount > 0) {
					final int type = tempCount;
					new Thread() {
						public void run() {
							WeiboConfig.GetWeiboInstance()
									.resetCount(type);
						}
					}.start();
				}

			}
		}
	}

	private void sendNotify(String contentTitle, NotificationManager mNotificationManager, Intent notificationIntent, int mId){
		int icon = R.drawable.weibo_ic_atme;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, contentTitle, when);
		notification.icon = R.drawable.icon_notify;
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		if (WeiboConfig.getSettingValue().mNotifyByRingtone)
			notification.defaults |= Notification.DEFAULT_SOUND;
		if (WeiboConfig.getSettingValue().mNotifyByVibrate)
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		Context context = getApplicationContext();
		CharSequence contentText = contentTitle;
		contentTitle = getString(R.string.notify_new_title);
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				mId, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context,
				contentTitle, contentText,
				contentIntent);

		mNotificationManager.notify(UNREAD_ID + mId, notification); 
	}
	/**
	 * 初始化列表组件及组件监听
	 */
	private void initComponent() {
		// 定义微博列表及其监听
		mListView = (ListView) findViewById(R.id.home_listview);
		mListView.setDivider(getResources().getDrawable(R.drawable.sperate_line));
		mListView.setBackgroundColor(getResources().getColor(R.color.home_listview_bg));
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mTitleView = (TextView) findViewById(R.id.current_username);
		// 定义过滤按键，并为其添加监听
		mFilterBtn = (Button) findViewById(R.id.hometab_filter_btn);
		mFilterBtn.setOnClickListener(this);
		// 定义刷新按键，并为其添加监听
		mRefreshBtn = (View) findViewById(R.id.hometab_refresh_btn);
		mRefreshBtn.setOnClickListener(this);
		// 定义撰写微博按键，并为其添加监听
		mWriteBlogButton = (View) findViewById(R.id.writeblog_btn);
		mWriteBlogButton.setOnClickListener(this);
		mRegardTopic = (Button) findViewById(R.id.trend_addfocus_button);
		if(mCurrentTopicId != 0 )
			mRegardTopic.setText(R.string.cancel_follow);
		mRegardTopic.setOnClickListener(this);
		findViewById(R.id.title_layout).setOnClickListener(this);
		findViewById(R.id.trend_join_button).setOnClickListener(this);
		// 判断应该加载那一类型微博
		switch (mWeiboType) {
		case 0: // 全部微博
			mFilterBtn.setText(R.string.select_all);
			mTitleView.setVisibility(View.INVISIBLE);
			break;
		case 1: // 我的微博
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(getString(R.string.my_weibo));
			mFilterBtn.setVisibility(View.INVISIBLE);
			break;
		case 2: // 我的收藏
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(getString(R.string.my_favorite));
			mFilterBtn.setVisibility(View.INVISIBLE);
			break;
		case 3: // 用户微博
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(getString(R.string.weibo));
			mFilterBtn.setVisibility(View.INVISIBLE);
			break;
		case 5:	// 一览无遗
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(getString(R.string.square_glance_over));
			mFilterBtn.setVisibility(View.INVISIBLE);
			break;
		case 6:	// 话题列表
			mTitleView.setVisibility(View.VISIBLE);
			findViewById(R.id.menu).setVisibility(View.VISIBLE); //设置menu 可见 
			mTitleView.setText(WeiboConfig.getWeiboData().mTrendString);
			mFilterBtn.setVisibility(View.INVISIBLE);
			break;
		}
		if (mWeiboType > 0)	// 非好友列表时此按钮为返回
			((Button) mWriteBlogButton).setText(R.string.back);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.title_layout:	//回到列表顶部
			if(mListView.getChildCount()>0)
			{
				mListView.setSelection(0);
				mListView.invalidate();
			}
			break;
		// 刷新
		case R.id.hometab_refresh_btn:
			if (mWeiboType != WeiboConfig.WEIBO_TYPE.OTHER_WEIBO.getValue()
					&& mWeiboType != WeiboConfig.WEIBO_TYPE.MY_FAVORITE.getValue()
					&& mWeiboType != WeiboConfig.WEIBO_TYPE.MY_WEIBO.getValue()
					&& mWeiboType != WeiboConfig.WEIBO_TYPE.FRIENDS.getValue()
					&& mWeiboType != WeiboConfig.WEIBO_TYPE.FILTER_WEIBO.getValue()
					&& mWeiboType != WeiboConfig.WEIBO_TYPE.GLANCE_OVER.getValue()
					&& mWeiboType != WeiboConfig.WEIBO_TYPE.TRENDS.getValue())	//话题页面
				break;
			mHandler.sendEmptyMessage(HomeTab.SHOW_REFRESHING_INDICATOR);
			break;
		// 滤选
		case R.id.hometab_filter_btn:
			filterUser();
			break;
		// 写微博
		case R.id.writeblog_btn:
			if (mWeiboType == WeiboConfig.WEIBO_TYPE.OTHER_WEIBO.getValue()
					|| mWeiboType == WeiboConfig.WEIBO_TYPE.MY_FAVORITE.getValue()
					|| mWeiboType == WeiboConfig.WEIBO_TYPE.MY_WEIBO.getValue()
					|| mWeiboType == WeiboConfig.WEIBO_TYPE.GLANCE_OVER.getValue()
					|| mWeiboType == WeiboConfig.WEIBO_TYPE.TRENDS.getValue())	{
				finish();
				break;
			}
			if (mWeiboType == WeiboConfig.WEIBO_TYPE.FRIENDS.getValue()
					|| mWeiboType == WeiboConfig.WEIBO_TYPE.FILTER_WEIBO.getValue())
			{
				intent = new Intent(HomeTab.this, WriteBlog.class);
				startActivity(intent);
				break;
			}
			break;
		// 关注话题
		case R.id.trend_addfocus_button:	//添加或取消关注话题
			new Thread(){
				public void run(){
					Message msg = new Message();
					msg.what = HomeTab.FOLLOW_TOPIC;
					try {
						if(mRegardTopic!=null){
							if (mRegardTopic.getText().equals(getString(R.string.cancel_follow))) {
								if(mCurrentTopicId == 0)
									return;
								WeiboConfig.GetWeiboInstance().DestoryFocusTrend(mCurrentTopicId);
							}else{
								mCurrentTopicId = WeiboConfig.GetWeiboInstance().addFocusTrend(WeiboConfig.getWeiboData().mTrendString);
							}
						}
						msg.arg1 = 1;
					} catch (WeiboException e) {
						msg.arg1 = 2;
						e.printStackTrace();
						if(e.getMessage().indexOf("40028") != -1)	//该话题已关注
							msg.arg1 = 3;
					}
					if(mHandler!=null)
						mHandler.sendMessage(msg);
				};
			}.start();
			break;
		// 参与话题
		case R.id.trend_join_button:
			Intent trendIntent = new Intent(this,WriteBlog.class);
			trendIntent.putExtra("weibo_content", "#"+WeiboConfig.getWeiboData().mTrendString+"#");
			startActivity(trendIntent);
			break;
		}
	}

	/**
	 * 筛选特定的用户
	 */
	private void filterUser() {
		SelectUserDialog.createSelectFriendsDialog(this, true,
				new FilterDialog.OnMultiItemSelectListener() {

					@Override
					public void onItemsSelected(
							FilterDialog sender,
							AlertDialog currentDialog,
							boolean[] selectState) {
						
						if(sender.getData() == null || sender.getData().size() == 0) 
							return;
						
						List<String> selectedNames = new ArrayList<String>();
						
						int dataSize = sender.getData().size();
						if (dataSize != selectState.length)
							Log.e("HomeTab :onItemsSelected()",
									"Error: data size not the same with state size!");
						for (int i = 0; i < selectState.length; i++) {
							if (selectState[i] && i < dataSize)
								selectedNames.add(sender.getData().get(i));
						}
						if (selectedNames.size() > 0) {
							mSelectedName = selectedNames;
							if(mSelectedName == null || mSelectedName.size() == 0)
								return;

							mWeiboType = WeiboConfig.WEIBO_TYPE.FILTER_WEIBO.getValue();

							if (mFilterBtn != null) {
								if(mSelectedName!=null&&mSelectedName.size()!=0){
									mTitleView.setVisibility(View.VISIBLE);
									mFilterBtn.setVisibility(View.VISIBLE);
								}
							}
							
							if(mSelectedName.size()-1==WeiboConfig.getWeiboData()
									.getUserFriends(HomeTab.this).getFriendsCount()){
								mWeiboType = WeiboConfig.WEIBO_TYPE.FRIENDS.getValue();
								mFilterBtn.setText(getString(R.string.select_all));
							}
							else if(1==mSelectedName.size()){
								mFilterBtn.setText(mSelectedName.get(0));
								genUserIdList();
							}
							else
							{
								String groupName = null;
								//判断当前选中的用户是全部属于一组的吗？
								if(sender.getListHeaderViews()!=null)
								{
									Set<View> key = sender.getListHeaderViews().keySet();
									Iterator it = key.iterator();
									while (it.hasNext()) {
										View view = (View) it.next();
										CheckBox check = (CheckBox) view.findViewById(R.id.CheckBoxItem);
										TextView nameView = (TextView)view.findViewById(R.id.TextViewItem);
										if(check.isChecked())//如果分组被选中
										{
											String str = nameView.getHint().toString();
											if(groupName==null)
												groupName = str;
											else
											{
												groupName = getString(R.string.temp_group);
												break;
											}
										}
									}
								}
								if(groupName == null)
								{
									groupName = getString(R.string.temp_group);
								}else if(!groupName.equals(getString(R.string.temp_group))){
									List<String> temp = new ArrayList<String>();
									if(mSelectedName.size()==WeiboConfig.getWeiboData()
											.getUserFriends(getApplicationContext()).getFriendsCountInGroup(groupName))
									{
										for(User user:WeiboConfig.getWeiboData()
												.getUserFriends(getApplicationContext()).getFriendsInGroup(groupName))
										{
											temp.add(user.getName());
										}
										for(String tempName:mSelectedName)
										{
											if(!temp.contains(tempName))
											{
												groupName = getString(R.string.temp_group);
												break;
											}
										}
									}
									else
									{
										groupName = getString(R.string.temp_group);
									}
										
								}
								mFilterBtn.setText(groupName);
								genUserIdList();
							}
							mHandler.sendEmptyMessage(HomeTab.SHOW_PROGRESSDIALOG);
							loadWeiboInfo(LIST_LOAD_FIRST, false);
						}

					}

					@Override
					public void onItemClick(FilterDialog sender,
							AlertDialog currentdialog, int which,
							boolean isChecked) {
						//Do nothing
					}

				});

	}

	/**
	 * 从当前列表删除一项
	 * 
	 * @param weiboId存在列表里面的微博id
	 * @param list列表
	 */
	public void deleteFromList(Long weiboId, List<WeiboInfo> list) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).mId == weiboId.longValue()) {
				list.remove(i);
				break;
			}
		}
	}

	/**
	 * 对微博列表作删除筛选
	 */
	public void updateListView() {
		if (null == mListArray || mListArray.size() == 0)
			return;
		if (mIsDelete) {
			deleteFromList(mDeleteId, mListArray);
			mIsDelete = false;
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = new HomeTabAdapter(this, mListArray, mListView);
		if ((WeiboConfig.WEIBO_TYPE.GLANCE_OVER.getValue() != mWeiboType)	//一览无遗的底部为空
				&& (WeiboConfig.WEIBO_TYPE.TRENDS.getValue() != mWeiboType)	//话题列表的底部为空
				&& mListView.getFooterViewsCount() == 0) {
			mFootView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.hometab_listview_footer, null);
			
			ProgressBar pb = (ProgressBar)mFootView.findViewById(R.id.hometab_addmore_progressbar);
			pb.setVisibility(View.GONE);
			
			mListView.addFooterView(mFootView);
		}
		if (mListView.getHeaderViewsCount() == 0) {
			mHeaderView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.refreshing,
					null);
			ProgressBar pb = (ProgressBar)mHeaderView.findViewById(R.id.refresh_progressbar);
			pb.setVisibility(View.GONE);
			mListView.addHeaderView(mHeaderView);
		}
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 对微博列表做选项过滤
	 */
	private void filterListView() {
		if (mListView.getHeaderViewsCount() == 0) {	// 首次加载为空时列表还没有头部和脚部
			updateListView();
			return;
		}
		if (null == mListArray || mListArray.size() == 0)
			return;
		if (mIsDelete) {
			deleteFromList(mDeleteId, mListArray);
			mIsDelete = false;
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = new HomeTabAdapter(this, mListArray, mListView);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 从互联网讲载入指定类型的微博信息
	 * 
	 * @param parameter主函数向微博主线程指示的载入参数
	 */
	private void loadWeiboInfo(final int parameter,final boolean isShowRefreshIndicator) {
		new Thread() {
			public void run() {
				// 判断网络是否连通
				if (WeiboConfig.getNetWorkState() == true) {
					switch (mWeiboType) {
					case 0: // 获取全部微博
						WeiboConfig.getWeiboData().getFriendsTimeline(HomeTab.this,
								parameter);
						mListArray = WeiboConfig.getWeiboData().mFriendsList;
						break;
					case 1: // 获取用户自己的微博
						WeiboConfig.getWeiboData().getUserTimeline(HomeTab.this,
								parameter);
						mListArray = WeiboConfig.getWeiboData().mMyWeiBoStatus;
						break;
					case 2: // 获取用户的收藏微博
						WeiboConfig.getWeiboData()
								.getFavorites(HomeTab.this, parameter);
						mListArray = WeiboConfig.getWeiboData().mMyFavoriteStatus;
						break;
					case 3: // 获取指定用户id的微博
						mListArray = WeiboConfig
								.getWeiboData().getOtherUserTimelineById
									(HomeTab.this, parameter, mUserId);
						break;
					case 4: // 过滤特定用户微博
						mListArray = WeiboConfig
								.getWeiboData().getFilterUserTimeline
									(HomeTab.this, parameter, mFilterUserId);
						break;
					case 5: // 一览无遗
						mListArray = WeiboConfig.getWeiboData().getGlanceOver(HomeTab.this,
								parameter);
						break;
					case 6: // 获取话题列表
						mListArray = WeiboConfig.getWeiboData().getTrend(HomeTab.this, parameter);
					default:
						break;
					}
					// 通知主线程加载完成
					if (parameter == LIST_LOAD_MORE)
						mHandler.sendEmptyMessage(HomeTab.HIDE_LOADINGMORE_INDICATOR);
					else if(isShowRefreshIndicator)
						mHandler.sendEmptyMessage(HIDE_REFRESHING_INDICATOR);
					else
						mHandler.sendEmptyMessage(HomeTab.HIDE_PROGRESSDIALOG);
				} else {
					//在没有网络的情况下，若是好友列表页面首次加载且已有数据，就先不弹出错误提示
					if(mWeiboType == WeiboConfig.WEIBO_TYPE.FRIENDS.getValue()){
						if(parameter == LIST_LOAD_FIRST){
							mListArray = WeiboConfig.getWeiboData().mFriendsList;
							if (null != mListArray) {
								mHandler.sendEmptyMessage(HomeTab.HIDE_PROGRESSDIALOG);
								return;
							}
						}
					}
					
					if(isShowRefreshIndicator)
						mHandler.sendEmptyMessage(HIDE_REFRESHING_INDICATOR);
					mHandler.sendEmptyMessage(HomeTab.NETWORK_ERROR);
				}
			}
		}.start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// 进行长按菜单过滤
		if (info.position > mListArray.size())
			return;
		mLongPressPosition = info.position - mListView.getHeaderViewsCount();
		if (mLongPressPosition < 0) {
			mLongPressPosition = 0;
			return;
		}
		if (v.getId() == R.id.home_listview) {
			WeiboInfo weiboinfo = mListArray.get(mLongPressPosition);
			menu.setHeaderTitle(weiboinfo.mName);
			longPressDelete = weiboinfo.mId;
			String menuItems0 = getString(R.string.forward);
			String menuItems1 = getString(R.string.originalforward);
			String menuItems2 = getString(R.string.comment);
			String menuItems3 = getString(R.string.favorite);
			String menuItems4 = getString(R.string.viewinfo);
			String menuItems5 = getString(R.string.removefavorite);
			String menuItems6 = getString(R.string.delete_blog);
			int menuItemIndex0 = 0;
			int menuItemIndex1 = 1;
			int menuItemIndex2 = 2;
			int menuItemIndex3 = 3;
			int menuItemIndex4 = 4;
			int menuItemIndex5 = 5;
			menu.add(0, menuItemIndex0, menuItemIndex0, menuItems0);
			if (weiboinfo.mForwardContent != null) {
				menu.add(0, menuItemIndex1, menuItemIndex1, menuItems1);
				menu.add(0, menuItemIndex2, menuItemIndex2, menuItems2);
				if (mWeiboType == WeiboConfig.WEIBO_TYPE.MY_FAVORITE
								.getValue())
					menu.add(0, menuItemIndex3, menuItemIndex3, menuItems5);
				else
					menu.add(0, menuItemIndex3, menuItemIndex3, menuItems3);
				menu.add(0, menuItemIndex4, menuItemIndex4, menuItems4);
				if (mWeiboType == WeiboConfig.WEIBO_TYPE.MY_WEIBO.getValue())
					menu.add(0, menuItemIndex5, menuItemIndex5, menuItems6);
			} else {
				menu.add(0, menuItemIndex1, menuItemIndex1, menuItems2);
				if (mWeiboType == WeiboConfig.WEIBO_TYPE.MY_FAVORITE
						.getValue())
					menu.add(0, menuItemIndex2, menuItemIndex2, menuItems5);
				else
					menu.add(0, menuItemIndex2, menuItemIndex2, menuItems3);
				menu.add(0, menuItemIndex3, menuItemIndex3, menuItems4);
				if (mWeiboType == WeiboConfig.WEIBO_TYPE.MY_WEIBO.getValue())
					menu.add(0, menuItemIndex4, menuItemIndex4, menuItems6);
			}
		}
	}

	public void CheckFavoritesList(Long weiboId) {
		try {
			List<Status> list = WeiboConfig
					.GetWeiboInstance().getFavorites();
			Iterator<Status> it = list.iterator();
			while (it.hasNext()) {
				Status status = it.next();
				if (status.getId() == weiboId.longValue()) {
					mIsInFav = true;
				}
			}
		} catch (WeiboException e) {
			e.printStackTrace();
		}
	}

	// 对长按菜单添加监听
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int longClickItemIndex = info.position
				- mListView.getHeaderViewsCount();
		final WeiboInfo weiboinfo = mListArray.get(longClickItemIndex);

		int menuItemIndex = item.getItemId();
		Intent intent = null;
		Bundle bundle = null;

		if (weiboinfo.mForwardContent != null) {
			switch (menuItemIndex) {
			case 0: // "转发微博"
				bundle = new Bundle();
				bundle.putLong("weiboId", weiboinfo.mId);
				bundle.putString("weiboContent", weiboinfo.mContent);
				bundle.putString("ownername", weiboinfo.mName);
				intent = new Intent(this, RepostBlog.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 1: // "我也转一个"
				bundle = new Bundle();
				bundle.putLong("weiboId", weiboinfo.mOriginalBlogId);
				bundle.putString("weiboContent", weiboinfo.mContent);
				bundle.putString("ownername", weiboinfo.mName);
				bundle.putBoolean("isoriginal", true);
				intent = new Intent(this, RepostBlog.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 2: // "评论"
				bundle = new Bundle();
				bundle.putLong("weiboId", weiboinfo.mId);
				intent = new Intent(this, CommentBlog.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 3: // "添加到收藏"
				favoriteInBackground(weiboinfo);

				break;
			case 4: // "阅览该用户"
				bundle = new Bundle();
				bundle.putLong("userId", weiboinfo.mUserId);
				intent = new Intent(this, UserInfo.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 5: // "删除微博"
				if (mWeiboType == WeiboConfig.WEIBO_TYPE.MY_WEIBO.getValue()) {
					mIsDelete = true;
					mDeleteId = weiboinfo.mId;
					showDialog(DIALOG_DELETE_ID);
				}
				break;
			default:
				break;
			}
		} else {
			switch (menuItemIndex) {
			case 0: // "转发微博"
				bundle = new Bundle();
				bundle.putLong("weiboId", weiboinfo.mId);
				bundle.putString("weiboContent", weiboinfo.mContent);
				bundle.putString("ownername", weiboinfo.mName);
				intent = new Intent(this, RepostBlog.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 1: // "评论"
				bundle = new Bundle();
				bundle.putLong("weiboId", weiboinfo.mId);
				intent = new Intent(this, CommentBlog.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 2: // "添加到收藏"
				favoriteInBackground(weiboinfo);
				break;
			case 3: // "阅览该用户"
				bundle = new Bundle();
				bundle.putLong("userId", weiboinfo.mUserId);
				intent = new Intent(this, UserInfo.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 4: // "删除微博"
				if (mWeiboType == WeiboConfig.WEIBO_TYPE.MY_WEIBO.getValue()) {
					mIsDelete = true;
					mDeleteId = weiboinfo.mId;
					showDialog(DIALOG_DELETE_ID);
				}
				break;
			default:
				break;
			}
		}
		return true;
	}

	// 收藏请求在线程里做，界面由 mHandler 更新
	private void favoriteInBackground(final WeiboInfo weiboinfo) {
		if (mWeiboType == WeiboConfig.WEIBO_TYPE.MY_FAVORITE
				.getValue()) {
			new Thread() {
				public void run() {
					try {
						WeiboConfig.GetWeiboInstance().destroyFavorite(
								weiboinfo.mId);
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(
										HomeTab.this,
										getString(R.string.delete_to_favorite_success),
										Toast.LENGTH_LONG).show();
								if (mLongPressPosition != -1) {
									mAdapter.mData.remove(mLongPressPosition);
									mLongPressPosition = -1;
								}

								if (mAdapter != null) {
									mAdapter.notifyDataSetChanged();
								}

								mIsInFav = false;
							}
						});
					} catch (WeiboException e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			new Thread() {
				public void run() {
					try {
						WeiboConfig.GetWeiboInstance().createFavorite(
								weiboinfo.mId);
						mHandler.post(new Runnable() {
							public void run() {
								mIsInFav = true;
								Toast.makeText(HomeTab.this, getString(R.string.add_to_favorite), Toast.LENGTH_LONG)
										.show();
							}
						});
					} catch (WeiboException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	// 删除微博确认对话框
	static final int DIALOG_DELETE_ID = 10;

	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_blog_remind)
				.setCancelable(false)
				.setPositiveButton(R.string.delete_blog_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(!WeiboConfig.getNetWorkState()){
									Toast.makeText(HomeTab.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
									return;
								}
								// 删除请求在线程里做，界面由 mHandler 更新
								new Thread() {
									public void run() {
										try {
											WeiboConfig.GetWeiboInstance()
													.destroyStatus(longPressDelete);
											mHandler.post(new Runnable() {
												public void run() {
													if (mAdapter != null) {
														if (mLongPressPosition >= 0)
															mAdapter.removeItem(mLongPressPosition);
														mAdapter.notifyDataSetChanged();
													}
													Toast.makeText(HomeTab.this,
															getString(R.string.delete_blog_success), Toast.LENGTH_LONG).show();
												}
											});
										} catch (WeiboException e) {
											e.printStackTrace();
											mHandler.post(new Runnable() {
												public void run() {
													Toast.makeText(HomeTab.this,
															getString(R.string.delete_blog_failed), Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								}.start();
							}
						})
				.setNegativeButton(R.string.delete_blog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mIsDelete = false;	// 取消删除，列表加载时不再移除此项
								dialog.cancel();
							}
						});
		return builder.create();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			mHandler.sendEmptyMessage(HomeTab.SHOW_REFRESHING_INDICATOR);
			return;
		} else if (position > 0 && position < mListArray.size() + 1) {
			mDeleteItem = position - 1;
			WeiBoData.mShowWeiboContent = mListArray.get(position - 1);
			Intent intent = new Intent(this, WeiboContent.class);
			startActivity(intent);
		} else if (position == mListArray.size() + 1 ) {
			if(WeiboConfig.getNetWorkState()){
				Message message = new Message();
				message.what = HomeTab.SHOW_LOADINGMORE_INDICATOR;
				message.obj = view;
				mHandler.sendMessage(message);
			}else{
				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
		}

	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mWeiboType == WeiboConfig.WEIBO_TYPE.FRIENDS
				.getValue()
				|| mWeiboType == WeiboConfig.WEIBO_TYPE.FILTER_WEIBO.getValue()) {

			menu.add(0, MENU_ID_MYWEIBO, 0,
					getString(R.string.my_weibo))
					.setIcon(R.drawable.weibo_menuic_person);
			menu.add(0, MENU_ID_ATME, 0, getString(R.string.info_title_atme))
					.setIcon(R.drawable.weibo_ic_atme);
			menu.add(0, MENU_ID_ACCOUNT, 0,
					getString(R.string.accouts)).setIcon(
					R.drawable.weibo_menuic_userid);
			menu.add(0, MENU_ID_SETTING, 0,
					getString(R.string.setting)).setIcon(
					R.drawable.weibo_menuic_set);
			menu.add(0, MENU_ID_EXIT, 0, getString(R.string.exit))
					.setIcon(R.drawable.weibo_menuic_exit);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_MYWEIBO: {
			Intent intent;
			intent = new Intent(this, HomeTab.class);
			intent.putExtra("weiboType",
					WeiboConfig.WEIBO_TYPE.MY_WEIBO.getValue());
			startActivity(intent);
		}
			return true;
		case MENU_ID_ATME: {
			Intent intent;
			intent = new Intent(this, InfoTab.class);
			intent.putExtra("LoadingPage", 0);
			// 设置在详细条目内不显示的TabBar
			intent.putExtra("HideTabBar", true);
			startActivity(intent);
		}
			return true;
		case MENU_ID_ACCOUNT: {
			Intent intent;
			intent = new Intent(this, AccountManage.class);
			startActivity(intent);
		}
			return true;
		case MENU_ID_SETTING: {
			Intent intent;
			intent = new Intent(this, SpringSetting.class);
			startActivity(intent);
		}
			return true;
		case MENU_ID_EXIT:
			createExitDialog();
			return true;
		}
		return false;
	}

	private void createExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(getResources().getString(R.string.confirm_exit))
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mIsDelete = false;
							}
						})
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * 我的微博页面
	 */
	public static final int MENU_ID_MYWEIBO = Menu.FIRST;

	/**
	 * @我的微博页面
	 */
	public static final int MENU_ID_ATME = Menu.FIRST + 1;
	/**
	 * 过滤微博页面
	 */
	public static final int MENU_ID_FILTER = Menu.FIRST + 2;
	/**
	 * 选择帐号页面
	 */
	public static final int MENU_ID_ACCOUNT = Menu.FIRST + 3;
	/**
	 * 设置页面
	 */
	public static final int MENU_ID_SETTING = Menu.FIRST + 4;
	/**
	 * 离开微博页面
	 */
	public static final int MENU_ID_EXIT = Menu.FIRST + 5;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 提醒定时器只由好友列表页面关闭；“我的微博”等列表页面退出时不取消
		if (getIntent().getIntExtra("weiboType", WeiboConfig.WEIBO_TYPE.FRIENDS.getValue())
				== WeiboConfig.WEIBO_TYPE.FRIENDS.getValue())
			WeiboConfig.CancelNotifyAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) HomeTab.this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(HomeTab.UNREAD_ID);
		mNotificationManager.cancel(HomeTab.NETWORK_ERROR);
		mNotificationManager.cancel(HomeTab.SHOW_LOADINGMORE_INDICATOR);
		mNotificationManager.cancel(HomeTab.HIDE_LOADINGMORE_INDICATOR);
		mNotificationManager.cancel(HomeTab.MSG_GOT_FILTER_LISTITEM);
		if (null != mNotifyAlarmReceiver) {
			this.unregisterReceiver(mNotifyAlarmReceiver);
			mNotifyAlarmReceiver = null;
		}
		if (null != mSwitchUserReceiver) {
			this.unregisterReceiver(mSwitchUserReceiver);
			mSwitchUserReceiver = null;
		}
	}

	@Override
	protected void onStop() {
		if(vibrator!=null)
			vibrator.cancel();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 设置更新
		readPreference();
		// 删除当前项
		if (mIsDelete_incontent) {
			if(mDeleteItem != -1){
				mAdapter.mData.remove(mDeleteItem);
				mIsDelete_incontent = false;
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		final WeiboConfig.SettingStructure mSetting = WeiboConfig
				.getSettingValue();
		if (mSetting.mAutoNotify) {
			// 启动验证
			if (mVerifySpace != mSetting.mVerifySpace) {
				WeiboConfig.SettingNotifyAlarm(this, mSetting.mVerifySpace);
				mVerifySpace = mSetting.mVerifySpace;
			}
		} else
			// 关闭验证
			WeiboConfig.CancelNotifyAlarm(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		dismissProgressDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 
	 * 注册提醒定时广播接收器
	 */
	public void registerNotifyAlarmReceiverListener() {
		if (mNotifyAlarmReceiver == null) {
			// 创建广播接收器
			mNotifyAlarmReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String flag = intent.getAction();
					if (flag.equals("com.android.homeTab.startAlarm"))
						WeiboConfig.SettingNotifyAlarm(HomeTab.this,
								WeiboConfig.getSettingValue().mVerifySpace);
					if (flag.equals("com.android.homeTab.stopAlarm"))
						WeiboConfig.CancelNotifyAlarm(HomeTab.this);
					readPreference();
				}
			};
		}
		IntentFilter alarmFilter = new IntentFilter();
		alarmFilter.addAction("com.android.homeTab.startAlarm");
		alarmFilter.addAction("com.android.homeTab.stopAlarm");
		alarmFilter.addAction("com.android.homeTab.updateSetting");
		this.registerReceiver(mNotifyAlarmReceiver, alarmFilter);
	}

	/**
	 * 读取用户设置参数
	 */
	private void readPreference() {
		// Read in user's setting
		final WeiboConfig.SettingStructure mSetting = WeiboConfig
				.getSettingValue();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// 图片自动扩展
		mSetting.mAutoExtendPic = preferences.getBoolean(AUTO_EXTEND_KEY,
				false);
		// 字体大小
		mSetting.mWeiboFontSize = preferences.getInt(FONT_SIZE, 15);
		// 上传图片质量
		mSetting.mUploadPicQuality = Integer.parseInt(preferences.getString(
				UPLOAD_QUALITY_KEY, "0"));
		// 下载图片质量
		mSetting.mDownloadPicQuality = Integer.parseInt(preferences.getString(
				DOWNLOAD_QUALITY_KEY, "1"));
		// 后台自动提醒
		mSetting.mAutoNotify = preferences.getBoolean(AUTO_NOTIFY_KEY, true);
		// 提醒出现铃声
		mSetting.mNotifyByRingtone = preferences.getBoolean(RINGTONE_NOTIFY_KEY,
				true);
		// 提醒出现震动
		mSetting.mNotifyByVibrate = preferences.getBoolean(VIBRATE_NOTIFY_KEY,
				true);
		// 提醒调用网络验证间隔
		mSetting.mVerifySpace = Integer.parseInt(preferences.getString(
				VERIFY_SPACE_KEY, "120"));
		mSetting.mNotifyContentItem = preferences.getString(NOTIFY_CONTENT_KEY,
				"1,2,3,4").split(",");
	}

	/**
	 * 得到选择的用户昵称列表
	 */
	private void genUserIdList() {
		if (mFilterUserId.size() != 0)
			mFilterUserId.clear();

		if (mSelectedName != null && mSelectedName.size() != 0) {
			for (int i = 0; i < mSelectedName.size(); ++i) {
				long tempUserId = getUserIdFromFilterList(mSelectedName.get(i));
				if(tempUserId!=0)
					mFilterUserId.add(tempUserId);
			}
		}

	}

	/**
	 * 根据特定的名字得到用户的ID
	 * 
	 * @param name
	 * @return userId
	 */
	private long getUserIdFromFilterList(String name) {
		long userId = 0;

		if (name == null) {
			userId = 0;
			return userId;
		} else if (name.equals(getResources().getString(R.string.me))) {
			Long id = WeiboConfig.getAccoutPersist()
					.getActiveUser(this.getApplicationContext());
			userId = id.longValue();
		} else {
			for (int i = 0; i < WeiboConfig.getWeiboData()
					.getUserFriends(this).getFriendsCount(); ++i) {
				User temp = WeiboConfig.getWeiboData()
						.getUserFriends(this).getAllFriends().get(i);
				if (temp.getName().equals(name))
					return temp.getId();
			}
		}

		return userId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (RESULT_OK == resultCode)
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void createDownloadThemeDialog(){
		if(!checkThemeInstalled()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.confirm_install_theme));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(HomeTab.this, ThemeSettingPage.class);
					intent.putExtra("download_auto", true);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					showCanceldownThemeDialog();
				}
			});
			builder.show();
		}
	}
	
	private boolean checkThemeInstalled(){
		Intent intent = new Intent("spring.intent.action.picktheme"); 
		List<String> items = new ArrayList<String>();
		
		PackageManager pm = getPackageManager();
		List<ResolveInfo> list= pm.queryIntentActivities(intent, 0); 
		
		if(list.size()==0)
			return false;
		for(int i=0;i<list.size();i++)
		{
			String appPackageName = list.get(i).activityInfo.packageName.toString(); 
			list.get(i).loadLabel(pm).toString();
			
			items.add(appPackageName);
		}
		
		if(!items.contains("com.quavidor.spring.theme.blue"))
			return false;
		
		
		return true;
	}
	
	protected void showCanceldownThemeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.cancel_install_theme));
		builder.setPositiveButton(getString(R.string.i_know), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public static class HomeTabAdapter extends BaseAdapter{
		private final LayoutInflater mInflater;
		 private List<WeiboInfo> mData;
		 final Context mContext;
		 HashMap<Integer, View> hashMap;
		 
		 public HomeTabAdapter(Context context, List<WeiboInfo> data, ListView listView) {
			 mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 mContext = context;
			 mData = data;
			 hashMap = new HashMap<Integer, View>();
		 }

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public WeiboInfo getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void removeItem(int position){
			if(position>=0&&position<mData.size())
				mData.remove(position);
		}
		
		@Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			 final WeiboInfo weiboInfo = mData.get(position);	
			 
			 convertView = hashMap.get(position);
			 ViewHolder viewHolder;
			 
			 if(convertView == null){
				 convertView = mInflater.inflate(R.layout.home_tab_listview, parent, false);
				
				 viewHolder = new ViewHolder();
				 viewHolder.mUserpicture = (ImageView) convertView.findViewById(R.id.userpicture);
		         viewHolder.mVipImage = (ImageView) convertView.findViewById(R.id.vip_image);
		         viewHolder.mUsername = (TextView) convertView.findViewById(R.id.username);
		         viewHolder.mReleasedtime = (TextView) convertView.findViewById(R.id.releasedtime);
		         viewHolder.mContent = (AdvancedTextView) convertView.findViewById(R.id.content);
		         viewHolder.mSmallpicture = (ImageView) convertView.findViewById(R.id.smallpicture);
		         viewHolder.mWeibo_forword = (TextView) convertView.findViewById(R.id.weibo_forword);
		         viewHolder.mSource = (TextView)convertView.findViewById(R.id.home_source);
		         viewHolder.mComment_counts = (TextView) convertView.findViewById(R.id.comment_counts);
		         viewHolder.mForward_counts = (TextView) convertView.findViewById(R.id.forward_counts);
		         
		         convertView.setTag(viewHolder); 
			 }else{
				 viewHolder = (ViewHolder)convertView.getTag();
			 }

	          // 获取微博用户头像图片地址
	          String image_url = weiboInfo.mUserProfile;
	          final ImageView image_view = viewHolder.mUserpicture;
	          Drawable mHeadIcon = ThemeHelper.getWidgetDrawable(mContext, "selector_tip_image");
	          if(mHeadIcon!=null)
	        	  image_view.setBackgroundDrawable(mHeadIcon);
	          image_view.setOnTouchListener(new HeadTouchListener(weiboInfo.mUser));
			  Bitmap hasCachedBitmap = null;
				// 加载头像
			  hasCachedBitmap = WeiboConfig.getImageLoader().getBitmap(mContext, image_view, image_url, 0, true);
			// 未缓存时显示默认头像
			  if(hasCachedBitmap == null)
				  image_view.setImageResource(R.drawable.touxiang_default);
					
		    
		      if (weiboInfo.mVerifiedUser==true) {
		           viewHolder.mVipImage.setVisibility(View.VISIBLE);
		      } else
		           viewHolder.mVipImage.setVisibility(View.INVISIBLE);
		      
		      TextView username = viewHolder.mUsername;
		      username.setTypeface(Typeface.create(
							mContext.getResources().getString(R.string.font_family), Typeface.NORMAL)); 

		      username.setText(weiboInfo.mName);
		      
		      TextView releasedTime = viewHolder.mReleasedtime;
		      releasedTime.setTypeface(Typeface.create(
						mContext.getResources().getString(R.string.font_family), Typeface.NORMAL)); 
		      releasedTime.setText(weiboInfo.mReleasedTime);
		      
		      final AdvancedTextView content = viewHolder.mContent;
		      content.setTextSize(WeiboConfig.getSettingValue().mWeiboFontSize);
		      content.setTypeface(Typeface.create(
						mContext.getResources().getString(R.string.font_family), Typeface.NORMAL)); 
		      content.setText(weiboInfo.mContent);
		      
		      final ImageView smallPicture = (ImageView) convertView.findViewById(R.id.smallpicture);
			//点击小图片的处理过程 扩展图片声明
			  if (weiboInfo.mImageThumbnailURL != null
				      && !"".equals(weiboInfo.mImageThumbnailURL)) {		
				      if (WeiboConfig.getSettingValue().mAutoExtendPic){
					      WeiboConfig.getImageLoader().getBitmap(mContext, content, weiboInfo.mImageThumbnailURL,0, false);
				      smallPicture.setVisibility(View.INVISIBLE);
		
				      content.setOnTouchListener(new View.OnTouchListener() {//内容添加点击事件
				    	  public boolean onTouch(View view, MotionEvent event) {
				    		  boolean result = false;
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									float x1 = event.getX(); // 获取触摸事件触摸位置的x坐标
									float y1 = event.getY(); // 获取触摸的y坐标
									if (x1 >= 0 && x1 >= view.getRight() - content.getImageWidth() && y1 >= 0 && y1 <= content.getImageHeight()) {
										result = true;
									}
									break;
								case MotionEvent.ACTION_MOVE:
									break;
								case MotionEvent.ACTION_UP:
									float x2 = event.getX(); // 获取触摸事件触摸位置的x坐标
									float y2 = event.getY(); // 获取触摸的y坐标
									if (x2 >= 0 && x2 >= view.getRight() - content.getImageWidth() && y2 >= 0 && y2 <= content.getImageHeight()) {
										String showImageUrl = weiboInfo.mImageURL;
									      if (WeiboConfig
												.getSettingValue().mDownloadPicQuality == 2)	//缩略图
									    	  showImageUrl = weiboInfo.mImageThumbnailURL;
									      else if (WeiboConfig
												.getSettingValue().mDownloadPicQuality == 0)	//大图
									    	  showImageUrl = weiboInfo.mImageBigURL;
									      
									    Intent intentShowImage = new Intent(mContext, PictureView.class);
						    			intentShowImage.putExtra("imageUrl", showImageUrl);	//图片链接
						    			intentShowImage.putExtra("imageName", weiboInfo.mId + String.valueOf(WeiboConfig.getSettingValue().mDownloadPicQuality));
						    			mContext.startActivity(intentShowImage);
						    			result = true;
									}
									break;
								default:
									break;
								}
								return result;
				    	  }
				      });
				      }
			  	} else
			  		smallPicture.setVisibility(View.INVISIBLE);
			  	
			  	content.requestLayout();
		      
		      TextView forwardContent = viewHolder.mWeibo_forword;
		      forwardContent.setTextSize(WeiboConfig.getSettingValue().mWeiboFontSize-1);	//本身的文本变小一号		      
		      Drawable mForwardBg = ThemeHelper.getWidgetDrawable(mContext, "weibo_content_forword_bg");
		      if(mForwardBg!=null)
		    	  forwardContent.setBackgroundDrawable(mForwardBg);
		      if (weiboInfo.mForwardContent!= null) {
		           forwardContent.setText(WeiboContentProcesser.getSpannedString(mContext,
		                weiboInfo.mForwardContent));
		           forwardContent.setTypeface(Typeface.create(
							mContext.getResources().getString(R.string.font_family), Typeface.NORMAL)); 
		           forwardContent.setVisibility(View.VISIBLE);
		      } else {
		           forwardContent.setVisibility(View.GONE);
		      }
		      
		      TextView source = viewHolder.mSource;
		        source.setTypeface(Typeface.create(
							mContext.getResources().getString(R.string.font_family), Typeface.NORMAL)); 
		        String from = mContext.getString(R.string.fromshowtext) + Html.fromHtml(weiboInfo.mSource);
		        source.setText(from);
		      
		      TextView comments = viewHolder.mComment_counts;
		      comments.setTypeface(Typeface.create(
						mContext.getResources().getString(R.string.font_family), Typeface.NORMAL)); 
		      
		      if (weiboInfo.mCommentNum != 0) {
		           comments.setText(String.valueOf(weiboInfo.mCommentNum));
		      } else {
		           comments.setText("0");
		      }
		      
		      TextView forwards = viewHolder.mForward_counts;
		      forwards.setTypeface(Typeface.create(
						mContext.getResources().getString(R.string.font_family), Typeface.NORMAL)); 
		      if (weiboInfo.mForwardNum != 0) {
		           forwards.setText(String.valueOf(weiboInfo.mForwardNum));
		      } else {
		           forwards.setText("0");
		      }
		      
		      return convertView;
		 }
	}
	
    static final class ViewHolder{
        public ImageView mUserpicture;
        public ImageView mVipImage;
        public TextView mUsername;
        public TextView mReleasedtime;
        public AdvancedTextView mContent;
        public ImageView mSmallpicture;
        public TextView mWeibo_forword;
        public TextView mSource;
        public TextView mComment_counts;// 评论数
        public TextView mForward_counts;// 转发数
        @Override
        public int hashCode() {
	   		return mComment_counts.hashCode()+mUsername.hashCode()
	   			+mReleasedtime.hashCode()+mContent.hashCode()
	   			+mSmallpicture.hashCode()+mWeibo_forword.hashCode()
	   			+mSource.hashCode()+mComment_counts.hashCode()+mForward_counts.hashCode();
        }
    }
}
