/*
 * Public-field holder for one user's profile text, protection flag and follower, friend, status
 * and favourite counts.
 */
package com.quavidor.data;

public class SpringWeiboUserInfo {

	public long id;
	public String screenName;
	public String location;
	public String gender;
	public String description;
	public String profileImageUrl;
	public String url;
	public boolean isProtected;
	public int followersCount;
	public int friendsCount;
	public int statusesCount;
	public int favouritesCount;
	public String name;

}
