/*
 * Shows a list of comments, one row per comment, from a list it shares with the caller. getView
 * builds each row from scratch, filling in the avatar, the name, the relative time, the comment
 * text and a quoted line showing what the comment answers. Items can be added or removed after
 * construction, and the host list view must be told to redraw before the change shows.
 */
package com.quavidor.spring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.WeiboContentProcesser;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论列表的适配器
 */
public class CommentListAdatper extends BaseAdapter 
{
	private final LayoutInflater mInflater;
	private final Context mContext;

	/**
	 * The constructor replaces this empty list with its argument, so the adapter and the caller
	 * share one list and addItem, addItems and deleteItem change the caller's list too.
	 */
	private List<CommentInfo> mData = new ArrayList<CommentInfo>();

	public CommentListAdatper(Context ctx,List<CommentInfo> data) 
	{	
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = ctx;
        mData =data;
    }
	
	public void addItem(CommentInfo it)
	{ 
		mData.add(it); 
	}

	public void addItems(List<CommentInfo> it)
	{ 
		mData.addAll(it); 
	}

    public int getCount() 
    {
        return mData.size();
    }

    public CommentInfo getItem(int position) 
    {
        return mData.get(position);
    }

    /**
     * The position doubles as the id, so ids of later rows shift down by one when deleteItem
     * removes an earlier row.
     */
    public long getItemId(int position) 
    {
        return position;
    }
	
	/**
	 * A position at or beyond the current size is ignored rather than passed to remove.
	 */
	public void deleteItem(int position)
	{
		if(mData.size() > position)
		{
			mData.remove(position);
		}
	}
   	
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	
    	CommentInfo currentCommentInfo = mData.get(position);
    	
    	// convertView is never reused, so every call inflates a new row with its own child views.
    	View view = mInflater.inflate(R.layout.info_tab_comment_list_item, parent,false);
    	
        ImageView userHead = (ImageView)view.findViewById(R.id.userpicture);  
        TextView userName = (TextView) view.findViewById(R.id.username);  
        TextView releasedTime = (TextView) view.findViewById(R.id.releasedtime);  
        TextView content = (TextView) view.findViewById(R.id.content);  
        content.setTextSize(WeiboConfig.getSettingValue().mWeiboFontSize);
        TextView forwardContent = (TextView) view.findViewById(R.id.weibo_forword);
        // The quoted text is drawn one size smaller than the comment body, e.g. 15 when the
        // configured font size is 16.
        forwardContent.setTextSize(WeiboConfig.getSettingValue().mWeiboFontSize -1);
        
        // 获得头像图片地址
    	String imgUrl = currentCommentInfo.getUserImageURLString();
    	
    	//设置默认的首像显示
		Drawable headIcon = ThemeHelper.getWidgetDrawable(mContext,"selector_tip_image");
		// The themed drawable, when one is found, goes behind the avatar; a null result leaves the
		// background from the layout.
		if(headIcon!=null)userHead.setBackgroundDrawable(headIcon);

        // 设置ImageView的 tag并设置点击监听器
		userHead.setTag(imgUrl);
		userHead.setOnTouchListener(new HeadTouchListener(currentCommentInfo.mUser));
		Bitmap headBmp = WeiboConfig.getImageLoader().getBitmap(mContext, userHead, imgUrl, 0, true);
		// 设置图像
		if(headBmp==null)
		{
			userHead.setImageResource(R.drawable.touxiang_default);
		}
		else
		{	
			userHead.setImageBitmap(headBmp);
		}
		// 设置用户名
		userName.setTypeface(Typeface.create(mContext.getResources().getString(R.string.font_family), Typeface.NORMAL));
		userName.setText(currentCommentInfo.getUserScreenName());

		// 设置内容发布时间
		releasedTime.setTypeface(Typeface.create(mContext.getResources().getString(R.string.font_family), Typeface.NORMAL));
		releasedTime.setText(FeatureFunction.calculateReleasedTime(mContext, currentCommentInfo.getCreatedAt()));

		//设置微博内容
		content.setTypeface(Typeface.create(mContext.getResources().getString(R.string.font_family), Typeface.NORMAL));
		content.setText(WeiboContentProcesser.getSpannedString(mContext, currentCommentInfo.getText()));

		//设置转发微博全文显示
		//前缀：回复+用户名+原评论或原微博内容
		String strforwardcontent = "";
		
		// For a reply the quote is the reply label, the replied-to user's name, the comment label,
		// then the replied-to text. Otherwise the commented post's author and content are used.
		// With no post the quote stays an empty string, and the view is still made visible.
		if(currentCommentInfo.mIsReplyComment)
		{
			strforwardcontent = mContext.getResources().getString(R.string.reply) +
			currentCommentInfo.getReplyCommentUserName() + 
			mContext.getResources().getString(R.string.ones_comment) + 
			currentCommentInfo.getReplyCommentText();
		}
		else
		{
			WeiboInfo WeiboDataInfo =currentCommentInfo.getStatus();
			if(WeiboDataInfo != null)
			{
				strforwardcontent = mContext.getResources().getString(R.string.reply) +
				WeiboDataInfo.mName + 
				mContext.getResources().getString(R.string.ones_blog) + 
				WeiboDataInfo.mContent;
			}
		}
		Drawable forwardDrawable = ThemeHelper.getWidgetDrawable(mContext,"weibo_content_forword_bg");
		if(forwardDrawable != null)forwardContent.setBackgroundDrawable(forwardDrawable);
		forwardContent.setText(WeiboContentProcesser.getSpannedString(mContext, strforwardcontent));
		forwardContent.setTypeface(Typeface.create(mContext.getResources().getString(R.string.font_family), Typeface.NORMAL));
		forwardContent.setVisibility(View.VISIBLE); 
        return view;
    }

	

}
