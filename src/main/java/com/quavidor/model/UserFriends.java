/*
 * Keeps one account's friend list and named friend groups in memory, and mirrors them into three
 * local tables: friends, groups and friend-to-group pairs, all scoped by mUserId. The constructor
 * first restores the database file from the SD card backup if needed, then loads the tables. It
 * creates the group keys before binding pair rows to cached User objects by id. Network methods
 * fetch pages of friends through the shared Weibo instance, advance the cursor kept in a UserPage
 * and persist what they add. Most mutators change the in-memory structures first, then call a
 * private helper that opens a BakDB, performs one table operation and closes it.
 */
package com.quavidor.model;

import android.content.Context;
import android.util.Log;

import com.quavidor.data.BakDB;
import com.quavidor.data.FriendsGroupTable;
import com.quavidor.data.GroupTable;
import com.quavidor.data.UserFriendsTable;
import com.quavidor.spring.FeatureFunction;
import com.quavidor.spring.WeiboConfig;
import com.quavidor.util.FileIO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import weibo4j.Paging;
import weibo4j.User;
import weibo4j.UserWapper;
import weibo4j.WeiboException;

public class UserFriends {
	private static final String TAG = "UserFriends";
	
	// Local database backup file
    private final static String LOCAL_DB_FILE = "/data/data/com.quavidor.spring/databases/" + BakDB.mDBName;
    /**
     * Backup copy of the local database file; backupGroupDB writes it and restoreGroupDB reads it
     * only when the local file is missing.
     */
    private final static String SD_DB_FILE = "/sdcard/spring/backup/" + BakDB.mDBName;

	/**
	 * Cached friends in fetch order plus the paging cursor used by loadMoreFriends; newly followed
	 * or newly found friends are inserted at the front.
	 */
	private UserPage mFriends;
	/**
	 * Group name to member list; members are the same User objects held in mFriends, found by id
	 * when pairs load, so these lists must be rebuilt whenever mFriends is replaced.
	 */
	private HashMap<String, List<User>> mGroups;
	private Context mContext;
	/**
	 * Account whose rows every table query, insert and delete is scoped to.
	 */
	public long mUserId = 0;
	
	/**
	 * Page size requested by loadMoreFriends.
	 */
	public final static int BASE_COUNT=20;

	/**
	 * Does nothing when offline. The API call runs first, so a WeiboException propagates before
	 * any local change; the returned user is cached and stored only if no cached friend has the
	 * same name.
	 */
	public static void createFriendship(Context context,String userID) throws WeiboException {
		if (WeiboConfig.getNetWorkState()) {
			User user = WeiboConfig.GetWeiboInstance().createFriendship(userID);
			
			// add user to friends list
			if( !WeiboConfig.getWeiboData().getUserFriends(context).isUserInFriendsList(user) )
				WeiboConfig.getWeiboData().getUserFriends(context).addUserToFriendsList(user);
		}
	}

	/**
	 * The id is matched as text against each cached friend's numeric id. Only the first match gets
	 * following set to false and its friend and pair rows deleted; it stays in the in-memory list
	 * and in any group lists.
	 */
	public static void destroyFriendship(Context context, String userID) throws WeiboException {

		if (WeiboConfig.getNetWorkState()) {
			
			WeiboConfig.GetWeiboInstance().destroyFriendship(userID);
			
			List<User> friends = WeiboConfig.getWeiboData().getUserFriends(context).getAllFriends();
			for(User theUser:friends){
				if(userID.equalsIgnoreCase(theUser.getId()+"")){
					theUser.setFollowing(false);
					WeiboConfig.getWeiboData().getUserFriends(context).deleteFriendFromDB(theUser);
					break;
				}
			}
		} 
	}

	/**
	 * restoreGroupDB must run before loadFriendsFromDB so that, when the local database file is
	 * missing, the SD card copy is in place before the tables are read.
	 */
	public UserFriends(Context ctx, long userId) {
		mUserId = userId;
		mContext = ctx;
		mFriends = new UserPage();
		mGroups = new HashMap<String, List<User>>();
		
		restoreGroupDB();
		loadFriendsFromDB();	// Load friends and groups from local Database.
	}

