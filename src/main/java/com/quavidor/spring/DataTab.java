/*
 * Shows a profile page for a microblog user: avatar, verified badge, name, location, description
 * and counts of followed users, fans, posts, topics and favourites, with rows that open the
 * matching list screens. Loading runs on a background thread that fills mUser, mIsVIP and
 * mTopicCount, then posts codes to mHandler, which redraws through UpdateUserData and hides the
 * progress indicator on the main thread. The refresh button, a switch-user broadcast and a
 * successful edit-screen result all lead back to UpdateUserData. The groups row and the target of
 * the regards row depend on whether the shown user is the active account.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.customToast;

import java.net.URL;

import weibo4j.User;
import weibo4j.WeiboException;

public class DataTab extends Activity implements View.OnClickListener {
	public static final String TAG = "DataTab";
	/**
	 * LOAD_INFO and REFRESH_INFO are passed to getCurrentUserInfo and also pick the offline branch
	 * in loadUserInfo: LOAD_INFO falls back to the cached current user, while REFRESH_INFO redraws
	 * the old data and then shows a network error.
	 */
	public static final int LOAD_INFO = 301;
	public static final int REFRESH_INFO = 302;
	/**
	 * Request code for the edit screen; onActivityResult acts only on results that carry this
	 * code.
	 */
	public static final int RESULT_MODIFY_USERINFO = 1001;
	private ImageView imageVIP;
	private ImageView mUserProfile;
	private TextView mNameTV;
	private TextView mAddressTV;
	private TextView mRegardTV;
	private TextView mGroupsTV;
	private TextView mFenShiTV;
	private TextView mWeiboTV;
	private TextView mQuestionTV;
	private TextView mFavoriteTV;
	private TextView mDesTV;

	private RelativeLayout mRegards;// 我关注的人
	private RelativeLayout mGroups;// 我的好友分组
	private RelativeLayout mFans;// 我的粉丝
	private RelativeLayout mMyWeibo;// 我的微薄
	private RelativeLayout mTopic;// 话题
	private RelativeLayout mFavorite;// 收藏
	private Button mModifyBtn;
	private ImageView mRefresh;
	/**
	 * Both fields are written by the loader thread and read by UpdateUserData on the main thread.
	 * A failed topic lookup leaves mTopicCount at its previous value, which is 0 before the first
	 * success.
	 */
	private boolean mIsVIP;
	private int mTopicCount;

	/**
	 * Set in UpdateUserData to true when the displayed user's id matches the active account. It
	 * decides whether the regards row opens the friends tab of GroupPage or the RegardUser list.
	 */
	private boolean mIsLoginUserData = true;

	private User mUser;

	/**
	 * Created once and registered in onCreate; onDestroy unregisters it and clears the field.
	 */
	private BroadcastReceiver mSwitchUserReceiver = null;
	/**
	 * Null whenever no indicator is showing, because dismissProgressDialog clears it;
	 * showProgressDialog therefore builds a fresh one each time.
	 */
	private customToast mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	getWindow().setBackgroundDrawableResource(R.color.home_listview_bg);
		this.setContentView(R.layout.data_tab);
		// Views are bound first because the queued show-progress message, the loader's redraw and
		// onStart all use these fields.
		InitComponent();
		// Queued rather than called, so the indicator appears once the main thread returns to its
		// message loop. The loader's later 11102 message hides it.
		mHandler.sendEmptyMessage(11101);
		loadUserInfo(LOAD_INFO);
		registerSwitchUserListener();
	}

	// 初始化组件
	private void InitComponent() {
		mUserProfile = (ImageView) findViewById(R.id.data_user_profile);
		imageVIP = (ImageView) findViewById(R.id.vip_image);
		mDesTV = (TextView) findViewById(R.id.user_description);
		mNameTV = (TextView) findViewById(R.id.data_user_name);
		mAddressTV = (TextView) findViewById(R.id.data_user_address);
		mRegardTV = (TextView) findViewById(R.id.data_regards_str);
		mGroupsTV = (TextView) findViewById(R.id.groups);
		mFenShiTV = (TextView) findViewById(R.id.data_fenshi_str);
		mWeiboTV = (TextView) findViewById(R.id.data_weibo_str);
		mQuestionTV = (TextView) findViewById(R.id.data_huati_str);
		mFavoriteTV = (TextView) findViewById(R.id.data_favorite_str);

		mRegards = (RelativeLayout) findViewById(R.id.data_regards);
		mRegards.setOnClickListener(this);

		mGroups = (RelativeLayout) findViewById(R.id.data_groups);
		mGroups.setOnClickListener(this);

		mFans = (RelativeLayout) findViewById(R.id.data_fenshi);
		mFans.setOnClickListener(this);

		mMyWeibo = (RelativeLayout) findViewById(R.id.data_weibo);
		mMyWeibo.setOnClickListener(this);

		mTopic = (RelativeLayout) findViewById(R.id.data_topic);
		mTopic.setOnClickListener(this);

		mFavorite = (RelativeLayout) findViewById(R.id.data_favorite);
		mFavorite.setOnClickListener(this);

		mModifyBtn = (Button) findViewById(R.id.modify_my_data);
		mModifyBtn.setOnClickListener(this);

		mRefresh = (ImageView) findViewById(R.id.datatab_refresh_btn);
		mRefresh.setOnClickListener(this);
	}

	/**
	 * Created on the main thread, so its messages run there, and this is how the loader thread
	 * hands view updates back. 11101 shows the indicator, 11102 redraws and hides it, and 11105
	 * hides it and shows a network error toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11101:
				showProgressDialog();
				break;
			case 11102:
				UpdateUserData();
				dismissProgressDialog();
				break;
			case 11105:
				dismissProgressDialog();
				Toast.makeText(DataTab.this, getString(R.string.network_error),
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Starts a new thread on every call. Each branch ends by posting 11102, so the progress
	 * indicator is hidden on every one of these paths.
	 */
	private void loadUserInfo(final int type) {
		new Thread() {
			@Override
			public void run() {
				if (WeiboConfig.getNetWorkState()) {
					// May return null. In that case mIsVIP keeps its previous value and
					// UpdateUserData leaves the views unchanged.
					mUser = WeiboConfig.getWeiboData().getCurrentUserInfo(
							DataTab.this, type);
					if(mUser!=null)
						mIsVIP = mUser.isVerified();
					// The topic count comes from a separate call keyed by mUserSpID. A
					// WeiboException is printed and the count keeps its earlier value.
					try {
						mTopicCount = WeiboConfig.GetWeiboInstance()
								.getTrends(
										WeiboConfig.GetWeiboInstance().mUserSpID)
								.getTrendCount();
					} catch (WeiboException e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(11102);
				} else {
					// When offline, a first load shows the cached current user. An offline refresh
					// redraws the current mUser and then posts the error code, whose handler hides
					// the indicator again and shows a toast.
					if (type == LOAD_INFO) {
						mUser = WeiboConfig.getWeiboData().mCurUser;
						mHandler.sendEmptyMessage(11102);
					} else {
						mHandler.sendEmptyMessage(11102);
						mHandler.sendEmptyMessage(11105);
					}
				}
			}
		}.start();
	}

	/**
	 * 
	 * 更新 用户 数据
	 */
	private void UpdateUserData() {
		try {
			// With no user loaded, no view is touched.
			if (mUser != null) {
				URL profile = mUser.getProfileImageURL();
				Bitmap profileBitmap = profile == null ? null : WeiboConfig.getImageLoader().getBitmap(
						getApplicationContext(), mUserProfile,
						profile.toString(), 0,
						true);
				// A null bitmap (or no picture URL) falls back to the default avatar. A non-null
				// image is assumed to be set on the view by the loader, because no code here
				// assigns it.
				if (profileBitmap == null) {
					// A null bitmap, or a missing picture URL, falls back to the default avatar. A
					// non-null bitmap is expected to have been placed on the view by the loader,
					// because no code here sets it.
					mUserProfile.setImageResource(R.drawable.touxiang_default);
				}
				if (mIsVIP) {
					imageVIP.setVisibility(View.VISIBLE);
				} else {
					imageVIP.setVisibility(View.GONE);
				}
				mNameTV.setText(mUser.getName());
				mAddressTV.setText(mUser.getLocation());
				String des = mUser.getDescription();
				// An empty or missing description shows a placeholder string.
				if (des == null || des.equals("")) {
					mDesTV.setText(getResources()
							.getString(R.string.descript_null));
				} else {
					mDesTV.setText(des);
				}
				// Each counter reads as its label followed by the number in brackets; for example,
				// 12 friends gives the regard string plus "[12]".
				mRegardTV.setText(getResources().getString(R.string.regard)
						+ "[" + String.valueOf(mUser.getFriendsCount()) + "]");
				mFenShiTV.setText(getResources().getString(R.string.fenshi)
						+ "[" + String.valueOf(mUser.getFollowersCount()) + "]");
				mWeiboTV.setText(getResources().getString(R.string.weibo)
						+ "[" + String.valueOf(mUser.getStatusesCount()) + "]");
				mQuestionTV.setText(getResources()
						.getString(R.string.question)
						+ "["
						+ String.valueOf(mTopicCount) + "]");
				mFavoriteTV.setText(getResources()
						.getString(R.string.favorite)
						+ "["
						+ String.valueOf(mUser.getFavouritesCount()) + "]");

				((LinearLayout) findViewById(R.id.my_data_page_layout))
						.setVisibility(View.VISIBLE);
				// Compares the shown user's id with the active account id. Only for the active
				// account is the groups row shown, with its group count taken from the cached
				// friends data.
				if (mUser.getId() != WeiboConfig.getAccoutPersist()
						.getActiveUser(getApplicationContext())) {
					mIsLoginUserData = false;
					mGroups.setVisibility(View.GONE);
				} else {
					mIsLoginUserData = true;
					mGroups.setVisibility(View.VISIBLE);
					mGroupsTV
							.setText(getString(R.string.groups)
									+ "[" + WeiboConfig
											.getWeiboData()
											.getUserFriends(
													getApplicationContext())
											.getGroupCount() + "]");
				}
			}
		} catch (Exception e) {
			// Any exception, including a failed group lookup, is printed and ends the redraw at
			// that point, so views updated earlier keep their new values.
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modify_my_data:
			Intent intentModify = new Intent(DataTab.this, ModifyUserInfo.class);
			startActivityForResult(intentModify, RESULT_MODIFY_USERINFO);
			break;
		case R.id.datatab_refresh_btn:
			// Shows the indicator, starts a refresh load, then redraws at once from the user
			// already held. The loader's 11102 message redraws again with the new data.
			mHandler.sendEmptyMessage(11101);
			loadUserInfo(REFRESH_INFO);
			UpdateUserData();
			break;
		case R.id.data_regards:
			// For the active account, the regards row opens GroupPage on its friends tab. For
			// another user it opens RegardUser and passes user_id only when a user is loaded.
			if(mIsLoginUserData){
				Intent intentGroup = new Intent(DataTab.this, GroupPage.class);
				intentGroup.putExtra("LoadTab", GroupPage.TAB_FRIENDS);
				startActivity(intentGroup);
			}else{
				Intent intentRegards = new Intent(DataTab.this, RegardUser.class);
				if (mUser != null) {
					intentRegards.putExtra("user_id", mUser.getId());
				}
				intentRegards.putExtra("call_from", "DataTab");
				startActivity(intentRegards);
			}
			break;
		case R.id.data_groups:
			Intent intentGroup = new Intent(DataTab.this, GroupPage.class);
			intentGroup.putExtra("LoadTab", GroupPage.TAB_GROUPS);
			startActivity(intentGroup);
			break;
		case R.id.data_fenshi:
			Intent intentFenshi = new Intent(DataTab.this, FansUser.class);
			// user_id is left out when no user is loaded yet, while user_type is always user_fans.
			if (mUser != null) {
				intentFenshi.putExtra("user_id", mUser.getId());
			}
			intentFenshi.putExtra("user_type",
					"user_fans");
			startActivity(intentFenshi);
			break;
		case R.id.data_weibo:
			Intent intentUserWeibo = new Intent(DataTab.this, HomeTab.class);
			intentUserWeibo.putExtra("weiboType",
					WeiboConfig.WEIBO_TYPE.MY_WEIBO.getValue());
			startActivity(intentUserWeibo);
			break;
		case R.id.data_topic:
			Intent intentTrendsWeibo = new Intent(DataTab.this,
					TrendsPage.class);
			intentTrendsWeibo.putExtra("trends_type",
					TrendsPage.TRENDS_TYPE_MY);
			startActivity(intentTrendsWeibo);
			break;
		case R.id.data_favorite:
			Intent intentfavorite = new Intent(DataTab.this, HomeTab.class);
			intentfavorite.putExtra("weiboType",
					WeiboConfig.WEIBO_TYPE.MY_FAVORITE.getValue());
			startActivity(intentfavorite);
			break;
		}
	}

	/**
	 * Redraws from the saved current user only when the edit screen reports success_flag true. No
	 * reload is started here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_MODIFY_USERINFO
				&& resultCode == Activity.RESULT_OK && data != null) {
			boolean mResult = data.getBooleanExtra(
					"success_flag", false);
			if (mResult) {
				mUser = WeiboConfig.getWeiboData().mCurUser;
				UpdateUserData();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws from whatever mUser holds when the page becomes visible. If the first load has
		// not finished, mUser is still null and nothing changes.
		UpdateUserData();
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Hides the indicator when leaving the page, so no progress dialog stays up over a paused
        // activity.
        dismissProgressDialog();
    }
    
    private void showProgressDialog() {
    	if(mProgressDialog == null)
    		mProgressDialog = new customToast(this);
    	mProgressDialog.setMessage(getString(R.string.loading_data));
    	mProgressDialog.show();
		// The refresh button and progress bar take turns: one is hidden while the other shows, and
		// dismissProgressDialog swaps them back.
		ImageView refreshBtn = (ImageView) findViewById(R.id.datatab_refresh_btn);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.refresh_progressbar);
		refreshBtn.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
    }
    private void dismissProgressDialog() {
    	if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null ;
		}
		ImageView refreshBtn = (ImageView) findViewById(R.id.datatab_refresh_btn);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.refresh_progressbar);
		refreshBtn.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
    }

	@Override
    protected void onResume() {
        super.onResume();
        
 		// Applied on each resume rather than once in onCreate, so the title bar, refresh button
 		// and edit button pick up the current theme whenever the page returns.
 		initTheme();
		if(mUserProfile != null)
			mUserProfile.setVisibility(View.VISIBLE);
    }
	
	private void initTheme() {
		ThemeHelper th = new ThemeHelper(DataTab.this);
		th.setTitleTheme(R.id.title_layout);
		th.setTitleRefreshBtnTheme(R.id.datatab_refresh_btn);
		th.setWidgetTheme(R.id.modify_my_data, "title_edit");
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerSwitchUserListener, which is called from onCreate.
        if (mSwitchUserReceiver != null) {
            unregisterReceiver(mSwitchUserReceiver);
            mSwitchUserReceiver = null;
        }
    }

    public void registerSwitchUserListener() {
        // The receiver object is built only once, even if this method is called again.
        if (mSwitchUserReceiver == null) {
            mSwitchUserReceiver = new BroadcastReceiver() {
            	
            	@Override
                public void onReceive(Context context, Intent intent) {
            		// A user switch reloads with LOAD_INFO and redraws at once from the current
            		// mUser, without showing the indicator. The loader's 11102 message then
            		// redraws with the new user.
            		if (intent.getAction().equals("android.spring.com.switchuser")) {
	                        loadUserInfo(LOAD_INFO);
	                        UpdateUserData();
            		}
            		
            		// The other four actions only show a toast reporting the result of an edit.
            		if(intent.getAction().equals("android.spring.com.profile_failed")){
            			Toast.makeText(getApplicationContext(), getString(R.string.modify_profile_failed), Toast.LENGTH_LONG).show();
            		}
            		if(intent.getAction().equals("android.spring.com.profile_success")){
            			Toast.makeText(getApplicationContext(), getString(R.string.modify_profile_success), Toast.LENGTH_LONG).show();;
            		}
            		if(intent.getAction().equals("android.spring.com.userinfo_failed")){
            			Toast.makeText(getApplicationContext(), getString(R.string.modify_userinfo_failed), Toast.LENGTH_LONG).show();;
            		}
            		if(intent.getAction().equals("android.spring.com.userinfo_success")){
            			Toast.makeText(getApplicationContext(), getString(R.string.modify_userinfo_success), Toast.LENGTH_LONG).show();;
            		}
                }
			};
        }
        // Only these five actions reach the receiver, so getAction() above always matches one of
        // them.
        IntentFilter switchUserFilter = new IntentFilter();
        switchUserFilter.addAction("android.spring.com.switchuser");
        switchUserFilter.addAction("android.spring.com.profile_failed");
        switchUserFilter.addAction("android.spring.com.profile_success");
        switchUserFilter.addAction("android.spring.com.userinfo_failed");
        switchUserFilter.addAction("android.spring.com.userinfo_success");
        registerReceiver(mSwitchUserReceiver, switchUserFilter);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 203, 204 and 205 must match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, 203, Menu.NONE, getString(R.string.accouts))
				.setIcon(R.drawable.weibo_menuic_userid );
		menu.add(Menu.NONE, 204, Menu.NONE, getString(R.string.setting))
				.setIcon(R.drawable.weibo_menuic_set);
		menu.add(Menu.NONE, 205, Menu.NONE, getString(R.string.exit))
				.setIcon(R.drawable.weibo_menuic_exit );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 203:
			Intent intentAccount = new Intent(DataTab.this, AccountManage.class);
			startActivity(intentAccount);
			return true;
		case 204:
			Intent intentSetting = new Intent(DataTab.this, SpringSetting.class);
			startActivity(intentSetting);
			return true;
		case 205:
			createExitDialog();
			return true;
		default:
			// Returning false leaves items this menu did not add to other handlers.
			return false;
		}
	}

	private void createExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DataTab.this);
		builder.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(
						getResources()
								.getString(
										R.string.confirm_exit))
				.setNegativeButton(getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							// Cancel does nothing beyond the dialog closing itself.
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(
						getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Confirming finishes only this activity.
								DataTab.this.finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
