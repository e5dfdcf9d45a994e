/*
 * Shows mentions, comments and private-message groups in one ListView, switched by three tab
 * buttons, with a header row that refreshes and a footer row that loads older items. Each tab has
 * a load method that records its page in mCurrentPage, fetches through WeiboConfig and the shared
 * WeiboData on a background thread, and hands view work back to mHandler, which puts the page's
 * adapter on the list. The adapters, the end-of-list flags and mCurrentPage are shared between the
 * UI thread and these threads, and a thread installs its adapter only if its page is still the
 * current one. A broadcast receiver resets every page on a user switch and reapplies the theme on
 * a theme change.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.customToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weibo4j.Comment;
import weibo4j.DirectMessage;
import weibo4j.Paging;
import weibo4j.WeiboException;

/**
 * The activity is the click listener for its buttons and list rows; findViews wires these up
 * before any page is loaded.
 */
public class InfoTab extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String TAG = "InfoTab";
	/**
	 * Page ids are used both as values of EXTRA_LOAD_PAGE and of mCurrentPage; PAGE_NONE means no
	 * page is loaded, so the next tab click passes its page-changed check and loads.
	 */
	public static final int PAGE_NONE = -1;
	public static final int PAGE_AT_ME = 0;
	public static final int PAGE_COMMENT = 2;
	public static final int PAGE_MESSAGE = 1;
	/**
	 * Intent extras, read once in onCreate: the page to open on, whether to hide the tab layout,
	 * and whether the first load runs with refresh set.
	 */
	public static final String EXTRA_LOAD_PAGE = "LoadingPage";
	public static final String EXTRA_HIDE_TABBAR = "HideTabBar";
	public static final String EXTRA_LOAD_REFRESH = "LoadRefresh";
	private Button mBtnAtMe;
	private Button mBtnComment;
	private Button mBtnPrivateMsg;
	private ImageButton mBtnRefresh;
	private ImageButton mBtnWriteBlog;
	private ListView mListView = null;
	private TextView mTitleText;
	private BaseAdapter mCurrentAdapter;
	private CommentListAdatper mCommentAdapter;
	private HomeTab.HomeTabAdapter mMentionsAdapter;
	private PrivateMsgGroupAdapter mPrivateMsgGroupAdapter;
	/**
	 * Set first thing by each load method on the UI thread and read by its background thread when
	 * results arrive, so a load for a page the user has left does not replace the shown adapter.
	 */
	private int mCurrentPage = PAGE_NONE;
	private LinearLayout mFootView;
	private LinearLayout mHeaderView;
	private customToast mProgressDialog;
	/**
	 * Sent to WeiboConfig.mHandler, not to this activity's handler, when a delete is tried
	 * offline.
	 */
	public static final int NETWORK_ERROR = 11105;
	/**
	 * End flags are set once a fetch returns fewer rows than a full page (for comment paging, only
	 * when none come back), which stops further load-more requests; a refresh load or a user
	 * switch clears them.
	 */
	private boolean mSentListEnd = false;
	private boolean mReceivedListEnd = false;
	private boolean mCommentListEnd = false;
	/**
	 * When true, info_tab_tile_layout is hidden and the plain title string shown instead, and on
	 * the at-me page the write button finishes the activity as a back button.
	 */
	private boolean mHideTab;
	/**
	 * Used by whichever tab click loads a page first: it passes the flag to its load and clears
	 * it, so later tab switches reuse kept adapters.
	 */
	private boolean mLoadRefresh = false;
	/**
	 * Set by the switch-user broadcast and handled in onResume, which reloads the at-me page and
	 * clears it.
	 */
	private boolean mSwitchUser = false;
	public static final int MENU_ID_WRITE_BLOG = 201;
	public static final int MENU_ID_WRITE_LETTER = 202;
	public static final int MENU_ID_ACCOUNT = 203;
	public static final int MENU_ID_SETTING = 204;
	public static final int MENU_ID_EXIT = 205;

	/**
	 * Handler codes; background threads send these so that every view change and every follow-up
	 * load runs on the UI thread.
	 */
	protected static final int MSG_UPDATE_ADAPTER = 100;
	protected static final int MSG_SHOW_TOAST = 101;
	protected static final int MSG_SHOW_PROGRESSDIALOG = 102;
	protected static final int MSG_HIDE_PROGRESSDIALOG = 103;
	protected static final int MSG_LOAD_MORE_AT_ME = 104;
	protected static final int MSG_LOAD_MORE_COMMENT = 105;
	protected static final int MSG_LOAD_MORE_MESSAGE = 106;
	protected static final int MSG_SHOW_LOADING_PROGRESS = 107;
	protected static final int MSG_HIDE_LOADING_PROGRESS = 108;
	protected static final int MSG_NOTIFY_DATA_CHANGED = 109;
	/**
	 * Refresh indicator codes; SHOW also starts the refresh for the current page.
	 */
	protected static final int SHOW_REFRESHING_INDICATOR = 11112;
	protected static final int HIDE_REFRESHING_INDICATOR = 11113;
	/**
	 * Registered in onCreate for the two actions tested below; any other action is ignored.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A user switch drops every adapter and end flag so the next load fetches for the new
			// user, and PAGE_NONE lets onResume's onClickAtMeButton pass its page-changed check.
			if (intent.getAction().equals("android.spring.com.switchuser")) {
				mSwitchUser = true;
				clearListView();
				setButtonBackground(R.id.btn_at_me);
				mCurrentPage = PAGE_NONE;
				mMentionsAdapter = null;
				mCommentAdapter = null;
				mCommentListEnd = false;
				mPrivateMsgGroupAdapter = null;
				mReceivedListEnd = false;
				mSentListEnd = false;
			} else if (intent.getAction().equals("android.spring.com.changetheme")) {
				
				// Re-themes the title, then calls the current page's click method; since
				// mCurrentPage already equals that page, the click skips loading and only resets
				// the title, write button and tab backgrounds. With PAGE_NONE the at-me page is
				// loaded.
				initTheme();
				if(mCurrentPage==PAGE_AT_ME)
					onClickAtMeButton();
				else if(mCurrentPage==PAGE_COMMENT)
					onClickCommentButton();
				else if(mCurrentPage==PAGE_MESSAGE)
					onClickMessageButton();
				else
					onClickAtMeButton();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_tab);
		findViews();
		// Needs the button fields set by findViews; the at-me tab is marked selected until the
		// page choice below changes it.
		setButtonBackground(R.id.btn_at_me);
		mBtnWriteBlog.setVisibility(View.INVISIBLE);

		// Any unknown page value falls into the at-me branch of the switch below.
		int page = getIntent().getIntExtra(EXTRA_LOAD_PAGE, PAGE_AT_ME);
		mHideTab = getIntent().getBooleanExtra(EXTRA_HIDE_TABBAR, false);
		mLoadRefresh = getIntent().getBooleanExtra(EXTRA_LOAD_REFRESH, false);

		findViewById(R.id.info_tab_tile_layout).setVisibility(
				mHideTab ? View.GONE : View.VISIBLE);
		findViewById(R.id.info_tab_title_string).setVisibility(
				mHideTab ? View.VISIBLE : View.GONE);
		// Without the tab layout on the at-me page, the write button gets a back image and onClick
		// finishes the activity.
		if (mHideTab && (page == PAGE_AT_ME)) {
			findViewById(R.id.writeblog_btn).setBackgroundResource(
					R.drawable.title_back);
			mBtnWriteBlog.setVisibility(View.VISIBLE);
		}

		// mCurrentPage is still PAGE_NONE, so the chosen click method passes its page-changed
		// check and starts the first load.
		switch (page) {
		case PAGE_MESSAGE:
			onClickMessageButton();
			break;
		case PAGE_COMMENT:
			onClickCommentButton();
			break;
		case PAGE_AT_ME:
		default:
			onClickAtMeButton();
			break;
		}
		// Only a notice; each load method checks the network itself and either goes on with cached
		// data or hides the list.
		if (!WeiboConfig.getNetWorkState()) {
			Toast.makeText(this, getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		}
		// Long presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(mListView);
		IntentFilter filter = new IntentFilter();
        filter.addAction("android.spring.com.switchuser");
        filter.addAction("android.spring.com.changetheme");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(mReceiver, filter);
        
        // Runs after the first load has set mCurrentPage, because initTheme themes the write
        // button as back or new-message by page.
        initTheme();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Hides the loading toast and restores the title refresh button; a load that finishes
		// later still sends MSG_HIDE_PROGRESSDIALOG, which copes with the dialog already being
		// null.
		dismissProgressDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read setting values
		readPreference();

		// The shared data may have changed while another activity was on top, so the current
		// adapter is redrawn.
		if (mCurrentAdapter != null) {
			Log
					.d(TAG, "onResume():Notify list view update! adapter = "
							+ mCurrentAdapter);
			// The message page goes through MSG_UPDATE_ADAPTER, which also sets the adapter on the
			// list again and adds missing header and footer rows; the other pages only redraw.
			if (mCurrentAdapter instanceof PrivateMsgGroupAdapter) {
				mHandler.sendEmptyMessage(MSG_UPDATE_ADAPTER);

			} else {
				mCurrentAdapter.notifyDataSetChanged();
			}
		}
		// A user switch while away left mCurrentPage at PAGE_NONE, so this click reloads the at-me
		// page for the new user.
		if (mSwitchUser) {
			onClickAtMeButton();
			mSwitchUser = false;
		}
	}

	/**
	 * Copies saved settings into the shared setting structure so other screens read current
	 * values; it runs on every resume, so changes made in the settings screen apply on return.
	 * List-style values are stored as strings and parsed to int, with defaults 0 and 1 for image
	 * quality and 120 for the verify interval.
	 */
	private void readPreference() {
		WeiboConfig.SettingStructure settingValues = WeiboConfig
				.getSettingValue();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		settingValues.mAutoExtendPic = sharedPreferences.getBoolean(
				"auto_extend_image", false);
		settingValues.mWeiboFontSize = sharedPreferences.getInt("font_size",
				15);

		settingValues.mUploadPicQuality = Integer.parseInt(sharedPreferences
				.getString("upload_image_quality", "0"));

		settingValues.mDownloadPicQuality = Integer.parseInt(sharedPreferences
				.getString("download_image_quality", "1"));

		settingValues.mAutoNotify = sharedPreferences.getBoolean(
				"auto_notify", true);
		
		
		settingValues.mNotifyByRingtone = sharedPreferences.getBoolean(
				"ringtone_notify", true);
		settingValues.mNotifyByVibrate = sharedPreferences.getBoolean(
				"vibrate_notify", true);
		
		settingValues.mVerifySpace = Integer.parseInt(sharedPreferences
				.getString("verify_space", "120"));
		
		// A comma-separated setting; the default splits into the four strings "1" to "4".
		settingValues.mNotifyContentItem = sharedPreferences.getString("notify_content", "1,2,3,4").split(",");
		

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mReceiver);
	}
	
	
	/**
	 * Themes the title bar, the refresh button and the write button; called from onCreate and on
	 * every theme-change broadcast.
	 */
	private void initTheme(){
		//主题应用
		ThemeHelper th = new ThemeHelper(this);
		
		th.setTitleTheme(R.id.title_layout);
		th.setTitleRefreshBtnTheme(R.id.refresh_btn);
		// Opened without the tab bar on the at-me page, the write button is the back button.
		if (mHideTab && mCurrentPage == PAGE_AT_ME)
			th.setTitleBackBtnTheme(R.id.writeblog_btn);
		else
			th.setWidgetTheme(R.id.writeblog_btn, "title_new_message");
	}

	/**
	 * Nulls the field after dismissing so the next MSG_SHOW_PROGRESSDIALOG builds a new dialog,
	 * and swaps the title spinner back to the refresh button even when no dialog was shown.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh_btn);
		ProgressBar refreshProgressBar = (ProgressBar) findViewById(R.id.infotab_refresh_progressbar);
		refreshButton.setVisibility(View.VISIBLE);
		refreshProgressBar.setVisibility(View.GONE);

	}

	/**
	 * True while a refresh from the header row or the title button runs; cleared by
	 * HIDE_REFRESHING_INDICATOR or by a tab click.
	 */
	private boolean mIsRefreshIndicatorShow = false;

	/**
	 * The flag lets SHOW_REFRESHING_INDICATOR ignore repeated taps while a refresh runs.
	 */
	private void showRefreshIndicator(boolean isShow) {
		mIsRefreshIndicatorShow = isShow;
		// The header exists only after the first MSG_UPDATE_ADAPTER; before that only the flag
		// changes and the title refresh button stays as it is.
		if (mHeaderView != null) {
			ProgressBar progressBar = (ProgressBar) mHeaderView
					.findViewById(R.id.refresh_progressbar);
			TextView moreTextView = (TextView) mHeaderView
					.findViewById(R.id.refresh_text);
			ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh_btn);
			ProgressBar refreshProgressBar = (ProgressBar) findViewById(R.id.infotab_refresh_progressbar);
			if (isShow) {
				progressBar.setVisibility(View.VISIBLE);
				moreTextView.setText(R.string.loading_data);
				refreshButton.setVisibility(View.GONE);
				refreshProgressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
				moreTextView.setText(R.string.refresh);
				refreshButton.setVisibility(View.VISIBLE);
				refreshProgressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Spinner and text of the footer row; does nothing until updateListView has inflated the
	 * footer.
	 */
	private void showLoadingIndicator(boolean show) {
		if (mFootView != null) {
			ProgressBar pb = (ProgressBar) mFootView
					.findViewById(R.id.hometab_addmore_progressbar);
			TextView moreView = (TextView) mFootView
					.findViewById(R.id.hometab_footer_text);

			if (show) {
				pb.setVisibility(View.VISIBLE);
				moreView.setText(R.string.list_loading);
			} else {
				pb.setVisibility(View.GONE);
				moreView.setText(R.string.add_more);
			}
		}
	}

	/**
	 * Pages older private messages into the shared group map, or does a first load when there is
	 * no map yet. The sent and received lists are both asked for in one pass, each skipped once
	 * its end flag is set.
	 */
	protected void loadMoreMessage() {
		if (WeiboConfig.getWeiboData().mMessageGroups == null) {
			loadPrivateMsgGroups(false, false);
		} else {
			if (mSentListEnd && mReceivedListEnd)
				return;

			// 开一个新线程来显示加载更多
			Thread thread = new Thread() {
				@Override
				public void run() {
					List<DirectMessage> sentList = null;
					List<DirectMessage> receivedList = null;

					// The same map object that the shown adapter reads; the thread adds to it and
					// then builds a new adapter over it.
					HashMap<String, PrivateMessageGroup> messageGroups = WeiboConfig
							.getWeiboData().mMessageGroups;

					mHandler.sendEmptyMessage(MSG_SHOW_LOADING_PROGRESS);
					try {
						// maxId is one below the oldest id seen, so only older messages come back;
						// for example, mMaxOutDMid 5000 asks for ids up to 4999.
						if (!mSentListEnd) {
							Paging page = new Paging();
							page.setCount(WeiBoData.LIST_DEFAULT_COUNTS);
							page
									.setMaxId(WeiboConfig.getWeiboData().mMaxOutDMid - 1);
							sentList = WeiboConfig
									.GetWeiboInstance().getSentDirectMessages(
											page);
						}
						if (!mReceivedListEnd) {
							Paging page = new Paging();
							page.setCount(WeiBoData.LIST_DEFAULT_COUNTS);
							page.setMaxId(WeiboConfig.getWeiboData().mMaxInDMid
									- 1);

							receivedList = WeiboConfig
									.GetWeiboInstance().getDirectMessages(page);
						}
						// A null or short page, fewer than LIST_DEFAULT_COUNTS, marks that
						// direction finished. The flags are set only after both fetches succeed,
						// so a failed fetch leaves ids and flags unchanged and a retry asks for
						// the same pages.
						if (sentList == null || sentList.size() < WeiBoData.LIST_DEFAULT_COUNTS)
							mSentListEnd = true;
						if (receivedList == null || receivedList.size() < WeiBoData.LIST_DEFAULT_COUNTS)
							mReceivedListEnd = true;

						if (sentList != null) {
							Log.d(TAG, "Got sent list, size = "
									+ sentList.size());
							// Each message joins the group keyed by its friend name, or starts a
							// new one; the max id ends at the last message's id in list order,
							// which the next page's maxId is derived from.
							for (DirectMessage msg : sentList) {
								PrivateMessage newMsg = new PrivateMessage(msg,
										true);

								if (messageGroups.containsKey(newMsg
										.getFriendName())) {
									messageGroups.get(newMsg.getFriendName())
											.AddMessage(newMsg);
								} else {
									PrivateMessageGroup newMsgGroup = new PrivateMessageGroup(
											newMsg);
									messageGroups.put(newMsg.getFriendName(),
											newMsgGroup);
								}

								WeiboConfig.getWeiboData().mMaxOutDMid = msg
										.getId();
							}
						}
						if (receivedList != null) {
							Log.d(TAG, "Got receive list, size = "
									+ receivedList.size());
							// Same merge for incoming messages, marked false and tracked in
							// mMaxInDMid.
							for (DirectMessage msg : receivedList) {
								PrivateMessage newMsg = new PrivateMessage(msg,
										false);

								if (messageGroups.containsKey(newMsg
										.getFriendName())) {
									messageGroups.get(newMsg.getFriendName())
											.AddMessage(newMsg);
								} else {
									PrivateMessageGroup newMsgGroup = new PrivateMessageGroup(
											newMsg);
									messageGroups.put(newMsg.getFriendName(),
											newMsgGroup);
								}

								WeiboConfig.getWeiboData().mMaxInDMid = msg
										.getId();
							}
						}

						// Writes the merged map to storage before the adapter is rebuilt over it.
						WeiboConfig.getWeiboData().saveData(InfoTab.this, WeiBoData.MESSAGE_DATA);
						// A fresh adapter is built over the shared map on the UI thread, as it
						// refills the list that the shown adapter reads, and takes the old one's
						// place on the list at the same row if the message page is still shown.
						mHandler.post(new Runnable() {
							public void run() {
								mPrivateMsgGroupAdapter = new PrivateMsgGroupAdapter(
										InfoTab.this, messageGroups);
								if (mCurrentPage == PAGE_MESSAGE) {
									mCurrentAdapter = mPrivateMsgGroupAdapter;
									int first = mListView.getFirstVisiblePosition();
									mListView.setAdapter(mCurrentAdapter);
									mListView.setSelection(first);
								}
							}
						});
					} catch (WeiboException e) {
						Log.d(TAG, e.getMessage());
						e.printStackTrace();
					}

					// Outside the try, so the footer spinner stops on success and on failure
					// alike.
					mHandler.sendEmptyMessage(MSG_HIDE_LOADING_PROGRESS);
				}
			};
			thread.start();
		}
	}

	/**
	 * Fetches the next page of mentions through WeiboData on a background thread; there is no end
	 * flag for this page, so each footer tap makes a request.
	 */
	protected void loadMoreAtMe() {
		// 开一个新线程来显示加载更多
		Thread thread = new Thread() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_SHOW_LOADING_PROGRESS);

				WeiboConfig.getWeiboData().getMentionsMore(InfoTab.this);
				// getMentionsMore leaves the shown list as it was and puts the longer one in
				// mAtmeList; an adapter over it takes the old one's place on the list at the
				// same row, on the UI thread and only if the at-me page is still shown.
				mHandler.post(new Runnable() {
					public void run() {
						if (WeiboConfig.getWeiboData().mAtmeList != null) {
							mMentionsAdapter = new HomeTab.HomeTabAdapter(InfoTab.this,
									WeiboConfig.getWeiboData().mAtmeList, mListView);
						}
						if (mCurrentPage == PAGE_AT_ME) {
							mCurrentAdapter = mMentionsAdapter;
							int first = mListView.getFirstVisiblePosition();
							mListView.setAdapter(mCurrentAdapter);
							mListView.setSelection(first);
						}
					}
				});

				// Sent after the post above, so the handler runs them after the adapter swap and
				// the redraw acts on the new adapter.
				mHandler.sendEmptyMessage(MSG_HIDE_LOADING_PROGRESS);
				mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_CHANGED);
			}
		};
		thread.start();
	}

	/**
	 * Pages older comments into the comment adapter; only PAGE_COMMENT is handled, and with no
	 * adapter yet it runs a first load instead.
	 */
	protected void loadMoreComment(int commentPage) {

		if (mCommentListEnd)
			return;

		// 开一个新线程来显示加载更多
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					mHandler.sendEmptyMessage(MSG_SHOW_LOADING_PROGRESS);

					if (commentPage == PAGE_COMMENT) {
						if (mCommentAdapter == null) {
							loadComment(commentPage, false, false);
						} else {
							// With no timeline list the first load is run again; with an empty one
							// there is no oldest id to page from, so the thread stops here.
							if (WeiboConfig.getWeiboData().mCommentTimeLineList == null) {
								Log.w(TAG, "Comment list is null!");
								loadComment(commentPage, false, false);
								return;
							}
							if (WeiboConfig.getWeiboData().mCommentTimeLineList
									.size() == 0) {
								Log.w(TAG, "Comment list is empty!");
								return;
							}
							// get Max id
							long maxid = WeiboConfig.getWeiboData().mCommentTimeLineList
									.get(
											WeiboConfig.getWeiboData().mCommentTimeLineList
													.size() - 1).mId;

							Paging page = new Paging();
							page.setCount(WeiBoData.LIST_DEFAULT_COUNTS);
							page.setMaxId(maxid - 1);
							List<Comment> list = WeiboConfig.GetWeiboInstance()
									.getCommentsTimeline(page);

							// Only an empty page ends comment paging; a short page still allows
							// another footer tap.
							if (list == null || list.size() == 0)
								mCommentListEnd = true;
							else {
								List<CommentInfo> commentList = new ArrayList<CommentInfo>();
								for (Comment comment : list) {
									commentList.add(new CommentInfo(
											InfoTab.this, comment));
								}
								// The adapter's list is the shared timeline list, so adding
								// to the adapter keeps the saved data and the next max id in
								// step; it is added to on the UI thread, where the list reads
								// it, and the list is told at once.
								mHandler.post(new Runnable() {
									public void run() {
										mCommentAdapter.addItems(commentList);
										mCommentAdapter.notifyDataSetChanged();

										// If the shared list was dropped in the meantime, the new
										// page becomes that list before it is saved.
										if(WeiboConfig.getWeiboData().mCommentTimeLineList == null)
										{
											Log.e(TAG, "Comment time line is null!");
											WeiboConfig.getWeiboData().mCommentTimeLineList = commentList;
										}
										WeiboConfig.getWeiboData().saveData(
												InfoTab.this, WeiBoData.COMMENT_DATA);
									}
								});
							}
							// Points the current adapter at the comment adapter only if the
							// comment page is still shown.
							if (mCurrentPage == PAGE_COMMENT)
								mCurrentAdapter = mCommentAdapter;
						}
					}
				} catch (WeiboException e) {
					e.printStackTrace();
				}
				// Sent after any post above, so the redraw follows the added rows.
				mHandler.sendEmptyMessage(MSG_HIDE_LOADING_PROGRESS);
				mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_CHANGED);
			}
		};
		thread.start();
	}

	/**
	 * A field of the activity, which is built on the main thread, so every message and posted
	 * runnable runs there; background threads change views only through this handler.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Adds the header and footer rows first, then sets the adapter and shows the list,
			// which MSG_SHOW_PROGRESSDIALOG may have hidden. It does nothing while the current
			// page has no adapter, for example after an empty first load.
			case MSG_UPDATE_ADAPTER:
				if (mCurrentAdapter != null) {
					updateListView();
					showLoadingIndicator(false);
					mListView.setAdapter(mCurrentAdapter);
					mListView.setVisibility(View.VISIBLE);
					if (mCurrentAdapter != null)
						mCurrentAdapter.notifyDataSetChanged();
				}
				break;
			// msg.obj holds the text; every sender in this class sets it before sending.
			case MSG_SHOW_TOAST: {
				String text = msg.obj.toString();
				Toast.makeText(InfoTab.this, text, Toast.LENGTH_SHORT).show();
				break;
			}
			// Reuses a dialog that is already shown, hides the list while loading and swaps the
			// title refresh button for a spinner until MSG_HIDE_PROGRESSDIALOG.
			case MSG_SHOW_PROGRESSDIALOG: {
				if (mProgressDialog == null) {
					mProgressDialog = new customToast(
							InfoTab.this);
				}
				mProgressDialog.setMessage(getString(R.string.loading_data));
				if (mListView != null)
					mListView.setVisibility(View.GONE);
				ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh_btn);
				ProgressBar refreshProgressBar = (ProgressBar) findViewById(R.id.infotab_refresh_progressbar);
				refreshButton.setVisibility(View.GONE);
				refreshProgressBar.setVisibility(View.VISIBLE);
				mProgressDialog.show();
				break;
			}
			case MSG_HIDE_PROGRESSDIALOG: {
				dismissProgressDialog();
				if (mListView != null)
					mListView.setVisibility(View.VISIBLE);
				break;
			}
			// Footer taps arrive through these codes, so each load-more thread is started from the
			// UI thread.
			case MSG_LOAD_MORE_AT_ME:
				loadMoreAtMe();
				break;
			case MSG_LOAD_MORE_COMMENT:
				loadMoreComment(PAGE_COMMENT);
				break;
			case MSG_LOAD_MORE_MESSAGE:
				loadMoreMessage();
				break;
			case MSG_SHOW_LOADING_PROGRESS:
				showLoadingIndicator(true);
				break;
			case MSG_HIDE_LOADING_PROGRESS:
				showLoadingIndicator(false);
				break;
			case MSG_NOTIFY_DATA_CHANGED:
				if (mCurrentAdapter != null)
					mCurrentAdapter.notifyDataSetChanged();
				break;
			// Ignored while a refresh already shows, so repeated taps on the header row or the
			// title button start only one refresh.
			case SHOW_REFRESHING_INDICATOR: {
				if (!mIsRefreshIndicatorShow) {
					showRefreshIndicator(true);
					onClickRefreshButton();
				}
				break;
			}

			case HIDE_REFRESHING_INDICATOR:

				showRefreshIndicator(false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Adds the footer (inflated once and reused) and a newly inflated header when the list has
	 * none. The header is position 0, which onItemClick treats as refresh, and the footer sits
	 * right after the last item, which the row click methods treat as load more.
	 */
	private void updateListView() {
		if (mListView.getFooterViewsCount() == 0) {
			Log.d(TAG, "Add footer view");
			if (mFootView == null) {
				mFootView = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.hometab_listview_footer, null);
			}
			ProgressBar pb = (ProgressBar) mFootView
					.findViewById(R.id.hometab_addmore_progressbar);
			pb.setVisibility(View.GONE);
			mListView.addFooterView(mFootView);
		}
		if (mListView.getHeaderViewsCount() == 0) {
			mHeaderView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.refreshing, null);
			ProgressBar pb = (ProgressBar) mHeaderView
					.findViewById(R.id.refresh_progressbar);
			pb.setVisibility(View.GONE);
			mListView.addHeaderView(mHeaderView);
		}
	}

	/**
	 * Shows the comment timeline from the kept adapter, or fetches it on a background thread.
	 * Returns true only when it starts that thread; on false, onClickRefreshButton hides the
	 * refresh indicator itself, since no thread will.
	 */
	private boolean loadComment(final int commentPage, final boolean refresh,
			final boolean isClickRefreshBtn) {
		mCurrentPage = commentPage;
		// Offline, the load goes on only when refresh is off and cached comments exist; otherwise
		// it shows a notice and, unless the refresh button asked, hides the list.
		if (!WeiboConfig.getNetWorkState()) {
			if (refresh
					|| WeiboConfig.getWeiboData().mCommentTimeLineList == null
					|| WeiboConfig.getWeiboData().mCommentTimeLineList.size() == 0) {
				Toast.makeText(this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				if (!isClickRefreshBtn)
					mListView.setVisibility(View.INVISIBLE);
				return false;
			} else {
				Log
						.d(TAG,
								"No network, but, exist comment data from database.");
			}
		}
		// Refresh drops the adapter and the end flag so the branch below fetches again.
		if (refresh) {
			mCommentAdapter = null;
			mCommentListEnd = false;
		}
		if (commentPage == PAGE_COMMENT) {
			// A kept adapter is shown at once with no network request.
			if (mCommentAdapter != null) {
				mCurrentAdapter = mCommentAdapter;
				mHandler.sendEmptyMessage(MSG_UPDATE_ADAPTER);
				return false;
			} else {
				// 创建一个新线程来回去list
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							if (commentPage == PAGE_COMMENT) {
								if (mCommentAdapter == null) {
									if (!isClickRefreshBtn)
										mHandler
												.sendEmptyMessage(MSG_SHOW_PROGRESSDIALOG);
									List<CommentInfo> list = WeiboConfig
											.getWeiboData().getCommentsTimeline(
													InfoTab.this, refresh);
									// An empty or null result builds no adapter, so on the comment
									// page mCurrentAdapter becomes null and MSG_UPDATE_ADAPTER
									// below does nothing.
									if (list == null || list.size() == 0) {
										// error status
									} else {
										// A first page shorter than LIST_DEFAULT_COUNTS already
										// holds every comment, so paging is turned off.
										if (list.size() < WeiBoData.LIST_DEFAULT_COUNTS)
											mCommentListEnd = true;
										mCommentAdapter = new CommentListAdatper(
												InfoTab.this, list);
									}
									if (mCurrentPage == PAGE_COMMENT)
										mCurrentAdapter = mCommentAdapter;
								}
							}
						} catch (WeiboException e) {
							e.printStackTrace();
						}
						// Sent whether or not the fetch worked; then the indicator this load
						// showed is hidden, which is the header spinner for a refresh click and
						// the loading dialog otherwise.
						mHandler.sendEmptyMessage(MSG_UPDATE_ADAPTER);
						if (isClickRefreshBtn)// 是通过点击刷新按钮产生的处理，只需要去掉刷新进度条即可
							mHandler.sendEmptyMessage(HIDE_REFRESHING_INDICATOR);
						else
							mHandler.sendEmptyMessage(MSG_HIDE_PROGRESSDIALOG);
					}
				};

				thread.start();
			}
		} else {
			// Any other page value is logged and loaded as the comment page.
			Log.e(TAG, "loadComment(), got wrong comment page parameter:"
					+ commentPage);
			loadComment(PAGE_COMMENT, false, false);
			return false;
		}

		return true;
	}

	/**
	 * Shows mentions from the kept adapter or fetches them on a background thread; returns true
	 * only when it starts the thread.
	 */
	private boolean loadAtMe(final boolean refresh,
			final boolean isClickRefreshBtn) {
		mCurrentPage = PAGE_AT_ME;

		// Same offline rule as loadComment, checked against the cached mentions list.
		if (!WeiboConfig.getNetWorkState()) {
			if (refresh || WeiboConfig.getWeiboData().mAtmeList == null
					|| WeiboConfig.getWeiboData().mAtmeList.size() == 0) {
				Toast.makeText(this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				if (!isClickRefreshBtn)
					mListView.setVisibility(View.INVISIBLE);
				return false;
			} else {
				Log
						.d(TAG,
								"No network, but, exist at me data from database.");
			}
		}

		clearListView();
		// Unlike the other pages, refresh here keeps the old adapter until the fetch returns.
		if (mMentionsAdapter == null || refresh) {
			// 创建一个新线程来回去list
			Thread thread = new Thread() {
				public void run() {
					if (!isClickRefreshBtn)
						mHandler.sendEmptyMessage(MSG_SHOW_PROGRESSDIALOG);

					Log.d(TAG, "Start loading mAtMeList");
					List<WeiboInfo> weiboList = WeiboConfig.getWeiboData()
							.getMentions(InfoTab.this, refresh);

					if (weiboList != null) {
						Log.d(TAG, "mAtMeList Size = " + weiboList.size());
						// An empty result replaces the adapter only when there is none, so a
						// refresh that returns nothing keeps the rows already shown.
						if (weiboList.size() != 0 || mMentionsAdapter == null)
							mMentionsAdapter = new HomeTab.HomeTabAdapter(InfoTab.this,
									weiboList, mListView);
					}
					if (mCurrentPage == PAGE_AT_ME) {
						mCurrentAdapter = mMentionsAdapter;
						mHandler.sendEmptyMessage(MSG_UPDATE_ADAPTER);
					}
					Log.d(TAG, "Update mAtMeList list adapter!");
					if (!isClickRefreshBtn)
						mHandler.sendEmptyMessage(MSG_HIDE_PROGRESSDIALOG);
					else
						mHandler.sendEmptyMessage(HIDE_REFRESHING_INDICATOR);

				}
			};
			thread.start();
			return true;
		}

		// Reached with a kept adapter and no refresh: it is shown without a request.
		if (mCurrentPage == PAGE_AT_ME) {
			mCurrentAdapter = mMentionsAdapter;
			mHandler.sendEmptyMessage(MSG_UPDATE_ADAPTER);
		}
		return false;
	}

	/**
	 * Shows private-message groups built from the shared map, fetching the first sent and received
	 * pages when the map is empty. Returns true only when it starts the background thread.
	 */
	private boolean loadPrivateMsgGroups(final boolean refresh,
			final boolean isClickRefreshBtn) {
		mCurrentPage = PAGE_MESSAGE;

		if (!WeiboConfig.getNetWorkState()) {
			if (refresh || WeiboConfig.getWeiboData().mMessageGroups == null
					|| WeiboConfig.getWeiboData().mMessageGroups.size() == 0) {
				Toast.makeText(this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				if (!isClickRefreshBtn)
					mListView.setVisibility(View.INVISIBLE);

				return false;
			} else {
				Log.d(TAG, "No network, but, exist DM data from database.");
			}
		}

		if (refresh) {
			mPrivateMsgGroupAdapter = null;
			mReceivedListEnd = false;
			mSentListEnd = false;
		}

		if (mPrivateMsgGroupAdapter != null) {
			if (mCurrentPage == PAGE_MESSAGE) {
				mCurrentAdapter = mPrivateMsgGroupAdapter;
				mHandler.sendEmptyMessage(MSG_UPDATE_ADAPTER);
			}
			return false;
		}

		// Refresh starts a new empty map, which makes the thread below fetch; a non-empty map
		// already held is shown without a request.
		if (WeiboConfig.getWeiboData().mMessageGroups == null || refresh) {
			WeiboConfig.getWeiboData().mMessageGroups = new HashMap<String, PrivateMessageGroup>();
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				HashMap<String, PrivateMessageGroup> messageGroups = WeiboConfig
						.getWeiboData().mMessageGroups;

				try {
					if (messageGroups.size() == 0) {
						if (!isClickRefreshBtn)
							mHandler.sendEmptyMessage(MSG_SHOW_PROGRESSDIALOG);

						// First pages use default paging; the oldest ids seen are kept in
						// mMaxOutDMid and mMaxInDMid for loadMoreMessage.
						List<DirectMessage> sentList = WeiboConfig
								.GetWeiboInstance().getSentDirectMessages();
						List<DirectMessage> receivedList = WeiboConfig
								.GetWeiboInstance().getDirectMessages();

						if (sentList == null || sentList.size() == 0) {

						} else {
							Log.d(TAG, "Got sent list, size = "
									+ sentList.size());

							if (sentList.size() < WeiBoData.LIST_DEFAULT_COUNTS)
								mSentListEnd = true;

							for (DirectMessage msg : sentList) {
								PrivateMessage newMsg = new PrivateMessage(msg,
										true);

								if (messageGroups.containsKey(newMsg
										.getFriendName())) {
									messageGroups.get(newMsg.getFriendName())
											.AddMessage(newMsg);
								} else {
									PrivateMessageGroup newMsgGroup = new PrivateMessageGroup(
											newMsg);
									messageGroups.put(newMsg.getFriendName(),
											newMsgGroup);
								}

								WeiboConfig.getWeiboData().mMaxOutDMid = msg
										.getId();
							}
						}
						if (receivedList == null || receivedList.size() == 0) {

						} else {
							Log.d(TAG, "Got receive list, size = "
									+ receivedList.size());

							if (receivedList.size() < WeiBoData.LIST_DEFAULT_COUNTS)
								mReceivedListEnd = true;

							for (DirectMessage msg : receivedList) {
								PrivateMessage newMsg = new PrivateMessage(msg,
										false);

								if (messageGroups.containsKey(newMsg
										.getFriendName())) {
									messageGroups.get(newMsg.getFriendName())
											.AddMessage(newMsg);
								} else {
									PrivateMessageGroup newMsgGroup = new PrivateMessageGroup(
											newMsg);
									messageGroups.put(newMsg.getFriendName(),
											newMsgGroup);
								}

								WeiboConfig.getWeiboData().mMaxInDMid = msg
										.getId();
							}
						}
					}

					// The map is saved even when nothing was fetched, so cached and fresh groups
					// follow the same path. The adapter refills the list that a shown one reads,
					// so it is built on the UI thread and shown there at once.
					WeiboConfig.getWeiboData().saveData(InfoTab.this, WeiBoData.MESSAGE_DATA);
					mHandler.post(new Runnable() {
						public void run() {
							mPrivateMsgGroupAdapter = new PrivateMsgGroupAdapter(
									InfoTab.this, messageGroups);
							if (mCurrentPage == PAGE_MESSAGE) {
								mCurrentAdapter = mPrivateMsgGroupAdapter;
								// Called directly rather than sent, so the list gets the new
								// adapter within this same runnable.
								mHandler.handleMessage(mHandler.obtainMessage(MSG_UPDATE_ADAPTER));
							}
						}
					});
					// Sent after the post, so the indicator hides after the adapter is shown.
					if (isClickRefreshBtn)
						mHandler.sendEmptyMessage(HIDE_REFRESHING_INDICATOR);
					else
						mHandler.sendEmptyMessage(MSG_HIDE_PROGRESSDIALOG);
				} catch (WeiboException e) {
					// A failed fetch builds no adapter; only the indicator is hidden.
					e.printStackTrace();
					if (isClickRefreshBtn)
						mHandler.sendEmptyMessage(HIDE_REFRESHING_INDICATOR);
					else
						mHandler.sendEmptyMessage(MSG_HIDE_PROGRESSDIALOG);
				}
			}
		};

		thread.start();
		return true;
	}

	/**
	 * Binds views and listeners; this must run before any method that touches the button or list
	 * fields.
	 */
	private void findViews() {
		mBtnAtMe = (Button) findViewById(R.id.btn_at_me);
		mBtnComment = (Button) findViewById(R.id.btn_comment);
		mBtnPrivateMsg = (Button) findViewById(R.id.btn_private_msg);
		mBtnRefresh = (ImageButton) findViewById(R.id.refresh_btn);
		mBtnWriteBlog = (ImageButton) findViewById(R.id.writeblog_btn);
		mListView = (ListView) findViewById(R.id.info_content_listview);
		mTitleText = (TextView) findViewById(R.id.info_tab_title_string);

		mBtnAtMe.setOnClickListener(this);
		mBtnComment.setOnClickListener(this);
		mBtnPrivateMsg.setOnClickListener(this);
		mBtnRefresh.setOnClickListener(this);
		mBtnWriteBlog.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		// Tapping the title bar scrolls the list to the top.
		findViewById(R.id.title_layout).setOnClickListener(this);
		mListView.setDivider(getResources()
				.getDrawable(R.drawable.sperate_line));
		mListView.setBackgroundColor(getResources().getColor(
				R.color.home_listview_bg));
		// A transparent cache color hint keeps the list background visible while scrolling.
		mListView.setCacheColorHint(0);
	}

	/**
	 * Title, write button and tab highlight are set on every call; the load runs only when the
	 * page changes, and mLoadRefresh applies to the first load only.
	 */
	private void onClickAtMeButton() {
		mTitleText.setText(getString(R.string.info_title_atme));
		// Visible only as the back button when the tab layout is hidden.
		mBtnWriteBlog.setVisibility(mHideTab ? View.VISIBLE : View.INVISIBLE);
		setButtonBackground(R.id.btn_at_me);

		if (mCurrentPage != PAGE_AT_ME) {
			clearListView();

			loadAtMe(mLoadRefresh, false);
			mLoadRefresh = false;

		}
	}

	/**
	 * Same pattern as the at-me tab; the write button is hidden on this page.
	 */
	private void onClickCommentButton() {
		mTitleText.setText(getString(R.string.info_title_comment));
		mBtnWriteBlog.setVisibility(View.INVISIBLE);
		setButtonBackground(R.id.btn_comment);

		if (mCurrentPage != PAGE_COMMENT) {
			clearListView();
			loadComment(PAGE_COMMENT, mLoadRefresh, false);
			mLoadRefresh = false;

		}
	}

	/**
	 * On this page the write button starts a new private message.
	 */
	private void onClickMessageButton() {
		mTitleText.setText(getString(R.string.info_title_private_msg));
		mBtnWriteBlog.setVisibility(View.VISIBLE);
		setButtonBackground(R.id.btn_private_msg);

		if (mCurrentPage != PAGE_MESSAGE) {
			clearListView();
			loadPrivateMsgGroups(mLoadRefresh, false);
			mLoadRefresh = false;

		}
	}

	/**
	 * Each tab reloads with refresh and button flags set; with no page selected, or when the load
	 * starts no thread (no network), the indicator is just hidden.
	 */
	private void onClickRefreshButton() {
		switch (mCurrentPage) {
		case PAGE_AT_ME:
			if (!loadAtMe(true, true))
				mHandler.sendEmptyMessage(HIDE_REFRESHING_INDICATOR);
			break;
		case PAGE_MESSAGE:
			if (!loadPrivateMsgGroups(true, true))
				mHandler.sendEmptyMessage(HIDE_REFRESHING_INDICATOR);
			break;
		case PAGE_COMMENT:
			if (!loadComment(PAGE_COMMENT, true, true))
				mHandler.sendEmptyMessage(HIDE_REFRESHING_INDICATOR);
			break;
		default:
			mHandler.sendEmptyMessage(HIDE_REFRESHING_INDICATOR);
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_layout:
			// Only when rows are shown; position 0 is the header row.
			if (mListView.getChildCount() > 0) {
				mListView.setSelection(0);
				mListView.invalidate();
			}
			break;
		case R.id.refresh_btn:
			
			// Goes through the handler so that the check for a refresh already showing applies.
			mHandler.sendEmptyMessage(SHOW_REFRESHING_INDICATOR);

			break;
		case R.id.writeblog_btn:
			// Back when the at-me page is opened without tabs, new message on the message page,
			// and nothing on the comment page.
			if (mHideTab && mCurrentPage == PAGE_AT_ME) {
				finish();
			} else if (mCurrentPage == PAGE_MESSAGE) {
				Intent intent = new Intent(this, WriteNewPrivateMsgActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.btn_at_me:
			// Clears the refresh state before switching, so the new page's refresh works even
			// while a refresh on the old page is still running.
			showRefreshIndicator(false);
			onClickAtMeButton();
			break;
		case R.id.btn_comment:
			showRefreshIndicator(false);
			onClickCommentButton();
			break;
		case R.id.btn_private_msg:
			showRefreshIndicator(false);
			onClickMessageButton();
			break;
		default:
			break;
		}
	}

	/**
	 * Position 0 is the header row added by updateListView and starts a refresh. Other positions
	 * go to the current page's handler; the at-me and comment handlers take the raw position, the
	 * message handler takes it minus the header.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		if (index == 0) {
			mHandler.sendEmptyMessage(SHOW_REFRESHING_INDICATOR);

		} else
			switch (mCurrentPage) {
			case PAGE_AT_ME:
				onClickAtMeList(index);
				break;
			case PAGE_MESSAGE:
				// index -1 due to there is an view in the listview header
				onClickPrivateMsgGroupList(index - 1);
				break;
			case PAGE_COMMENT:
				// Without a comment adapter the rows shown are not comments.
				if (mCommentAdapter != null)
					onClickCommentList(index);
				break;
			default:
				break;
			}
	}

	/**
	 * The footer row comes right after the items, so with one header and 20 comments, position 21
	 * loads more; other rows open the reply screen.
	 */
	private void onClickCommentList(int index) {
		if (index == mCurrentAdapter.getCount()
				+ mListView.getHeaderViewsCount()) {
			if (WeiboConfig.getNetWorkState()) {
				mHandler.sendEmptyMessage(MSG_LOAD_MORE_COMMENT);
			} else {
				Toast.makeText(this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// After updateListView the list's own adapter includes the header and footer, so the
			// raw position picks the right comment.
			CommentInfo comment = (CommentInfo) mListView.getAdapter().getItem(
					index);
			// The comment is handed over through a static setter before the reply screen starts.
			ReplyCommentActivity.setComment(comment);
			Intent intent = new Intent(this, ReplyCommentActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Takes the index without the header, so the footer index equals the group count: with 5
	 * groups, index 5 loads more and 0 to 4 open that group by index.
	 */
	private void onClickPrivateMsgGroupList(int index) {
		if (index == mCurrentAdapter.getCount()) {
			if (WeiboConfig.getNetWorkState()) {
				mHandler.sendEmptyMessage(MSG_LOAD_MORE_MESSAGE);
			} else {
				Toast.makeText(this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Intent intent = new Intent(this, ReplyPrivateMsgActivity.class);
			intent.putExtra("MessageGroupIndex", index);
			startActivity(intent);
		}
	}

	/**
	 * Same footer check as for comments; other rows subtract the header count, so position 3 with
	 * one header shows mention 2, passed to the content screen through
	 * WeiBoData.mShowWeiboContent.
	 */
	private void onClickAtMeList(int index) {
		if (index == mCurrentAdapter.getCount()
				+ mListView.getHeaderViewsCount()) {
			if (WeiboConfig.getNetWorkState()) {
				mHandler.sendEmptyMessage(MSG_LOAD_MORE_AT_ME);
			} else {
				Toast.makeText(this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			WeiBoData.mShowWeiboContent = (WeiboInfo) mMentionsAdapter
					.getItem(index - mListView.getHeaderViewsCount());
			Intent intent = new Intent(this, WeiboContent.class);
			startActivity(intent);
		}

	}

	/**
	 * Sets all three tabs to their plain backgrounds, then the given one to its selected
	 * background; an id with no view is only logged.
	 */
	private void setButtonBackground(int btnId) {
		
		//添加换肤功能
		ThemeHelper th = new ThemeHelper(this);
		th.setWidgetTheme(mBtnAtMe, "tabbar_left");
		th.setWidgetTheme(mBtnComment, "tabbar_middle");
		th.setWidgetTheme(mBtnPrivateMsg, "tabbar_right");


		View button = findViewById(btnId);
		if (button == null) {
			Log.e(TAG, "Can not find button:" + btnId);
		} else {
			switch (btnId) {
			case R.id.btn_at_me:
				th.setWidgetTheme(mBtnAtMe, "tabbar_left_selected");
				break;
			case R.id.btn_comment:
				th.setWidgetTheme(mBtnComment, "tabbar_mid_selected");
				break;
			case R.id.btn_private_msg:
				th.setWidgetTheme(mBtnPrivateMsg, "tabbar_right_selected");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds the long-press menu for the current page. Positions are list positions, so the header
	 * row at 0 gives item -1 and gets no menu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		if (mCurrentPage == PAGE_AT_ME) {
			if (v.getId() == R.id.info_content_listview) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// With 20 items and one header, positions 1 to 20 map to items 0 to 19; a position
				// past the count is only logged.
				if (mMentionsAdapter.getCount() < info.position) {
					Log.e(TAG, "invalid index, adapter size is "
							+ mMentionsAdapter.getCount() + ", position = "
							+ info.position);
				} else {
					int item = info.position - mListView.getHeaderViewsCount();
					if (item >= 0) {
						WeiboInfo weiboinfo = (WeiboInfo) mMentionsAdapter
								.getItem(item);

						menu.setHeaderTitle(weiboinfo.mName);

						String menuItems0 = getString(R.string.forward);
						String menuItems1 = getString(R.string.originalforward);
						String menuItems2 = getString(R.string.comment);
						String menuItems3 = getString(R.string.favorite);
						String menuItems4 = getString(R.string.viewinfo);

						menu.add(0, 0, 0, menuItems0);

						// Menu ids depend on whether the mention forwards another post. With one,
						// ids 0 to 4 are forward, original forward, comment, favorite and user
						// info; without one, ids 1 to 3 are comment, favorite and user info.
						// onAtMeContextItemSelected reads ids with the same two tables.
						if (weiboinfo.mForwardContent != null) {
							menu.add(0, 1, 1, menuItems1);
							menu.add(0, 2, 2, menuItems2);
							menu.add(0, 3, 3, menuItems3);
							menu.add(0, 4, 4, menuItems4);

						} else {
							menu.add(0, 1, 1, menuItems2);
							menu.add(0, 2, 2, menuItems3);
							menu.add(0, 3, 3, menuItems4);
						}
					}
				}
			}
		} else if (mCurrentPage == PAGE_COMMENT && mCommentAdapter != null) {
			// No comment adapter (the load returned nothing or failed) means no menu.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			if (mCommentAdapter.getCount() < info.position) {
				Log.e(TAG, "invalid index, adapter size is "
						+ mCommentAdapter.getCount() + ", position = "
						+ info.position);
			} else {
				int item = info.position - mListView.getHeaderViewsCount();
				if (item >= 0) {

					menu.setHeaderTitle(getString(R.string.edit_dialog_title));

					String menuItems0 = getString(R.string.delete);

					menu.add(0, 0, 0, menuItems0);
				}
			}
		} else if (mCurrentPage == PAGE_MESSAGE) {
			// Only the header check applies here; the delete item leads to a confirmation dialog.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (info.position - mListView.getHeaderViewsCount() >= 0) {
				menu.setHeaderTitle(getString(R.string.edit_dialog_title));
				menu.add(0, 0, 0, getString(R.string.delete));
			}
		}
	}

	/**
	 * Dispatches on the page shown; with PAGE_NONE nothing is handled and false is returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rtn = false;
		if (mCurrentPage == PAGE_AT_ME) {
			rtn = onAtMeContextItemSelected(item);
		} else if (mCurrentPage == PAGE_COMMENT) {
			rtn = onCommentContextItemSelected(item);
		} else if (mCurrentPage == PAGE_MESSAGE) {
			rtn = onMessageContextItemSelected(item);
		}
		return rtn;
	}

	private boolean onMessageContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Group index in the group adapter, not counting the header row.
		final int index = info.position - mListView.getHeaderViewsCount();

		int menuItemIndex = item.getItemId();
		switch (menuItemIndex) {
		case 0: // delete
			createDeleteDMGroupDialog(index);
			break;
		}
		return true;
	}

	private boolean onCommentContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final int index = info.position - mListView.getHeaderViewsCount();

			final CommentInfo commentInfo = (CommentInfo) mCommentAdapter
					.getItem(index);

			int menuItemIndex = item.getItemId();
			switch (menuItemIndex) {
			case 0: // delete
				// Deletes on the server off the UI thread; offline, the network error goes to
				// WeiboConfig's handler and no toast is shown here.
				Thread thread = new Thread() {
					public void run() {
						if (!WeiboConfig.getNetWorkState()) {
							WeiboConfig.mHandler
									.sendEmptyMessage(NETWORK_ERROR);
						} else {
							Message msg = new Message();
							msg.what = MSG_SHOW_TOAST;
							try {
								WeiboConfig.GetWeiboInstance()
										.destroyComment(commentInfo.getId());
								msg
										.obj = getString(R.string.delete_success);

								// The item is removed from the adapter on the UI thread, where the
								// list reads it, and the list is told at once.
								mHandler.post(new Runnable() {
									public void run() {
										mCommentAdapter.deleteItem(index);
										mCommentAdapter.notifyDataSetChanged();
										WeiboConfig.getWeiboData().saveData(
												InfoTab.this, WeiBoData.COMMENT_DATA);
									}
								});
							} catch (WeiboException e) {
								// Error code 40015 gets its own message; any other failure shows
								// the generic text followed by the server's message.
								if (FeatureFunction.getWeiboExceptionCode(e) == 40015) {
									msg
											.obj = getString(R.string.error_not_your_own_comment);
								} else {
									msg.obj = getString(R.string.delete_failed)
											+ "\n"
											+ FeatureFunction
													.getWeiboExceptionMsg(e);
								}
								e.printStackTrace();
							} finally {
								// In finally, so a toast follows both success and failure.
								mHandler.sendMessage(msg);
							}
						}
					}
				};
				thread.start();
				break;
			}
		return true;
	}

	/**
	 * Reads the mention behind the long-pressed row and acts on the menu id, using the table
	 * picked by whether it forwards another post, as built in onCreateContextMenu.
	 */
	private boolean onAtMeContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final WeiboInfo weiboinfo = (WeiboInfo) mMentionsAdapter
				.getItem(info.position - mListView.getHeaderViewsCount());

		int menuItemIndex = item.getItemId();
		if (weiboinfo.mForwardContent != null) {
			switch (menuItemIndex) {
			case 0:// forward
			{
				Bundle bundleForward = new Bundle();
				bundleForward.putLong("weiboId", weiboinfo.mId);
				bundleForward.putString("weiboContent", weiboinfo.mContent);
				bundleForward.putString("ownername", weiboinfo.mName);

				Intent intentForward = new Intent(this, RepostBlog.class);
				intentForward.putExtras(bundleForward);
				startActivity(intentForward);
				break;
			}
			case 1:// forward original
			{
				Bundle bundleForwardOriginal = new Bundle();
				bundleForwardOriginal.putLong("weiboId", weiboinfo.mId);
				bundleForwardOriginal.putString("weiboContent", weiboinfo
						.mContent);
				bundleForwardOriginal.putString("ownername", weiboinfo
						.mName);
				// Same extras as a plain forward, plus isoriginal.
				bundleForwardOriginal.putBoolean("isoriginal", true);

				Intent intentForwardOriginal = new Intent(this, RepostBlog.class);
				intentForwardOriginal.putExtras(bundleForwardOriginal);
				startActivity(intentForwardOriginal);
				break;
			}
			case 2:// comment
			{
				Bundle bundleComment = new Bundle();
				bundleComment.putLong("weiboId", weiboinfo.mId);

				Intent intentComment = new Intent(this, CommentBlog.class);
				intentComment.putExtras(bundleComment);
				startActivity(intentComment);
				break;
			}
			case 3:// add to favorite
				addFavoriteInBackground(weiboinfo);
				break;
			case 4: {
				// view user info
				Bundle bundleUserInfo = new Bundle();
				bundleUserInfo.putLong("userId", weiboinfo.mUserId);

				Intent intentInfo = new Intent(this, UserInfo.class);
				intentInfo.putExtras(bundleUserInfo);
				startActivity(intentInfo);
				break;
			}
			}
		} else {
			switch (menuItemIndex) {
			case 0:// forward
			{
				Bundle bundleForward = new Bundle();
				bundleForward.putLong("weiboId", weiboinfo.mId);
				bundleForward.putString("weiboContent", weiboinfo.mContent);
				bundleForward.putString("ownername", weiboinfo.mName);

				Intent intentForward = new Intent(this, RepostBlog.class);
				intentForward.putExtras(bundleForward);
				startActivity(intentForward);
				break;
			}
			case 1:// comment
			{
				Bundle bundleComment = new Bundle();
				bundleComment.putLong("weiboId", weiboinfo.mId);

				Intent intentComment = new Intent(this, CommentBlog.class);
				intentComment.putExtras(bundleComment);
				startActivity(intentComment);
				break;
			}
			case 2:// fav- add to favorites
			{
				addFavoriteInBackground(weiboinfo);
				break;
			}
			case 3: {
				// view user info
				Bundle bundleUserInfo = new Bundle();
				bundleUserInfo.putLong("userId", weiboinfo.mUserId);

				Intent intentInfo = new Intent(this, UserInfo.class);
				intentInfo.putExtras(bundleUserInfo);
				startActivity(intentInfo);
				break;
			}
			}
		}
		return true;
	}

	// add to favorite, off the UI thread; the handler shows how it went
	private void addFavoriteInBackground(final WeiboInfo weiboinfo) {
		new Thread() {
			public void run() {
				// Obtained from mHandler with MSG_SHOW_TOAST and sent after the try, so a toast
				// shows either way.
				Message msg = mHandler.obtainMessage(MSG_SHOW_TOAST);
				try {
					WeiboConfig.GetWeiboInstance().createFavorite(
							weiboinfo.mId);
					msg.obj = getString(R.string.add_to_favorite);
				} catch (WeiboException e) {
					msg.obj = FeatureFunction.getWeiboExceptionMsg(e);
					e.printStackTrace();
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	private void clearListView() {
	}

	/**
	 * All items share order 0, so they appear in the order they are added.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ID_WRITE_BLOG, 0, getString(R.string.write_blog))
				.setIcon(R.drawable.weibo_menuic_blog);
		menu.add(0, MENU_ID_WRITE_LETTER, 0, getString(R.string.write_letter))
				.setIcon(R.drawable.weibo_menuic_letter);
		menu.add(0, MENU_ID_ACCOUNT, 0, getString(R.string.accouts)).setIcon(
				R.drawable.weibo_menuic_userid);
		menu.add(0, MENU_ID_SETTING, 0, getString(R.string.setting)).setIcon(
				R.drawable.weibo_menuic_set);
		menu.add(0, MENU_ID_EXIT, 0, getString(R.string.exit)).setIcon(
				R.drawable.weibo_menuic_exit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown ids return false so the framework goes on with its own handling.
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_ID_WRITE_BLOG:
			Intent intentblog = new Intent(this, WriteBlog.class);
			startActivity(intentblog);
			break;
		case MENU_ID_WRITE_LETTER:
			Intent intentletter = new Intent(this, WriteNewPrivateMsgActivity.class);
			startActivity(intentletter);
			break;
		case MENU_ID_ACCOUNT:
			Intent intentAccount = new Intent(this, AccountManage.class);
			startActivity(intentAccount);
			break;
		case MENU_ID_SETTING:
			Intent intentSetting = new Intent(this, SpringSetting.class);
			startActivity(intentSetting);
			break;
		case MENU_ID_EXIT:
			createExitDialog();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Cancel only closes the dialog; OK finishes this activity.
	 */
	private void createExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(getResources().getString(R.string.confirm_exit))
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						}).setPositiveButton(
						getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Deletes only after confirmation; the group is looked up by index when the delete thread
	 * runs.
	 */
	private void createDeleteDMGroupDialog(final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(
						getResources().getString(
								R.string.alert_delete_directmessage_group))
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						}).setPositiveButton(
						getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deletePrivateMessageGroup(index);
							}
						});
		builder.show();
	}

	/**
	 * Deletes each message of the group with one request at a time, counting successes and
	 * failures, then removes the deleted ones locally on the UI thread and shows both counts.
	 * Offline it only signals WeiboConfig's handler.
	 */
	protected void deletePrivateMessageGroup(final int index) {
		Thread thread = new Thread() {
			public void run() {
				if (!WeiboConfig.getNetWorkState()) {
					WeiboConfig.mHandler.sendEmptyMessage(NETWORK_ERROR);
				} else {

					// Read at thread start; the index comes from the long-pressed row.
					final PrivateMessageGroup messageGroup = mPrivateMsgGroupAdapter
							.getItem(index);
					List<PrivateMessage> msgs = messageGroup.getMessages();
					int total_success = 0;
					int total_fail = 0;
					// A group with no message list gets no toast and no local change.
					if (msgs != null) {
						final List<PrivateMessage> listToBeDelete = new ArrayList<PrivateMessage>();
						for (PrivateMessage msg : msgs) {
							try {
								WeiboConfig.GetWeiboInstance()
										.destroyDirectMessage(msg.mId);

								listToBeDelete.add(msg);
								total_success++;
							} catch (WeiboException e) {

								e.printStackTrace();
								// already deleted on the server side, count it as deleted
								if (FeatureFunction.getWeiboExceptionCode(e) == 40010) {
									listToBeDelete.add(msg);
									total_success++;
									continue;
								}

								total_fail++;
							}
						}

						// Removal happens after the loop so the group's list is not changed while
						// being iterated, and on the UI thread, where the list reads the groups,
						// which then tells the list and saves.
						mHandler.post(new Runnable() {
							public void run() {
								for (PrivateMessage msg : listToBeDelete) {
									messageGroup.deleteMessage(msg);
								}

								if (messageGroup.getSize() == 0) {
									mPrivateMsgGroupAdapter.deleteGroup(messageGroup);
								}
								mPrivateMsgGroupAdapter.notifyDataSetChanged();
								WeiboConfig.getWeiboData().saveData(InfoTab.this, WeiBoData.MESSAGE_DATA);
							}
						});

						Message msg = new Message();
						msg.what = MSG_SHOW_TOAST;
						// For example, three deleted and one failed gives the success text, 3, the
						// R.string.tiao text, a comma, the failure text, 1, and the R.string.tiao
						// text again.
						msg.obj = getString(R.string.delete_dm_total_success)
								+ total_success
								+ getString(R.string.tiao)
								+ ","
								+ getString(R.string.delete_dm_total_fail)
								+ total_fail + getString(R.string.tiao);
						mHandler.sendMessage(msg);

					}
				}
			}
		};
		thread.start();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Other result codes skip the super call.
		if (Activity.RESULT_OK == resultCode) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
