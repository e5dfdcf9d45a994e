/*
 * Keeps the signed-in user's Weibo data in memory and fetches it through the client returned by
 * WeiboConfig.GetWeiboInstance(). The data covers the home timeline, mentions, comments,
 * favourites, own and other users' posts, friend lists, widget posts and private messages. Most
 * fetch methods return the cached list unless asked to refresh or page. Otherwise they build a
 * Paging by page number or by since/max id, turn each Status into a WeiboInfo with
 * transformStatusToWeiboInfo, merge the result into the cached field, and may sort it newest first
 * and queue a save. A WeiboException is printed and the list is returned as it stands. loadData
 * restores lists from the SpringDB tables for the active user, and the two saveData methods write
 * them back, either one kind on WeiboConfig.exec or all kinds on the calling thread.
 */
package com.quavidor.spring;

import android.content.Context;
import android.util.Log;

import com.quavidor.data.SpringAllWeiboInfoTable;
import com.quavidor.data.SpringDB;
import com.quavidor.data.SpringWeiboAtMeTable;
import com.quavidor.data.SpringWeiboCommentTable;
import com.quavidor.data.SpringWeiboDirectMessageTable;
import com.quavidor.data.SpringWeiboUserInfoTable;
import com.quavidor.debug.DBLog;
import com.quavidor.model.UserFriends;
import com.quavidor.model.UserPage;
import com.quavidor.widget.SpringWeiboWidgetTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import weibo4j.Comment;
import weibo4j.Count;
import weibo4j.Paging;
import weibo4j.RetweetDetails;
import weibo4j.Status;
import weibo4j.User;
import weibo4j.UserWapper;
import weibo4j.WeiboException;

public class WeiBoData
{	
	public static final String TAG = "WeiBoData";
	
	/**
	 * Page size used for paging, for the filter's per-user share and as the threshold that marks a
	 * refresh as too large to merge.
	 */
	public static final int LIST_DEFAULT_COUNTS = 20; 
	
	/**
	 * Selectors for saveData(Context, int), one per database table it can write.
	 */
	public final static int WEIBOCONTENT_DATA = 1; 
	public final static int ATME_DATA = 2; 
	public final static int MESSAGE_DATA = 3; 
	public final static int COMMENT_DATA = 4;
	public final static int WIDGET_DATA = 5;
	public final static int USERINFO_DATA = 6;

	/**
	 * Set by getUserFriendsByCount when the service returned fewer friends than requested, so
	 * later calls with a larger count are served from mUserList.
	 */
	private boolean mAllFriendsLoaded = false;
	/**
	 * Set once mentions paging reaches an empty page; getMentions clears it when it reloads the
	 * first page.
	 */
	private boolean mAtMeListEnd = false;

	public static WeiboInfo mShowWeiboContent; 
	public WeiboInfo mTempWeiboInfo; 
	public ArrayList<String> mListName; 
	public boolean mIsSelectorAll = true;
	
	public static final int MAX_PAGE = 10;
	
	//当前登录用户
	public User mCurUser;
	
	/**
	 * Lowest stored outgoing and incoming private-message ids. In this class only loadData lowers
	 * them, from the messages it reads.
	 */
	public long mMaxOutDMid = Long.MAX_VALUE;
	public long mMaxInDMid = Long.MAX_VALUE;
	
	public List<WeiboInfo> mFriendsList = new ArrayList<WeiboInfo>();// 微博内容
	public List<WeiboInfo> mMyWeiBoStatus = new ArrayList<WeiboInfo>();
	public List<WeiboInfo> mFilterWeiboStatus = new ArrayList<WeiboInfo>();
	public List<WeiboInfo> mOtherWeiBoStatus = new ArrayList<WeiboInfo>();
	public List<WeiboInfo> mMyFavoriteStatus = new ArrayList<WeiboInfo>();	
	/**
	 * Private-message groups keyed by the friend name of each message, filled by loadData.
	 */
	public HashMap<String, PrivateMessageGroup> mMessageGroups;
	public List<WeiboInfo> mSelectorList = new ArrayList<WeiboInfo>();
	public List<WeiboInfo> mAtmeList = new ArrayList<WeiboInfo>();
	public List<User> mUserList = new ArrayList<User>();
	public List<PrivateMessageGroup> mPrivateMsgGroupList = new ArrayList<PrivateMessageGroup>();
	public List<CommentInfo> mCommentByMeList = new ArrayList<CommentInfo>();
	public List<CommentInfo> mCommentToMeList = new ArrayList<CommentInfo>();
	public List<CommentInfo> mCommentTimeLineList = new ArrayList<CommentInfo>();
	public String mTrendString;
	public List<User> mMyUserListAll;
	//缓存桌面小部件显示的微博信息
	public List<WeiboInfo> mWidgetStatus;
	
	/**
	 * Created on first use by getUserFriends(Context) and then reused.
	 */
	private UserFriends mUserFriends;
	
	/**
	 * One buffer reused by getFriendName, so each call returns the same list object, cleared and
	 * refilled.
	 */
	private ArrayList<String> mSelectList = new ArrayList<String>(); 
		
	public WeiBoData()
	{

	}
	
	/**
	 * With isPostExecute the cache is dropped and refetched. Otherwise a non-empty cached list is
	 * returned as is, and an empty one counts as no cache and triggers a fetch. Unlike the comment
	 * timeline, this list is not persisted.
	 */
	public List<CommentInfo> getCommentsByMe(Context context, boolean isPostExecute) throws WeiboException
	{
		if(isPostExecute)
		{
			mCommentByMeList = null;
		}
		if(mCommentByMeList == null || mCommentByMeList.size() == 0)
		{
			mCommentByMeList = new ArrayList<CommentInfo>();
			// The list is created before the call, so a WeiboException leaves an empty cache, and
			// the next call tries again.
			List<Comment>commentList = WeiboConfig.GetWeiboInstance().getCommentsByMe();
			if(commentList != null)
			{
				for(Comment comment : commentList)
				{
					mCommentByMeList.add(new CommentInfo(context, comment));
				}
			}
		}
		return mCommentByMeList;
	}
	
	/**
	 * Same cache rule as getCommentsByMe, for comments others made on the user's posts; not
	 * persisted.
	 */
	public List<CommentInfo> getCommentsToMe(Context context, boolean isPostExecute) throws WeiboException
	{
		if(isPostExecute)
		{
			mCommentToMeList = null;
		}
		if(mCommentToMeList == null || mCommentToMeList.size() == 0)
		{
			mCommentToMeList = new ArrayList<CommentInfo>();
			List<Comment>commentList = WeiboConfig.GetWeiboInstance().getCommentsToMe();
			if(commentList != null)
			{
				for(Comment comment : commentList)
				{
					mCommentToMeList.add(new CommentInfo(context, comment));
				}
			}
		}
		return mCommentToMeList;
	}

