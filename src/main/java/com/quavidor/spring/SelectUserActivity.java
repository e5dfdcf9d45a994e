/*
 * Screen where the user picks whose posts to count, by comments or by forwards as set by the
 * caller's EXTRA_TYPE, then opens CountResultActivity. The selection starts as the current user.
 * The select button opens the friends dialog from SelectUserDialog with the current user as the
 * first entry, and its listener maps the picked index back to a user ID. The start button passes
 * the count type, the selected ID and the name on to the result screen.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavidor.model.UserFriends;
import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.customToast;

import weibo4j.User;

public class SelectUserActivity extends Activity {
	private static final String TAG = "SelectUserActivity";
	/**
	 * Values of EXTRA_TYPE; any value other than TYPE_MOST_COMMENT is treated as forward counting.
	 */
	public static final int TYPE_MOST_COMMENT = 1;
	public static final int TYPE_MOST_FORWARD = 2;
	public static final String EXTRA_TYPE = "type";
	
	private Button mSelectUserBtn, mStartCountBtn;
	private TextView mTitle;
	/**
	 * Name shown on the select button and sent as "user_name"; it pairs with mSelectUserID.
	 */
	private String mSelectUserName;
	private String mMyName;
	private long mSelectUserID;
	private customToast mProgressDialog;
	
	private Handler mHandler = new Handler(){   
		
        @Override   
        public void handleMessage(Message msg) {   
            switch(msg.what){   
                    
            }
            
        }
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.btn_select_user:
				// Disabled only while the dialog is built and shown; the choice itself arrives
				// later through the listener.
				mSelectUserBtn.setEnabled(false);
				onClickSelectUserButton();
				mSelectUserBtn.setEnabled(true);
				break;
			case R.id.btn_start_count:
				onClickStartCountButton();
				break;
			}
		}
	};
	
	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_select_friends_page);
		
		mTitle = (TextView) findViewById(R.id.weibo_app_title);
		
		int type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_MOST_COMMENT);
		if(TYPE_MOST_COMMENT == type)
			mTitle.setText(getResources().getString(R.string.weibo_app_count_comment));
		else
			mTitle.setText(getResources().getString(R.string.weibo_app_count_forward));
		
		mMyName = getResources().getString(R.string.me);
		// The selection starts as the current user.
		mSelectUserName = mMyName;
		mSelectUserID = WeiboConfig.GetWeiboInstance().mUserSpID;
		mSelectUserBtn = (Button) findViewById(R.id.btn_select_user);
		mStartCountBtn = (Button) findViewById(R.id.btn_start_count);
		findViewById(R.id.back_btn).setOnClickListener(mOnClickListener);
		mSelectUserBtn.setOnClickListener(mOnClickListener);
		mStartCountBtn.setOnClickListener(mOnClickListener);
		initTheme();
	}
	
	private void initTheme(){
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setTitleBackBtnTheme(R.id.back_btn);
		th.setWidgetTheme(R.id.btn_select_user, "app_button");
		th.setWidgetTheme(R.id.btn_start_count, "app_button");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The progress toast is dismissed and dropped whenever the screen leaves the foreground.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	private void onClickStartCountButton(){
		Intent intent = new Intent(this, CountResultActivity.class);
		// Re-reads the launch intent rather than a stored type, with the same default as onCreate.
		if(TYPE_MOST_COMMENT == getIntent().getIntExtra(EXTRA_TYPE, TYPE_MOST_COMMENT))
			intent.putExtra("count_data", TYPE_MOST_COMMENT);
		else
			intent.putExtra("count_data", TYPE_MOST_FORWARD);
		intent.putExtra("user_id", mSelectUserID);
		intent.putExtra("user_name", mSelectUserName);
		startActivity(intent);
	}
	
	private void onClickSelectUserButton() {
		SelectUserDialog.createSelectFriendsDialog(this, true, new FilterDialog.OnItemSelectListener() {
			
			@Override
			public void onItemSelect(FilterDialog filterDialog, AlertDialog dialog, int index) {
				// An empty list gives no name to take, so the current selection stays.
				if(filterDialog.getData() == null || filterDialog.getData().size() == 0){
					return;
				}
				mSelectUserName = filterDialog.getData().get(index);
				mSelectUserBtn.setText(mSelectUserName);
				// Index 0 is the "me" entry the dialog adds, so friends are shifted by one: index
				// 3 picks list position 2.
				if(index == 0){
					mSelectUserID = WeiboConfig.GetWeiboInstance().mUserSpID;
				}else{
					UserFriends friends = WeiboConfig.getWeiboData().getUserFriends(getApplicationContext());
					User user = friends.getAllFriends().get(index-1);
					// If the name at that position does not match, the friend list is searched by
					// screen name; when nothing matches, mSelectUserID keeps its previous value
					// while the button already shows the new name.
					if (!user.getScreenName().equals(mSelectUserName)){
						Log.e(TAG, "Error: select user error! index = " + index + " user.getScreenName() = " + user.getScreenName() + " select name = " + mSelectUserName);
						for(User friend: friends.getAllFriends()){
							if(friend.getScreenName().equals(mSelectUserName)){
								mSelectUserID = friend.getId();
								break;
							}
						}
					}else{
						mSelectUserID = user.getId();
					}
				}
			}
		});
	}
}
