/*
 * Shows a list of users of one of three kinds picked by the "user_type" intent extra: one user's
 * followers, hot users in a chosen category, or suggested users. Each load runs on a new
 * background thread that fills the shared mFansUserData page and then posts a completion code to
 * mHandler, which updates the views on the UI thread. The same handler also starts loads: 11101
 * for a full load with a progress dialog, 11106 for the next page and 11112 for a refresh. The
 * list header row refreshes, the footer row (followers only) loads more, and any other row opens
 * that user's profile.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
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

public class FansUser extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener{
    public static final String TAG = "FansUser";
    
    /**
     * The three accepted "user_type" values; initComponent and loadData branch on them, and any
     * other value loads nothing.
     */
    public static final String FANS = "user_fans";
    public static final String HOT = "hot_users";
    public static final String GUESS_LIKE = "guess_your_like";
 
    public static final int HOT_CATEGORY_RESULT = 4001;
    /**
     * Query values for the hot-user categories, matched by index to the display names in
     * R.array.hotuser_category; index 0 is also the filter button's starting label and the initial
     * mHotCategory.
     */
    public  static final String[] category_value = {
        "default" ,
        "ent" ,
        "hk_famous" ,
        "model" ,
        "cooking" ,
        "sport" ,
        "finance" ,
        "tech" ,
        "singer" ,
        "writer" ,
        "moderator" ,
        "medium" ,
        "stockplayer"
    };
    private String[] mCategoryName;

    private LinearLayout mHeaderView;
    private LinearLayout mFootView;
    private Button mRefreshBtn;
    private UserListAdapter mAdapter;
    /**
     * Read from the "user_type" extra and compared with equals() in many places, so the extra must
     * be present or those calls throw.
     */
    private String mUserType;
    private ListView mListView;
    /**
     * Filled by the loader thread and read by the UI thread when the list is rebuilt; the adapter
     * is built over its user list.
     */
    private UserPage mFansUserData = new UserPage();

    private TextView mTitle;
    private Button mReturnBtn;
    private Button mFilterBtn;
    
    /**
     * Stays -1 when the intent carries no "user_id"; loadData then fetches nothing but still posts
     * its completion message.
     */
    private long mUserId = -1; // 用户的Id
    /**
     * Set by the loader when the listed user is the active account; it reaches the adapter only on
     * the next updateListView call.
     */
    private boolean mIsMyList = false;
    /**
     * Sent to getHot; changed only by the category dialog.
     */
    private String mHotCategory = "default";
    private Context mContext;
    public static final int MSG_SHOW_TOAST = 1000;
    /**
     * Created lazily on each full load and nulled on dismiss, so a paused activity gets a fresh
     * dialog next time.
     */
    private customToast mProgressDialog;
    /**
     * Grows by every user's profile image URL after each load; cleared only in onDestroy.
     */
    private List<String> mBitmapUrlList = new ArrayList<String>();

    /**
     * Runs on the thread that built the activity, so every view change requested by the loader
     * thread passes through here.
     */
    private Handler mHandler = new Handler() {
        
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 11101: { // load the first page with a progress dialog
                if (mProgressDialog == null) {
                    mProgressDialog = new customToast(FansUser.this);
                }
                mProgressDialog.setMessage(getString(R.string.loading_data));
                mProgressDialog.show();
                Button refreshBtn = (Button) findViewById(R.id.fans_refresh);
                ProgressBar bar = (ProgressBar) findViewById(R.id.refresh_progressbar);
                refreshBtn.setVisibility(View.GONE);
                bar.setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.fans_filter_btn)).setEnabled(false);
                // Type 1001 with isRefresh false makes the loader answer with 11102, which
                // rebuilds the adapter.
                loadData(1001, false);
                break;
            }

            case 11102: // first page loaded
                updateListView();
                dismissProgressDialog();
                break;

            case 11106: { // load more from the footer view
                // The footer row that was tapped, passed in by onItemClick.
                LinearLayout footerView = (LinearLayout) msg.obj;
                ProgressBar progressBar = (ProgressBar) footerView
                        .findViewById(R.id.hometab_addmore_progressbar);
                progressBar.setVisibility(View.VISIBLE);
                TextView textView = (TextView) footerView
                        .findViewById(R.id.hometab_footer_text);
                textView.setText(R.string.list_loading);
                // Type 1002 makes the loader answer with 11107, which only notifies the existing
                // adapter instead of rebuilding it.
                loadData(1002, false);
                break;
            }

            case 11107: // load more finished
                if (mFootView != null) {
                    ProgressBar progressBar = (ProgressBar) mFootView
                            .findViewById(R.id.hometab_addmore_progressbar);
                    progressBar.setVisibility(View.GONE);

                    TextView textView = (TextView) mFootView
                            .findViewById(R.id.hometab_footer_text);
                    textView.setText(R.string.add_more);

                }

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;

            case 11112: // refresh from the header view or refresh button
                showRefreshIndicator(true);
                // isRefresh true makes the loader answer with 11113 whatever the type.
                loadData(1001, true);
                break;

            case 11113: // refresh finished
                showRefreshIndicator(false);
                updateListView();
                break;
            case MSG_SHOW_TOAST: {
                String message = msg.obj.toString();
                Toast.makeText(FansUser.this, message, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * Ends a full load: drops the dialog, swaps the title-bar progress bar back to the refresh
     * button and re-enables the filter button that case 11101 disabled.
     */
    private void dismissProgressDialog()
    {
    	if( mProgressDialog != null ){
    		mProgressDialog.dismiss();  
    		mProgressDialog = null;
    	}
        Button refreshBtn= (Button) findViewById(R.id.fans_refresh);
     	ProgressBar bar = (ProgressBar) findViewById(R.id.refresh_progressbar);
     	refreshBtn.setVisibility(View.VISIBLE);
     	bar.setVisibility(View.GONE);
    	
     	Button filterBtn = (Button) findViewById(R.id.fans_filter_btn);
     	filterBtn.setEnabled(true);
    }
    
    /**
     * The header row's indicator and text change only when the header exists, but the filter
     * button is always disabled while on and re-enabled when off.
     */
    private void showRefreshIndicator(boolean on) {

        if (mHeaderView != null) {
            ProgressBar progressBar = (ProgressBar) mHeaderView
                    .findViewById(R.id.refresh_progressbar);
            TextView moreTextView = (TextView) mHeaderView
                    .findViewById(R.id.refresh_text);
            
            Button refreshBtn= (Button) findViewById(R.id.fans_refresh);
	     	ProgressBar bar = (ProgressBar) findViewById(R.id.refresh_progressbar);
            
            if (on) {
                progressBar.setVisibility(View.VISIBLE);
                moreTextView.setText(R.string.loading_data);
                refreshBtn.setVisibility(View.GONE);
    	     	bar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                moreTextView.setText(R.string.refresh);
                refreshBtn.setVisibility(View.VISIBLE);
    	     	bar.setVisibility(View.GONE);
            }
        }
        Button filterBtn = (Button) findViewById(R.id.fans_filter_btn);
        filterBtn.setEnabled(!on);
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.home_listview_bg);
        setContentView(R.layout.regarduser);
        // Clears WeiboConfig's shared friendship map each time this screen is created.
        WeiboConfig.getFriendShips().clearShipsMap();

        mUserId = getIntent().getLongExtra("user_id", -1);
        mUserType = getIntent().getStringExtra("user_type");
        mContext = getApplicationContext();
        
        mCategoryName = getResources().getStringArray(R.array.hotuser_category);
        initComponent();

        // With no network the list stays empty; the user can retry from the refresh button, but
        // the header row does nothing while the list is empty.
        if (WeiboConfig.getNetWorkState()) {
            mHandler.sendEmptyMessage(11101);
        } else {
            Toast.makeText(FansUser.this, getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
        }
        
        initTheme();
    }

    private void initTheme() {
        ThemeHelper th = new ThemeHelper(this);
        th.setTitleTheme(R.id.title_layout);
        th.setWidgetTheme(R.id.fans_filter_btn, "btn_filter");

    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pausing mid-load hides the dialog; the loader still posts its result later.
    	dismissProgressDialog();
    }
    
    private void initComponent() {

        mReturnBtn = (Button) findViewById(R.id.regards_return_btn);
        
        mReturnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FansUser.this.finish();
            }
        });

        mTitle = (TextView) findViewById(R.id.regard_list_title);
        mTitle.setText(getString(R.string.fans_list));

        /*
         * 初始化ListView
         */
        mListView = (ListView) findViewById(R.id.regards_listview);
        mListView.setDivider(getResources().getDrawable(R.drawable.sperate_line));
        mListView.setBackgroundColor(getResources().getColor(
                R.color.home_listview_bg));
        mListView.setCacheColorHint(0);
        mListView.setOnItemClickListener(this);
        
        // The header sits at list position 0, and onItemClick counts user rows from 1 because of
        // it.
        if(mListView.getHeaderViewsCount() == 0){
        	LayoutInflater inflater = LayoutInflater.from(this);
            mHeaderView = (LinearLayout) inflater.inflate(
                    R.layout.refreshing, null);
            ProgressBar progressBar = (ProgressBar) mHeaderView
                    .findViewById(R.id.refresh_progressbar);
            progressBar.setVisibility(View.GONE);
            mListView.addHeaderView(mHeaderView);
        }
        findViewById(R.id.title_layout).setOnClickListener(this);
        
        mFilterBtn = (Button) findViewById(R.id.fans_filter_btn);
        mFilterBtn.setText(mCategoryName[0]);
        mFilterBtn.setOnClickListener(this);
        
        mRefreshBtn = (Button) findViewById(R.id.fans_refresh);
        mRefreshBtn.setOnClickListener(this);
        
        // Followers hide the filter and refresh buttons and rely on the header and footer rows;
        // hot users keep the filter; suggestions hide only the filter.
        if (mUserType.equals(FANS)) {
            mFilterBtn.setVisibility(View.INVISIBLE);
            mRefreshBtn.setVisibility(View.INVISIBLE);
        } else if (mUserType.equals(HOT)) {
        	mTitle.setVisibility(View.INVISIBLE);
        }else if(mUserType.equals(GUESS_LIKE)){
            mFilterBtn.setVisibility(View.INVISIBLE);
        	mTitle.setText(getString(R.string.square_guess_youlike));
        }
    }

    private void updateListView() {

        // Nothing is shown for an empty result, so a failed first load leaves the list empty and
        // an empty refresh keeps the old adapter.
        if (mFansUserData == null || mFansUserData.getUserCount() == 0) {
            return;
        }

        // The last flag tells the adapter whether this is a follower list.
        mAdapter = new UserListAdapter(mContext,
                mFansUserData.getUser(), mIsMyList, false,
                mUserType.equals(FANS));

        // Only follower lists get a load-more footer, and only once, since the adapter is rebuilt
        // on every full load.
        if (mListView.getFooterViewsCount() == 0
                && mUserType.equals(FANS)) {
            LayoutInflater inflater = LayoutInflater.from(this);
            mFootView = (LinearLayout) inflater.inflate(
                    R.layout.hometab_listview_footer, null);

            ProgressBar progressBar = (ProgressBar) mFootView
                    .findViewById(R.id.hometab_addmore_progressbar);
            progressBar.setVisibility(View.GONE);
            
            mListView.addFooterView(mFootView);
        }
        mListView.setAdapter(mAdapter);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (mFansUserData == null || mFansUserData.getUserCount() == 0) {
            return;
        }

        // With the header at 0, users occupy positions 1..count and the follower footer is
        // count+1; with 20 users, position 0 refreshes, 1 to 20 open users 0 to 19, and 21 loads
        // more.
        if (position == 0) {
            if (WeiboConfig.getNetWorkState()) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(11112);
                }
            } else {
                Toast.makeText(FansUser.this, getString(R.string.network_error),
                        Toast.LENGTH_SHORT).show();
            }

        } else if (position == mFansUserData.getUserCount() + 1) {
            // Other list types have no footer, so this branch is reached only in follower lists.
            if (WeiboConfig.getNetWorkState()) {
                Message msg = new Message();
                msg.what = 11106;
                msg.obj = view;
                mHandler.sendMessage(msg);
            } else {
                Toast.makeText(FansUser.this, getString(R.string.network_error),
                        Toast.LENGTH_SHORT).show();
            }

        } else if (position >= 0 && position < (mFansUserData.getUserCount() + 1)) {

            // Subtracting 1 skips the header row.
            User user = mFansUserData
                    .get(position - 1);

            Bundle bundleUserInfo = new Bundle();
            bundleUserInfo.putLong("userId", user.getId());

            Intent intent = new Intent(FansUser.this, UserInfo.class);
            intent.putExtras(bundleUserInfo);
            startActivity(intent);
        }
    }

    /**
     * type selects the page (1001 first, 1002 next) for follower requests and the completion
     * message when isRefresh is false; hot and suggested requests ignore it.
     */
    private void loadData(final int type, final boolean isRefresh) {

        new Thread() {

            public void run() {

            	boolean showToast = false;
                // Without a user id no request is made, yet the completion message below is still
                // sent so the UI leaves its loading state.
                if (mUserId != -1) {
                    if (mUserType.equals(FANS)) {
                        WeiboConfig.getWeiboData().getUserFollowers(
                            mUserId, type, mFansUserData);
                    } else if (mUserType.equals(HOT)) {
                        List<User> users = WeiboConfig.getWeiboData().getHot(
                            mHotCategory);
                        // HOT and GUESS_LIKE replace what is held with their results
                        // (appendUserNoHistory); an empty result keeps it.
                        mFansUserData.appendUserNoHistory(users);
                        if( users == null || users.size() == 0 ){
                        	showToast = true;
                        }
                    } else if (mUserType.equals(GUESS_LIKE)){
                    	List<User> users = WeiboConfig.getWeiboData().getGuessLike();
                    	mFansUserData.appendUserNoHistory(users);
                        if( users == null || users.size() == 0 ){
                        	showToast = true;
                        }
                    }
                    
                    // Compared against the active account so the adapter can be told this is the
                    // signed-in user's own list.
                    if(mUserId == WeiboConfig.getAccoutPersist().getActiveUser(FansUser.this)){
            			mIsMyList =true;
            		}
                }
                
                // Only hot and suggested loads set this flag; follower loads never raise the toast
                // here.
                if( showToast ){
                	Message msg = new Message();
                    msg.what = MSG_SHOW_TOAST;
                    msg.obj = getString(R.string.load_data_failed);
                    mHandler.sendMessage(msg);
                }
                
                // Runs after every load, so URLs from earlier pages are added again each time.
                saveAllofBitmapURL();
                
                // Exactly one completion message is posted per load; a type other than 1001 or
                // 1002 with isRefresh false posts none and leaves the indicators on.
                if (isRefresh) {
                    mHandler.sendEmptyMessage(11113);
                } else {
                    if (type == 1001) {
                        mHandler.sendEmptyMessage(11102);
                    } else if (type == 1002) {
                        mHandler.sendEmptyMessage(11107);
                    }
                }
            }
        }.start();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_layout:
			// Tapping the title bar jumps to the top of a non-empty list.
			if( mListView.getChildCount() > 0 ){
				mListView.setSelection(0);
				mListView.invalidate();
			}
			break;
		case R.id.fans_filter_btn:
			createSelectHotUserDialog();
			break;
		case R.id.fans_refresh:
			if (WeiboConfig.getNetWorkState()) {
                mHandler.sendEmptyMessage(11112);
            } else {
                Toast.makeText(FansUser.this, getString(R.string.network_error),
                        Toast.LENGTH_SHORT).show();
            }
			break;
		default:
			break;
		}
	}

	private void createSelectHotUserDialog() {
        final ArrayList<String> categoryList = new ArrayList<String>();
        for (int i=0; i < mCategoryName.length; i++) {
            categoryList.add(mCategoryName[i]);
        }
        
        FilterDialog dlg = new FilterDialog(this);
        dlg.setOnItemSelectListener(categoryList, new FilterDialog.OnItemSelectListener(){         
            public void onItemSelect(FilterDialog aDlg, AlertDialog aAlertDlg,
                    int aWhich) {
                mFilterBtn.setText(categoryList.get(aWhich));
                // A display name past the end of category_value still relabels the button but
                // keeps the previous category.
                if (aWhich < category_value.length ) {
                    mHotCategory = category_value[aWhich];
                }
                if (WeiboConfig.getNetWorkState()) {
                    mHandler.sendEmptyMessage(11101);
                } else {
                    Toast.makeText(FansUser.this, getString(R.string.network_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        dlg.setTitle(getString(R.string.category_title));
        dlg.showDialog();
    }
	
	private void saveAllofBitmapURL(){
		
		DBLog.d(TAG,"+ saveAllofBitmapURL");
		
		// Walks the whole held list, not only the newly loaded users.
		List<User> listUser = mFansUserData.getUser();
		for(int i = 0;i < listUser.size();i++){
			mBitmapUrlList.add(listUser.get(i).getProfileImageURL().toString());
		}
		
		DBLog.d(TAG,"- saveAllofBitmapURL");
		
	}
	
	private void recycleMemory(){
		DBLog.d(TAG,"+ recycleMemory");
		int size = 0;
		if( mBitmapUrlList != null ){
			size = mBitmapUrlList.size();
		}
		
		// Releases the stored URLs when the activity is destroyed.
		mBitmapUrlList.clear();
		DBLog.d(TAG,"- recycleMemory");
	}
	
	@Override
    protected void onDestroy() {
		DBLog.d(TAG,"+ onDestroy");
		recycleMemory();
        super.onDestroy();
        DBLog.d(TAG,"+ onDestroy");
    }
	
}
