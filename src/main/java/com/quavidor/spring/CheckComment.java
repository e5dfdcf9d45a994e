/*
 * Shows the comments on one post, whose id arrives in the intent extra "weiboId", as a list with a
 * load-more footer, and opens CommentBlog to write a new comment or a reply to a tapped one.
 * onCreate queues SHOW_PROGRESSDIALOG on mHandler, which shows the dialog and starts loadData.
 * loadData makes the network calls on its own thread, posts the new rows into mList, then sends a
 * hide message, so mList and the views change only on the main thread. The first hide message
 * builds the adapter and footer over mList; later ones just notify the adapter. Tapping the footer
 * sends SHOW_LOADINGMORE_INDICATOR, which fetches the next page.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.model.HeadUserInfo;
import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.WeiboContentProcesser;
import com.quavidor.widget.customToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weibo4j.Comment;
import weibo4j.Count;
import weibo4j.WeiboException;

public class CheckComment extends Activity implements OnItemClickListener{

	private Long mWeiboId;					//	微博ID
	private ListView mListView;				//	评论ListView
	private Button mBackBtn;						//	返回按钮
	private Button mSendBtn;						//	写评论按钮	
	private customToast mProgressDialog;				//	进度条
	private ProgressDialog mSendProgressDialog;
	private LinearLayout mFootView;					//	添加更多
	private List<CommentDetail> mList;				//	评论
	private CheckCommentAdapter mAdapter;			//	评论适配器
	/**
	 * Total comment count read when the first page loads; the baseline that later page and offset
	 * arithmetic measures new comments against.
	 */
	private long mFirstComments;
	/**
	 * True until setListData has built the adapter; the hide messages use it to choose between
	 * building the adapter and only notifying it.
	 */
	private boolean mIsFirst = true;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_comment);
		
		// Callers must supply "weiboId" in the extras; a missing key reads as 0.
		mWeiboId = this.getIntent().getExtras().getLong("weiboId");
		mList = new ArrayList<CommentDetail>();
        findViews();
        setListeners();
        
        // With no network nothing is loaded, and the adapter and footer are never created, so the
        // list stays empty.
        if (WeiboConfig.getNetWorkState()) {
        	mHandler.sendEmptyMessage(SHOW_PROGRESSDIALOG);
		} else {
			Toast.makeText(CheckComment.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
        initTheme();
	}
	
	protected void onPause() {
		super.onPause();
		
		// Nulling the dialog makes the next SHOW_PROGRESSDIALOG create a fresh one, and makes
		// later hide messages skip the dismiss.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	
	protected void onResume() {
		super.onResume();
		if (mListView != null) {
			mListView.setVisibility(View.VISIBLE);
		}
	}
	
	private void initTheme(){
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setTitleBackBtnTheme(R.id.back_btn);
		th.setWidgetTheme(R.id.title_btn_comment, "title_comment");
	}

	private void setListeners() {
		mBackBtn.setOnClickListener(mOnClickListener);
		mSendBtn.setOnClickListener(mOnClickListener);
		mListView.setOnItemClickListener(this);
	}


	private void findViews() {
		
		mBackBtn = (Button) findViewById(R.id.back_btn);
		mSendBtn = (Button) findViewById(R.id.title_btn_comment);
		
		mListView = (ListView) this.findViewById(R.id.comment_listview);
		mListView.setCacheColorHint(0);
	}
	
	/**
	 * Every view update runs here on the main thread; the loader thread only sends message codes
	 * or posts runnables to this handler.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case SHOW_PROGRESSDIALOG:
				//	我已经借用了customToast类
				if (mProgressDialog == null) {
					mProgressDialog = new customToast(CheckComment.this);
				}	
				mProgressDialog.setMessage(CheckComment.this.getString(
						R.string.loading_data));
				mProgressDialog.show();
				// The load starts after the dialog is shown, and its hide message later dismisses
				// that same dialog.
				loadData(LIST_LOAD_TYPE_BEFORE);
				break;
			case HIDE_PROGRESSDIALOG:
				// The rows were added by a runnable posted before this message was sent, so mList
				// already holds them when this runs.
				if (mIsFirst) {
					setListData();			//	第一次走这儿
				} else {
					mAdapter.notifyDataSetChanged();
				}
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;
			case SHOW_MSG_NOTIFY:
				Count newCount = (Count) msg.obj;
				break;
			case NETWORK_ERROR:
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(CheckComment.this, CheckComment.this.getString(
						R.string.network_error), Toast.LENGTH_LONG).show();
				break;
				
			case SHOW_LOADINGMORE_INDICATOR:
				LinearLayout clickFooterview = (LinearLayout) msg.obj;
				ProgressBar load = (ProgressBar) clickFooterview
				.findViewById(R.id.hometab_addmore_progressbar);
				// A footer that already shows its progress bar has a load running.
				if (load.getVisibility() == View.VISIBLE)
					break;
				load.setVisibility(View.VISIBLE);
				TextView textView = (TextView) clickFooterview
				.findViewById(R.id.hometab_footer_text);
				textView.setText(R.string.list_loading);
				// The footer keeps showing its loading text until HIDE_LOADINGMORE_INDICATOR
				// resets it, which also lets the guard above reject repeat taps.
				loadData(LIST_LOAD_TYPE_MORE);
				break;
			case HIDE_LOADINGMORE_INDICATOR:
				if (mFootView != null) {
					final ProgressBar load1 = (ProgressBar) mFootView
					.findViewById(R.id.hometab_addmore_progressbar);
					load1.setVisibility(View.GONE);
					final TextView textView1 = (TextView) mFootView
					.findViewById(R.id.hometab_footer_text);
					textView1.setText(R.string.add_more);
				}
				
				// mAdapter exists only after setListData has run, so a load-more result arriving
				// first updates the footer only.
				if (mAdapter != null) {
					if (mIsFirst) {				//	走这里
						setListData();
					} else {
						mAdapter.notifyDataSetChanged();				
					}
				}
				break;
			case SHOW_SENDING_PROGRESSDIALOG:
				if (mSendProgressDialog == null) {
					mSendProgressDialog = new ProgressDialog(CheckComment.this);
					mSendProgressDialog.setMessage(CheckComment.this.getString(R.string.sending));
				}
				mSendProgressDialog.show();
				break;
			case HIDE_SENDING_PROGRESSDIALOG:
				if (mSendProgressDialog != null) {
					mSendProgressDialog.dismiss();
					mSendProgressDialog = null;
				}
				break;
			// Closes this screen after a successful send.
			case SEND_SUCCESS:
				Toast.makeText(CheckComment.this, CheckComment.this.getString(
						R.string.comment_blog_success), Toast.LENGTH_LONG).show();
				CheckComment.this.finish();
				break;
			case SEND_FAIL:
				Toast.makeText(CheckComment.this, CheckComment.this.getString(
						R.string.comment_blog_failed), Toast.LENGTH_LONG).show();
				break;
				
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		// Dispatches by view id: the back button closes the screen, and the title comment button
		// opens CommentBlog with only the post id, meaning a new comment rather than a reply.
		public void onClick(View v) {
			switch (v.getId()) {
			
			// 返回
			case R.id.back_btn:				
				CheckComment.this.finish();
				break;
			//评论
			case R.id.title_btn_comment:	
				
				Bundle bundleComment = new Bundle();
				bundleComment.putLong("weiboId", mWeiboId);
				Intent intentComment = new Intent(CheckComment.this, CommentBlog.class);
				intentComment.putExtras(bundleComment);
				CheckComment.this.startActivity(intentComment);
				break;			
				
			}
		}
	};
	
	/**
	 * The adapter is given mList itself, so rows later added to mList show after
	 * notifyDataSetChanged without building a new adapter.
	 */
	private void setListData(){
		// 对ListView的视图进行更新
		mAdapter = new CheckCommentAdapter(this, mList,  //	第一次走这里
				mListView);
		// The footer count guard keeps a second call from adding a second footer.
		if (mListView.getFooterViewsCount() == 0) {
			mFootView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.hometab_listview_footer, null);
			((ProgressBar) mFootView.findViewById(R.id.hometab_addmore_progressbar))
					.setVisibility(View.GONE);
			// The footer is added before setAdapter, which older ListView versions require.
			mListView.addFooterView(mFootView);
		}
		mListView.setAdapter(mAdapter);
		mIsFirst = false;
	}
	
	/**
	 * Page length assumed by the load-more offset arithmetic in loadData.
	 */
	public static final int LIST_DEFAULT_COUNTS = 20;

	/**
	 * Load type for the first page; sets mFirstComments.
	 */
	public static final int LIST_LOAD_TYPE_BEFORE = 501;

	/**
	 * Load type for the next page after the rows already in mList.
	 */
	public static final int LIST_LOAD_TYPE_MORE = 502;
	
	/**
	 * Runs the network calls on a new thread; the rows are added to mList and all view updates are
	 * made through mHandler on the main thread.
	 */
	private void loadData(final int loadType){		
		new Thread() {
			public void run() {
				try {
					List<Comment> tempComment = null;
					if (loadType == LIST_LOAD_TYPE_MORE
							&& mList.size() != 0) {
						// Once mList holds as many rows as the first-load count, no older comments
						// remain to fetch.
						if (mList.size() >= mFirstComments) {
							mHandler.sendEmptyMessage(HIDE_LOADINGMORE_INDICATOR);
							return;
						} else {
							List<weibo4j.Count> counts = WeiboConfig.GetWeiboInstance()
							.getCounts(mWeiboId.toString());
							if (counts == null || counts.size() == 0) {
								mHandler.sendEmptyMessage(HIDE_LOADINGMORE_INDICATOR);
								return;
							}
							
							long currentComments = 0;
							currentComments = counts.get(0).getComments();
							// The offset is how many comments now sit ahead of the oldest loaded
							// one, counting ones added since the first load; with pages of 20 it
							// picks the page containing the next unseen one. Example: first count
							// 45, 20 rows loaded, count now 48 gives offset 23 and page 23/20+1 =
							// 2.
							long commentsPage = (currentComments - 
									mFirstComments + mList.size())
									/ LIST_DEFAULT_COUNTS + 1;
							List<Comment> moreComment = WeiboConfig.GetWeiboInstance()
							.getCommentsPage(mWeiboId.toString(), commentsPage);
							if (moreComment == null || moreComment.size() == 0) {
								mHandler.sendEmptyMessage(HIDE_LOADINGMORE_INDICATOR);
								return;
							}
							
							// 跳过加载后新增评论造成的偏移
							long spareComments = (currentComments - 
									mFirstComments + mList.size()
									) % LIST_DEFAULT_COUNTS;
							// The first offset % 20 entries of that page are already in mList; in
							// the example the page starts with 3 shown comments, so 3 are skipped.
							// If the page has no more entries than that, nothing is new.
							if (moreComment.size() > spareComments) {
								tempComment = new ArrayList<Comment>();
								// The remainder is below 20, so it fits in an int for subList.
								tempComment.addAll(moreComment.subList(Integer.parseInt(
										String.valueOf(spareComments)), 
										moreComment.size()));
							} else {
								mHandler.sendEmptyMessage(HIDE_LOADINGMORE_INDICATOR);
								return;
							}		
						}
					} else {
						// Used for the first load, and also for a load-more when mList is still
						// empty.
						tempComment = WeiboConfig.GetWeiboInstance()
								.getCommentsPage(mWeiboId.toString(), 1);	//	加载第一页评论
						
						if (tempComment == null || tempComment.size() == 0) {
							mHandler.sendEmptyMessage(loadType == LIST_LOAD_TYPE_MORE
									? HIDE_LOADINGMORE_INDICATOR : HIDE_PROGRESSDIALOG);
							return;
						}
						List<weibo4j.Count> counts = WeiboConfig.GetWeiboInstance()
								.getCounts(mWeiboId.toString());
						if (counts == null || counts.size() == 0) {
							mHandler.sendEmptyMessage(loadType == LIST_LOAD_TYPE_MORE
									? HIDE_LOADINGMORE_INDICATOR : HIDE_PROGRESSDIALOG);
							return;
						}
						// A failed count read returns before this, so mFirstComments is only set
						// together with a loaded first page.
						mFirstComments = counts.get(0).getComments();
					}
					// Rows are built on this thread and handed over whole, so mList is never
					// changed off the main thread.
					final List<CommentDetail> rows = new ArrayList<CommentDetail>();
					for(int i = 0; i < tempComment.size(); ++i){
						CommentDetail detail = new CommentDetail();
						detail.name = tempComment.get(i).getUser().getName();
						String time = FeatureFunction.calculateReleasedTime(
								CheckComment.this, tempComment.get(i).getCreatedAt());
						String profileUrl = tempComment.get(i).getUser()
								.getProfileImageURL().toString();
						if(profileUrl != null){
							detail.profile = profileUrl;
						}
						
						detail.isVIP = tempComment.get(i).getUser().isVerified();
						detail.time = time;
						detail.comment = tempComment.get(i).getText();
						detail.cid = tempComment.get(i).getId();
						detail.weiboId = mWeiboId;
						detail.mUser = new HeadUserInfo(tempComment.get(i));
						rows.add(detail);
					}
					// The posted runnable is queued before the hide message sent below, so the
					// rows are in mList when the handler refreshes the list.
					mHandler.post(new Runnable() {
						public void run() {
							mList.addAll(rows);
						}
					});
				} catch (WeiboException e) {
					e.printStackTrace();
					// After a WeiboException the toast is posted and control falls through to the
					// hide message, so the dialog or footer indicator is still cleared.
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(CheckComment.this, getString(R.string.error_load_comment_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Paths that returned early have already sent their own hide message; this one
				// covers a completed load and a WeiboException.
				if (loadType == LIST_LOAD_TYPE_MORE) {
					mHandler.sendEmptyMessage(HIDE_LOADINGMORE_INDICATOR);
				} else {
					mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
				}	
			}
		}.start();
	}
	
	/**
	 * Holds the row's child views, found once when the row is inflated and stored as its tag.
	 */
	final static class ViewHolder {

		public ImageView mUserpicture;
		public ImageView mImageVIP;
        public TextView mCommentName;
        public TextView mCommentTime;
        public TextView mCommentContext;
        
		/**
		 * Sums the hash codes of four of the views; mImageVIP is not included.
		 */
		@Override
		public int hashCode() {
			return mUserpicture.hashCode() + mCommentName.hashCode() + 
				mCommentTime.hashCode() + mCommentContext.hashCode();
		}
	}
	
	/**
	 * One display row, filled by loadData from a Comment; mUser feeds the avatar touch listener,
	 * and cid and name are used by onItemClick for a reply.
	 */
	public class CommentDetail{
		String name;
		String profile;
		boolean isVIP;
		String time;
		String comment;
		long cid;
		long weiboId;
		HeadUserInfo mUser;
	}
	
	/**
	 * Binds CommentDetail rows to comment_list_item views; item ids are the positions.
	 */
	public static class CheckCommentAdapter extends BaseAdapter{
		
		 private  Drawable mHeadIconNormal;
         private final LayoutInflater mInflater;
         private final Context mContext;
         HashMap<Integer, View> hashMap;
         
         private List<CommentDetail> mData;
         
         public CheckCommentAdapter(Context context, List<CommentDetail> data,
						 			ListView listView) {
        	 	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	 	mContext = context;
        	 	mData = data;
			 	hashMap = new HashMap<Integer, View>();
		 }
         
         public int getCount() {
             return mData.size();
         }
         
         public Object getItem(int position) {
             return mData.get(position);
         }
         
         public long getItemId(int position) {
             return position;
         }
         
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			CommentDetail commentInfo = mData.get(position);

			// The row view is looked up in hashMap by position in place of the recycled
			// convertView; on a miss a new row is inflated and its ViewHolder tagged on it.
			convertView = hashMap.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.comment_list_item, parent, false);
				viewHolder = new ViewHolder();
				
				viewHolder.mUserpicture = (ImageView) convertView.findViewById(R.id.item_userprofile);
				viewHolder.mImageVIP = (ImageView) convertView.findViewById(R.id.vip_image);
				viewHolder.mCommentName = (TextView) convertView.findViewById(R.id.item_comment_name);
				viewHolder.mCommentTime = (TextView) convertView.findViewById(R.id.item_comment_time);
				viewHolder.mCommentContext = (TextView) convertView.findViewById(R.id.item_comment_context);
	           
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			WeiboConfig.getImageLoader().getBitmap(mContext, viewHolder.mUserpicture, 
					commentInfo.profile, 0, true);
			
            // Loaded on first use and then shared as the avatar background of every row.
            if (mHeadIconNormal == null) {
                mHeadIconNormal = ThemeHelper.getWidgetDrawable(mContext, "selector_tip_image");
            }
            viewHolder.mUserpicture.setBackgroundDrawable(mHeadIconNormal);
            // A new listener per bind, so the avatar always refers to the user of the row now
            // shown.
            viewHolder.mUserpicture.setOnTouchListener(new HeadTouchListener(commentInfo.mUser));
          
            if (commentInfo.isVIP) {
                viewHolder.mImageVIP.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mImageVIP.setVisibility(View.GONE);
            }
            
            
            viewHolder.mCommentName.setText(commentInfo.name);
            viewHolder.mCommentTime.setText(commentInfo.time);
            viewHolder.mCommentContext.setText(WeiboContentProcesser.getSpannedString(mContext, 
            		commentInfo.comment));
			return convertView;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// With no header views the footer sits at position mList.size(), so this position means
		// the load-more footer; its view is passed so the handler can change its indicator.
		if (position == mList.size()) { 		//	点击加载更多评论
			if (WeiboConfig.getNetWorkState()) {
				Message message = new Message();
				message.what = SHOW_LOADINGMORE_INDICATOR;
				message.obj = view;
				mHandler.sendMessage(message);
			} else {
				Toast.makeText(CheckComment.this, getString(R.string.network_error), 
						Toast.LENGTH_SHORT).show();
			}
		} else {
			CommentDetail comment = mList.get(position);
				
			Bundle bundleComment = new Bundle();
			bundleComment.putLong("weiboId", mWeiboId);
			// Passing cid and a "reply@name:" prefix makes CommentBlog a reply to this comment
			// rather than a new comment.
			bundleComment.putString("cid", String.valueOf(comment.cid));
			bundleComment.putString("content", 
					this.getString(R.string.reply) + "@" + comment.name + ":");
			
			Intent intentComment = new Intent(this, CommentBlog.class);
			intentComment.putExtras(bundleComment);
			this.startActivity(intentComment);
		}	
	}
	
	/**
	 * Message codes routed by mHandler.handleMessage; each value is distinct.
	 */
	public static final int SHOW_PROGRESSDIALOG = 11101;
	public static final int HIDE_PROGRESSDIALOG = 11102;
	public static final int SHOW_MSG_NOTIFY = 11103;
	public static final int NETWORK_ERROR = 11105;
	public static final int SHOW_LOADINGMORE_INDICATOR = 11106;
	public static final int HIDE_LOADINGMORE_INDICATOR = 11107;
	public static final int SHOW_SENDING_PROGRESSDIALOG = 11108;
	public static final int HIDE_SENDING_PROGRESSDIALOG = 11109;
	public static final int SEND_SUCCESS = 11110;
	public static final int SEND_FAIL = 11111;
	
	protected static final String TAG = "WriteBlog";
	
	public static final String PUB_TEMP_DIRECTORY = "/sdcard/spring/";
	
	public static final int UNREAD_ID = 11104;

}
