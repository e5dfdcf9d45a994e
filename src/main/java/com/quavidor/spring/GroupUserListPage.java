package com.quavidor.spring;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.util.ThemeHelper;

import weibo4j.User;

/**
 * 本地分组（extra "GroupName"）中的好友列表，点击打开该用户的资料。
 */
public class GroupUserListPage extends Activity implements AdapterView.OnItemClickListener {
	private UserListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_user_list);
		String groupName = getIntent().getStringExtra("GroupName");
		((TextView) findViewById(R.id.group_name_title)).setText(groupName);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mAdapter = new UserListAdapter(this, WeiboConfig.getWeiboData()
				.getUserFriends(getApplicationContext()).getFriendsInGroup(groupName), false, false, true);
		ListView listView = (ListView) findViewById(R.id.group_user_listview);
		listView.setDivider(getResources().getDrawable(R.drawable.sperate_line));
		listView.setCacheColorHint(0);
		listView.setEmptyView(findViewById(R.id.group_user_empty));
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setTitleBackBtnTheme(R.id.back_button);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		User user = mAdapter.getItem(position);
		Intent intent = new Intent(this, UserInfo.class);
		intent.putExtra("userId", user.getId());
		startActivity(intent);
	}
}