	/**
	 * Same cache rule as the other comment lists, but this one is also saved to the comment table
	 * after a fetch that returned a list.
	 */
	public List<CommentInfo> getCommentsTimeline(Context context, boolean isPostExecute) throws WeiboException
	{
		if(isPostExecute)
		{
			mCommentTimeLineList = null;
		}
		if(mCommentTimeLineList == null || mCommentTimeLineList.size() == 0)
		{
			mCommentTimeLineList = new ArrayList<CommentInfo>();
			List<Comment>commentList = WeiboConfig.GetWeiboInstance().getCommentsTimeline();
			if(commentList != null)
			{
				for(Comment comment : commentList)
				{
					mCommentTimeLineList.add(new CommentInfo(context, comment));
				}
				saveData(context, COMMENT_DATA);
			}
		}
		return mCommentTimeLineList;
	}
	
	
	public long getFriendIdByName(String name)
	{
		// The names come from the friend picker, which lists UserFriends' friends; mUserList is
		// filled only by the counting chart.
		for(User user: mUserFriends == null ? mUserList : mUserFriends.getAllFriends())
		{
			// Screen names match case-insensitively, and the first match wins; -1 means no friend
			// had that name.
			if(user.getScreenName().equalsIgnoreCase(name))
			{
				return user.getId();
			}
		}
		return -1;
	}
	
	/**
	 * Author names come from the cached home timeline. The HashSet removes duplicates, so names
	 * follow hash order, not timeline order.
	 */
	public ArrayList<String> getFriendName()
	{
		HashSet<String> hs = new HashSet<String>();
		for(WeiboInfo weiboInfo : mFriendsList)
		{
			hs.add(weiboInfo.mName);
		}
		mSelectList.clear();
		// The "all" entry always comes first, ahead of the author names.
		mSelectList.add(HomeTab.mReturnAll);
		for(String name : hs)
		{
			mSelectList.add(name);
		}
		return mSelectList;
	}
	
	public List<WeiboInfo> getSelectTimeline(List<String> selectName)
	{
		// A selection that contains the "all" entry anywhere returns the full timeline and skips
		// filtering.
		for(String name : selectName)
		{
			if(name.equals(HomeTab.mReturnAll))
			{
				mIsSelectorAll = true;
				return mFriendsList;
			}
		}
		mSelectorList.clear();
		// Posts are grouped by the order of the selected names and keep their timeline order
		// within each name. A name given twice adds its posts twice.
		for(String name : selectName)
		{
			for(WeiboInfo weiboInfo : mFriendsList)
			{
				if(weiboInfo.mName.equals(name))
					mSelectorList.add(weiboInfo);
			}
		}
		mIsSelectorAll = false;
		return mSelectorList;
	}
		
	// position: 502 加载新微博，503 加载历史微博，其他值优先使用缓存
	public synchronized List<WeiboInfo> getFriendsTimeline(Context context, int position)
	{	
		// New posts are gathered here and only merged into mFriendsList after the fetch, so a
		// failed fetch leaves the cache unchanged apart from the sort and save below.
		List<WeiboInfo>newWeiboInfos = new ArrayList<WeiboInfo>();
		List<Status> weiboList = null;
		try
		{	
			// Refresh and load-more only page relative to cached posts, so an empty cache falls
			// through to a plain first fetch.
			if ((mFriendsList.size() != 0) && 
				((position == HomeTab.LIST_LOAD_REFRESH)
				  || (position == HomeTab.LIST_LOAD_MORE))) 
			{						
				Paging page = new Paging();
				if (position == HomeTab.LIST_LOAD_REFRESH) 
				{ 
					// Index 0 is the newest post after sort, so since_id asks only for posts newer
					// than what is cached.
					page.setSinceId(mFriendsList.get(0).mId);
					page.setCount(LIST_DEFAULT_COUNTS);
				} 
				else if (position == HomeTab.LIST_LOAD_MORE)
				{ 
					page.setCount(LIST_DEFAULT_COUNTS);
					// The oldest cached post's id minus 1 is used as max_id so that post is not
					// returned again; with 20 cached posts ending at id 500, the request asks for
					// 20 posts with id at most 499.
					page.setMaxId(mFriendsList.get( mFriendsList.size() - 1).mId -1);
				}				
				weiboList = WeiboConfig.GetWeiboInstance().getFriendsTimeline(page);
				// A full page of 20 or more new posts may leave a gap between them and the cached
				// ones, so the cache is replaced by the new page instead of merged.
				if(position == HomeTab.LIST_LOAD_REFRESH 
						&& weiboList != null
						&& weiboList.size() >= LIST_DEFAULT_COUNTS
						&& mFriendsList.size() != 0)
				{
					mFriendsList.clear();
				}
			}
			else
			{
				if (mFriendsList.size() != 0) 
				{
					return mFriendsList;
				}
				weiboList = WeiboConfig.GetWeiboInstance().getFriendsTimeline();
			}
			//更新数据
			if(position == HomeTab.LIST_LOAD_REFRESH)
			{
				// Refreshes counts and relative times on whatever is still cached; after the clear
				// above the list is empty and this returns at once.
				updateMicroBlogList(context, mFriendsList);
			}
			if (weiboList.size() == 0)
			{
				return mFriendsList;
			}
			transformStatusToWeiboInfo(context, weiboList, newWeiboInfos);
		}
		catch (WeiboException e)
		{
			e.printStackTrace();
		}		
		// Merged posts are re-sorted newest first and the whole timeline is queued for saving
		// under the lock this method holds.
		mFriendsList.addAll(newWeiboInfos);	
		sort(mFriendsList);
		saveData(context, WEIBOCONTENT_DATA);
		return mFriendsList;
	}
	
	/**
	 * Fetches the default home timeline for the widget and replaces mWidgetStatus with it. An
	 * empty fetch returns null, and a failed fetch returns the previous widget list unchanged.
	 */
	public List<WeiboInfo> getFriendsTimeline(Context context)
	{
		List<WeiboInfo> weiboInfos = new ArrayList<WeiboInfo>();
		List<Status> weiboList;
		try
		{			
			weiboList = WeiboConfig.GetWeiboInstance().getFriendsTimeline();				
			if (weiboList.size() == 0)
			{
				return null;
			}
			transformStatusToWeiboInfo(context, weiboList, weiboInfos);
		}
		catch (WeiboException e)
		{
			e.printStackTrace();
		}	
		if(weiboInfos.size() != 0)
		{
			if(mWidgetStatus == null)
			{
				mWidgetStatus = new ArrayList<WeiboInfo>();
			}
			else if(mWidgetStatus.size() != 0)
			{
				mWidgetStatus.clear();
			}
			mWidgetStatus.addAll(weiboInfos);
			sort(mWidgetStatus);
			saveData(context, WIDGET_DATA);
		}
		return mWidgetStatus;
	}
	
	//获取好友微博的最大id
	public long getMaxIdOfFriends()
	{
		// Returns 0 when nothing is cached, otherwise the id of the first post, the newest by
		// creation time after sort.
		if(mFriendsList == null || mFriendsList.size() == 0)
		{
			return 0;
		}
		else
		{
			return mFriendsList.get(0).mId;
		}
	}
	
