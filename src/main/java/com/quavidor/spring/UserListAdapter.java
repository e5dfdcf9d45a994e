/*
 * Binds a list of weibo4j User objects to rows that show the avatar, a verified badge, the name
 * and an optional follow button. Each button reads and writes follow state kept in the shared
 * WeiboConfig.getFriendShips() map. The network call runs on a new thread, and the map, the
 * button's text and theme and a toast are then updated on the main thread through mHandler. The
 * constructor flags choose the button: hidden when buttons are off, shown as "unfollow" for the
 * caller's own followed list, and otherwise set by JudgeFriendships.
 */
package com.quavidor.spring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.model.HeadUserInfo;
import com.quavidor.model.UserFriends;
import com.quavidor.util.ThemeHelper;

import java.util.List;

import weibo4j.User;
import weibo4j.WeiboException;

/**
 * @描述:好友User信息适配器
 */
public class UserListAdapter extends BaseAdapter {
	private final Context mContext;
	private final LayoutInflater mInflater;
	//是否显示关注好友按钮
	private boolean mIsShowButton = false;
	//判断是否是我的关注好友
	private boolean mIsMyFriends = false;
	//图像加载模式(缓存/非缓存)
	private boolean mIsCache = false;
	
	/**
	 * Loaded on the first getView call and then shared as the background of every row's avatar.
	 */
	private Drawable mHeadIconNormal;
	
	private List<User> mData;
	
	/**
	 * Bound to the thread that builds the adapter, so the adapter must be created on the main
	 * thread for the posted view updates to work.
	 */
	private Handler mHandler = new Handler();

