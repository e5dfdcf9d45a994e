/*
 * Shows a bar chart of one user's top ten items for one count type: posts ranked by comment count,
 * posts ranked by forward count, or followed accounts ranked by follower count. The count type
 * from the launching intent drives each step. initText picks the labels, and onCreate posts the
 * type as a handler message. loadList fetches and sorts the data on a background thread, and the
 * print methods fill the shared title, value and label arrays. MSG_LOAD_VIEW then builds the chart
 * on the handler's thread. Once the chart is shown, one button shares a snapshot of it via
 * WriteBlog and another opens a chosen ranked item.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.barchart.SalesBarChart;
import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.customToast;
import com.spreadcomm.BarChartDemo.org.achartengine.GraphicalView;
import com.spreadcomm.BarChartDemo.org.achartengine.chart.BarChart;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import weibo4j.User;

public class CountResultActivity extends Activity implements View.OnClickListener {
    
    public static final String EXTRA_COUNT_DATA = "count_data";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_USER_ID = "user_id";
    
    /**
     * Message codes 100 to 103 sit apart from the count types 0 to 3, because the handler receives
     * both kinds through the same what field.
     */
    private static final int MSG_SHOW_ERROR_TOAST = 103;
    
    public static final int MSG_SHOW_DIALOG = 100;
    public static final int MSG_HIDE_DIALOG = 101;
    public static final int MSG_LOAD_VIEW   = 102;
    
    /**
     * Up to 100 posts or followed accounts are fetched, and only the top DISPLAY_NUM of them are
     * charted.
     */
    public static final int BASE_COUNT_NUM = 100;
    public static final int DISPLAY_NUM = 10;
    
    public static final int COUNT_NONE      = 0;
    public static final int COUNT_COMMENT   = 1;
    public static final int COUNT_FORWARD   = 2;
    public static final int COUNT_FANS      = 3;
    
    private static final String TAG = "CountResultActivity";
    
    /**
     * Caches timelines by user id as a decimal string. The map is static and public, so every
     * instance shares it for the life of the process. It is created lazily in onCreate, and only
     * non-empty timelines are stored.
     */
    public static HashMap<String, List<WeiboInfo>> mUserWeiboMap;
    
    private customToast mProgressDialog = null;
    private View mView ;
    List<User> mUsersList;
    List<WeiboInfo> mWeiboList;
    private String[] mTitles;
    /**
     * Filled on the loader thread by a print method and read by loadView and the buttons; mValues
     * holds one bar height per ranked item, and mScaleValue holds the bar labels.
     */
    private double[] mValues;
    private String[] mScaleValue;
    private int mCountData;
    /**
     * Stays false until a chart has been shown, so both buttons do nothing before then.
     */
    private boolean mIsInitDataFinished = false;
    
    RelativeLayout mViewLayout;
    Button mViewBtn;
    Button mSendBlogBtn;
    TextView  mTitle;
    TextView  mChartLabel;
    private String mLabelText  = "";
    private String mUserName;
    private long   mUserId;
    
    /**
     * A Handler created without a Looper binds to the thread that builds the activity, so loadView
     * and the toasts run there even when the loader thread posts the message.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
          switch(msg.what){
              // A missing or zero count type arrives here as what 0, so the activity closes itself
              // about 100 ms after opening.
              case COUNT_NONE:
                  finish();
                  break;
              case MSG_SHOW_DIALOG:{
                  // The dialog is created lazily and set back to null when dismissed, so each show
                  // after a hide gets a new instance.
                  if (mProgressDialog == null) {
                      mProgressDialog = new customToast(CountResultActivity.this);
                  }
                  mProgressDialog.setMessage(getString(R.string.loading_data));
                  mProgressDialog.show();
                  break;
              }
              
              case MSG_HIDE_DIALOG:
                  if (mProgressDialog != null){
                      mProgressDialog.dismiss();
                      mProgressDialog = null;
                  }
                  break;
              case MSG_SHOW_ERROR_TOAST:{
                  // The hide is queued as its own message, so it runs after this toast has been
                  // posted.
                  mHandler.sendEmptyMessage(MSG_HIDE_DIALOG);
                  String message = (String)msg.obj;
                  if (message != null){
                      Toast.makeText(CountResultActivity.this, message, Toast.LENGTH_SHORT).show();
                  }
                  break;
              }
              
              // The count type itself serves as the message code, so the delayed message from
              // onCreate starts the matching load.
              case COUNT_COMMENT:
              case COUNT_FORWARD:
              case COUNT_FANS:
                  loadList(msg.what);
                  break;
                  
              case MSG_LOAD_VIEW:
                  loadView();
                  break;
              default:
                break;
          }
      }
    };

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mUserWeiboMap == null){
            mUserWeiboMap =  new HashMap<String, List<WeiboInfo>>();
        }
        
        setContentView(R.layout.app_count_result);
        mViewBtn = (Button)findViewById(R.id.btn_view);
        mSendBlogBtn = (Button)findViewById(R.id.btn_send_blog);
        mViewLayout = (RelativeLayout)findViewById(R.id.view_layout);
        mTitle = (TextView)findViewById(R.id.weibo_app_title);
        mChartLabel = (TextView)findViewById(R.id.chart_lable);
        findViewById(R.id.back_btn).setOnClickListener(this);
        mViewBtn.setOnClickListener(this);
        mSendBlogBtn.setOnClickListener(this);
        mCountData = getIntent().getIntExtra(EXTRA_COUNT_DATA, COUNT_NONE);
        mUserId = getIntent().getLongExtra(EXTRA_USER_ID, 0);
        mUserName = getIntent().getStringExtra(EXTRA_USER_NAME);
        initText(mCountData);
        
        if(WeiboConfig.getNetWorkState() == true){
            // The dialog is queued at 20 ms and the load at 100 ms, so the dialog shows before the
            // fetch begins. With no network nothing is loaded and the activity stays blank.
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_DIALOG, 20);
            mHandler.sendEmptyMessageDelayed(mCountData, 100);
        }else{
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
        
        initTheme();
    }
    
    
    private void initTheme(){
    	ThemeHelper th = new ThemeHelper(this);
    	th.setTitleTheme(R.id.title_layout);
    	th.setButtonTheme(R.id.btn_view);
    	th.setButtonTheme(R.id.btn_send_blog);
    	th.setTitleBackBtnTheme(R.id.back_btn);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here and clearing the field keeps a later show message from reusing a dialog
        // that belongs to a paused window.
        if (mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }


    private void loadList(final int countType){
        if(!WeiboConfig.getNetWorkState()){
            Toast.makeText(this, this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }else{
            // The fetches make network calls, so they run on this thread. The results come back
            // only through mHandler messages.
            Thread loadListThread = new Thread(){
                public void run() {
                    switch(countType){
                        case COUNT_COMMENT:
                            printCommentList();
                            break;
                        case COUNT_FORWARD:
                            printForwardList();
                            break;
                        case COUNT_FANS:
                            printFansList();
                            break;
                        default:
                            break;
                    }
                }
            };
            loadListThread.start();  
        }
    }
    
    private void initText(int countData){
        int title = 0;
        int button = 0;
        int label = 0;
        switch(countData){
            case COUNT_COMMENT:
                title = R.string.weibo_app_count_comment;
                button = R.string.view_blog;
                label = R.string.chart_lable_comment;
                break;
            case COUNT_FANS:
                title = R.string.weibo_app_count_fans;
                button = R.string.view_user_profile;
                label = R.string.chart_lable_fans;
                break;
            case COUNT_FORWARD:
                title = R.string.weibo_app_count_forward;
                button = R.string.view_blog;
                label = R.string.chart_lable_forward;
                break;
            case COUNT_NONE:
                title = R.string.weibo_app;
                button = R.string.view;
                label = R.string.chart_lable;
                break;
            default:
                break;
        }
        
        // An empty mUserName would make the label start with a space, because mLabelText always
        // begins with one.
        mTitle.setText(getResources().getString(title));
        mViewBtn.setText(getResources().getString(button));
        // The leading space separates the user name from the label, both in the chart label and in
        // the shared post text.
        mLabelText = " " + getResources().getString(label);
        mChartLabel.setText(mUserName + mLabelText);
    }
    
    private List<User> getFriendsMostFollowerList(boolean refresh){
        // A fetched list is reused unless refresh is true; printFansList always passes false.
        if(mUsersList == null || refresh == true){
        	Log.d(TAG, "Start get follower");
            mUsersList = WeiboConfig.getWeiboData().getUserFriendsByCount(false, BASE_COUNT_NUM);
            Log.d(TAG, "End get follower");
        }
        if(mUsersList == null){
            return null;
        }
        // The list is sorted in place, so the sublist returned below and mUsersList share the same
        // ranking, and viewUser can use a dialog index directly.
        sortUserByFansCount();
        int count = mUsersList.size();
        // The list is capped at DISPLAY_NUM: 25 accounts give the first 10, and 4 accounts give
        // all 4.
        count = count >= DISPLAY_NUM ? DISPLAY_NUM : count;
        return mUsersList.subList(0, count);
    }
    
    private List<WeiboInfo> getMostCommentList(){
        
        // Both post rankings share mWeiboList, and the first caller to load it fills it from the
        // static cache or the network.
        if(mWeiboList == null ){
            // use the cached timeline if there is one
            if(mUserWeiboMap.containsKey(mUserId + "")){
                mWeiboList =  mUserWeiboMap.get(mUserId + "");
            }else{
            	Log.d(TAG, "Start get user time line");
                mWeiboList = WeiboConfig.getWeiboData().getUserTimeline(CountResultActivity.this, mUserId + "", BASE_COUNT_NUM+"");
                Log.d(TAG, "Start get user time line");
                // Empty or failed results are not cached, so a later visit fetches again.
                if(mWeiboList != null && mWeiboList.size() != 0){
                    mUserWeiboMap.put(mUserId + "", mWeiboList);
                }
            }
        }
        if(mWeiboList == null){
            return null;
        }
        // Sorting reorders the same list object that is held in the static cache, so the cached
        // timeline is left in comment-count order.
        sortWeiboInfo(false);
        int count = mWeiboList.size();
        count = count >= DISPLAY_NUM ? DISPLAY_NUM : count;
        // subList returns a view backed by mWeiboList, so rank i in the chart is mWeiboList.get(i)
        // when viewBlog runs.
        return mWeiboList.subList(0, count);
    }
    
    private List<WeiboInfo> getMostForwardList(){
        
        if(mWeiboList == null ){
            // use the cached timeline if there is one
            if(mUserWeiboMap.containsKey(mUserId + "")){
                mWeiboList =  mUserWeiboMap.get(mUserId + "");
            }else{
            	Log.d(TAG, "Start get user time line");
                mWeiboList = WeiboConfig.getWeiboData().getUserTimeline(CountResultActivity.this, mUserId + "", BASE_COUNT_NUM+"");
                Log.d(TAG, "End get user time line");
                if(mWeiboList != null && mWeiboList.size() != 0){
                    mUserWeiboMap.put(mUserId + "", mWeiboList);
                }
            }
        }
        if(mWeiboList == null){
            return null;
        }
        // Same flow as getMostCommentList, but sorted by forward count, so the shared list and the
        // cached timeline end in forward order.
        sortWeiboInfo(true);
        int count = mWeiboList.size();
        count = count >= DISPLAY_NUM ? DISPLAY_NUM : count;
        return mWeiboList.subList(0, count);
    }
    
    private void sortWeiboInfo(final boolean byForwardNum){
        if (mWeiboList == null){
            return;
        }
        // Ordering is descending: for forward counts of 3 and 8, compare returns 8 - 3 = 5 when
        // the 3 comes first, so the 8 moves ahead.
        Collections.sort(mWeiboList, new Comparator() {
            @Override
            public int compare(Object weibo1, Object weibo2) {
                if (byForwardNum){
                    return (int)(((WeiboInfo)weibo2).mForwardNum - ((WeiboInfo)weibo1).mForwardNum);
                }else{
                    return (int)(((WeiboInfo)weibo2).mCommentNum - ((WeiboInfo)weibo1).mCommentNum);
                }
            }
        });
    }
    
    private void sortUserByFansCount(){
        if (mUsersList == null){
            return;
        }
        Collections.sort(mUsersList, new Comparator() {
            @Override
            public int compare(Object user1, Object user2) {
                // Sorts by follower count, descending: for counts of 120 and 40 the result puts
                // 120 first.
                return ((User)user2).getFollowersCount() - ((User)user1).getFollowersCount();
            }
        });
    }
    
    private void printFansList(){
        // Only one series is charted, so the title array holds a single entry.
        mTitles = new String[1];
        mTitles[0]= getResources().getString(R.string.fans_number);
        List<User> usersList = getFriendsMostFollowerList(false);
        if(usersList != null){
            int count = usersList.size();
            // An empty list raises a toast through the handler, because this method runs on the
            // loader thread. A null list is only logged.
            if(count == 0){
                Message msg = new Message();
                msg.what = MSG_SHOW_ERROR_TOAST;
                msg.obj = getString(R.string.msg_friends_null);
                mHandler.sendMessage(msg);
                return;
            }else{
                mValues = new double[count];
                mScaleValue = new String[count];
                int i = 0;
                for (User user : usersList){
                    mValues[i] = user.getFollowersCount();
                    // Fan bars are labelled with screen names, which onClickViewButton and the
                    // shared post text reuse later.
                    mScaleValue[i] = user.getScreenName();
                    i++;
                    Log.d(TAG, user.getScreenName()+ "has fans: " + user.getFollowersCount());
                }
                mHandler.sendEmptyMessage(MSG_LOAD_VIEW);
            }
        }else{
            Log.d(TAG, "Get userList failed!");
        }
    }
    
    private void printCommentList(){
        mTitles = new String[1];
        mTitles[0]= getResources().getString(R.string.comment_number);
        List<WeiboInfo> commentList = getMostCommentList();
        if(commentList != null){
            int count = commentList.size();
            if(count == 0){
                Message msg = new Message();
                msg.what = MSG_SHOW_ERROR_TOAST;
                msg.obj = mUserName + getString(R.string.msg_weibo_null);
                mHandler.sendMessage(msg);
                return;
            }
            mValues = new double[count];
            // Post bars are labelled from a fixed rank array rather than from the posts, so the
            // array can hold more labels than there are values.
            mScaleValue = getResources().getStringArray(R.array.rank_array);
            int i = 0;
            for (WeiboInfo hotBlog : commentList){
               mValues[i] = hotBlog.mCommentNum;
               i++;
            }
            mHandler.sendEmptyMessage(MSG_LOAD_VIEW);
        }else{
            Log.d(TAG, "Get commentList failed!");
        }
    }
    
    private void printForwardList(){
        mTitles = new String[1];
        mTitles[0] = getResources().getString(R.string.forward_number);
        List<WeiboInfo> forwardList = getMostForwardList();
        if(forwardList != null){
            int count = forwardList.size();
            if (count == 0){
                Message msg = new Message();
                msg.what = MSG_SHOW_ERROR_TOAST;
                msg.obj = mUserName + getString(R.string.msg_weibo_null);
                mHandler.sendMessage(msg);
                return;
            }
            mValues = new double[count];
            mScaleValue = getResources().getStringArray(R.array.rank_array);
            int i = 0;
            for (WeiboInfo hotBlog : forwardList){
                mValues[i] = hotBlog.mForwardNum;
                i++;
                Log.d(TAG, hotBlog.mId + " has forword count:" + hotBlog.mForwardNum);
            }
            mHandler.sendEmptyMessage(MSG_LOAD_VIEW);
        }else{
            Log.d(TAG, "Get forwardList failed!");
        }
    }
    
    /**
     * Runs on the handler's thread after a print method has filled the three arrays.
     */
    private void loadView(){
        mView =getCountResultView(mTitles,mValues,mScaleValue);
        // The chart gets a fixed 300 by 280 pixel box, centred in its parent.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(300, 280);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        mView.setLayoutParams(layout);
        // Any earlier chart is removed first, so only one chart is shown at a time.
        mViewLayout.removeAllViews();
        mViewLayout.addView(mView);
        mViewLayout.requestLayout();
        mIsInitDataFinished = true;
        mHandler.sendEmptyMessage(MSG_HIDE_DIALOG);
    }
    
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.btn_view:
                onClickViewButton();
                break;
            case R.id.btn_send_blog:
                onClickSendBlogButton();
                break;
            default:
                break;
        }
    }
    
    /**
     * Launch the WriteBlog activity with the chart bitmap.
     */
    private void onClickSendBlogButton(){
        if (!mIsInitDataFinished){
            return;
        }
        mViewLayout.setDrawingCacheEnabled(true);
        mViewLayout.buildDrawingCache();
        Bitmap viewBmp = mViewLayout.getDrawingCache();
        if (viewBmp != null && viewBmp.getWidth() > 0 && viewBmp.getHeight() > 0){
            String userName = mUserName;
            // When the chart belongs to the string for "me", the post uses the active account's
            // screen name, falling back to the name stored with the persisted active account.
            if (userName.equalsIgnoreCase(getString(R.string.me))){
                // Set the name of active user
                userName = WeiboConfig.GetWeiboInstance().mUserSpName;
                if (userName == null || userName.length() == 0){
                   AccoutPersist.Accout accout = (new AccoutPersist()).new Accout();
                   WeiboConfig.getAccoutPersist().getActiveAccout(this, accout);
                   userName = accout.name;
                }
            }
            
            // The snapshot is written to a temporary JPEG, and its file URI is sent as the
            // attached stream.
            String tempFilePath = FeatureFunction.saveTempBitmap(viewBmp, "weibo.jpg");
            File tempFile = new File(tempFilePath);
            
            String blogContent = getResources().getString(R.string.most_hot_blog) +
                                 userName + mLabelText;
 
            // For the fan chart each ranked screen name is appended as a mention, e.g. names A and
            // B add " @A @B" to the text.
            if (mCountData==COUNT_FANS){
                for (int i = 0; i < mScaleValue.length; i++){
                    blogContent += " @" + mScaleValue[i];
                }
            }
            Intent intent = new Intent(this, WriteBlog.class);
            
            intent.putExtra(Intent.EXTRA_TEXT, blogContent);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempFile));
            
            startActivity(intent);
            // The view's drawing cache, this bitmap, is released once the activity has been
            // started, so its pixels must already be saved to the file by then. The view builds a
            // new one when it is drawn or sent again.
            mViewLayout.destroyDrawingCache();
        }else{
            Toast.makeText(this, getString(R.string.error_create_bitmap_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Show a dialog to pick an item, then view it.
     */
    private void onClickViewButton(){
        if (!mIsInitDataFinished){
            return;
        }
        String[] items = null;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Post charts offer the rank labels and fan charts offer the screen names, so a chosen
        // index is a rank position in the sorted list.
        if ((mCountData == COUNT_COMMENT) || (mCountData == COUNT_FORWARD)){
            items = getResources().getStringArray(R.array.rank_array);
            dialog.setTitle(R.string.select_blog);
        }else if (mCountData == COUNT_FANS){
            items = mScaleValue;
            dialog.setTitle(R.string.select_user);
        }else{
            Log.e(TAG, "View what? mCountData = " + mCountData);
            return;
        }
        // Item 0 is passed as the initially checked entry, and no listener is given; clicks are
        // handled by the listener passed to setAdapter below.
        dialog.setSingleChoiceItems(items, 0, null);
        dialog.setAdapter(new ArrayAdapter(this,R.layout.select_dialog_singlechoice, R.id.text1, items),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Log.d(TAG, "Click item = " + item);
                if ((mCountData == COUNT_COMMENT) || (mCountData == COUNT_FORWARD)){
                    viewBlog(item);
                }else if (mCountData == COUNT_FANS){
                    viewUser(item);
                }
                
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    private void viewBlog( int index){
        // The index is bounds-checked because the rank array can be longer than the list of posts.
        if (mWeiboList == null || index >= mWeiboList.size()){
            return;
        }
        WeiboInfo weiboInfo = mWeiboList.get(index);
        // The chosen post is handed over through a static field on WeiBoData rather than through
        // the intent.
        WeiBoData.mShowWeiboContent = weiboInfo;
        Intent intent = new Intent(CountResultActivity.this, WeiboContent.class);
        startActivity(intent);
    }
    
    private void viewUser(int index){
        if (mUsersList == null ||  index >= mUsersList.size()){
            return;
        }
        User user = mUsersList.get(index);
        Bundle bundleUserInfo = new Bundle();
        // UserInfo receives the account through the "userId" long extra.
        bundleUserInfo.putLong("userId", user.getId());
        Intent intentInfo = new Intent(CountResultActivity.this, UserInfo.class);
        intentInfo.putExtras(bundleUserInfo);
        startActivity(intentInfo);
    }
    
    private View getCountResultView(String[] titles,double[]values,String[] scaleValue) {
        SalesBarChart mCharts = new SalesBarChart();
        // The largest value is taken as the peak, starting from index 0, so values must not be
        // empty; the print methods return early when they are.
        double max = values[0];
        for (int i =0;i<values.length;i++) {
            if (values[i] > max) {
                max = values[i];
            }
        }
        // After the colour, the call passes 0.5 and 0.5 plus the label count, then 0.0 and 1.4
        // times the peak. For ten labels and a peak of 25 these are 0.5, 10.5, 0.0 and 35.0.
        BarChart mChart = mCharts.execute(this, titles, values, getResources().getColor(R.color.chart), 0.5,
                0.5 + scaleValue.length, 0.0, max * 1.4, scaleValue);
        return new GraphicalView(this, mChart);
    }
    

    /**
     * Holds keys and values as two parallel lists. addItem and clear change both together, so they
     * always have the same length and getView can index both by the same position.
     */
    public class SortAdapter extends BaseAdapter {
        List<String> mKey = new ArrayList<String>();
        List<String> mValue = new ArrayList<String>();
        LayoutInflater mLayoutInflater;
        Activity mActivity;
        
        public SortAdapter(Activity activity) {
            mActivity = activity;
            mLayoutInflater = mActivity.getLayoutInflater();
        }
        
        public void addItem (String key, String value){
            mKey.add(key);
            mValue.add(value);
        }
        
        public void clear(){
            mKey.clear();
            mValue.clear();
        }
        public  int getCount(){
            return mKey.size();
        }
        
        public  Object getItem(int position){
            return mKey.get(position);
        }
        
        public  long getItemId(int position){
            return position;
        }
        
        public  View getView(int position, View convertView, ViewGroup parent){
            View view = convertView;
            // A recycled row is reused as is; only its two texts are replaced.
            if (view == null) {
                view= mLayoutInflater.inflate(R.layout.sort_list_item, parent, false);
            } 
            
            TextView key = (TextView)view.findViewById(R.id.text_key);
            TextView value = (TextView)view.findViewById(R.id.text_value);
            
            key.setText(mKey.get(position));
            value.setText(mValue.get(position));
            return view;
        }
    };
    
    
    
}
