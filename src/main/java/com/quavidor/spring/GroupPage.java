/*
 * Shows the logged-in user's followed accounts and their named groups in one ListView, with two
 * tabs that swap between a user adapter and a group adapter. Both adapters are built from the
 * shared UserFriends store returned by WeiboConfig.getWeiboData(). Network work runs on plain
 * worker threads: loading more friends, refreshing the friend list, and checking group members
 * against the server. Those threads never touch views; they post message codes to mHandler, which
 * updates the footer, progress bar, toasts and adapters on the UI thread. The adapter held in
 * mCurrentAdapter decides how list clicks, the options menu and the refresh button behave.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.model.UserFriends;
import com.quavidor.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import weibo4j.User;
import weibo4j.WeiboException;

/**
 * Receives clicks from the title bar, the two tabs, the refresh and back buttons, and list rows.
 */
public class GroupPage extends Activity implements OnClickListener, OnItemClickListener
{
	private static final String TAG = "GroupPage";

	/**
	 * Message codes handled by mHandler; worker threads and dialogs post them so view changes
	 * happen on the UI thread.
	 */
	private static final int MSG_LOAD_MORE = 10000;
	private static final int MSG_LOAD_MORE_FINISH = 10001;
	private static final int MSG_UPDATE_GROUP = 10002;
	private static final int MSG_ADD_USER_TO_GROUP = 10003;
	private static final int MSG_SHOW_PROGRESS_DIALOG = 10004;
	private static final int MSG_HIDE_PROGRESS_DIALOG = 10005;
	private static final int MSG_UPDATE_USER_LIST = 10006;
	private static final int MSG_SHOW_TOAST = 10007;

	/**
	 * Read from the EXTRA_TAB intent extra; a missing extra or any value other than TAB_FRIENDS
	 * opens the groups tab.
	 */
	public static final int TAB_FRIENDS = 1;//关注列表
	public static final int TAB_GROUPS = 2;//分组列表
	public static final String EXTRA_TAB = "LoadTab";

