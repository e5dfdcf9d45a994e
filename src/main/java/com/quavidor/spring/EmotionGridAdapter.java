package com.quavidor.spring;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * The emotion grid of EmotionSelectDialog: one image per emotion code; the item is the code.
 */
public class EmotionGridAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mEmotions;

	public EmotionGridAdapter(Context context, List<String> emotions) {
		mContext = context;
		mEmotions = emotions;
	}

	@Override
	public int getCount() {
		return mEmotions.size();
	}

	@Override
	public Object getItem(int position) {
		return mEmotions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		if (view == null) {
			int size = (int) (40 * mContext.getResources().getDisplayMetrics().density);
			view = new ImageView(mContext);
			view.setLayoutParams(new AbsListView.LayoutParams(size, size));
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		String code = mEmotions.get(position);
		view.setImageBitmap(WeiboConfig.getImageLoader().getEmotion(mContext, code));
		view.setContentDescription(code);
		return view;
	}
}
