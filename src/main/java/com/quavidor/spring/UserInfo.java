/*
 * Shows one user's profile screen: it reads a user id or name from the launching intent, fetches
 * that user on a worker thread and fills the views once the result comes back. All view changes go
 * through mHandler, whose messages 11101 (start a load), 11102 (show the loaded data) and 11105
 * (network error) run on the main thread. The worker thread fills mUser, mIsMyInfo, mIsFocused and
 * mIsVIP and then signals back with 11102 or 11105. Clicks on the counters and bottom menu open
 * other screens, and the follow button toggles following on its own thread. A load should start
 * through message 11101 so that the progress dialog and the mIsShowProgressDialog guard stay
 * paired.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.model.UserFriends;
import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.customToast;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import weibo4j.User;
import weibo4j.WeiboException;

public class UserInfo extends Activity implements View.OnClickListener {
	private Button mBack;
	private ImageView mUserProfile;
	private ImageView imageVIP;
	private Button mbuttonHome;
	private Button mbuttonRefresh;
	private Button mbuttonAddta;
	private Button mbuttonPrivate;
	private Button mbuttonAddFocus;
	private TextView mFocusedText;

	private TextView mNameTV;
	private TextView mAddressTV;
	private TextView mRegardTV;
	private TextView mFenShiTV;
	private TextView mWeiboTV;

	private RelativeLayout mRegards;
	private RelativeLayout mFans;
	private RelativeLayout mMyWeibo;
	// 描述
	private TextView mDesTV;

	/**
	 * Stays null until a load succeeds, so the click handlers check it before reading ids or
	 * names.
	 */
	private User mUser = null;
	private long mUserId;
	private String mUserName;

	/**
	 * Set to true before loading, so the follow button keeps its layout look unless the friendship
	 * check reports that the user is not followed.
	 */
	private boolean mIsFocused;
	private boolean mIsMyInfo;
	private boolean mIsVIP;

	private customToast mProgressDialog; // 进度对话框
	/**
	 * Guards against overlapping loads: while it is true, another 11101 (for example from refresh)
	 * is ignored until 11102 or 11105 clears it.
	 */
	private boolean mIsShowProgressDialog = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.color.home_listview_bg);
		setContentView(R.layout.user_info);
		Bundle myBundle = getIntent().getExtras();
		// The extras must carry a nonzero userId or a userName; a nonzero id wins, e.g. userId
		// 12345 with userName "@bob" gives mUserName "12345".
		mUserId = myBundle.getLong("userId");
		mUserName = null;
		mUserName = myBundle.getString("userName");
		if (mUserId != 0) // 如果传入的是id
		{
			mUserName = String.valueOf(mUserId);
		}
		mIsFocused = true;
		InitComponent();
		mBack.setOnClickListener(this);
		mbuttonHome.setOnClickListener(this);
		mbuttonRefresh.setOnClickListener(this);
		mbuttonAddta.setOnClickListener(this);
		mbuttonPrivate.setOnClickListener(this);
		mbuttonAddFocus.setOnClickListener(this);
		// The first load is queued on the main thread rather than called directly, so it runs only
		// after onCreate, including initTheme, has returned.
		mHandler.sendEmptyMessage(11101); // 加载用户信息
		initTheme();
	}

	private void initTheme(){
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setMenuTheme(R.id.menu);
		th.setTitleBackBtnTheme(R.id.infoback);
		th.setWidgetTheme(R.id.addfocus,"btn_red");
		th.setWidgetTheme(R.id.homepage_button,"selector_menu_item");
		th.setWidgetTheme(R.id.refresh_button,"selector_menu_item");
		th.setWidgetTheme(R.id.addta_button,"selector_menu_item");
		th.setWidgetTheme(R.id.private_button,"selector_menu_item");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops the dialog so it does not outlive the paused screen; the next 11101 creates a
		// fresh one.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void InitComponent() {
		mUserProfile = (ImageView) findViewById(R.id.data_user_profile);
		imageVIP = (ImageView) findViewById(R.id.vip_image);
		mBack = (Button) findViewById(R.id.infoback);
		mDesTV = (TextView) findViewById(R.id.user_description);
		mNameTV = (TextView) findViewById(R.id.data_user_name);
		mAddressTV = (TextView) findViewById(R.id.data_user_address);
		mRegardTV = (TextView) findViewById(R.id.data_regards_str);
		mFenShiTV = (TextView) findViewById(R.id.data_fenshi_str);
		mWeiboTV = (TextView) findViewById(R.id.data_weibo_str);
		mbuttonHome = (Button) findViewById(R.id.homepage_button);
		mbuttonRefresh = (Button) findViewById(R.id.refresh_button);
		mbuttonAddta = (Button) findViewById(R.id.addta_button);
		mbuttonPrivate = (Button) findViewById(R.id.private_button);
		mFocusedText = (TextView) findViewById(R.id.focusedtext);
		mbuttonAddFocus = (Button) findViewById(R.id.addfocus);
		// 关注
		mRegards = (RelativeLayout) findViewById(R.id.data_regards);
		mRegards.setOnClickListener(this);
		// 粉丝
		mFans = (RelativeLayout) findViewById(R.id.data_fenshi);
		mFans.setOnClickListener(this);
		// 微博
		mMyWeibo = (RelativeLayout) findViewById(R.id.data_weibo);
		mMyWeibo.setOnClickListener(this);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11101: { // 加载用户信息
				if (!mIsShowProgressDialog) {
					mIsShowProgressDialog = true;
					if (mProgressDialog == null)
						mProgressDialog = new customToast(UserInfo.this);
					mProgressDialog.setMessage(getString(R.string.loading_data));
					mProgressDialog.show();
					// Starts the background fetch only after the dialog is showing; the dialog is
					// closed again by 11102 or 11105.
					loadUserInfo();
				}
			}
				break;
			case 11102: // 更新用户数据
				// Views are filled before the dialog is closed and the guard is cleared.
				UpdateUserData();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mIsShowProgressDialog = false;
				break;
			case 11105: // 网络错误
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mIsShowProgressDialog = false;
				Toast.makeText(UserInfo.this,getString(R.string.network_error),Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	private void loadUserInfo() {
		Thread thread = new Thread() {
			public void run() {
				// Without a connection nothing is fetched and only the error message is sent.
				if (!WeiboConfig.getNetWorkState()) // 判断网络是否连接
				{
					mHandler.sendEmptyMessage(11105); // 发送网络错误提示
				} else {
					long myId = WeiboConfig.GetWeiboInstance().mUserSpID; // 得到当前用户自己的id
					try {
						// A leading "@" means a screen name: it is stripped and URL-encoded, e.g.
						// "@a b" becomes "a+b", before the by-name lookup.
						if (mUserName.startsWith("@")) {
							String s = mUserName.substring(1); // 去掉@符号
							try {
								String encodename = URLEncoder.encode(s,"UTF-8"); // 对用户名进行URL编码
								mUser = WeiboConfig.GetWeiboInstance().showUserName(encodename);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						} else
							mUser = WeiboConfig.GetWeiboInstance().showUser(mUserName);
					} catch (WeiboException e) {
						e.printStackTrace();
						// Error 40023 marks a missing user; the toast is posted to the main thread
						// because this worker thread has no looper of its own for UI work.
						int errorCode = FeatureFunction.getWeiboExceptionCode(e);
						if(errorCode == 40023) { // 用户不存在
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(UserInfo.this, getString(R.string.error_user_not_exist), Toast.LENGTH_SHORT).show();
								}
							});
						}

						// The screen is closed, but this thread still continues and sends 11102
						// below.
						finish();
					}
					if (mUser != null) {
						// Viewing one's own profile skips the friendship query, because the follow
						// button is hidden for it.
						if (mUser.getId() == myId)
							mIsMyInfo = true;
						else {
							mIsMyInfo = false;
							try {
								// If this query throws, mIsFocused keeps its earlier value.
								mIsFocused = WeiboConfig.GetWeiboInstance().existsFriendship(String.valueOf(myId),
												String.valueOf(mUser.getId()));
							} catch (WeiboException e) {
								e.printStackTrace();
							}
						}
						mIsVIP = mUser.isVerified();
					}
					// Sent even when mUser is still null; UpdateUserData then hits its catch and
					// leaves the views as they are.
					mHandler.sendEmptyMessage(11102);
				}
			};
		};
		thread.start();
	}

	private void UpdateUserData() {
		try {
			if (mIsMyInfo) // 如果是查看自己的信息，不需要显示关注按钮
			{
				mFocusedText.setVisibility(View.GONE);
				mbuttonAddFocus.setVisibility(View.GONE);
			} else if (!mIsFocused) {
				mFocusedText.setVisibility(View.GONE);
				mbuttonAddFocus.setText(getString(R.string.addfocus));
				ThemeHelper.setWidgetTheme(this,mbuttonAddFocus,"button");
			}
			// With a null mUser this throws, and the empty catch at the end leaves every remaining
			// view unchanged.
			URL profile = mUser.getProfileImageURL();
			Bitmap profileBitmap = null;
			if (profile != null)
				profileBitmap = WeiboConfig.getImageLoader().getBitmap(getApplicationContext(),mUserProfile,profile.toString(),0,true);
			// A missing URL or a null result from the image loader both fall back to the default
			// avatar.
			if (profileBitmap == null)
				mUserProfile.setImageResource(R.drawable.touxiang_default);
			// 判断此用户是否为vip用户
			if (mIsVIP)
				imageVIP.setVisibility(View.VISIBLE);
			else
				imageVIP.setVisibility(View.GONE);
			mNameTV.setText(mUser.getName());

			mAddressTV.setText(mUser.getLocation());

			// 描述
			String str = mUser.getDescription();
			// A null or empty description shows the placeholder string instead.
			if (str == null || str.equals(""))
				mDesTV.setText(this.getResources().getString(R.string.descript_null));
			else
				mDesTV.setText(str);

			// 关注
			mRegardTV.setText(this.getResources().getString(R.string.regard) + "[" + String.valueOf(mUser.getFriendsCount()) + "]");

			// 粉丝-听众
			mFenShiTV.setText(this.getResources().getString(R.string.fenshi) + "[" + String.valueOf(mUser.getFollowersCount()) + "]");

			// 微博数
			mWeiboTV.setText(this.getResources().getString(R.string.weibo) + "[" + String.valueOf(mUser.getStatusesCount()) + "]");
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The three counter areas share one pattern: check the network, then pass user_id only
		// when the user is already loaded.
		case R.id.data_regards:// 关注
			if (!WeiboConfig.getNetWorkState()) // 判断网络是否连接
				mHandler.sendEmptyMessage(11105); // 发送网络错误提示
			else {
				Intent intentRegards = new Intent(this, RegardUser.class);
				if (mUser != null)
					intentRegards.putExtra("user_id", mUser.getId());

				intentRegards.putExtra("call_from", "UserInfo");
				startActivity(intentRegards);
			}
			break;
		case R.id.data_fenshi:// 粉丝
			if (!WeiboConfig.getNetWorkState()) // 判断网络是否连接
				mHandler.sendEmptyMessage(11105); // 发送网络错误提示
			else {
				Intent intentFenshi = new Intent(this, FansUser.class);
				if (mUser != null)
					intentFenshi.putExtra("user_id", mUser.getId());
				intentFenshi.putExtra("user_type", "user_fans");
				startActivity(intentFenshi);
			}
			break;
		case R.id.data_weibo:// 个人主页
			if (!WeiboConfig.getNetWorkState()) // 判断网络是否连接
				mHandler.sendEmptyMessage(11105); // 发送网络错误提示
			else {
				Intent intentUserWeibo = new Intent(this, HomeTab.class);
				// OTHER_WEIBO carries 3, which tells HomeTab to list another person's posts.
				intentUserWeibo.putExtra("weiboType", WeiboConfig.WEIBO_TYPE.OTHER_WEIBO.getValue());
				if (mUser != null) {
					intentUserWeibo.putExtra("user_id", mUser.getId());
					intentUserWeibo.putExtra("name", mUser.getName());
				}
				startActivity(intentUserWeibo);
			}
			break;
		case R.id.infoback:// 返回
			finish();
			break;
		// With no loaded user there is no id to follow, so the click does nothing.
		case R.id.addfocus: // 加关注
			if (!WeiboConfig.getNetWorkState()) // 判断网络是否连接
				mHandler.sendEmptyMessage(11105); // 发送网络错误提示
			else if (mUser != null) { // 用户信息未加载时无人可关注
				// 网络请求在线程里做，界面由 mHandler 更新
				new Thread() {
					public void run() {
						// mIsFocused is read here on the worker thread but written only inside the
						// posted runnables on the main thread.
						if (!mIsFocused) {
							try {
								// The view switches to "followed" only when this call returns
								// without an exception.
								UserFriends.createFriendship(getApplicationContext(),String.valueOf(mUser.getId()));
								mHandler.post(new Runnable() {
									public void run() {
										mFocusedText.setVisibility(View.VISIBLE);
										mbuttonAddFocus.setText(getString(R.string.removefocus));
										ThemeHelper.setWidgetTheme(UserInfo.this,mbuttonAddFocus,"btn_red");
										mIsFocused = true;
									}
								});
							} catch (WeiboException ex) {
								ex.printStackTrace();
							}
						} else {
							try {
								// The view switches to "not followed" even if this call throws,
								// because the post below runs after the catch.
								UserFriends.destroyFriendship(getApplicationContext(),String.valueOf(mUser.getId()));
							} catch (WeiboException e) {
								e.printStackTrace();
							}
							mHandler.post(new Runnable() {
								public void run() {
									mFocusedText.setVisibility(View.GONE);
									mbuttonAddFocus.setText(getString(R.string.addfocus));
									ThemeHelper.setWidgetTheme(UserInfo.this,mbuttonAddFocus,"button");
									mIsFocused = false;
								}
							});
						}
					}
				}.start();
			}
			break;
		case R.id.homepage_button: {
			Intent intent = new Intent();
			intent.setClass(this, Spring.class);
			startActivity(intent);
			// The home screen is started first and this screen is then closed.
			this.finish(); // 结束当前的活动,释放资源
		}
		break;
		case R.id.refresh_button: // 刷新
			// While a load is running, the guard in the handler drops this request.
			mHandler.sendEmptyMessage(11101);
			break;
		case R.id.addta_button: {
			Intent atIntent = new Intent(this, WriteBlog.class);
			// 发送新的信息给指定的人,并作为@
			String user = mNameTV.getText().toString().trim();
			// Builds the draft text, e.g. name "abc" gives the dui string, then "@abc ", then the
			// say string.
			atIntent.putExtra("weibo_content", getResources().getString(R.string.dui) + "@" + user + " " + getResources().getString(R.string.say));
			startActivity(atIntent);
		}
		break;
		case R.id.private_button: {
			// 发信
			Intent msgIntent = new Intent(this, WriteNewPrivateMsgActivity.class);
			String userName = mNameTV.getText().toString().trim();
			// The private-message screen receives the on-screen name under the key "UserName".
			msgIntent.putExtra("UserName", userName);
			startActivity(msgIntent);
		}
		break;
		default:
			break;

		}
	}

}