	/**
	 * Load friends and groups information from local database.
	 */
	private void loadFriendsFromDB() {
		// A null context leaves both the friend list and the groups empty.
		if (mContext == null)
			return;
		
		BakDB mLocalDB = new BakDB(mContext);
		if (mLocalDB == null) {
			Log.e(TAG, "Create/Load database failed!");
			return;
		}

		FriendsGroupTable pairs = new FriendsGroupTable(mLocalDB.getDatabase());
		UserFriendsTable userData = new UserFriendsTable(mLocalDB.getDatabase());
		GroupTable groupTable = new GroupTable(mLocalDB.getDatabase());
		
		// Get the data from database
		List<String> groups = groupTable.query(mUserId);
		List<User> users = userData.query(mUserId);
		List<FriendGroupPair> friendsPairs = pairs.query(mUserId);
		
		// Load all friends list
		mFriends.reset();
		// appendUser also sets the paging cursor to the number loaded, e.g. 45 stored friends make
		// the next loadMoreFriends request start at 45; with no rows the cursor stays at -1 from
		// reset.
		mFriends.appendUser(users);
		if (users == null) {
			Log.e(TAG, "Error: Got user list null!");
		}
		else if (users.size() != 0){
			Log.d(TAG, "Load user friends list from DB, load frends count:" + users.size());
		}
		
		// Load all groups list
		mGroups.clear();
		if (groups != null) {
			// Duplicate group names from the table collapse into one key.
			for (String groupStr : groups) {
				if (mGroups.containsKey(groupStr) == false) {
					mGroups.put(groupStr, new ArrayList<User>());
				}
			}
		}
		
		// Load friends and group pairs after group created.
		if (friendsPairs != null) {
			// Pairs are resolved only after every group key exists. A pair naming an unknown group
			// is skipped and left in the table, while a pair whose user is not cached is passed to
			// pairs.delete with that user id.
			for (FriendGroupPair pairItem : friendsPairs) {
				if (mGroups.containsKey(pairItem.groupName)) {
					// friendship paired, add it to group list.
					User user = getUserById(pairItem.userID);
					if (user != null) {
						mGroups.get(pairItem.groupName).add(user);
					} else {
						Log.w(TAG, "Friend info not exist, delete the group info. id = " + pairItem.userID);
						pairs.delete(mUserId, pairItem.userID);
					}
				}
			}
		}
		mLocalDB.close();
	}

	private void saveFriendsToDB() {
	}
	
	/**
	 * Clears this account's pair, friend and group rows in the database only; mFriends and mGroups
	 * keep their contents.
	 */
	public void deleteAllUserFriendsFromDB() {
		BakDB mLocalDB = new BakDB(mContext);
		if (mLocalDB == null) {
			Log.e(TAG, "Create/Load database failed!");
			return;
		}

		FriendsGroupTable pairs = new FriendsGroupTable(mLocalDB.getDatabase());
		UserFriendsTable userData = new UserFriendsTable(mLocalDB.getDatabase());
		GroupTable groupTable = new GroupTable(mLocalDB.getDatabase());
		
		pairs.delete(mUserId);
		userData.delete(mUserId);
		groupTable.delete(mUserId);
		mLocalDB.close();
	}
	
	/**
	 * Like the other DB helpers below, opens its own BakDB for one operation and closes it, so no
	 * database handle is held between calls. In-memory lists are left to the caller.
	 */
	private void deleteFriendFromDB(User user) {

		BakDB mLocalDB = new BakDB(mContext);
		if (mLocalDB == null) {
			Log.e(TAG, "Create/Load database failed!");
			return;
		}

		FriendsGroupTable pairs = new FriendsGroupTable(mLocalDB.getDatabase());
		UserFriendsTable userData = new UserFriendsTable(mLocalDB.getDatabase());

		pairs.delete(mUserId,user.getId());
		
		userData.delete(mUserId, user.getId());	// delete user from friends table
		mLocalDB.close();
	
	}
	
	private void addFriendsListToDB(List<User> users) {

		BakDB mLocalDB = new BakDB(mContext);
		if (mLocalDB == null) {
			Log.e(TAG, "Create/Load database failed!");
			return;
		}

		UserFriendsTable userData = new UserFriendsTable(mLocalDB.getDatabase());
        

		userData.insert(users, mUserId);
		mLocalDB.close();
	}
	