	// 按每批60条查询评论数与转发数，并刷新发布时间
	private void updateMicroBlogList(Context context, List<WeiboInfo> weiboInfoList)
	{
		// Works on the list in place. Posts with no matching count keep their old numbers, but
		// every post gets its relative time recalculated.
		if(weiboInfoList == null || weiboInfoList.size() == 0)
		{
			return;
		}
		List<Count> counts = new ArrayList<Count>();
		// Ids are sent at most 60 per request; 130 posts make three requests of 60, 60 and 10 ids.
		for(int i = 0; i < weiboInfoList.size();i += 60)
		{
			String aboutWeiboIds = "";
			for(int j = i; j < (i + 60) && j < weiboInfoList.size(); j++)
			{
				aboutWeiboIds += weiboInfoList.get(j).mId + ",";
			}
			// Drops the trailing comma, turning "11,12," into "11,12". The batch is never empty
			// because i is below the list size.
			aboutWeiboIds = aboutWeiboIds.substring(0, aboutWeiboIds.length() - 1);
			try
			{			
				List<Count> tempCount =  WeiboConfig.GetWeiboInstance().getCounts(aboutWeiboIds);
				if(tempCount != null && tempCount.size() != 0)
				{
					counts.addAll(tempCount);									
				}
				
			}
			catch (WeiboException e)
			{
				// A failed batch is skipped, and the other batches still add their counts.
				e.printStackTrace();
			}				
		}
		for(int i = 0; i < weiboInfoList.size(); i++)
		{			
			weiboInfoList.get(i).mReleasedTime = FeatureFunction.calculateReleasedTime(context, weiboInfoList.get(i).mCreateAt);
			if(counts != null)
			{							
				for(int j = 0; j < counts.size(); j++)
				{
					if(counts.get(j).getId() == weiboInfoList.get(i).mId)
					{
						weiboInfoList.get(i).mCommentNum = counts.get(j).getComments();
						weiboInfoList.get(i).mForwardNum = counts.get(j).getRt();
						weiboInfoList.get(i).mIsCountsLoaded = true;
						// A matched count is removed so later posts search a shorter list; each id
						// is expected once.
						counts.remove(j);
						break;		
					}
				}
			}
		}
	}
	/**
	 * Loads the next older page of mentions. It needs the first page from getMentions, and it
	 * stops once an empty page has set mAtMeListEnd.
	 */
	public List<WeiboInfo> getMentionsMore(Context context)
	{
		if(mAtMeListEnd)
		{
			Log.d(TAG, "At me list has load finished!");
			return mAtmeList;
		}
		try
		{
			List<Status> weiboList;
			if(mAtmeList == null || mAtmeList.size() == 0)
			{
				Log.w(TAG, "at me list is null or empty!");
				return mAtmeList;
			}

			// The last item is the oldest mention, so max_id is its id minus 1 and the boundary
			// post is not returned again.
			long maxIdOfAtMe = mAtmeList.get(mAtmeList.size() - 1).mId;
			Paging page = new Paging();
			page.setCount(LIST_DEFAULT_COUNTS);
			page.setMaxId(maxIdOfAtMe - 1);
			weiboList = WeiboConfig.GetWeiboInstance().getMentions(page);
			if(weiboList == null || weiboList.size() == 0)
			{
				mAtMeListEnd = true;
				return mAtmeList;
			}

			// The page goes into a longer copy, as this runs off the UI thread and the shown
			// list may be the old one; InfoTab shows the new one on the UI thread.
			List<WeiboInfo> atMeList = new ArrayList<WeiboInfo>(mAtmeList);
			transformStatusToWeiboInfo(context, weiboList, atMeList);
			mAtmeList = atMeList;
			saveData(context, ATME_DATA);

		} catch (WeiboException e)
		{
			e.printStackTrace();
		}
		return mAtmeList;
	}
	
	/**
	 * Reloads the first page of mentions when asked, or when the cache is empty. The reload also
	 * resets the end flag that getMentionsMore relies on.
	 */
	public List<WeiboInfo> getMentions(Context context, boolean isPostExecute)
	{	
		if(mAtmeList != null && mAtmeList.size() != 0 && !isPostExecute)
		{
			return mAtmeList;
		}
		mAtMeListEnd = false;
		// A fresh list replaces the old one before the fetch, so a failed or null fetch leaves the
		// mentions empty.
		mAtmeList = new ArrayList<WeiboInfo>();
		
		try
		{			
			List<Status> weiboList = WeiboConfig.GetWeiboInstance().getMentions();
			if(weiboList == null)
			{
				return mAtmeList;
			}
			if(weiboList.size() == 0)
			{
				// An empty first page marks the end, so getMentionsMore will not try to page
				// further.
				mAtMeListEnd = true;
			}
			
			transformStatusToWeiboInfo(context, weiboList, mAtmeList);
			saveData(context, ATME_DATA);
		}
		catch (WeiboException e){
			e.printStackTrace();
		}		
		return mAtmeList;
	}
		
	/**
	 * Maps a list type to its backing list: 0 home timeline, 1 mentions, 2 mTempWeiboInfo
	 * regardless of position, 3 the filtered selection. Any other type returns null, and position
	 * must be in range for types 0, 1 and 3.
	 */
	public WeiboInfo getWeiboFromHome(int position,int listType,boolean isSelector)
	{
		if(listType == 0)
		{
			return mFriendsList.get(position);
		}
		if(listType == 1)
		{
			return mAtmeList.get(position);	
		}
		if(listType == 2)
		{
			return mTempWeiboInfo;	
		}
		if(listType == 3)
		{
			return mSelectorList.get(position);
		}
		return null;		
	}	
	
	/**
	 * Pages are numbered from 1. A first load serves a non-empty cache, refresh refetches page 1
	 * and replaces the list, and load-more appends the next page.
	 */
	public List<WeiboInfo> getFavorites(Context context, int position)
	{
		List<WeiboInfo>newWeiboInfos = new ArrayList<WeiboInfo>();
		List<Status> weiboList;
		int pageIndex;
		try
		{
			switch(position)
			{
				case HomeTab.LIST_LOAD_FIRST: // 优先使用缓存
					if(mMyFavoriteStatus.size() > 0)
					{
						return mMyFavoriteStatus;
					}
					pageIndex = 1;
				break;				
				case HomeTab.LIST_LOAD_REFRESH: // 加载新微博
					pageIndex = 1;
				break;
				case HomeTab.LIST_LOAD_MORE: // 加载历史微博
					// The next page is worked out from the cached count: 40 favourites give page
					// 3. A count of 45 is not a multiple of 20, so the last page was short and
					// there is nothing more; 200 favourites give page 11, which is past MAX_PAGE,
					// so paging stops.
					int nextPageNum = mMyFavoriteStatus.size() / LIST_DEFAULT_COUNTS + 1;
					if (mMyFavoriteStatus.size() % LIST_DEFAULT_COUNTS != 0 || nextPageNum > MAX_PAGE)
					{
						return mMyFavoriteStatus;
					}
					pageIndex = nextPageNum;
				break;
					
				default:
					pageIndex = 0;
				break;
			}			
			weiboList = WeiboConfig.GetWeiboInstance().getFavorites(pageIndex);
			if(position == HomeTab.LIST_LOAD_REFRESH)
			{
				// Counts are refreshed on the cached favourites before they are replaced; if page
				// 1 comes back empty, those refreshed items stay.
				updateMicroBlogList(context, mMyFavoriteStatus);
			}											
			if (weiboList.size() == 0)
			{
				return mMyFavoriteStatus;
			}
			transformStatusToWeiboInfo(context, weiboList, newWeiboInfos);
		}
		catch (WeiboException e)
		{
			e.printStackTrace();
		}
		
		if(newWeiboInfos.size() > 0)
		{
			if(position == HomeTab.LIST_LOAD_REFRESH)
			{
				mMyFavoriteStatus.clear();
				mMyFavoriteStatus.addAll(newWeiboInfos);
			}
			else
			{
				mMyFavoriteStatus.addAll(newWeiboInfos);
			}
		}
		return mMyFavoriteStatus;
	}	
	

