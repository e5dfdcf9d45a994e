/*
 * Holds a list of users with a long paging cursor that starts at -1 and returns to -1 on reset;
 * UserFriends sends the cursor with each page request and treats 0 as no more pages.
 */
package com.quavidor.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import weibo4j.User;

public class UserPage {
	
	public List<User> mUserPageList;
	private long mNextPage;
	
	public UserPage(){
		mUserPageList = null;
		mUserPageList = new ArrayList<User>();
		mNextPage = -1;
	}
	
	public void appendUser(User user)
	{
		if(user != null)
			mUserPageList.add(user);
	}
	
	/**
	 * Null or empty input changes nothing; otherwise the cursor becomes the new list size, e.g. 20
	 * then 15 more gives 35.
	 */
	public void appendUser(List<User> users){
		if( users == null || users.size() == 0 )
		{	
			return;
		}
		
		mUserPageList.addAll(users);		
		setNextPage(mUserPageList.size());
	}
	
	// replace the current list with the given users
	public void appendUserNoHistory(List<User> users)
	{
		if (users == null || users.size() ==0 )	return;
		
		// reset also sets the cursor to -1, but only when the list was non-empty.
		if (getUserCount() != 0)	reset();
		
		mUserPageList.addAll(users);
	}
	
	public List<User> getUser()
	{
		return mUserPageList;
	}
	
	public void setNextPage(long page)
	{
		Log.d("Test", "setNextPage:"+page);
		mNextPage = page;
	}
	
	public int getUserCount()
	{
		return mUserPageList.size();
	}
	
	public long getNextPage()
	{
		return mNextPage;
	}
	
	public User get(int index)
	{
		return mUserPageList.get(index);
	}
	
	public void reset(){
		mNextPage = -1;
        if(mUserPageList.size()!=0)
        	mUserPageList.clear();
	}
}