	/**
	 * 构造函数
	 * @param context:Context
	 * @param data:List
	 * @param isShowButton:boolean
	 * @param myfriends:boolean
	 * @param isCache:boolean
	 */
	public UserListAdapter(Context context, List<User> data,boolean isShowButton,boolean myfriends,boolean isCache) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = data;
		mIsShowButton = isShowButton;
		mIsMyFriends = myfriends;
		mIsCache = isCache;
	}
	
	//设置数据
	public void setData(List<User> data) {
		mData = data;
		// Replacing the list and notifying the view redraws every row from the new data.
		notifyDataSetChanged();
	}

	public int getCount() {
		return mData.size();
	}

	public User getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		// Row ids are just positions, so they change whenever setData changes the list.
		return position;
	}
	
	//获取Item
	public View getView(int position,View convertView,ViewGroup parent) {
		final View view;
		final User userInfo = mData.get(position);
		// Each user must have a profile image URL, because toString is called on it directly.
		String imageUrl = userInfo.getProfileImageURL().toString();
		// A new row is inflated on every call and convertView is not reused, so each row gets its
		// own listeners.
		view = mInflater.inflate(R.layout.user_regards_listview,parent, false);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.user_info_regards_profile);
		ImageView imageVIP = (ImageView) view.findViewById(R.id.vip_image);
		
		Bitmap cachedImage = null;
		cachedImage = WeiboConfig.getImageLoader().getBitmap(mContext,imageView,imageUrl,0,mIsCache);
		
		// A null bitmap from the loader shows the default avatar instead.
		if(cachedImage == null)
			imageView.setImageResource(R.drawable.touxiang_default);
		
		//判断这个用户是否是vip用户
		if(userInfo.isVerified())
			imageVIP.setVisibility(View.VISIBLE);
		else
			imageVIP.setVisibility(View.GONE);
		
		if (mHeadIconNormal == null)
			mHeadIconNormal = ThemeHelper.getWidgetDrawable(mContext,"selector_tip_image");
		imageView.setBackgroundDrawable(mHeadIconNormal);
		// Touching the avatar is handled by a listener that holds a HeadUserInfo built from this
		// row's user.
		imageView.setOnTouchListener(new HeadTouchListener(new HeadUserInfo(userInfo)));
		
		TextView name = (TextView) view.findViewById(R.id.user_info_regards_name);
		name.setTypeface(Typeface.create(mContext.getResources().getString(R.string.font_family), Typeface.NORMAL));
		name.setText(userInfo.getName());
		
		final Button button = (Button) view.findViewById(R.id.userlist_button);
		// The default look is "follow"; the own-friends list switches it to red "unfollow", and
		// other lists let JudgeFriendships set it per user id.
		if (mIsShowButton) {
			button.setText(mContext.getString(R.string.follow_ta));
			ThemeHelper.setWidgetTheme(mContext,button,"button");
			if(mIsMyFriends){
				button.setVisibility(View.VISIBLE);
				button.setText(mContext.getString(R.string.remove_follow));
				ThemeHelper.setWidgetTheme(mContext,button,"btn_red");
			}
			else
				WeiboConfig.getFriendShips().JudgeFriendships(mContext,button,userInfo.getId());
			button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// 请求关注接口：网络请求在线程里做，界面由 mHandler 更新
					new Thread() {
						public void run() {
							try {
								// 我的关注列表中取消关注过的用户，再点按钮按关注状态处理
								if(!mIsMyFriends || WeiboConfig.getFriendShips().mShipsMap.containsKey(userInfo.getId())){
									if(WeiboConfig.getFriendShips().isFollowing(userInfo.getId())){
										UserFriends.destroyFriendship(mContext,String.valueOf(userInfo.getId()));
										// The User object is changed on the worker thread, while
										// the shared map is changed only in the posted runnable.
										userInfo.setFollowing(false);
										mHandler.post(new Runnable() {
											public void run() {
												WeiboConfig.getFriendShips().mShipsMap.put(userInfo.getId(), false);
												((Button)v).setText(mContext.getString(R.string.follow_ta));
												ThemeHelper.setWidgetTheme(mContext,v,"button");
												Toast.makeText(mContext,mContext.getString(R.string.msg_operation_ok),Toast.LENGTH_SHORT).show();
											}
										});
									} else{
										UserFriends.createFriendship(mContext,String.valueOf(userInfo.getId()));
										userInfo.setFollowing(true);
										mHandler.post(new Runnable() {
											public void run() {
												WeiboConfig.getFriendShips().mShipsMap.put(userInfo.getId(), true);
												((Button)v).setText(mContext.getString(R.string.remove_follow));
												ThemeHelper.setWidgetTheme(mContext,v,"btn_red");
												Toast.makeText(mContext, mContext.getString(R.string.msg_operation_ok),Toast.LENGTH_SHORT).show();
											}
										});
									}
								}else{
									UserFriends.destroyFriendship(mContext, String.valueOf(userInfo.getId()));
									userInfo.setFollowing(false);
									mHandler.post(new Runnable() {
										public void run() {
											WeiboConfig.getFriendShips().mShipsMap.put(userInfo.getId(), false);
											((Button) v).setText(mContext.getString(R.string.follow_ta));
											ThemeHelper.setWidgetTheme(mContext,v,"button");
											Toast.makeText(mContext, mContext.getString(R.string.msg_operation_ok),Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (final WeiboException e) {
								// Error handling runs on the main thread so it can touch the
								// button and show a toast.
								mHandler.post(new Runnable() {
									public void run() {
										if (!userInfo.isFollowing()) {
											int errorCode = FeatureFunction.getWeiboExceptionCode(e);
											// For a user not marked as followed, error 40303
											// (already followed, per its comment) is treated as
											// success and the button switches to "unfollow".
											if (errorCode == 40303) { // 已经关注过
												userInfo.setFollowing(true);
												WeiboConfig.getFriendShips().mShipsMap.put(userInfo.getId(), true);
												((Button)v).setText(mContext.getString(R.string.remove_follow));
												ThemeHelper.setWidgetTheme(mContext,v,"btn_red");
												Toast.makeText(mContext, mContext.getString(R.string.already_follow),Toast.LENGTH_SHORT).show();
												return;
											}
										}
										// Every other error shows the message that FeatureFunction
										// derives from the exception.
										Toast.makeText(mContext, FeatureFunction.getWeiboExceptionMsg(e),Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}.start();
				}
			});
		}else button.setVisibility(View.INVISIBLE);
		return view;
	}
}
