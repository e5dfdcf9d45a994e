/*
 * Shows the private messages of one conversation, one row per message, with the sender's avatar,
 * name, relative time and text. `mLength` is counted separately from `mData`: it is set when the
 * adapter is built and raised only by `addItem`. Every row is freshly inflated.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavidor.widget.WeiboContentProcesser;

import java.util.ArrayList;

public class PrivateMsgListAdapter extends BaseAdapter {

	private static final String TAG = "PrivateMsgListAdapter";
	private LayoutInflater mLayoutInflater;
	private Activity mActivity;
	/**
	 * Row count reported to the list. It can fall behind `mData` if the list is changed without
	 * going through `addItem`.
	 */
	private int mLength = 0;
	private ArrayList<PrivateMessage> mData;

	public PrivateMsgListAdapter(Activity activity) {
		this.mActivity = activity;
		this.mLayoutInflater = activity.getLayoutInflater();
		mLength = 0;
		mData = new ArrayList<PrivateMessage>();
	}

	public PrivateMsgListAdapter(Activity activity, ArrayList<PrivateMessage> data) {
		this.mActivity = activity;
		this.mLayoutInflater = activity.getLayoutInflater();
		// Keeps the caller's list itself rather than a copy. Messages the caller adds to that list
		// later are not counted until `mLength` catches up.
		mData = data;
		mLength = data.size();
	}

	public void addItem(PrivateMessage info) {
		Log.d(TAG, "+ AddItem():" + mLength);
		// Adds the message and raises the count together, but does not call
		// `notifyDataSetChanged`. The caller has to do that for the new row to appear.
		mData.add(info);
		mLength++;
	}

	@Override
	public int getCount() {
		Log.d(TAG, "+ getCount():" + mLength);
		return mLength;
	}

	@Override
	public Object getItem(int position) {
		Log.d(TAG, "+ getItem():" + position);
		// Positions at or past `mLength` return null instead of reaching into `mData`.
		return position < mLength ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "+ getView()");
		View view;
		PrivateMessage msg = mData.get(position);
		view = mLayoutInflater.inflate(R.layout.info_tab_private_msg_list_item,
				parent, false);
		ImageView userHead = (ImageView) view.findViewById(R.id.userpicture);
		TextView userName = (TextView) view.findViewById(R.id.username);
		TextView releasedTime = (TextView) view.findViewById(R.id.releasedtime);
		TextView content = (TextView) view.findViewById(R.id.content);
		// The avatar view is tagged with the sender's icon URL before the loader is asked for it.
		// A null result from the loader falls back to the default avatar.
		userHead.setTag(msg.mSenderHeadIcon);
		Bitmap cachedImage = WeiboConfig.getImageLoader().getBitmap(mActivity.getApplicationContext(), userHead, msg.mSenderHeadIcon, 0, true);
		if(cachedImage==null){
			userHead.setImageResource(R.drawable.touxiang_default);
		}
		else{
			userHead.setImageBitmap(cachedImage);
		}
		userName.setTypeface(Typeface.create("微软雅黑", Typeface.NORMAL));
		userName.setText(msg.mSenderScreenName);	
		releasedTime.setTypeface(Typeface.create("微软雅黑", Typeface.NORMAL));
		releasedTime.setText(FeatureFunction.calculateReleasedTime(mActivity, msg.mDate));
		content.setTypeface(Typeface.create("微软雅黑", Typeface.NORMAL));
		// The message HTML becomes plain text through `Html.fromHtml(...).toString()` before
		// `WeiboContentProcesser` builds the displayed text.
		content.setText(WeiboContentProcesser.getSpannedString(mActivity, Html.fromHtml(msg.mContent).toString()));
		return view;
	}
}
