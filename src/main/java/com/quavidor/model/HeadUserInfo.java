/*
 * Flattens the author of a weibo4j Comment or Status, or a User directly, into plain public
 * fields, so comment and status headers can share one display model. Every constructor and
 * initInfo overload funnels into initInfo(User).
 */
package com.quavidor.model;

import weibo4j.Comment;
import weibo4j.Status;
import weibo4j.User;

/**
 * <p>
 * Title: HeadUserInfo
 * </p>
 * <p>
 * Description: 头部用户信息,用于基类化Comment\Status
 * </p>
 */
public class HeadUserInfo {

    public long id;
    public String name = "";
    public String city = "";
    public String gender = "";

    public int blog;
    public int friends;
    public int fans;

    public HeadUserInfo() {
    }

    public HeadUserInfo(Comment comment) {
        initInfo(comment);
    }

    public HeadUserInfo(Status status) {
        initInfo(status);
    }

    public HeadUserInfo(User user) {
        initInfo(user);
    }

    public void initInfo(Status status) {
        initInfo(status.getUser());
    }

    public void initInfo(Comment comment) {
        initInfo(comment.getUser());
    }

    /**
     * Overwrites every field, so calling it again reuses the object for another user; blog,
     * friends and fans take the status, friends and followers counts.
     */
    public void initInfo(User user) {
        this.blog = user.getStatusesCount();
        this.city = user.getLocation();
        this.fans = user.getFollowersCount();
        this.friends = user.getFriendsCount();
        this.gender = user.getGender();
        this.id = user.getId();
        this.name = user.getScreenName();
    }
}
