/*
 * Shows one row per private-message conversation, newest conversation first. The constructor
 * copies every non-empty group from the passed map into the shared `mPrivateMsgGroupList` held by
 * `WeiboConfig.getWeiboData()`. It then keeps that same list object as `mData`, so removals made
 * by `deleteGroup` or `getView` also change the shared list. `sortGroup` runs once, at
 * construction, and nothing here sorts again. `getView` inflates a new row on every call without
 * reusing `convertView`.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.WeiboContentProcesser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PrivateMsgGroupAdapter extends BaseAdapter {

	private static final String TAG = "PrivateMsgGroupAdapter";
	private LayoutInflater mLayoutInflater;
	private Activity mActivity;
	private ArrayList<PrivateMessageGroup> mData;

	public PrivateMsgGroupAdapter(Activity activity, HashMap<String, PrivateMessageGroup> data) {
		this.mActivity = activity;
		this.mLayoutInflater = activity.getLayoutInflater();
		// Clears the shared list before refilling, so any earlier contents are replaced by the
		// map's values rather than appended; a group whose messages were all deleted stays in the
		// map but is not listed.
		WeiboConfig.getWeiboData().mPrivateMsgGroupList.clear();
		for (PrivateMessageGroup msgGroup : data.values()) {
			if (msgGroup.getSize() != 0)
				WeiboConfig.getWeiboData().mPrivateMsgGroupList.add(msgGroup);
		}
		
		// The cast keeps a reference to the shared list rather than a copy, so other holders of
		// `mPrivateMsgGroupList` see the same sorting and removals.
		mData = (ArrayList<PrivateMessageGroup>)WeiboConfig.getWeiboData().mPrivateMsgGroupList;
		sortGroup();
	}
	
	@SuppressWarnings("unchecked")
	private void sortGroup(){
		if (mData != null) {
			// Sorts in place, newest last message first; the list holds no null or empty group,
			// which would compare as equal to anything.
			Collections.sort(mData,new Comparator() {
			// Passes `group2` first so that later dates sort earlier. For example, a group last
			// active today is placed before one last active yesterday.
			public int compare(Object group1, Object group2) {
				{
					int ret = 0;
					// Groups without messages compare as equal; newest last message first otherwise
					if(group1!=null&&group2!=null&&((PrivateMessageGroup) group2).getSize()!=0&&
							((PrivateMessageGroup)group1).getSize()!=0)
						ret = ((PrivateMessageGroup) group2).getLastMessage().mDate.compareTo(
								((PrivateMessageGroup) group1).getLastMessage().mDate);
					return ret;
				}
			}});
		}
		
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public PrivateMessageGroup getItem(int position) {
		
		return mData.get(position);
	}
	
	/**
	 * Removes the first element equal to `group` without calling `notifyDataSetChanged`, so the
	 * caller must refresh the list view. A group that is not in the list is ignored.
	 */
	public void deleteGroup(PrivateMessageGroup group) {
		if (mData != null && mData.contains(group)) {
			mData.remove(group);
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so after a removal or re-sort the same id can refer to a
		// different group.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		PrivateMessageGroup msgGroup = mData.get(position);
		view = mLayoutInflater.inflate(R.layout.info_tab_private_msg_list_item,
				parent, false);
		
		// A group that has become empty since construction is dropped from the shared list here,
		// and a change is signalled. The row returned for this call is the bare inflated layout
		// with no fields filled in.
		if(msgGroup.getSize()==0){
			mData.remove(position);
			notifyDataSetChanged();
		}
		else{
			ImageView userHead = (ImageView) view.findViewById(R.id.userpicture);
			TextView userName = (TextView) view.findViewById(R.id.username);
			TextView releasedTime = (TextView) view.findViewById(R.id.releasedtime);
			TextView content = (TextView) view.findViewById(R.id.content);
			content.setTextSize(WeiboConfig.getSettingValue().mWeiboFontSize);
			
			String icon = msgGroup.mFriendHeadIcon;
			// When the group has no friend icon, the current user's own profile image URL is used
			// instead.
			if(icon == null)
				icon = WeiboConfig.getWeiboData().getCurrentUserInfo(mActivity,DataTab.LOAD_INFO).getProfileImageURL().toString();
			
			Drawable headIcon = ThemeHelper.getWidgetDrawable(mActivity, "selector_tip_image");
	        if (headIcon != null) {
	        	userHead.setBackgroundDrawable(headIcon);
	        }
			
			// The icon URL is set as the view's tag before the image loader gets the view. When
			// the loader returns no cached bitmap, the default avatar is shown.
			userHead.setTag(icon);
			userHead.setOnTouchListener(new HeadTouchListener(msgGroup.mFriend));
			Bitmap cachedImage = WeiboConfig.getImageLoader().getBitmap(mActivity.getApplicationContext(), userHead, icon, 0, true);
			if(cachedImage==null){
				userHead.setImageResource(R.drawable.touxiang_default);
			}
			else{
				userHead.setImageBitmap(cachedImage);
			}
			// Shows the friend's name followed by the message count in brackets. For example, a
			// friend named x with 3 messages shows as "x [3]". `String.valueOf` turns a null name
			// into the text "null" instead of throwing.
			userName.setText(new StringBuilder(String.valueOf(msgGroup.mFriend.name)).append(" [").append(msgGroup.getSize()).append("]").toString());	
			releasedTime.setText(FeatureFunction.calculateReleasedTime(mActivity, msgGroup.getLastMessage().mDate));
			// The last message's HTML is reduced to plain text by `Html.fromHtml(...).toString()`,
			// and the result is then handed to `WeiboContentProcesser` for display.
			content.setText(WeiboContentProcesser.getSpannedString(mActivity, Html.fromHtml(msgGroup.getLastMessageText()).toString()));
		}
		
		return view;
	}
}