	//按钮
	private View mAllFriendsBtn;
	private View mAllGroupsBtn;
	//两种不同的适配器
	private UserListAdapter mUserAdapter;
	private FriendsGroupAdapter mGroupAdapter;
	//用户列表
	private ListView mListView;
	/**
	 * Compared by identity with mUserAdapter and mGroupAdapter. Those fields are replaced on every
	 * reload, so the comparison only holds once updateListView has stored the new instance here.
	 */
	private BaseAdapter mCurrentAdapter;
	/**
	 * Stays null until the first updateListView call inflates the footer; the handler and the tab
	 * code check for null.
	 */
	private LinearLayout mFootView;
	private View mRefreshButton;
	/**
	 * Set by the MSG_ADD_USER_TO_GROUP handler just before addUserToGroup runs, and read later
	 * inside that dialog's callback.
	 */
	private String mNewGroupName = "";
	private View mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_page);
		/*
		设置页面组件
		*/
		findViews();

		// Must run before the tab is chosen, because it creates both adapters that updateListView
		// is given.
		loadData();

		//若是加载关注列表
		if (TAB_FRIENDS == getIntent().getIntExtra(EXTRA_TAB, TAB_FRIENDS))
		{
			updateListView(mUserAdapter);
			setButtonBackground(R.id.btn_tab_all_friends);
		}
		//若是加载分组列表
		else
		{
			updateListView(mGroupAdapter);
			setButtonBackground(R.id.btn_tab_groups);
		}

		initTheme();
	}

	private void initTheme()
	{
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setTitleBackBtnTheme(R.id.back_button);
		th.setTitleRefreshBtnTheme(R.id.refresh_btn);
	}


	/**
	 * Opens a multi-select dialog of all friends and adds each checked friend to mNewGroupName.
	 * The parameter is only checked for null or empty; an empty name returns without opening the
	 * dialog.
	 */
	protected void addUserToGroup(String newGroupName)
	{
		if (newGroupName == null || newGroupName.length() <= 0)
		{
			return ;
		}

		SelectUserDialog.createSelectFriendsDialog(this, false, new FilterDialog.OnMultiItemSelectListener()
		{
			@Override
			public void onItemClick(FilterDialog filterDialog, AlertDialog dialog, int index, boolean isChecked)
			{
			}

			@Override
			public void onItemsSelected(FilterDialog filterDialog, AlertDialog dialog, boolean[] checkedItems)
			{
				UserFriends userFriends = WeiboConfig.getWeiboData().getUserFriends(getApplicationContext());
				// Checked flags are matched to friends by index, so the two lengths must agree.
				// For 3 friends and flags [true, false, true], friends 0 and 2 are added. If the
				// friend list changed size, nothing is added and an error is logged.
				if (checkedItems.length == userFriends.getAllFriends().size())
				{
					for (int i = 0; i < checkedItems.length; i++)
					{
						if (checkedItems[i] == true)
						{
							userFriends.addFriendToGroup(userFriends.getAllFriends().get(i), mNewGroupName);
						}
					}

					// Rebuilds the adapters so the group's member count shows the new friends.
					refreshData();
				}
				else
				{
					Log.e(TAG, "Error: item states length not the same with user list size");
				}

			}
		});
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Reloads from the store whenever the activity returns from being stopped, so changes made
		// while it was hidden appear.
		refreshData();
	}

	/*刷新用户列表*/
	private void refreshData()
	{
		// The tab must be recorded before loadData, because loadData replaces both adapters and
		// the identity check would then never match.
		boolean isFriendsPage = false;
		if (mCurrentAdapter == mUserAdapter)
		{
			isFriendsPage = true;
		}

		loadData();

		mCurrentAdapter = isFriendsPage ? mUserAdapter : mGroupAdapter;
		updateListView(mCurrentAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//添加分组
		menu.add(0, 1, 0, getString(R.string.add_group));
		//删除分组
        menu.add(0, 2, 0, getString(R.string.delete_group));
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		// Item ids 1 and 2 are the ids given to menu.add in onCreateOptionsMenu.
		switch (item.getItemId()) 
		{
		case 1:
			//添加分组
			createInputGroupNameDialog(null);
			ret = true;
			break;
		case 2:
			createDeleteGroupDialog();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false keeps the menu from showing, so adding and deleting groups is only
		// offered on the groups tab.
		if (mCurrentAdapter == mGroupAdapter)
		{
			return super.onPrepareOptionsMenu(menu);
		}
		else
		{
			return false;
		}
	}

	/*加载更多关注用户*/
	protected void loadMoreFriends()
	{
		// Loading runs off the UI thread; the finish message makes the handler reset the footer
		// and refresh the current adapter.
		Thread thread = new Thread()
		{
			public void run()
			{
				WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).loadMoreFriends();
				//加载完毕后
				mHandler.sendEmptyMessage(MSG_LOAD_MORE_FINISH);
			}
		};
		thread.start();
	}

	//设置界面组件		
	private void findViews(){
		mAllFriendsBtn = findViewById(R.id.btn_tab_all_friends);
		mAllGroupsBtn = findViewById(R.id.btn_tab_groups);
		mListView = (ListView) findViewById(R.id.content_listview);
		mRefreshButton = findViewById(R.id.refresh_btn);
		mProgressBar = findViewById(R.id.progressbar);
		//加载按钮不显示
		mProgressBar.setVisibility(View.GONE);
		
		mRefreshButton.setOnClickListener(this);
		mAllFriendsBtn.setOnClickListener(this);
		mAllGroupsBtn.setOnClickListener(this);
		findViewById(R.id.back_button).setOnClickListener(this);
		mListView.setDivider(getResources().getDrawable(R.drawable.sperate_line));
		mListView.setBackgroundColor(getResources().getColor(R.color.home_listview_bg));
		// A transparent cache hint stops the list from drawing a solid colour over its background
		// while scrolling.
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		findViewById(R.id.title_layout).setOnClickListener(this);
	}


	/**
	 * Resets both tabs to their unselected look, then highlights the chosen one and switches the
	 * footer text: the friends tab shows the front text, the groups tab shows the back text.
	 */
	private void setButtonBackground(int btnId)
	{
		ThemeHelper th = new ThemeHelper(this);
		th.setWidgetTheme(mAllFriendsBtn, "tabbar_left");
		th.setWidgetTheme(mAllGroupsBtn, "tabbar_right");
		View button = findViewById(btnId);
		if (button == null)
		{
			Log.e(TAG, "Can not find button:" + btnId);
		}
		else
		{
			switch (btnId)
			{
				case R.id.btn_tab_all_friends:
				{
					th.setWidgetTheme(button, "tabbar_left_selected");

					if (mFootView != null)
					{
						mFootView.findViewById(R.id.footer_text_front).setVisibility(View.VISIBLE);
						mFootView.findViewById(R.id.footer_text_back).setVisibility(View.GONE);	
					}
					break;
				}
				case R.id.btn_tab_groups:
				{
					th.setWidgetTheme(button, "tabbar_right_selected");
					if (mFootView != null)
					{
						// The footer progress bar is hidden here because loading more only applies
						// to the friends tab.
						mFootView.findViewById(R.id.footer_Progressbar).setVisibility(View.GONE);
						mFootView.findViewById(R.id.footer_text_front).setVisibility(View.GONE);	
						mFootView.findViewById(R.id.footer_text_back).setVisibility(View.VISIBLE);

					}

					break;
				}
			}
		}
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.title_layout:
			{
				// Tapping the title bar scrolls the list back to its first row.
				if(mListView.getChildCount() > 0){
					mListView.setSelection(0);
					mListView.invalidate();
				}
				break;
			}
			case R.id.refresh_btn:
			{
				refreshFriendsList();
				break;
			}
			case R.id.back_button:
			{
				finish();
				break;
			}
			case R.id.btn_tab_all_friends:
			{
				setButtonBackground(R.id.btn_tab_all_friends);
				updateListView(mUserAdapter);
				break;
			}
			case R.id.btn_tab_groups:
			{
				setButtonBackground(R.id.btn_tab_groups);
				updateListView(mGroupAdapter);
				break;
			}
		}
	}

	/**
	 * Worker thread: shows the progress bar, refreshes the friend list from the network, then
	 * posts a toast with the new friend count. On any exception only a stack trace is printed, but
	 * the progress bar is still hidden and the user list is still refreshed.
	 */
	private void refreshFriendsList()
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_DIALOG);
				try
				{
					WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).updateFriendsList();

					Message msg = new Message();
					msg.what = MSG_SHOW_TOAST;
					msg.obj = getString(R.string.got_friends_list_count) + 
						WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).getFriendsCount() + getString(R.string.tiao);
					mHandler.sendMessage(msg);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS_DIALOG);
				mHandler.sendEmptyMessage(MSG_UPDATE_USER_LIST);
			}
		};
		thread.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.d(TAG, "onItemClick(): index = " + position + "View = " + view);

		// The footer sits after the adapter's rows, so its position equals getCount(). With 20
		// users, rows are 0 to 19 and a tap at position 20 means "load more".
		if (mCurrentAdapter == mUserAdapter)
		{
			//更多关注
			if (position == mUserAdapter.getCount())
			{
				if(WeiboConfig.getNetWorkState())
				{
					// Goes through the handler so the footer shows its spinner and loading text
					// before the worker thread starts.
					mHandler.sendEmptyMessage(MSG_LOAD_MORE);
				}
				else
				{
					Toast.makeText(GroupPage.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
			else	//跳转用户详细信息
			{
				// Positions outside the adapter's rows are ignored.
				if (position >= 0 && position < mUserAdapter.getCount())
				{
					User user = mUserAdapter.getItem(position);
					Intent intent = new Intent(this, UserInfo.class);
					intent.putExtra("userId", user.getId());
					startActivity(intent);
				}
			}
		}
		else if (mCurrentAdapter == mGroupAdapter)
		{
			// On the groups tab the footer row opens the new-group dialog.
			if (position == mGroupAdapter.getCount()) //add group
			{
				createInputGroupNameDialog(null);
			}
			else
			{
				if (position >= 0 && position < mGroupAdapter.getCount())
				{
					//查看分组
					String groupName = mGroupAdapter.getItem(position);
					Intent intent = new Intent(this, GroupUserListPage.class);
					intent.putExtra("GroupName", groupName);
					startActivity(intent);
				}
			}
		}
	}

	/*更新列表*/
	private void updateListView(BaseAdapter adapter)
	{
		// The footer is inflated and added only once. Adding it before setAdapter keeps it working
		// on older Android versions that require that order.
		if (mListView.getFooterViewsCount() == 0)
		{
			mFootView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.group_page_listview_footer, null);
			ProgressBar pb = ((ProgressBar) mFootView.findViewById(R.id.footer_Progressbar));
			pb.setVisibility(ProgressBar.GONE);
			mListView.addFooterView(mFootView);
		}

		mListView.setAdapter(adapter);
		mCurrentAdapter = adapter;

		// The refresh button only refreshes friends, so it is hidden on the groups tab.
		if (adapter == mGroupAdapter)
		{
			mRefreshButton.setVisibility(View.GONE);
		}
		else
		{
			mRefreshButton.setVisibility(View.VISIBLE);
		}
	}

	/*加载数据*/
	private void loadData()
	{
		// Both adapters are built fresh from the shared store on every call. The group adapter
		// copies the names at this point.
		mUserAdapter = new UserListAdapter(
			getApplicationContext(), 
			WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).getAllFriends(), 
			true, true, true);
		mGroupAdapter = new FriendsGroupAdapter(
			getApplicationContext(), 
			WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).getGroupListNames());

		// Posting a message instead of loading directly defers the work until after onCreate. By
		// then updateListView has created mFootView, so the spinner can show.
		if (mUserAdapter.getCount() == 0)
		{
			mHandler.sendEmptyMessage(MSG_LOAD_MORE);
		}
	}

	/*分组名*/
	private void createInputGroupNameDialog(String oldName)
	{
		/*创建输入分组名对话框*/
		View mView = LayoutInflater.from(this).inflate(R.layout.input_group_name, null);
		EditText mName = (EditText) mView.findViewById(R.id.group_name);
		Button OKButton = (Button) mView.findViewById(R.id.ok);
		Button cancelButton = (Button) mView.findViewById(R.id.cancel);
		TextView title = (TextView) mView.findViewById(R.id.title);

		ThemeHelper.setWidgetTheme(getApplicationContext(), title, "titlebar_backgroud");
		ThemeHelper.setWidgetTheme(getApplicationContext(), OKButton, "button");
		ThemeHelper.setWidgetTheme(getApplicationContext(), cancelButton, "button");
		ThemeHelper.setWidgetTheme(getApplicationContext(), mName, "editbox_bg");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog is created before the button listeners so that they can dismiss it. The
		// custom view is attached later with no padding.
		final AlertDialog dialog = builder.create();

		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog != null)
				{
					dialog.dismiss();
				}
			}
		});
		mName.setText(oldName == null ? "" :oldName);
		OKButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Surrounding spaces are dropped before validation, so " work " is checked as
				// "work".
				String newName = mName.getText().toString().trim();
				//判断分组名合法性
				if (checkGroupNameFormat(newName))
				{
					// Every failed check shows a toast and leaves the dialog open so the user can
					// correct the name.
					if (oldName != null)
					{
						// A change in letter case only, such as "Work" to "work", counts as no
						// change.
						if (newName.equalsIgnoreCase(oldName))
						{
							Toast.makeText(
								getApplicationContext(), 
								getString(R.string.error_group_name_not_change), 
								Toast.LENGTH_SHORT).show();
						}
						else if (!WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).hasGroup(oldName))
						{
							Toast.makeText(
								getApplicationContext(), 
								oldName + " " + getString(R.string.error_group_not_exist), 
								Toast.LENGTH_SHORT).show();
						}
						else if (WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).hasGroup(newName))
						{
							Toast.makeText(
								getApplicationContext(), 
								getString(R.string.error_group_exist), 
								Toast.LENGTH_SHORT).show();
						}
						else
						{
							//更新组名
							WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).updateGroupName(oldName, newName);
							// Rebuilding the group list also switches the view to the groups tab
							// (see MSG_UPDATE_GROUP).
							mHandler.sendEmptyMessage(MSG_UPDATE_GROUP);

							if (dialog != null)
							{
								dialog.dismiss();
							}
						}
					}
					else
					{
						if (WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).hasGroup(newName))
						{
							//检查该组是否存在					
							Toast.makeText(
								getApplicationContext(), 
								getString(R.string.error_group_exist), 
								Toast.LENGTH_SHORT).show();
						}
						else
						{
							// The group is stored before the two messages are posted. They are
							// handled in order, so the list is rebuilt before the friend-selection
							// dialog opens for the new group.
							WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).addGroup(newName);

							//更新分组
							mHandler.sendEmptyMessage(MSG_UPDATE_GROUP);

							/*添加完分组后立即添加用户*/
							Message message = new Message();
							message.what = MSG_ADD_USER_TO_GROUP;
							message.obj = newName;
							mHandler.sendMessage(message);

							if (dialog != null)
							{
								dialog.dismiss();
							}
						}
					}
				}
				else
				{
					Toast.makeText(
						getApplicationContext(), 
						getString(R.string.error_invalid_group_name), 
						Toast.LENGTH_SHORT).show();
				}
			}
		});


		// Without this call the dialog would show none of the inflated fields or buttons.
		dialog.setView(mView, 0, 0, 0, 0);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
	}

	@SuppressWarnings("unused")
	class FriendsGroupAdapter extends BaseAdapter
	{
		Context mContext = null;
		private List<String> mData = new ArrayList<String>();

		FriendsGroupAdapter(Context context, Collection<String> data)
		{
			mContext = context;
			for (String name : data)
			{
				mData.add(name);
			}
		}

		public List<String> getData()
		{
			// Returns the adapter's own list; the delete dialog maps its checked indices onto it.
			return mData;
		}

		@Override
		public int getCount()
		{
			return mData.size();
		}

		@Override
		public String getItem(int position)
		{
			return mData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// A row's id is just its position, because names have no numeric key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call and convertView is not reused. The member count
			// is read from the store each time, giving text like "Family [3]".
			View view = LayoutInflater.from(mContext).inflate(R.layout.group_list_item, null);

			final String groupName = mData.get(position);		
			TextView name = (TextView) view.findViewById(R.id.name);
			int count = WeiboConfig.getWeiboData().getUserFriends(mContext).getFriendsCountInGroup(groupName);
			name.setText(groupName + " [" + count  + "]");

			Button refreshBtn = (Button) view.findViewById(R.id.refresh_btn);
			ThemeHelper.setWidgetTheme(mContext, refreshBtn, "title_refresh");

			refreshBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					refreshFriendsInGroup(groupName);
				}
			});

			return view;
		}


		/**
		 * Worker thread: asks the server, for each member, whether the logged-in user still
		 * follows them, and removes unfollowed users from this group locally. Members are copied
		 * into a new list first, so deletions do not change the list being looped over. A
		 * WeiboException stops the loop but keeps deletions already made. The counts are then
		 * redrawn and the progress bar hidden in both cases.
		 */
		private synchronized void refreshFriendsInGroup(final String groupName)
		{
			Thread thread = new Thread()
			{
				public void run()
				{
					mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_DIALOG);
					try
					{
						List<User> users = new ArrayList<User>();
						users.addAll(WeiboConfig.getWeiboData().getUserFriends(GroupPage.this.getApplicationContext()).getFriendsInGroup(groupName));

						int size = users.size();
						for (int i = 0; i < size; i++)
						{
							User user = users.get(i);
							//对比从网络获取的数据
							if (!WeiboConfig.GetWeiboInstance().existsFriendship(
								"" + WeiboConfig.GetWeiboInstance().mUserSpID,
								"" + user.getId()))
							{
								//更新本地数据
								WeiboConfig.getWeiboData().getUserFriends(GroupPage.this.getApplicationContext()).deleteFriendFromGroup(user, groupName);
							}
						}

					} 
					catch (WeiboException e)
					{
						e.printStackTrace();
					}

					//更新组用户数
					mHandler.sendEmptyMessage(MSG_UPDATE_GROUP);
					mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS_DIALOG);
				}
			};
			thread.start();
		}


	}

	/**
	 * Created on the UI thread when the activity is constructed, so every handleMessage call runs
	 * there. This makes it the only place the worker threads' results touch views.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				//加载更多用户列表
				case MSG_LOAD_MORE:
				{
					if (mFootView != null)
					{
						ProgressBar pb = (ProgressBar) mFootView.findViewById(R.id.footer_Progressbar);
						pb.setVisibility(ProgressBar.VISIBLE); 
						((TextView)mFootView.findViewById(R.id.footer_text_front)).setText(R.string.list_loading);
					}
					//加载用户列表
					loadMoreFriends();
					break;
				}
				//加载用户列表完毕
				case MSG_LOAD_MORE_FINISH:
				{
					if (mFootView != null)
					{
						ProgressBar pbar = (ProgressBar)mFootView.findViewById(R.id.footer_Progressbar);
						// Puts the footer back to its "add more" text, and notifies the current
						// adapter so newly loaded friends are listed.
						pbar.setVisibility(ProgressBar.GONE); 
						((TextView)mFootView.findViewById(R.id.footer_text_front)).setText(R.string.add_more);
					}
					if (mCurrentAdapter != null)
					{
						mCurrentAdapter.notifyDataSetChanged();
					}

					break;
				}
				//更新分组及其用户数
				case MSG_UPDATE_GROUP:
				{
					// Rebuilds the group adapter from the store, because the old one holds a stale
					// copy of the names; the list then shows the groups tab.
					mGroupAdapter = new FriendsGroupAdapter(
						getApplicationContext(), 
						WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).getGroupListNames());
					updateListView(mGroupAdapter);
					break;
				}
				case MSG_ADD_USER_TO_GROUP:
				{
					// The name is stored in the field because addUserToGroup's selection callback
					// reads it from there.
					mNewGroupName = (String) msg.obj;
					addUserToGroup(mNewGroupName);
					break;
				}
				case MSG_SHOW_PROGRESS_DIALOG:
				{
					mProgressBar.setVisibility(View.VISIBLE);
					mRefreshButton.setVisibility(View.GONE);
					break;
				}
				case MSG_HIDE_PROGRESS_DIALOG:
				{
					mProgressBar.setVisibility(View.GONE);
					// The refresh button is only shown again on the friends tab, matching
					// updateListView.
					if (mCurrentAdapter == mUserAdapter)
					{
						mRefreshButton.setVisibility(View.VISIBLE);
					}

					break;
				}
				//更新用户列表
				case MSG_UPDATE_USER_LIST:
				{
					if (mUserAdapter != null)
					{
						mUserAdapter.notifyDataSetChanged();
					}
					break;
				}
				case MSG_SHOW_TOAST:
				{
					// Expects msg.obj to be set; refreshFriendsList always fills it with the text
					// to show.
					String content = msg.obj.toString();
					Toast toast = Toast.makeText(GroupPage.this, content, Toast.LENGTH_LONG);
					toast.show();
					break;
				}
			}
		}
	};

	/**
	 * Lists the current group names in a multi-select dialog and deletes each checked group from
	 * the store. One MSG_UPDATE_GROUP then redraws the list. With no groups, a toast is shown
	 * instead.
	 */
	private void createDeleteGroupDialog()
	{
		if (mGroupAdapter == null || mGroupAdapter.getCount() == 0)
		{
			Log.e(TAG, "Fetal error! gruop adapter is empty!");
			Toast.makeText(getApplicationContext(), getString(R.string.error_no_group), Toast.LENGTH_SHORT).show();
			return ;
		}

		FilterDialog deleteDialog = new FilterDialog(this);
		deleteDialog.setTitle(getString(R.string.delete_group));
		deleteDialog.setOnMultiItemSelectListener(mGroupAdapter.getData(), null, new FilterDialog.OnMultiItemSelectListener(){
			@Override
			public void onItemClick(FilterDialog filterDialog, AlertDialog dialog, int index, boolean isChecked)
			{
			}

			@Override
			public void onItemsSelected(FilterDialog filterDialog, AlertDialog dialog, boolean[] checkedItems)
			{
				int size = checkedItems.length;
				for (int i = 0; i < size; i++) 
				{
					if(checkedItems[i]) 
					{
						// Checked flags are matched by index to the dialog's own data list, which
						// is the adapter's name list given above.
						Object groupName = filterDialog.getData().get(i);
						//删除组
						WeiboConfig.getWeiboData().getUserFriends(getApplicationContext()).deleteGroup(groupName.toString());
					}
				}
				mHandler.sendEmptyMessage(MSG_UPDATE_GROUP);
			}
		});

		deleteDialog.showDialog();
	}

	/*判断组名的合法性*/
	protected static boolean checkGroupNameFormat(String newName)
	{
		//判断新名字的合法性：只包含字母数字汉字；不以数字开头
		Pattern pattern = Pattern.compile("^(?![0-9])[0-9a-zA-Z\\u4e00-\\u9fa5]+");
		if (pattern.matcher(newName).matches())
		{
			return true;
		}
		return false;
	}
}