	private void addFriendToDB(User user) {

		BakDB mLocalDB = new BakDB(mContext);
		if (mLocalDB == null) {
			Log.e(TAG, "Create/Load database failed!");
			return;
		}

		UserFriendsTable userData = new UserFriendsTable(mLocalDB.getDatabase());

		userData.insert(user, mUserId);

		mLocalDB.close();
	}
	
	private void addFriendToGroupDB(User user,String groupName) {

		BakDB mLocalDB = new BakDB(mContext);
		if (mLocalDB == null) {
			Log.e(TAG, "Create/Load database failed!");
			return;
		}

		FriendsGroupTable pairs = new FriendsGroupTable(mLocalDB.getDatabase());

		pairs.insert(user.getId(), groupName, mUserId);

		mLocalDB.close();
	}

	/**
	 * Removes the single user and group pair row; the friend row remains.
	 */
	private void deleteFriendGroupFromDB(User user,String groupName) {

		BakDB mLocalDB = new BakDB(mContext);
		if (mLocalDB == null) {
			Log.e(TAG, "Create/Load database failed!");
			return;
		}

		FriendsGroupTable pairs = new FriendsGroupTable(mLocalDB.getDatabase());

		pairs.delete(mUserId,user.getId(), groupName);

		mLocalDB.close();
	}
	
	private void addGroupToDB(String group) {

		BakDB mLocalDB = new BakDB(mContext);
		if (mLocalDB == null) {
			Log.e(TAG, "Create/Load database failed!");
			return;
		}

		GroupTable groups = new GroupTable(mLocalDB.getDatabase());

		groups.insert(group, mUserId);
		mLocalDB.close();
	}

	private void deleteGroupFromDB(String group) {

		BakDB mLocalDB = new BakDB(mContext);
		if (mLocalDB == null) {
			Log.e(TAG, "Create/Load database failed!");
			return;
		}

		GroupTable groups = new GroupTable(mLocalDB.getDatabase());
		FriendsGroupTable pairs = new FriendsGroupTable(mLocalDB.getDatabase());

		groups.delete(mUserId, group);
		pairs.delete(mUserId, group);	// remove all members of this group from database
		mLocalDB.close();
	}
	
	/**
	 * Renames both the group row and its pair rows so the members stay attached to the renamed
	 * group at the next load.
	 */
	private void updateGroupNameInDB(String oldGroup, String newGroup) {

		BakDB mLocalDB = new BakDB(mContext);
		if (mLocalDB == null) {
			Log.e(TAG, "Create/Load database failed!");
			return;
		}

		GroupTable groups = new GroupTable(mLocalDB.getDatabase());
		FriendsGroupTable pairs = new FriendsGroupTable(mLocalDB.getDatabase());

		groups.update(mUserId, oldGroup, newGroup);
		pairs.update(mUserId, oldGroup, newGroup);
		mLocalDB.close();
	}
	
	/**
	 * Skips null and users already cached by name; a new friend goes to index 0 and is written to
	 * the friends table.
	 */
	protected void addUserToFriendsList(User user) {
		
		if ( user == null) 	return;
			
		if (isUserInFriendsList(user) == false) {
			mFriends.mUserPageList.add(0, user);
			addFriendToDB(user);
		}
	}
	
	/**
	 * Matches the id as text, like destroyFriendship, and removes only the first match from the
	 * in-memory list; database rows and group lists are untouched.
	 */
	private void removeUserFromFriendsList(String userID){
		User removeUser = null;
		for(User theUser: getAllFriends()){
			if(userID.equalsIgnoreCase(theUser.getId()+"")){
				removeUser = theUser;
				break;
			}
		}
		if(removeUser!=null){
			mFriends.mUserPageList.remove(removeUser);
		}
	}

	/**
	 * The friends table is emptied before the list is reset, so if the network is down the next
	 * load adds nothing and both stay empty; the groups and their members are kept.
	 */
	public void refreshFriends() {	// Load first part of new user friends, and reset the DB
		
		// Delete all old user friends, not the groups
		BakDB mLocalDB = new BakDB(mContext);
		new UserFriendsTable(mLocalDB.getDatabase()).delete(mUserId);
		mLocalDB.close();
		
		// Load new 20 friends from next page
		mFriends.reset();
		// After reset the cursor is -1 and the list is empty, so this fetches a first page of
		// BASE_COUNT and keeps every user returned.
		loadMoreFriends();
	}
	
