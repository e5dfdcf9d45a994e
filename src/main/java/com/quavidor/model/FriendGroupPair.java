package com.quavidor.model;

/**
 * <p>
 * Title: FriendGroupPair
 * </p>
 * <p>
 * Description: 好友分组对
 * </p>
 */
public class FriendGroupPair {
    /**
     * Pairs a user id with the name of the friend group that user belongs to.
     */
    public FriendGroupPair(long userID, String groupName) {
        this.userID = userID;
        this.groupName = groupName;
    }

    public FriendGroupPair() {

    }

    public long userID;
    /**
     * Starts empty rather than null so the no-arg constructor gives a usable group name.
     */
    public String groupName = "";

}