	/**
	 * Same page-number scheme as getFavorites, for the signed-in user's own posts cached in
	 * mMyWeiBoStatus.
	 */
	public List<WeiboInfo> getUserTimeline(Context context, int position)
	{	
		List<WeiboInfo> weiboInfos = new ArrayList<WeiboInfo>();
		List<Status> weiboList;
		int pageIndex;
		try
		{
			switch(position)
			{
				case HomeTab.LIST_LOAD_FIRST:
					if(mMyWeiBoStatus.size() > 0)
					{
						return mMyWeiBoStatus;
					}
					pageIndex = 1;
				break;				
				case HomeTab.LIST_LOAD_REFRESH:
					pageIndex = 1;
				break;
				case HomeTab.LIST_LOAD_MORE:
					// For example, 60 cached posts request page 4; any count not a multiple of 20,
					// or past 10 pages, ends paging and returns the cache.
					int nextPageNum = mMyWeiBoStatus.size() / LIST_DEFAULT_COUNTS + 1;
					if (mMyWeiBoStatus.size() % LIST_DEFAULT_COUNTS != 0 || nextPageNum > MAX_PAGE)
					{
						return mMyWeiBoStatus;
					}
					pageIndex = nextPageNum;
				break;
				default:
					pageIndex = 0;
				break;
			}			
			weiboList = WeiboConfig.GetWeiboInstance().getUserTimeline(new Paging(pageIndex));
			if(position == HomeTab.LIST_LOAD_REFRESH)
			{
				updateMicroBlogList(context, mMyWeiBoStatus);
			}											
			if (weiboList.size() == 0)
			{
				return mMyWeiBoStatus;
			}
			transformStatusToWeiboInfo(context, weiboList, weiboInfos);
		}
		catch (WeiboException e)
		{
			e.printStackTrace();
		}
		
		if(weiboInfos.size() > 0)
		{
			if(position == HomeTab.LIST_LOAD_REFRESH)
			{
				mMyWeiBoStatus.clear();
				mMyWeiBoStatus.addAll(weiboInfos);
			}
			else
			{
				mMyWeiBoStatus.addAll(weiboInfos);
			}
		}
		return mMyWeiBoStatus;
	}	
	
	/**
	 * Same paging as getUserTimeline, but for the user given by userId. A first load always clears
	 * the cache, so posts from a user viewed earlier are not mixed in.
	 */
	public List<WeiboInfo> getOtherUserTimelineById(Context context, int position, long userId)
	{
		List<WeiboInfo> weiboInfos = new ArrayList<WeiboInfo>();
		List<Status> weiboList;
		int pageIndex;
		try
		{
			switch(position)
			{
				case HomeTab.LIST_LOAD_FIRST:
					if(mOtherWeiBoStatus.size() > 0)
					{		
						mOtherWeiBoStatus.clear();
					}
					pageIndex = 1;
				break;				
				case HomeTab.LIST_LOAD_REFRESH:
					pageIndex = 1;
				break;
				case HomeTab.LIST_LOAD_MORE:
					int nextPageNum = mOtherWeiBoStatus.size() / LIST_DEFAULT_COUNTS + 1;
					if (mOtherWeiBoStatus.size() % LIST_DEFAULT_COUNTS != 0 || nextPageNum > MAX_PAGE)
					{
						return mOtherWeiBoStatus;
					}
					pageIndex = nextPageNum;
				break;
				default:
					pageIndex = 0;
				break;
			}			
			weiboList = WeiboConfig.GetWeiboInstance().getUserTimelineById(userId, new Paging(pageIndex));
			if(position == HomeTab.LIST_LOAD_REFRESH)
			{
				updateMicroBlogList(context, mOtherWeiBoStatus);
			}											
			if (weiboList.size() == 0)
			{
				return mOtherWeiBoStatus;
			}
			transformStatusToWeiboInfo(context, weiboList, weiboInfos);
		}
		catch (WeiboException e)
		{
			e.printStackTrace();
		}
				
		if(weiboInfos.size() > 0)
		{
			if(position == HomeTab.LIST_LOAD_REFRESH)
			{
				mOtherWeiBoStatus.clear();
				mOtherWeiBoStatus.addAll(weiboInfos);
			}
			else
			{
				mOtherWeiBoStatus.addAll(weiboInfos);
			}
		}
		return mOtherWeiBoStatus;
	}
	
	/**
	 * Fetches the public timeline with no caching. It returns null on an empty result and a
	 * sorted, possibly empty, list otherwise.
	 */
	public List<WeiboInfo> getGlanceOver(Context context,int position)
	{
		List<WeiboInfo> weiboInfos = new ArrayList<WeiboInfo>();
		List<Status> weiboList;
		try
		{	
			weiboList = WeiboConfig.GetWeiboInstance().getPublicTimeline();
			if (weiboList.size() == 0) 
			{				
				return null;
			}
			transformStatusToWeiboInfo(context, weiboList, weiboInfos);
		}
		catch (WeiboException e){
			e.printStackTrace();
		}
		sort(weiboInfos);
		return weiboInfos;
	}
	
	/**
	 * Needs mTrendString to be set first. It returns null when the string is missing or the topic
	 * has no posts, otherwise a new sorted list that is not cached.
	 */
	public List<WeiboInfo> getTrend(Context context,int position)
	{
		List<WeiboInfo> weiboInfos = new ArrayList<WeiboInfo>();
		List<Status> weiboList;
		try
		{			
			if(mTrendString == null)
			{
				return null;
			}
			weiboList = WeiboConfig.GetWeiboInstance().getTrendsTimeline(mTrendString );
			if (weiboList.size() == 0)
			{
				return null;
			}
			transformStatusToWeiboInfo(context, weiboList, weiboInfos);

		}
		catch (WeiboException e){
			e.printStackTrace();
		}
		sort(weiboInfos);
		return weiboInfos;
	}
		
