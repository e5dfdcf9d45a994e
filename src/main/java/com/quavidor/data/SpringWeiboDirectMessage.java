/*
 * Plain data holder for one direct message: sender and recipient ids, names and head icons, the
 * message date and text, and whether the user sent it.
 */
package com.quavidor.data;

import java.util.Date;

public class SpringWeiboDirectMessage {
    
    public int mId;
    public long mSenderId;
    public long mRecipientId;
    
    public Date mDate = null;
    
    public String mSenderScreenName = null;
    public String mRecipientScreenName = null;
    
    public String mContent = null;
    
    public String mSenderHeadIcon = null;
    public String mRecipientHeadIcon = null;
    
    public boolean mIsSendOut; //如果用户是发信者，则为true；如果用户是收信者，则为false

}
