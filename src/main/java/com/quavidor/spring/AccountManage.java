package com.quavidor.spring;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.springwidgetprovider;

import java.util.List;

/**
 * 账号管理：列出已保存的账号，添加、切换、删除账号。
 */
public class AccountManage extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final int REQUEST_LOGIN = 1;
	private static final int MENU_ID_SWITCH = 0;
	private static final int MENU_ID_DELETE = 1;

	private ListView mListView;
	private List<AccoutPersist.Accout> mUsers;
	private AccountAdapter mAdapter = new AccountAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_manage);
		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.add_accout_button).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.accout_list);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);
		updateList();
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setTitleBackBtnTheme(R.id.back_button);
		th.setButtonTheme(R.id.add_accout_button);
	}

	private void updateList() {
		mUsers = WeiboConfig.getAccoutPersist().getAllUser(this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button)
			finish();
		else
			startActivityForResult(new Intent(this, Login.class), REQUEST_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login 已把新账号设为当前账号
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK)
			switchUser();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mUsers.get(position).id != WeiboConfig.getAccoutPersist().getActiveUser(this)) {
			WeiboConfig.getAccoutPersist().saveAccout(this, mUsers.get(position));
			switchUser();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(mUsers.get(info.position).name);
		menu.add(Menu.NONE, MENU_ID_SWITCH, MENU_ID_SWITCH, getString(R.string.switch_accout));
		menu.add(Menu.NONE, MENU_ID_DELETE, MENU_ID_DELETE, getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		AccoutPersist.Accout accout = mUsers.get(info.position);
		if (item.getItemId() == MENU_ID_SWITCH) {
			onItemClick(mListView, null, info.position, 0);
			return true;
		}
		boolean isActive = accout.id == WeiboConfig.getAccoutPersist().getActiveUser(this);
		WeiboConfig.getAccoutPersist().removeAccout(this, accout.id);
		if (WeiboConfig.getAccoutPersist().getUserCount() == 0) {
			// 没有账号了：注销并通知桌面小部件
			WeiboConfig.ResetInstance();
			sendBroadcast(new Intent(springwidgetprovider.DELETE_ALL_USER));
			updateList();
		} else if (isActive) {
			// 删除的是当前账号：切换到下一个账号
			switchUser();
		} else {
			updateList();
		}
		return true;
	}

	// 用当前账号重新登录，恢复其缓存并通知各页面
	private void switchUser() {
		WeiboConfig.ResetInstance();
		Spring.signInActiveAccout(this);
		WeiboConfig.getFriendShips().clearShipsMap(); // the follow states of the previous account
		sendBroadcast(new Intent("android.spring.com.switchuser"));
		updateList();
	}

	private class AccountAdapter extends BaseAdapter {
		public int getCount() {
			return mUsers.size();
		}

		public Object getItem(int position) {
			return mUsers.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : LayoutInflater.from(AccountManage.this)
					.inflate(R.layout.account_list_item, parent, false);
			AccoutPersist.Accout accout = mUsers.get(position);
			((TextView) view.findViewById(R.id.account_screenname)).setText(accout.name);
			// 当前账号显示标记
			view.findViewById(R.id.current_name_indicator).setVisibility(
					accout.id == WeiboConfig.getAccoutPersist().getActiveUser(AccountManage.this)
							? View.VISIBLE : View.INVISIBLE);
			view.findViewById(R.id.deletaccontcheck).setVisibility(View.GONE);
			return view;
		}
	}
}