	/**
	 * Builds a merged timeline for a chosen set of users in mFilterWeiboStatus. A first load
	 * fetches page 1 per user and starts a new cache. Refresh and load-more page each user from
	 * that user's newest or oldest cached post. The result is sorted newest first but not saved.
	 */
	public List<WeiboInfo> getFilterUserTimeline(Context context,int position, List<Long> listAllId)
	{
		if(listAllId == null || listAllId.size() == 0)
		{
			return null;
		}	
		List<Status> weiboList = new ArrayList<Status>();
		List<WeiboInfo> weiboInfos = new ArrayList<WeiboInfo>();
		List<UserSinceId> listSinceId = new ArrayList<UserSinceId>();
		//得到各个userId对应的起始微博id
		try
		{
			int pageIndex = 0;
			switch(position)
			{
			case HomeTab.LIST_LOAD_FIRST:
				if(mFilterWeiboStatus.size() > 0)
				{		
					mFilterWeiboStatus.clear();
				}
				pageIndex = 1;
				break;				
			case HomeTab.LIST_LOAD_REFRESH:
				sortSinceId(listSinceId, listAllId,position);
				break;
			case HomeTab.LIST_LOAD_MORE:
				sortSinceId(listSinceId, listAllId,position);
				break;

			default:
				break;
			}
			// The 20-post page is split evenly across users: 3 users get 6 posts each, and 25
			// users would get 0, which is raised to 1.
			int loadNumList = LIST_DEFAULT_COUNTS / listAllId.size();
			if(loadNumList < 1)
			{
				loadNumList = 1;
			}
			if(position == HomeTab.LIST_LOAD_FIRST)
			{
				for(int i = 0; i < listAllId.size(); i++)
				{
					long id = listAllId.get(i).longValue();
					// An id of 0 is skipped.
					if(id == 0)
					{
						continue;
					}
					List<Status> tempWeiboList = WeiboConfig.GetWeiboInstance().getUserTimelineById(id, new Paging(pageIndex, loadNumList));
					if(tempWeiboList == null || tempWeiboList.size() == 0)
					{
						continue;
					}
					weiboList.addAll(tempWeiboList);
					// The batch that pushes the total past 100 posts is taken out again, and no
					// further users are fetched.
					if(weiboList.size() > 100)
					{
						weiboList.removeAll(tempWeiboList);
						break;
					}
				}
			}
			else
			{
				int i;
				for(i = 0; i < listSinceId.size(); i++)
				{
					long id = listSinceId.get(i).getUserId();
					if(id == 0)
					{
						continue;
					}
					List<Status> tempWeiboList;
					if(position == HomeTab.LIST_LOAD_REFRESH)
					{
						// For refresh, a Paging built from the since id asks for posts newer than
						// this user's newest cached post.
						tempWeiboList = WeiboConfig.GetWeiboInstance().getUserTimelineById(id, new Paging(listSinceId.get(i).getSinceId()));
					}
					else
					{
						Paging page = new Paging();
						page.setCount(loadNumList);
						// For load-more, max_id is one below this user's oldest cached post, and
						// each user gets only the per-user share.
						page.setMaxId(listSinceId.get(i).getSinceId() - 1);
						tempWeiboList = WeiboConfig.GetWeiboInstance().getUserTimelineById(id, page);
					}
					if(tempWeiboList == null || tempWeiboList.size() == 0)
					{
						continue;
					}
					weiboList.addAll(tempWeiboList);
					if(weiboList.size() > 100)
					{
						weiboList.removeAll(tempWeiboList);
						break;
					}
				}
				// i is still 0 after the loop when listSinceId is empty, for example when the
				// cache was empty or no user had a cached post, or when the first user's batch
				// alone went past the cap. In that case each user is fetched again with the
				// first-load paging parameters.
				if(i == 0)
				{
					for(int j = 0; j < listAllId.size(); j++)
					{
						long id = listAllId.get(j).longValue();
						if(id == 0)
						{
							continue;
						}						
						List<Status> tempWeiboList = WeiboConfig.GetWeiboInstance().getUserTimelineById(id, new Paging(pageIndex, loadNumList));
						if(tempWeiboList == null || tempWeiboList.size() == 0)
						{
							continue;
						}
						weiboList.addAll(tempWeiboList);
						if(weiboList.size() > 100)
						{
							weiboList.removeAll(tempWeiboList);
							break;
						}
					}
				}
			}			
			
			if(position == HomeTab.LIST_LOAD_REFRESH)
			{
				// Counts and relative times are refreshed on the cached filter posts before new
				// ones are added.
				updateMicroBlogList(context, mFilterWeiboStatus);
			}											
			if (weiboList.size() == 0)
			{
				return mFilterWeiboStatus;
			}
			transformStatusToWeiboInfo(context, weiboList, weiboInfos);
		}
		catch (WeiboException e)
		{
			e.printStackTrace();
		}	
		mFilterWeiboStatus.addAll(weiboInfos);
		sort(mFilterWeiboStatus);
		return mFilterWeiboStatus;
	}
	/**
	 * Pairs a user id with the boundary post id used to page that user's timeline.
	 */
	class UserSinceId
	{
		private long mUserId = 0;
		private long mSinceId = 0;
		public UserSinceId(Long userId, long sinceId)
		{
			mUserId = userId;
			mSinceId = sinceId;
		}
		public long getUserId()
		{
			return mUserId;
		}
		public long getSinceId()
		{
			return mSinceId;
		}
	}
	
	/**
	 * Fills listSinceId with one entry per user who has a cached post in mFilterWeiboStatus. Users
	 * with no cached post get a since id of 0 and are left out. It does nothing when there are no
	 * ids or no cached posts.
	 */
	private boolean sortSinceId(List<UserSinceId> listSinceId, List<Long> listAllId, int position)
	{
		if(listAllId.size() == 0 || mFilterWeiboStatus.size() == 0)
		{
			return false;
		}
		for(int j = 0; j <listAllId.size(); j++)
		{
			long sinceId = getSinceId(listAllId.get(j).longValue(), position);
			if(sinceId > 0)
			{
				listSinceId.add(new UserSinceId(listAllId.get(j), sinceId));
			}
		}
		return true;
	}
	
	// 502 时取该用户已缓存微博的最大id，否则取最小id
	private long getSinceId(long userId, int position)
	{
		long sinceId = 0;
		boolean isInit = false;
		if(position == HomeTab.LIST_LOAD_REFRESH)
		{
			// Refresh scans for the largest id among this user's posts; 0 is returned if the user
			// has none.
			for(int i = 0; i <mFilterWeiboStatus.size(); i++)
			{
				if(mFilterWeiboStatus.get(i).mUserId == userId)
				{ 
					if(sinceId < mFilterWeiboStatus.get(i).mId)
					{
						sinceId = mFilterWeiboStatus.get(i).mId;
					}
				}
			}
		}
		else
		{
			// Otherwise the smallest id among this user's posts is taken, starting from the first
			// match found, so the result is 0 only when the user has no cached post.
			for(int i = mFilterWeiboStatus.size() -1; i >=0; i--)
			{
				if(mFilterWeiboStatus.get(i).mUserId == userId)
				{ 
					if(!isInit)
					{
						sinceId = mFilterWeiboStatus.get(i).mId;
						isInit = true;
					}
					else
					{
						if(mFilterWeiboStatus.get(i).mId < sinceId)
						{
							sinceId = mFilterWeiboStatus.get(i).mId;
						}
					}
				}
			}
		}
		return sinceId;
	}

	
	/**
	 * Sorts the given list in place.
	 */
	private void sort(List<WeiboInfo> weibolist)
	{
		Collections.sort(weibolist,new Comparator(){
			public int compare(Object o1,Object o2){
				WeiboInfo info1 = (WeiboInfo) o1;
				WeiboInfo info2 = (WeiboInfo) o2;
				// Compares the later item to the earlier one, giving descending creation time
				// (newest first). A null mCreateAt on info2 would throw.
				return info2.mCreateAt.compareTo(info1.mCreateAt);
			}
		});
	}
	
