/*
 * Caches, per user id, whether a friendship exists between mUserSpID and that user, and sets a
 * follow button's label and theme from it. JudgeFriendships uses the cached value when present;
 * otherwise it starts a shipsTask, which queries the Weibo client in the background, stores the
 * answer in mShipsMap and then updates the same button. isFollowing and clearShipsMap read and
 * reset that shared map.
 */
package com.quavidor.spring;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.quavidor.util.ThemeHelper;

import java.util.HashMap;

import weibo4j.WeiboException;

public class FriendShips {

	/**
	 * true shows the remove_follow label with the btn_red theme; false shows follow_ta with the
	 * button theme.
	 */
	HashMap<Long,Boolean> mShipsMap=null;
	public FriendShips() {
		mShipsMap = new HashMap<Long,Boolean>();
	}
	/**
	 * gView must be a Button. It is made visible only once the status is known.
	 */
	public void JudgeFriendships(Context context , View gView, long id)
	{
		if (mShipsMap.containsKey(id))
		{
			//update button text and theme
			Button followButton = (Button) gView;
			followButton.setVisibility(View.VISIBLE);
			Boolean ships = mShipsMap.get(id);
			if (ships){
				followButton.setText(context.getString(R.string.remove_follow));
				ThemeHelper.setWidgetTheme(context, followButton, "btn_red");
			}else{
				followButton.setText(context.getString(R.string.follow_ta));
				ThemeHelper.setWidgetTheme(context, followButton, "button");
			}
		}
		else
		{
			Object[] params = new Object[3];
			params[0] = gView;
			params[1] = context;
			// The long id is boxed to Long here, which matches the cast in doInBackground.
			params[2] = id;	
			shipsTask task = new shipsTask();
			task.execute(params);
		}
	}
	
	/**
	 * Unknown ids count as not following.
	 */
	public boolean isFollowing(long id){
		boolean isFollowing = false;
		if (mShipsMap.containsKey(id)){
			Boolean ships = mShipsMap.get(id);
			if (ships)
				isFollowing =true;
		}
		return isFollowing;
	}
	
	/**
	 * Clearing makes the next JudgeFriendships call for each id query again.
	 */
	public void clearShipsMap(){
		if (mShipsMap.size() != 0 )
			mShipsMap.clear();
	}
	
	class shipsTask extends AsyncTask<Object, Void, Boolean>{

		private Object gView=null;
		private Context mContext=null;
		private Long userId=null;
		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean reValue = false;
			gView = params[0];
			mContext = (Context) params[1];
			userId = (Long) params[2];
			try {
				// Skips the query if another task has already cached this id; onPostExecute then
				// reads the cached value.
				if (!mShipsMap.containsKey(userId)){
					reValue = WeiboConfig.GetWeiboInstance().existsFriendship(String.valueOf(WeiboConfig.GetWeiboInstance().mUserSpID), String.valueOf(userId));
					mShipsMap.put(userId, reValue);	
				}
			} catch (WeiboException e) {
				e.printStackTrace();
			}
			return reValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (gView != null){
				Button followButton = (Button) gView;
				if (mShipsMap.containsKey(userId)){
					followButton.setVisibility(View.VISIBLE);
			    	Boolean ships = mShipsMap.get(userId);
					if (ships){
						followButton.setText(mContext.getString(R.string.remove_follow));
						ThemeHelper.setWidgetTheme(mContext, followButton, "btn_red");
					}
					else{
						followButton.setText(mContext.getString(R.string.follow_ta));
						ThemeHelper.setWidgetTheme(mContext, followButton, "button");
					}
				}
			}
		}
	}
	
}
