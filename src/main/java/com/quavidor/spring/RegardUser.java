/*
 * Lists the users followed by the user whose id arrives in the intent extra "user_id". `onCreate`
 * posts message 11101 only when the network is up. The handler then shows a progress toast and
 * calls `loadData`, which fetches on a new thread and posts 11102 after the first load or 11107
 * after a load-more. Those handlers build or refresh the adapter and reset the footer. Tapping the
 * footer row posts 11106, which shows footer progress and loads the next page. Tapping a user row
 * opens `UserInfo` with that user's id under "userId". When the id is the active account's, the
 * account's cached friends page is used and the list is marked as the user's own.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.debug.DBLog;
import com.quavidor.model.UserPage;
import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.customToast;

import java.util.ArrayList;
import java.util.List;

import weibo4j.User;

public class RegardUser extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String TAG = "RegardUser";

	public static final int LOAD_FIRST = 1001;
	public static final int LOAD_MORE = 1002;

	public static final String USER_TYPE_ME = "DataTab";
	public static final String USER_TYPE_OTHER = "UserInfo";
	public static final String USER_FAMOUS = "UserFamous";
	/**
	 * -1 means none was passed and loading fetches nothing.
	 */
	private long mUserId = -1;
	public static String mMyFriendCallFrom = "-1";
	
	private boolean mIsMyList;
	private ListView mListView;
	private Button mReturnBtn;
	private TextView mTitle;
	private UserListAdapter mAdapter;
	private Context mContext;
	private LinearLayout mFootView;
	
	private customToast mProgressDialog;
	private UserPage mRegardUserData = new UserPage();
	private boolean mFirstRun = true;

	private List<String> mBitmapUrlList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.color.home_listview_bg);
		setContentView(R.layout.regarduser);
		mUserId = this.getIntent().getLongExtra("user_id", -1);
		mContext = getApplicationContext();
		
		Button filterbtn=(Button)findViewById(R.id.fans_filter_btn);
		filterbtn.setVisibility(View.INVISIBLE);
		Button btn = (Button)findViewById(R.id.fans_refresh);
		btn.setVisibility(View.INVISIBLE);

		initComponent();
		// Without a network, nothing is posted, so no adapter is ever set and only the toast
		// appears.
		if(WeiboConfig.getNetWorkState())
			mHandler.sendEmptyMessage(11101);
		else {
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
		initTheme();
	}
	private void initTheme() {
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setTitleBackBtnTheme(R.id.regards_return_btn);
		th.setTitleRefreshBtnTheme(R.id.fans_refresh);
		th.setWidgetTheme(R.id.fans_filter_btn, "btn_filter");
	}
	@Override
	protected void onPause(){
		super.onPause();
		// The toast is dismissed and nulled, so a later 11101 creates a new one and 11102 skips
		// the dismiss.
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	private void initComponent() {
		mReturnBtn = (Button) findViewById(R.id.regards_return_btn);
		mReturnBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitle = (TextView) findViewById(R.id.regard_list_title);
		mTitle.setText(getString(R.string.regard_list));


		mListView = (ListView) findViewById(R.id.regards_listview);
		mListView.setDivider(getResources().getDrawable(R.drawable.sperate_line));
		mListView.setBackgroundColor(getResources().getColor(
				R.color.home_listview_bg));

		// A transparent cache colour hint lets the list background show through while the list
		// scrolls.
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(RegardUser.this);
		findViewById(R.id.title_layout).setOnClickListener(this);
	}

	private void updateListView() {
		// All three adapter flags take `mIsMyList`, which `loadData` sets to true only when the
		// list belongs to the active account.
		mAdapter = new UserListAdapter(mContext , mRegardUserData.getUser(), mIsMyList, mIsMyList, mIsMyList);
		// The footer is inflated once, with its spinner hidden, and added before `setAdapter`,
		// which older Android versions require.
		if(mListView.getFooterViewsCount() == 0) {
			mFootView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.hometab_listview_footer, null); 
			ProgressBar pbFoot = (ProgressBar)mFootView.findViewById(R.id.hometab_addmore_progressbar);
			pbFoot.setVisibility(View.GONE);
			mListView.addFooterView(mFootView);
		}
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With no header view, the footer's position equals the user count. For example, with 20
		// users, rows 0 to 19 are users and row 20 is the footer.
		if(position == mRegardUserData.getUserCount()) { 
			if(WeiboConfig.getNetWorkState()){
				Message message = new Message();
				message.what = 11106;
				// The clicked view is the footer's `LinearLayout`, which case 11106 casts back in
				// order to update its spinner and text.
				message.obj = view;
				mHandler.sendMessage(message);
			}
			else {
				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}

		} else if(position >= 0 && position < mRegardUserData.getUserCount()) {
			User user = mRegardUserData.get(position);
			Bundle bundleUserInfo = new Bundle();
			bundleUserInfo.putLong("userId", user.getId());
			Intent intent = new Intent(RegardUser.this, UserInfo.class);
			intent.putExtras(bundleUserInfo);
			startActivity(intent);
		} 
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11101:
				if(mProgressDialog==null)
					mProgressDialog = new customToast(RegardUser.this);
				mProgressDialog.setMessage(getString(R.string.loading_data));
				mProgressDialog.show();
				loadData(LOAD_FIRST);
				break;
			case 11102:
				// The first result creates the adapter and the footer; later results only notify
				// the existing adapter.
				if (mFirstRun) {
					updateListView();
					mFirstRun = false;
				} else if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				if(mProgressDialog!=null){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;
			case 11106:
				//点击适配器项中的更多按钮，获取更多数据
				LinearLayout footView = (LinearLayout) msg.obj;
				ProgressBar pb = (ProgressBar)footView.findViewById(R.id.hometab_addmore_progressbar);
				pb.setVisibility(View.VISIBLE);
				TextView text = (TextView) footView.findViewById(R.id.hometab_footer_text);
				text.setText(R.string.list_loading);

				loadData(LOAD_MORE);
				break;
			case 11107:
				
				// After a load-more, the footer goes back to the "add more" text with its spinner
				// hidden.
				if(mFootView!=null){
					ProgressBar pbFoot = (ProgressBar)mFootView.findViewById(R.id.hometab_addmore_progressbar);
					pbFoot.setVisibility(View.GONE);
					TextView textFoot = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
					textFoot.setText(R.string.add_more);
				}
				if(mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
			
		}		
	};

	private void loadData(final int type) {
		new Thread() {
			public void run() {
				
				
				// With no id passed, nothing is fetched, but a result message is still posted, so
				// the progress toast closes and an empty list is shown.
				if(mUserId!=-1){
					if(mUserId == WeiboConfig.getAccoutPersist().getActiveUser(RegardUser.this)){
						// For the active account, a load-more first extends the cached friends
						// object. `mRegardUserData` is then replaced by that object's page, so the
						// adapter's user list must be rebuilt or refreshed to match.
						if(type == RegardUser.LOAD_MORE)
							WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).loadMoreFriends();
						mRegardUserData = WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).getUserPage();
						mIsMyList=true;
					}
					else{
						// For any other user, the fetch is given `type` and the current page, and
						// fills `mRegardUserData` in place.
						WeiboConfig.getWeiboData().getUserFriends(mUserId, type, mRegardUserData);
					}
				}
				
				// Appends the URL of every user currently on the page each time it runs, so URLs
				// from earlier loads are added again after a load-more.
				saveAllofBitmapURL(); //保存所有头像url
				//重新设置适配器
				if(type == LOAD_FIRST)
					mHandler.sendEmptyMessage(11102);
				else if (type == LOAD_MORE)
					mHandler.sendEmptyMessage(11107);

			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_layout:
			// Tapping the title bar jumps back to the first row, but only when the list has rows
			// showing.
			if (mListView.getChildCount() > 0) {
				mListView.setSelection(0);
				mListView.invalidate();
			}
			break;
		}
	}
	
	private void saveAllofBitmapURL(){
		DBLog.d(TAG, "+ saveAllofBitmapURL");
		List<User> users = mRegardUserData.getUser();
		for(int i = 0; i<users.size(); i++) {
			mBitmapUrlList.add(users.get(i).getProfileImageURL().toString());
		}
		DBLog.d(TAG, "- saveAllofBitmapURL");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