	/**
	 * 获取用户的微博列表
	 * */
	public List<WeiboInfo> getUserTimeline(Context context, String userId,String counts){
		Log.d("Spring", "getUserTimeline()");
		List<Status> weiboList;
		List<WeiboInfo> weiboInfos = new ArrayList<WeiboInfo>();
		
		try {
			if (counts == null) {
				weiboList = WeiboConfig.GetWeiboInstance().getUserTimeline();
			}else {
				weiboList = WeiboConfig.GetWeiboInstance().getUserTimelineByCount(userId, counts);
			}
			
			if (weiboList != null && weiboList.size() != 0) {
				transformStatusToWeiboInfo(context, weiboList, weiboInfos);
			}
			
		} catch (WeiboException e) {
			e.printStackTrace();
		}		
		return weiboInfos;
	}
	
	/**
	 * 获取当前登录用户信息
	 * @param context 上下文对象
	 * 
	 * @param type 301：表示先从缓存读取，不成功再从网络获取；302：表示直接从网络获取
	 * 
	 * */
	public User getCurrentUserInfo(Context context, int type)
	{
		// LOAD_INFO fetches only when no user is cached. REFRESH_INFO always refetches. Any other
		// type returns the current value without a network call.
		if (type == DataTab.LOAD_INFO) {
			if (mCurUser == null) {
				mCurUser = loadCurrentUserInfo();
				// The save is skipped while mCurUser is null, so a failed fetch does not erase the
				// stored user.
				saveData(context, USERINFO_DATA);
			}
		} else if (type == DataTab.REFRESH_INFO){
			mCurUser = loadCurrentUserInfo();
			saveData(context, USERINFO_DATA);
		}
		return mCurUser;
	}
	public User loadCurrentUserInfo()
	{
		User user = null;
		try
		{
			// Looks up the account id held by the shared client; a failure is printed and null is
			// returned.
			user = WeiboConfig.GetWeiboInstance().showUser(String.valueOf(WeiboConfig.GetWeiboInstance().mUserSpID));			
		} catch (WeiboException e)
		{
			e.printStackTrace();
		}		
		return user;
	}
	/**
	 * 按照分页来获取用户关注状态
	 * 
	 * @param userId 用户ID
	 * 
	 * @param position 列表刷新状态值：1001刷新
	 * 
	 * @param userPage 
	 * 
	 * */
	public void getUserFriends(long userId, int position, UserPage userPage)
	{		
		// A null userPage is replaced by a local one, and the caller never sees that one.
		if(userPage == null)
		{
			userPage = new UserPage();
		}

		// A position of 1001 empties a non-empty page holder, so loading starts again from its
		// first cursor.
		if(position == 1001 && userPage.mUserPageList.size() != 0)
		{
			userPage.reset();
		}
		
		try 
		{
			// A next-page value of 0 stops loading. Otherwise that cursor is cast to int and used
			// as the page for the request, and the users and the next cursor are stored back into
			// userPage.
			if (userPage.getNextPage() != 0) 
			{
				UserWapper userWapper = WeiboConfig.GetWeiboInstance().getFriendsStatusesByPage(
						userId,
						new Paging((int) userPage.getNextPage()));
				if (userWapper != null) 
				{	
					userPage.appendUser(userWapper.getUsers());
					userPage.setNextPage(userWapper.getNextCursor());
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * 按照count来获取用户关注状态
	 * 
	 * @param refresh 是否清空后重新获取
	 * 
	 * @param count 声明获取的数量
	 * 
	 * @return List<User>
	 * 
	 * */
	public synchronized List<User> getUserFriendsByCount(boolean refresh, int count)
	{		
		// Serves the cache when it already holds at least count users or all friends are known to
		// be loaded; refresh empties it and fetches again.
		if(mUserList != null)
		{
			if(refresh)
			{
				mUserList.clear();
			}
			else if(mUserList.size() >= count || mAllFriendsLoaded)
			{
				return mUserList;
			}
		}
		try 
		{
			Log.e("test count", "count = " + count);
			// This replaces the list reference; on a WeiboException the old list (possibly just
			// cleared) stays. If the service returns null, null is returned and the next call
			// fetches again.
			mUserList = WeiboConfig.GetWeiboInstance().getFriendsStatusesbyCount(count + "");		
			if(mUserList == null)
			{
				mAllFriendsLoaded = false;
			}
			else
			{
				// Getting fewer users than requested means the whole list is in hand: asking for
				// 200 and getting 150 sets mAllFriendsLoaded, so later requests of any size skip
				// the network.
				if(count > mUserList.size())
				{
					mAllFriendsLoaded = true;
				}
				else
				{
					mAllFriendsLoaded = false;
				}
			}
		} 
		catch (WeiboException e) 
		{
			e.printStackTrace();
		}
		if(mUserList != null)
		{
			// Every returned user is a friend of the signed-in user, so each is flagged as
			// followed.
			for(User user : mUserList)
			{
				user.setFollowing(true);
			}
		}
		return mUserList;
	}
	
	/**
	 * 获取用户的粉丝
	 * 
	 * @param userId 用户ID
	 * 
	 * @param position 列表刷新状态值：1001刷新
	 * 
	 * @param userPage 
	 * 
	 * */
	public void getUserFollowers(long userId, int position, UserPage userPage)
	{
		// Same cursor paging as getUserFriends, for followers. The reset on 1001 checks
		// getUserCount instead of the page list size.
		if(userPage == null)
		{
			userPage = new UserPage();
		}
		if(position == 1001 && userPage.getUserCount() != 0)
		{
			userPage.reset();
		}
		try 
		{
			if (userPage.getNextPage() != 0) 
			{
				UserWapper userWapper = WeiboConfig.GetWeiboInstance().getFollowersStatusesByPage(
						userId,
						new Paging((int) userPage.getNextPage()));
				if (userWapper != null) 
				{	
					userPage.appendUser(userWapper.getUsers());
					userPage.setNextPage(userWapper.getNextCursor());
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}			
	}
	
	/**
	 * 
	 * @param category 请求的推荐分类ID，返回数据中有分类的ID
	 * 
	 * */
	public List<User> getHot(String category)
	{
		// Returns null when the request fails.
		List<User> hot = null;
		try {
			hot = WeiboConfig.GetWeiboInstance().getHotUsers(category);
		} catch (WeiboException e) {
			e.printStackTrace();
		}
		return hot;
	}

	/**
	 * 获取系统推荐
	 * */
	public List<User> getGuessLike()
	{
		List<User> guessLike = null;
		try {
			guessLike = WeiboConfig.GetWeiboInstance().getSuggestionUsers();
		} catch (WeiboException e) {
			e.printStackTrace();
		}
		
		return guessLike;
	}
	
	private void transformStatusToWeiboInfo(Context context, List<Status> weiboList, List<WeiboInfo> saveList)
	{
		// Converts each Status into a WeiboInfo and appends it to saveList in the order received.
		// The list is not sorted, and items already in saveList are kept.
		String ids = "";
		List<Count> counts = null;
		if(weiboList == null || weiboList.size() == 0)
		{
			return;
		}
		for(Status status : weiboList)
		{
			ids += status.getId() + ",";
		}
		// All ids go into one comma-joined counts request with the trailing comma removed. If that
		// request fails, counts stays null and every new item keeps the default counts and
		// mIsCountsLoaded flag.
		ids = ids.substring(0, ids.length() - 1);
		try
		{			
			counts = WeiboConfig.GetWeiboInstance().getCounts(ids);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		for (Status status : weiboList)
		{			
			WeiboInfo weiboInfo = new WeiboInfo();
			weiboInfo.mId = status.getId();
			weiboInfo.mUserProfile = status.getUser()
					.getProfileImageURL().toString();
			weiboInfo.mName = status.getUser().getName();
			weiboInfo.mUserId = status.getUser().getId();
			weiboInfo.mVerifiedUser = status.getUser().isVerified();
			weiboInfo.mCreateAt = status.getCreatedAt();
			weiboInfo.mReleasedTime = FeatureFunction.calculateReleasedTime(context, weiboInfo.mCreateAt);
			weiboInfo.mContent = status.getText();			
			User user = status.getUser();
			weiboInfo.mUser.blog = user.getStatusesCount();
			weiboInfo.mUser.city = user.getLocation();
			weiboInfo.mUser.fans = user.getFollowersCount();
			weiboInfo.mUser.friends = user.getFriendsCount();
			weiboInfo.mUser.gender = user.getGender();
			weiboInfo.mUser.id = user.getId();
			weiboInfo.mUser.name = user.getScreenName();
			String forwardContent = null;
			String imageThumbnailURL = null;
			String imageURL = null;
			String imageBigURL = null;
			// For a repost, the forwarded text is "@" plus the original author's name, ": " and
			// the original text. The images and mOriginalBlogId come from the reposted post, and
			// the large image URL uses the medium-size picture. For an original post, the large
			// image URL uses the original-size picture.
			if (status.isRetweet())
			{
				RetweetDetails retweetDetails = status.getRetweetDetails();
				forwardContent = "@"
						+ retweetDetails.getRetweetingUser().getName()
						+ ": " + retweetDetails.getText();
				imageThumbnailURL = retweetDetails.getThumbnail_pic();
				imageURL = retweetDetails.getBmiddle_pic();
				imageBigURL = retweetDetails.getBmiddle_pic();
				weiboInfo.mOriginalBlogId = retweetDetails.getRetweetId();
			}
			else
			{
				imageThumbnailURL = status.getThumbnail_pic();
				imageURL = status.getBmiddle_pic();
				imageBigURL = status.getOriginal_pic();
			}
			weiboInfo.mForwardContent = forwardContent;
			weiboInfo.mImageThumbnailURL = imageThumbnailURL;
			weiboInfo.mImageURL = imageURL;
			weiboInfo.mImageBigURL = imageBigURL;
			weiboInfo.mLocation = status.getUser().getLocation();
			weiboInfo.mSource = status.getSource();
			if(counts != null)
			{							
				for(int j = 0; j < counts.size(); j++)
				{
					if(counts.get(j).getId() == status.getId())
					{
						weiboInfo.mCommentNum = counts.get(j).getComments();
						weiboInfo.mForwardNum = counts.get(j).getRt();
						weiboInfo.mIsCountsLoaded = true;
						// Matched counts are removed so each later status searches fewer entries.
						counts.remove(j);
						break;		
					}
				}
			}
			saveList.add(weiboInfo);
		}
	}
	
	public UserFriends getUserFriends(Context context) {
		if (mUserFriends == null) {
			mUserFriends = new UserFriends(context, WeiboConfig.GetWeiboInstance().mUserSpID);
		}
		return mUserFriends;
	}
	
	/**
	 * Replaces the in-memory caches with what the database holds for the active account. It
	 * restores the home timeline, current user, mentions, comment timeline, private messages and
	 * widget posts, then closes the database.
	 */
	public void loadData(Context context)
	{		  
		//创建数据库
		SpringDB appDB = new SpringDB(context);
		long userID = WeiboConfig.getAccoutPersist().getActiveUser(context);
		if (appDB == null)
		{
			DBLog.e(TAG, "Create database is fail!");
		}
		//导入微博列表
		SpringAllWeiboInfoTable allWeiboTable = new SpringAllWeiboInfoTable(appDB.getDatabase());
		// Relative times are recomputed for loaded posts that have a creation time, and the list
		// is re-sorted. A null result becomes an empty list so later size checks work.
		mFriendsList = allWeiboTable.query(userID);
		if (mFriendsList != null)
		{
			if(mFriendsList.size() != 0)
			{
				for(int i = 0; i < mFriendsList.size(); i++)
				{
					if(mFriendsList.get(i).mCreateAt != null)
					{
						mFriendsList.get(i).mReleasedTime = FeatureFunction.calculateReleasedTime(context, mFriendsList.get(i).mCreateAt);
					}
				}	
				sort(mFriendsList);
			}	
		}
		else
		{
			mFriendsList = new ArrayList<WeiboInfo>();
		}
		//导入用户
		SpringWeiboUserInfoTable userInfoTable = new SpringWeiboUserInfoTable(appDB.getDatabase());
		mCurUser = userInfoTable.query(userID);
		//导入@微博列表
		SpringWeiboAtMeTable atMeTable = new SpringWeiboAtMeTable(appDB.getDatabase());
		mAtmeList = atMeTable.query(userID);
		if (mAtmeList != null)
		{
			Log.d(TAG, "load at me list, size = " + mAtmeList.size());
		}
		else
		{
			Log.d(TAG, "load at me list return null!");
		}
		//导入评论列表
		SpringWeiboCommentTable exCommentTable = new SpringWeiboCommentTable(appDB.getDatabase());
		mCommentTimeLineList = exCommentTable.query(userID);
		if (mCommentTimeLineList != null)
		{
			Log.d(TAG, "load comment list, size = " + mCommentTimeLineList.size());
		}
		else
		{
			Log.d(TAG, "load comment list return null!");
		}
		//导入私信列表
		SpringWeiboDirectMessageTable dmTable = new SpringWeiboDirectMessageTable(appDB.getDatabase());
		Log.d(TAG, "load private message list, id = " + userID);
		List<PrivateMessage> dmList = dmTable.query(userID);
		if (dmList != null)
		{
			Log.d(TAG, "load private message list, size = " + dmList.size());
		}
		else
		{
			Log.d(TAG, "load private message list return null!");
		}
		// Messages are grouped by friend name, and the first message for a name creates its group.
		// Groups are rebuilt only when the table returned messages, so an empty table leaves
		// mMessageGroups as it was.
		if (dmList != null && dmList.size() != 0)
		{
			if (mMessageGroups == null)
			{
				mMessageGroups = new HashMap<String, PrivateMessageGroup>();
			}
			else
			{
				mMessageGroups.clear();
			}
			// The loop lowers both ids to the smallest outgoing and incoming message ids. Each keeps
			// Long.MAX_VALUE when there are no messages of its kind.
			mMaxOutDMid = Long.MAX_VALUE;

			for (PrivateMessage dm : dmList)
			{
				if (mMessageGroups.containsKey(dm.getFriendName()))
				{
					mMessageGroups.get(dm.getFriendName()).AddMessage(dm);
				}
				else
				{
					PrivateMessageGroup newMsgGroup = new PrivateMessageGroup(
							dm);
					mMessageGroups.put(dm.getFriendName(), newMsgGroup);
				}
				if (dm.isSendOut())
				{
					if (dm.mId < mMaxOutDMid)
					{
						mMaxOutDMid = dm.mId;
					}
				}
				else
				{
					if (dm.mId < mMaxInDMid)
					{
						mMaxInDMid = dm.mId;
					}
				}
			}
		}
		
		//导入widget列表
        SpringWeiboWidgetTable weiboWidgetDaTable = new SpringWeiboWidgetTable(appDB.getDatabase());
		mWidgetStatus = weiboWidgetDaTable.query(userID);
		sort(mWidgetStatus);
		appDB.close();
	}
	
	public void saveData(final Context context, final int loadWhere)
	{
		// Nothing is written while no account is stored.
		if(WeiboConfig.getAccoutPersist().getUserCount() == 0)
		{
			return;
		}
		// Writes run on the shared executor and read the live lists when they run, not when they
		// are queued, so they may capture later changes. The friends timeline, which the loading
		// threads clear, fill and sort, is copied here instead, while getFriendsTimeline (its only
		// saver) holds the lock.
		final List<WeiboInfo> friendsList = loadWhere == WEIBOCONTENT_DATA ? new ArrayList<WeiboInfo>(mFriendsList) : null;
		WeiboConfig.exec.execute(new Runnable()
		{
			public void run()
			{	
				SpringDB appDB = new SpringDB(context);
				long userID = WeiboConfig.GetWeiboInstance().mUserSpID;
				if (appDB == null)
				{
					DBLog.e(TAG, "Create database is fail!");
				}
				else
				{
					switch(loadWhere)
					{
						case WEIBOCONTENT_DATA:
							// Each case deletes this account's rows and then inserts the current
							// data. An empty or null list skips the case, so the older stored rows
							// stay.
							if(friendsList.size() != 0)
							{
								SpringAllWeiboInfoTable allWeiboTable = new SpringAllWeiboInfoTable(appDB.getDatabase());
								allWeiboTable.delete(userID);
								allWeiboTable.insert(friendsList, userID);
							}
						break;
						case USERINFO_DATA:
							if(mCurUser != null)
							{							
								SpringWeiboUserInfoTable userInfoTable = new SpringWeiboUserInfoTable(appDB.getDatabase());
								userInfoTable.delete(userID);
								userInfoTable.insert(mCurUser, userID);
							}
						break;
						case ATME_DATA:
							if(mAtmeList != null && mAtmeList.size() != 0)
							{
								SpringWeiboAtMeTable atMeTable = new SpringWeiboAtMeTable(appDB.getDatabase());
								atMeTable.delete(userID);
								atMeTable.insert(mAtmeList, userID);
							}
						break;
						case COMMENT_DATA:
							if(mCommentTimeLineList != null && mCommentTimeLineList.size() != 0)
							{
								SpringWeiboCommentTable commentTable = new SpringWeiboCommentTable(appDB.getDatabase());
								commentTable.delete(userID);
								commentTable.insert(mCommentTimeLineList, userID);
							}
						break;
						case MESSAGE_DATA:
							if(mMessageGroups != null && mMessageGroups.size() != 0)
							{		
								SpringWeiboDirectMessageTable dmTable = new SpringWeiboDirectMessageTable(appDB.getDatabase());
								List<PrivateMessage> dm = new ArrayList<PrivateMessage>();
								for (PrivateMessageGroup msgGroup : mMessageGroups.values())
								{
									dm.addAll(msgGroup.getMessages());
								}
								dmTable.delete(userID);
								dmTable.insert(dm, userID);
							}
						break;
						case WIDGET_DATA:
							if(mWidgetStatus != null && mWidgetStatus.size() != 0)
							{						
								SpringWeiboWidgetTable weiboWidgetDaTable = new SpringWeiboWidgetTable(appDB.getDatabase());
								weiboWidgetDaTable.delete(userID);
								Log.i(TAG, "Write the widget data");
								weiboWidgetDaTable.insert(mWidgetStatus,userID);
							}
						break;
					}
					appDB.close();
				}
			}
		});
	}
	
	/**
	 * Writes every non-empty cache to its table on the calling thread. It reads the live lists,
	 * including mFriendsList, without taking a copy, using the same delete-then-insert per account
	 * as the queued saves.
	 */
	public void saveData(Context context)
	{
		if(WeiboConfig.getAccoutPersist().getUserCount() == 0)
		{
			return;
		}
		SpringDB appDB = new SpringDB(context);
		long userID = WeiboConfig.GetWeiboInstance().mUserSpID;
		if (appDB == null)
		{
			DBLog.e(TAG, "Create database is fail!");
		}
		if(mFriendsList.size() != 0)
		{
			SpringAllWeiboInfoTable allWeiboTable = new SpringAllWeiboInfoTable(appDB.getDatabase());
			allWeiboTable.delete(userID);
			allWeiboTable.insert(mFriendsList, userID);
		}
		if(mCurUser != null)
		{							
			SpringWeiboUserInfoTable userInfoTable = new SpringWeiboUserInfoTable(appDB.getDatabase());
			userInfoTable.delete(userID);
			userInfoTable.insert(mCurUser, userID);
		}
		if(mAtmeList != null && mAtmeList.size() != 0)
		{
			SpringWeiboAtMeTable atMeTable = new SpringWeiboAtMeTable(appDB.getDatabase());
			atMeTable.delete(userID);
			atMeTable.insert(mAtmeList, userID);
		}
		if(mCommentTimeLineList != null && mCommentTimeLineList.size() != 0)
		{
			SpringWeiboCommentTable commentTable = new SpringWeiboCommentTable(appDB.getDatabase());
			commentTable.delete(userID);
			commentTable.insert(mCommentTimeLineList, userID);
		}
		if(mMessageGroups != null && mMessageGroups.size() != 0)
		{		
			SpringWeiboDirectMessageTable dmTable = new SpringWeiboDirectMessageTable(appDB.getDatabase());
			List<PrivateMessage> dm = new ArrayList<PrivateMessage>();
			for (PrivateMessageGroup msgGroup : mMessageGroups.values())
			{
				dm.addAll(msgGroup.getMessages());
			}
			dmTable.delete(userID);
			dmTable.insert(dm, userID);
		}
		if(mWidgetStatus != null && mWidgetStatus.size() != 0)
		{						
			SpringWeiboWidgetTable weiboWidgetDaTable = new SpringWeiboWidgetTable(appDB.getDatabase());
			weiboWidgetDaTable.delete(userID);
			weiboWidgetDaTable.insert(mWidgetStatus,userID);
		}
		appDB.close();
	}
}