	/**
	 * Refetches at least as many friends as are cached, plus 10, and replaces the friend table
	 * with them; group names survive but their members are rebuilt from the pair rows.
	 */
	public void updateFriendsList() {
		
		if (WeiboConfig.getNetWorkState() == false)	return;

		UserPage lastPage = new UserPage();
		int userCount = mFriends.getUserCount();
		
		List<User> users = loadNewFriends(lastPage, userCount + 10);
		// A result shorter than the cached count with a nonzero cursor means more remain. Example:
		// 30 cached, 40 requested, 25 returned, so 30 - 25 + 10 = 15 more are requested.
		if (users != null && users.size() < userCount && lastPage.getNextPage() != 0) {	// check next page status
			// Load another count of user
			List<User> moreUsers = loadNewFriends(lastPage, userCount - users.size() + 10);
			if (moreUsers != null && moreUsers.size() != 0) {
				users.addAll(moreUsers);
			}
		}
		
		if (users != null && users.size() != 0) {
			Log.d(TAG, "Refreshed user friends list, got friends count:" + users.size());
			BakDB mLocalDB = new BakDB(mContext);
			if (mLocalDB == null) {
				Log.e(TAG, "Create/Load database failed!");
				return;
			}

			UserFriendsTable userData = new UserFriendsTable(mLocalDB.getDatabase());
			// Delete then insert makes the table hold exactly the refetched list.
			userData.delete(mUserId);
			userData.insert(users, mUserId);
			
			// Load refreshed data
			mFriends.reset();
			mFriends.appendUser(users);
			
			// Members are cleared but groups kept, because the old User objects are no longer in
			// mFriends; the loop below rebinds the pairs to the new objects by id.
			for (List<User> groupList : mGroups.values()) {
				groupList.clear();
			}
			
			FriendsGroupTable pairs = new FriendsGroupTable(mLocalDB.getDatabase());
			List<FriendGroupPair> friendsPairs = pairs.query(mUserId);
			if (friendsPairs != null) {
				for (FriendGroupPair pairItem : friendsPairs) {
					if (mGroups.containsKey(pairItem.groupName)) {
						User friend = getUserById(pairItem.userID);
						if (friend != null) {
							mGroups.get(pairItem.groupName).add(friend);
						} else {
							Log.w(TAG, "Friend info not exist, delete the group info. id = " + pairItem.userID);
							pairs.delete(mUserId, pairItem.userID);
						}
					}
				}
			}
			mLocalDB.close();
		}
	}
	
	/**
	 * Pages through the newest friends 10 at a time into a scratch UserPage until a page contains
	 * an already cached name, or a fetch yields null (offline, cursor 0, request failure or empty
	 * page).
	 */
	public void checkNewFriends() {	// Load all new user directly to friends list
		if(!WeiboConfig.getNetWorkState())	return;
		
		UserPage nextPage = new UserPage();
		boolean complete = false;
		List<User> newUsers = new ArrayList<User>();
		
		while(!complete) {
			List<User> users = loadNewFriends(nextPage, 10);

			if (users != null){
				for (User theUser:users){
					if(isUserInFriendsList(theUser)){
						// The rest of the current page is still scanned, so uncached users that
						// follow the first known one are also collected.
						complete = true;
					} else {
						newUsers.add(theUser);
					}
				}
			} else 
				complete = true;
			}
			
		if(newUsers.size()!=0){
			// New friends go to the front, keeping newest first, and only they are inserted into
			// the database.
			getAllFriends().addAll(0,newUsers);
			addFriendsListToDB(newUsers);
			
			// Move the paging cursor to the current list size.
			mFriends.setNextPage(mFriends.getUserCount());	
		}
		
	}
	
