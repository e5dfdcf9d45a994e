/*
 * Builds and shows a friend picker on FilterDialog from the friend list in WeiboConfig's data. The
 * listener's type picks the mode. A single-select listener gets a plain list of names. A
 * multi-select listener also gets one header row per friend group, and clicking that row checks or
 * clears every member. A footer row loads more friends on a background thread and appends their
 * names, with UI changes posted back through the dialog. A listener of any other type gets the
 * list and footer with no select listener attached.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import weibo4j.User;

public class SelectUserDialog {
	private static final String TAG = "SelectUserDialog";

	/**
	 * The listener is typed as Object so one method serves both listener interfaces; with addMe
	 * the localized "me" string becomes entry 0 and friends follow in list order.
	 */
	public static FilterDialog createSelectFriendsDialog(final Activity activity,boolean addMe,final Object listener){
		List<User> mUsers = WeiboConfig.getWeiboData().getUserFriends(activity).getAllFriends();
		ArrayList<String> userNames = new ArrayList<String>();
		if(addMe){
			userNames.add(activity.getString(R.string.me));
		}
		for(User user: mUsers){
			userNames.add(user.getName());
		}
		final FilterDialog dialog = new FilterDialog(activity);
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		if(listener instanceof FilterDialog.OnItemSelectListener){
			dialog.setOnItemSelectListener(userNames,(FilterDialog.OnItemSelectListener) listener);
		}else if(listener instanceof FilterDialog.OnMultiItemSelectListener){
			dialog.setOnMultiItemSelectListener(userNames,null, (FilterDialog.OnMultiItemSelectListener) listener);
			Set<String> groupNames = WeiboConfig.getWeiboData().getUserFriends(activity).getGroupListNames();
			for(final String name:groupNames){
				View view = layoutInflater.inflate(R.layout.namefilterlistmuitl, null);
				TextView tvName = (TextView) view.findViewById(R.id.TextViewItem);
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.CheckBoxItem);
				// The hint keeps the bare group name while the text adds the label and the group's
				// member count.
				tvName.setHint(name);
				tvName.setText(activity.getString(R.string.group) + ": " + name +" [" + WeiboConfig.getWeiboData().getUserFriends(activity).getFriendsCountInGroup(name) + "]");
				checkBox.setVisibility(View.VISIBLE);
				dialog.setHeaderView(view, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CheckBox checkBox = (CheckBox) v.findViewById(R.id.CheckBoxItem);
						// The whole row acts as the toggle, so the checkbox is flipped by hand
						// before its new state is read.
						checkBox.setChecked(!checkBox.isChecked());
						boolean isCheck = checkBox.isChecked();
						List<User> users = WeiboConfig.getWeiboData().getUserFriends(activity).getFriendsInGroup(name);
						// An empty group warns only when it is being checked; unchecking it is
						// silent.
						if(users.size() == 0){
							if(isCheck)
								Toast.makeText(activity,activity.getString(R.string.msg_group_empty) , Toast.LENGTH_SHORT).show();
						}else{
							for(User user : users){
								// Items are matched by name, the same getName values used to fill
								// the list.
								dialog.getAdapter().checkItem(user.getName(), isCheck);
							}
						}
						dialog.getAdapter().notifyDataSetChanged();
					}
				});
			}
		}


		View view = layoutInflater.inflate(R.layout.hometab_listview_footer, null);
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d("Test", "onClick, Click footer view");
				// Without a network the load is skipped and the error message is posted through
				// the dialog.
				if(!WeiboConfig.getNetWorkState()){
					dialog.postRunnable(new Runnable() {

						@Override
						public void run() {

				            Toast.makeText(activity,activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();										
						}
					}
					);
					return;
				}
				final View footView = v;
				final ProgressBar pbar = (ProgressBar) footView.findViewById(R.id.hometab_addmore_progressbar);
				final TextView moreView = (TextView) footView.findViewById(R.id.hometab_footer_text);
				// loadMoreFriends runs off the UI thread; the progress state set before it and the
				// append after it are posted back through the dialog.
				new Thread(){
					@Override
					public void run() {
						dialog.postRunnable(new Runnable() {
							
							@Override
							public void run() {
								pbar.setVisibility(View.VISIBLE);
								moreView.setText(R.string.list_loading);
					        	moreView.setFocusable(true);											
							}
						}
						);
						final List<User> users = WeiboConfig.getWeiboData().getUserFriends(activity).loadMoreFriends();
						dialog.postRunnable(new Runnable() {
							
							@Override
							public void run() {
								
								List<String> names = new ArrayList<String>();
								for(User user: users){
									names.add(user.getName());
								}
								dialog.appendData(names);
								pbar.setVisibility(View.GONE);
					            moreView.setText(R.string.add_more);
					            moreView.setFocusable(false);						
							}
						});
					}
				}.start();
			}
		};
		dialog.setFooterView(view, clickListener);
		dialog.setOnAllItemCheckedListener(new FilterDialog.OnAllItemSelectListener() {
			
			@Override
			public void onAllItemsChecked(FilterDialog filterDialog, AlertDialog dialog,
					boolean isChecked) {
				// Keeps the group checkboxes in line with a select-all or clear-all on the items.
				HashMap<View, View.OnClickListener> views = filterDialog.getListHeaderViews ();
				if(views != null){
					for(View view: views.keySet()){
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.CheckBoxItem);
						checkBox.setChecked(isChecked);
					}
				}
			}
		});
		// With no friends loaded yet, the footer click runs at once to start the first load before
		// the dialog shows.
		if(mUsers.size() == 0)
			clickListener.onClick(view);
		dialog.showDialog();
		return dialog;
	}

}