	/**
	 * Identity here is the screen name compared ignoring case, not the id; getUserById uses the
	 * numeric id instead.
	 */
	private boolean isUserInFriendsList(User user) {
		
		for (User theUser:getAllFriends()){
			if(theUser.getName().equalsIgnoreCase(user.getName())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null when the page object is null, the device is offline, the cursor is 0, the
	 * request fails or the page is empty. Otherwise it returns the fetched users, which are also
	 * appended to the given page, whose cursor then moves to the response's next cursor.
	 */
	public List<User> loadNewFriends(UserPage friends, int count) {
		List<User> users = null;
		if (friends == null)
			return users;
		
		if (WeiboConfig.getNetWorkState() == false)
			return users;

		UserWapper userWrapper = null;
		// A new or reset UserPage holds -1, so the first request is sent with cursor -1; only 0
		// stops paging.
		if (friends.getNextPage() != 0L) {	// next page available
			try {
				userWrapper = WeiboConfig.GetWeiboInstance().getFriendsStatusesByPage(
						WeiboConfig.GetWeiboInstance().mUserSpID,
						new Paging((int) friends.getNextPage(), count)
						);
			} catch (WeiboException e) {
				e.printStackTrace();
			}
			if (userWrapper != null) {		
				// appendUser sets the cursor to the list size, and the next line overwrites it
				// with the server's cursor.
				friends.appendUser(userWrapper.getUsers());
				friends.setNextPage(userWrapper.getNextCursor());
				
				users = userWrapper.getUsers();
				
				if (users.size() == 0) users = null;
			}
		}
		return users;
	}

	/**
	 * Synchronized so two callers cannot request the same cursor and both append. Returns only
	 * users not already cached by name, never null; the list is empty when offline, at cursor 0 or
	 * on failure.
	 */
	public synchronized List<User> loadMoreFriends() {
		
		List<User> users = new ArrayList<User>();
		
		if (WeiboConfig.getNetWorkState() == false)
			return users;

		UserWapper userWrapper = null;
		if (mFriends.getNextPage() != 0L) {	// next page available
			try {
				userWrapper = WeiboConfig.GetWeiboInstance().getFriendsStatusesByPage(
						WeiboConfig.GetWeiboInstance().mUserSpID,
						new Paging((int) mFriends.getNextPage(), BASE_COUNT)
						);
			} catch (WeiboException e) {
				e.printStackTrace();
			}
			if (userWrapper != null) {		
				List<User> allUsers = userWrapper.getUsers();
				if(allUsers!=null){
					for (User theUser:allUsers){
						if(!isUserInFriendsList(theUser)){
							users.add(theUser);
						}
					}
					mFriends.appendUser(users);
					// The cursor advances even when every fetched user was already cached, so the
					// next call moves on to the following page.
					mFriends.setNextPage(userWrapper.getNextCursor());
					
					addFriendsListToDB(users);
				}
			}
		}
		return users;
	}

	/**
	 * Returns false when the group does not exist or List.contains already finds the user; only a
	 * true result writes a pair row.
	 */
	public boolean addFriendToGroup(User user, String groupName) {
		boolean ret = false;
		List<User> users = mGroups.get(groupName);
		if (users == null) {
			ret = false;
		} else if (users.contains(user)) {
			ret = false;
		} else {
			mGroups.get(groupName).add(user);
			ret = true;
			addFriendToGroupDB(user,groupName);
		}
		
		return ret;
	}

	/**
	 * Returns true and deletes the pair row only when the group exists and contains the user.
	 */
	public boolean deleteFriendFromGroup(User user, String groupName) {
		boolean ret = false;
		List<User> users = mGroups.get(groupName);
		if (users == null) {
			ret = false;
		} else if (users.contains(user)) {
			mGroups.get(groupName).remove(user);
			ret = true;
			deleteFriendGroupFromDB(user,groupName);
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Removal uses List.remove, so the same or an equal User object must be passed for the lists
	 * to change; the database rows are deleted either way.
	 */
	public void deleteFriendFromList(User user) {
		for (List<User> lists : mGroups.values()) {	// remove user from all groups
			lists.remove(user);
		}
		getAllFriends().remove(user);	// delete user from all friends list.
		deleteFriendFromDB(user);
	}

	/**
	 * Checks every group and returns an empty list if the user belongs to none.
	 */
	public List<String> getUserGroups(User user) {
		List<String> groupList = new ArrayList<String>();

		Set<String> groups = getGroupListNames();
		Iterator<String> it = groups.iterator();

		while (it.hasNext()) {
			String name = it.next();
			List<User> users = mGroups.get(name);
			if (users.contains(user)) {
				groupList.add(name);
			}
		}

		return groupList;
	}

	/**
	 * Returns false for an existing name without touching the database.
	 */
	public boolean addGroup(String newName) {
		boolean ret = false;
		if (mGroups.containsKey(newName) == false) {	// group not exist
			mGroups.put(newName, new ArrayList<User>());
			ret = true;
			addGroupToDB(newName);
		} else {	// group exist
			ret = false;
		}

		return ret;
	}

	/**
	 * Removing the key drops its members from memory; deleteGroupFromDB also removes the matching
	 * pair rows.
	 */
	public boolean deleteGroup(String name) {
		boolean ret = false;;
		if (mGroups.containsKey(name) == true) {	// group exist
			mGroups.remove(name);
			ret = true;
			deleteGroupFromDB(name);
		} else {	// group not exist
			ret = false;
		}

		return ret;
	}

	/**
	 * Fails if oldName is missing or newName is taken; on success the same member list object
	 * moves to the new key.
	 */
	public boolean updateGroupName(String oldName, String newName) {
		boolean ret = false;
		
		
		if (mGroups.containsKey(oldName) && mGroups.containsKey(newName)==false) {	// group not exist
			List<User> users = mGroups.get(oldName);
			mGroups.put(newName, users);
			mGroups.remove(oldName);
			ret = true;
			updateGroupNameInDB(oldName, newName);
		} else { // group existed
			ret = false;
		}

		return ret;
	}

	/**
	 * Returns the live member list for a known group; for an unknown name, a new empty list that
	 * is not stored in mGroups, so adding to it changes nothing.
	 */
	public List<User> getFriendsInGroup(String name) {
		List<User> users = null;

		if (mGroups.containsKey(name) == true) {
			users = mGroups.get(name);
		} else {
			users = new ArrayList<User>();
		}

		return users;
	}

	/**
	 * Live key view of mGroups; removing a name through it removes the group from memory but not
	 * from the database.
	 */
	public Set<String> getGroupListNames() {
		return mGroups.keySet();
	}

	/**
	 * Returns the backing list, so callers that modify it change the cache directly, as
	 * checkNewFriends does.
	 */
	public List<User> getAllFriends() {
		return mFriends.mUserPageList;
	}
	
	public UserPage getUserPage(){
		return mFriends;
	}

	public int getGroupCount() {
		return mGroups.keySet().size();
	}

	public int getFriendsCount() {
		return mFriends.mUserPageList.size();
	}

	private User getUserById(long userID) {
		for (User user : mFriends.mUserPageList) {
			if (user.getId() == userID) {
				return user;
			}
		}
		return null;
	}

	public boolean hasGroup(String groupName) {
		return mGroups.containsKey(groupName);
	}

	/**
	 * The group must exist; for an unknown name mGroups.get returns null and size() throws
	 * NullPointerException.
	 */
	public int getFriendsCountInGroup(String groupName) {		
		return mGroups.get(groupName).size();
	}
	
	
	/**
	 * Copies the whole local database file to the SD card path only when the local file exists and
	 * the SD card check passes; a failed copy is logged, not thrown.
	 */
	public static void backupGroupDB()
	{			
		File dbFile = new File(LOCAL_DB_FILE);
		if(dbFile.exists())
		{
			if( FeatureFunction.checkSDCard())
			{
				if(FileIO.copyFile(LOCAL_DB_FILE, SD_DB_FILE))
				{
					Log.d(TAG, "Back up group list success");
				}
				else
				{
					Log.w(TAG, "Back up group list failed!");
				}
			}
			else
			{
				Log.d(TAG, "Back up group list, SD card not ready!");
			}
		}
	}
	
	/**
	 * Never overwrites an existing local database; it copies the SD card backup back only when the
	 * local file is absent and the backup exists.
	 */
	public static void restoreGroupDB()
	{
		File dbFile = new File(LOCAL_DB_FILE);
		if(dbFile.exists())
		{
			Log.d(TAG, "Restore group list, file exist!");
		}
		else
		{
			if( FeatureFunction.checkSDCard())
			{
				File sdDBFile = new File(SD_DB_FILE);
				if(sdDBFile.exists())
				{
					if(FileIO.copyFile(SD_DB_FILE, LOCAL_DB_FILE))
					{
						Log.d(TAG, "Restore group list success!");
					}
					else
					{
						Log.d(TAG, "Restore group list failed!");
					}
				}
				else
				{
					Log.d(TAG, "Restore group list, no data in SD card!");
				}
			}
			else
			{
				Log.d(TAG, "Restore group list, SD card not ready!");
			}
		}
		
	}
}
