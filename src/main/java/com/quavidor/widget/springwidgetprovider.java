/*
 * Drives a home-screen widget that shows one timeline entry at a time and pages through at most
 * DEFAULTNUM of them. Broadcasts come in through onUpdate and onReceive. Button clicks come back
 * as broadcasts with CATEGORY_ALTERNATIVE and a "custom:<id>" data URI, which NativeAction
 * dispatches. Loading runs on a RefreshThread: it shows cached entries first (the main app's
 * in-memory widget status, or else the database), then refresh downloads the friends timeline when
 * the network is up, and a Handler draws the result. Static fields carry the context, list,
 * RemoteViews, position and flags from one broadcast to the next, and a repeating alarm sends
 * WIDGETALARM_ACTION to reload.
 */
package com.quavidor.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.quavidor.data.SpringDB;
import com.quavidor.debug.DBLog;
import com.quavidor.spring.AccoutPersist;
import com.quavidor.spring.FeatureFunction;
import com.quavidor.spring.InfoTab;
import com.quavidor.spring.R;
import com.quavidor.spring.WeiBoData;
import com.quavidor.spring.WeiboConfig;
import com.quavidor.spring.WeiboInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class springwidgetprovider extends AppWidgetProvider
{

    /**
     * Key in the main app's shared preferences whose value is the refresh interval in seconds,
     * stored as a string; getAutoUpdateTime reads it.
     */
    private final String  VERIFY_SPACE_KEY                = "verify_space";
    private final String  PACKAGE_NAME                    = "com.quavidor.spring";
    private final String  PREFERENCE_KEY_STRING           = "com.quavidor.spring_preferences";

    public static final String UPDATETIME_ACTION = "com.quavidor.widget.UpdateTimeReceiver";

    static final String TAG = "springwidgetprovider";
    /**
     * Names every instance of this widget at once: updateWidget pushes views to all of them, and
     * LOGIN_ACTION counts them.
     */
    static final ComponentName THIS_APPWIDGET = new ComponentName("com.quavidor.spring", "com.quavidor.widget.springwidgetprovider");
    /**
     * Upper bound on how many entries can be paged through, applied in setWeiboNum even when the
     * list holds more.
     */
    static final int DEFAULTNUM = 20;
    /**
     * Button ids travel as the scheme-specific part of the click URI, e.g. "custom:101". All click
     * PendingIntents share request code 0, so these distinct values are what keep them apart.
     */
    static final int ID_NEXT = 101;
    static final int ID_PREVIOUS = 102;
    static final int ID_ATME = 103;
    static final int ID_MESSAGEBUBBLE = 104;
    static final int ID_MESSAGE = 105;
    static final int ID_WIDGETWEIBOCONTENT = 106;
    static final int ID_WRITE =  107;
    static final int ID_LOGIN =  108;
    static final int ID_REFRESH = 109;
    
	/**
	 * A RELOAD_ACTION broadcast is only logged by onReceive.
	 */
	public static final String RELOAD_ACTION = "com.quavidor.widget.ReloadReceiver";
	public static final String LOGIN_ACTION = "com.quavidor.widget.LogoInReceiver";
	public static final String DELETE_ALL_USER = "com.quavidor.spring.clearaccount";
	public static final String WIDGETALARM_ACTION = "com.quavidor.widget.WidgetAlarmReceiver";
	
    /**
     * Set by onReceive, onUpdate and reload, and read by the refresh thread. SettingNotifyAlarm
     * does nothing while it is still null.
     */
    static Context mContext = null;
    /**
     * After a load this may be the very list object held in
     * WeiboConfig.getWeiboData().mWidgetStatus, since it is assigned and not copied.
     */
    static List<WeiboInfo> mallwebinfo = new ArrayList<WeiboInfo>();
    /**
     * Rebuilt from scratch by setWeibo, update and DELETE_ALL_USER; the other methods change it
     * and push it with updateWidget.
     */
    static RemoteViews mViews = null;
    /**
     * Count of pageable entries, from 0 to DEFAULTNUM; mCurrentPos is the index of the shown entry
     * within it.
     */
    static int mInfoNum = 0;
    static int mCurrentPos = 0;
    /**
     * Zero before any load and after DELETE_ALL_USER, so the next getUserChange reports a change
     * for any nonzero active user id.
     */
    static long mCurrentLoginUserID = 0;
    /**
     * Set after the first download pass; from then on a non-update refresh reads the cache instead
     * of the network.
     */
    static boolean mIsDownloadData = false;
    static boolean mIsSetNotifyAlarm = false;
    static boolean mIsDownloading = false;
    /**
     * Lets regClickEvent show the download placeholder only once after each onDisabled reset.
     */
    static boolean mIsFirstWidget = true;
    static boolean mIsEnable = false;
    static boolean mIsLoggedIn = true;
    /**
     * Held per provider instance; setWeibo creates it once and starts it only while it is not
     * alive.
     */
    Thread mRefreshThread = null;

    static final int MSG_SETWEIBOINFO = 1001;
    static final int MSG_HIDEREFRESH = 1002;
    /**
     * Created with no Looper, so it runs on the thread that built the provider; the refresh thread
     * posts here to redraw the entry and hide the spinner.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            if(MSG_SETWEIBOINFO == msg.what)
                setWeiboInfo(mCurrentPos);
            else if(MSG_HIDEREFRESH == msg.what)
                showRefreshIndicator(false);
        }
    };

    class RefreshThread extends Thread{
        private boolean mIsUpdate = false;
        /**
         * update true forces a network download, unless the user changed, in which case the cached
         * list is shown first.
         */
        public RefreshThread(boolean update){
            mIsUpdate = update;
        }



        /**
         * With update false, or with a changed user, the cached entries are drawn right away,
         * before refresh reaches the network. For example, a tap on refresh with the same user
         * goes straight to refresh.
         */
        public void run(){
            DBLog.i(TAG, "++ setWebibo Thread run");
            // Also stores the new user id, and drops the previous user's list, as a side effect, so
            // later calls in this run see no change.
            boolean userChange = getUserChange();
            if(!mIsUpdate || userChange){
                DBLog.i(TAG, "setWeibo ++ Read comment from database");
                if (WeiboConfig.getWeiboData().mWidgetStatus != null && 
                		WeiboConfig.getWeiboData().mWidgetStatus.size() != 0)
                {
                	// The main app's in-memory list comes before the database read in getData.
                	mallwebinfo = WeiboConfig.getWeiboData().mWidgetStatus;
                }else{
                	getData();
                }
                DBLog.i(TAG, "setWeibo -- Read comment from database");
                setWeiboNum();
                // With nothing cached the view is left alone, so the download placeholder stays
                // until refresh posts results.
                if(mInfoNum != 0){
                    mViews.setViewVisibility(R.id.widgetweibocontent, View.VISIBLE);
                    mViews.setViewVisibility(R.id.downloadtoast, View.GONE);
                    mViews.setTextViewText(R.id.updatetimes, mContext.getResources().getText(R.string.update_time) + getUpdateTime());
                    mHandler.sendEmptyMessage(MSG_SETWEIBOINFO);
                    mHandler.sendEmptyMessage(MSG_HIDEREFRESH);
                }
            }
            refresh(mIsUpdate, userChange);
            DBLog.i(TAG, "-- setWebibo Thread run");
        }
    }
    
    class DownloadThread extends Thread{
        public void run(){            
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        DBLog.i(TAG, "++ onDeleted");
        
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context)
    {
        DBLog.i(TAG, "++ onDisabled");
        mIsDownloadData = false;
        mIsDownloading = false;
        mIsFirstWidget  = true;
        mIsEnable = false;
        mCurrentPos = 0;
        SettingNotifyAlarm(false);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context)
    {
        DBLog.i(TAG, "++ onEnabled");
        mIsDownloading = false;
        mIsEnable = true;
        super.onEnabled(context);

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      super.onReceive(context, intent);
      mContext = context;
      String action = intent.getAction();      
      if(intent.hasCategory(Intent.CATEGORY_ALTERNATIVE))
      {
          NativeAction(intent);

      } else if (action.equals(LOGIN_ACTION)) {
            DBLog.i(TAG, "Login receiver");
            // When enabled, forces a network load. Otherwise it reloads only if nothing is held
            // and at least one widget instance exists; reload also marks the widget enabled.
            if(mIsEnable)
                setWeibo(true);
            else
                if(mallwebinfo.size() == 0 && AppWidgetManager.getInstance(context).getAppWidgetIds(THIS_APPWIDGET).length != 0)
                    reload(context);
      } else if (action.equals(UPDATETIME_ACTION)) {                                           
            DBLog.i(TAG, "UpdateTime receiver");
            if(mIsEnable){
                // Re-arms the alarm, which reads the interval again from preferences.
                SettingNotifyAlarm(true);
            }else{
                DBLog.i(TAG, "The widget is disable in UPDATETIME_ACTION");
            }
      } else if (action.equals(WIDGETALARM_ACTION)) {//update the widget content            
            DBLog.i(TAG, "Widget Alarm receiver");
            // Without an enabled, logged-in widget the alarm is cancelled, so it stops firing.
            if(mIsEnable && mIsLoggedIn)
                setWeibo(true);
            else
                SettingNotifyAlarm(false);
      } else if (action.equals(RELOAD_ACTION)) {
            DBLog.i(TAG, "Reload receiver");
      } else if(action.equals(DELETE_ALL_USER)){
          DBLog.i(TAG, "Delete all user receiver");
          // Switches to the login view and zeroes position, count and user id; the zero id makes
          // the next load treat the active user as new and drop the old list.
          mViews = buildUpdate(mContext, -1);
          mViews.setViewVisibility(R.id.downloadtoast, View.GONE);
          mViews.setViewVisibility(R.id.widgetweibocontent, View.GONE);
          mViews.setViewVisibility(R.id.logoin, View.VISIBLE);
          mViews.setOnClickPendingIntent(R.id.logoin, getLaunchPendingIntent(context, -1, ID_LOGIN));
          mViews.setTextViewText(R.id.updatetimes, "");
          mViews.setTextViewText(R.id.index, "0/0");
          mIsLoggedIn = false;
          mCurrentPos = 0;
          mInfoNum = 0;
          mCurrentLoginUserID = 0;
          updateWidget(context);
      }
    }

    /**
     * Takes a non-empty friends list in the main app's data as the sign that the app is running.
     */
    private boolean getAPRunningState(Context context) {
        boolean resultBl = false;
        if (WeiboConfig.getWeiboData().mFriendsList.size() != 0) {
            DBLog.i(TAG, "The application is running");
            resultBl = true;
        }
        
        return resultBl;
    }

    private void reload(Context context)
    {
        mIsDownloading = false;
        mIsEnable = true;
        mContext = context;
        setWeibo(false);

    }

    /**
     * Reads the button id from the URI, e.g. "custom:103" gives 103; a part that is not numeric
     * throws NumberFormatException. Each button that opens the app sends a LoadingPage broadcast
     * when it is running, and a launch broadcast when it is not.
     */
    private void NativeAction(Intent intent)
    {
        Uri data     = intent.getData();
        int buttonid = Integer.parseInt(data.getSchemeSpecificPart());               
        switch(buttonid)
        {
        case ID_NEXT:            
            DBLog.i(TAG, "ID_NEXT");
            setWeiboInfo(offsetIndex(true));
            break;
        case ID_PREVIOUS:
            DBLog.i(TAG, "ID_PREVIOUS");
            setWeiboInfo(offsetIndex(false));
            break;
        case ID_ATME:
            DBLog.i(TAG, "ID_ATME");
            if(getAPRunningState(mContext))
            {	
            	Intent atme = new Intent("com.spring.widget.info.click");
            	atme.putExtra("LoadingPage", InfoTab.PAGE_AT_ME);
            	mContext.sendBroadcast(atme);
            }
            else
            {
            	Intent wakeup = new Intent("com.quavidor.widget.LaunchAPReceiver");
            	mContext.sendBroadcast(wakeup);
            }
            break;
        case ID_MESSAGEBUBBLE:
            DBLog.i(TAG, "++ID_MESSAGEBUBBLE");
            if(getAPRunningState(mContext))
            {
            	Intent comments = new Intent("com.spring.widget.info.click");
            	comments.putExtra("LoadingPage", InfoTab.PAGE_COMMENT);
            	mContext.sendBroadcast(comments);
            }	
            else
            {
            	Intent wakeup = new Intent("com.quavidor.widget.LaunchAPReceiver");
            	mContext.sendBroadcast(wakeup);
            }
            break;
        case ID_MESSAGE:
            DBLog.i(TAG, "ID_MESSAGE");
            if(getAPRunningState(mContext)) 
            {
            	Intent messages = new Intent("com.spring.widget.info.click");
            	messages.putExtra("LoadingPage", InfoTab.PAGE_MESSAGE);
            	mContext.sendBroadcast(messages);
            }
            else
            {
            	Intent wakeup = new Intent("com.quavidor.widget.LaunchAPReceiver");
            	mContext.sendBroadcast(wakeup);
            }
            break;
        case ID_WIDGETWEIBOCONTENT:
            DBLog.i(TAG, "ID_WIDGETWEIBOCONTENT");
            if(getAPRunningState(mContext)) 
            {
                // Guards the index, because the list may have been replaced or shrunk since it was
                // drawn.
                if(mCurrentPos < mallwebinfo.size()){
                    // The chosen entry is handed to the app through a static field rather than an
                    // intent extra.
                    WeiBoData.mShowWeiboContent = mallwebinfo.get(mCurrentPos);
                    Intent show = new Intent("com.spring.widget.weibo.click");
                    mContext.sendBroadcast(show);
                }
            }
            else
            {
            	Intent wakeup = new Intent("com.quavidor.widget.LaunchAPReceiver");
            	mContext.sendBroadcast(wakeup);
            }
            break;
        case ID_WRITE:
            DBLog.i(TAG, "ID_WRITE");
            if(getAPRunningState(mContext))
            {	
            	Intent writeMessage = new Intent("com.spring.widget.write.click");
            	mContext.sendBroadcast(writeMessage);
            }	
            else
            {
            	Intent wakeup = new Intent("com.quavidor.widget.LaunchAPReceiver");
            	mContext.sendBroadcast(wakeup);
            }
            break;
        case ID_LOGIN:
            {
                Intent wakeup = new Intent("com.quavidor.widget.LaunchAPReceiver");
                mContext.sendBroadcast(wakeup);
            }
            break;
        case ID_REFRESH:
            // Shows the spinner, goes back to the first entry and forces a network load.
            if(mIsEnable){
                showRefreshIndicator(true);
                mCurrentPos = 0;
                setWeibo(true);
            }
            break;
        default:
            DBLog.i(TAG, "The invalidate click");
            break;
        }
        
    }

    /**
     * Swaps the refresh button with the progress area and pushes the change to every instance.
     */
    private void showRefreshIndicator(boolean show){
        if(show){
            mViews.setViewVisibility(R.id.refresh_btn, View.GONE);
            mViews.setViewVisibility(R.id.refresharea, View.VISIBLE);
        }else{
            mViews.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
            mViews.setViewVisibility(R.id.refresharea, View.GONE);
        }
        updateWidget(mContext);
    }
    
    
    /**
     * Wraps around the pageable range. With mInfoNum 20, next from 19 gives 0 and previous from 0
     * gives 19. With mInfoNum 0, previous gives -1, which setWeiboInfo turns away because the
     * count is zero.
     */
    private int offsetIndex(boolean add)
    {
        int pos = mCurrentPos;
        if(add)
        {
            pos++;
            if(pos > mInfoNum - 1)
            {
                pos = 0;
            }
        }else{
            pos--;
            if(pos < 0)
                pos = mInfoNum - 1;
        }

        return pos;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds)
    {
        DBLog.i(TAG, "++ onUpdate");
        mContext = context;
        // update already pushes mViews to every instance; the loop below sends the same views to
        // each id passed in.
        update(context);

        for (int i = 0; i < appWidgetIds.length; i++)
        {
            appWidgetManager.updateAppWidget(appWidgetIds[i], mViews);
        }
        
    }
    
    /**
     * Shows the login prompt when verifyWeiboInstance finds no usable account; otherwise it loads,
     * showing cached entries first.
     */
    private void update(Context context)
    {
        mIsEnable = true;
        if(!verifyWeiboInstance())
        {
            mViews = buildUpdate(mContext, -1);
            mViews.setViewVisibility(R.id.downloadtoast, View.GONE);
            mViews.setViewVisibility(R.id.logoin, View.VISIBLE);
            mViews.setOnClickPendingIntent(R.id.logoin, getLaunchPendingIntent(context, -1, ID_LOGIN));
            mIsLoggedIn = false;
        }else{
            setWeibo(false);
       }
        updateWidget(mContext);
    }

    /**
     * Every click goes back to this provider with its button id in the data URI. The first call
     * after an enable reset hides the content and shows the download placeholder.
     */
    private void regClickEvent(Context context)
    {
        mViews.setOnClickPendingIntent(R.id.next, getLaunchPendingIntent(context, -1, ID_NEXT));
        mViews.setOnClickPendingIntent(R.id.previous, getLaunchPendingIntent(context, -1, ID_PREVIOUS));
        mViews.setOnClickPendingIntent(R.id.atme, getLaunchPendingIntent(context, -1, ID_ATME));
        mViews.setOnClickPendingIntent(R.id.messagebubble, getLaunchPendingIntent(context, -1, ID_MESSAGEBUBBLE));
        mViews.setOnClickPendingIntent(R.id.message, getLaunchPendingIntent(context, -1, ID_MESSAGE));
        mViews.setOnClickPendingIntent(R.id.contentcopywidget, getLaunchPendingIntent(context, -1, ID_WIDGETWEIBOCONTENT));        
        mViews.setOnClickPendingIntent(R.id.write, getLaunchPendingIntent(context, -1, ID_WRITE));
        mViews.setOnClickPendingIntent(R.id.refresh_btn, getLaunchPendingIntent(context, -1, ID_REFRESH));
        if(mIsFirstWidget)
        {
            mViews.setViewVisibility(R.id.widgetweibocontent, View.GONE);
            mViews.setViewVisibility(R.id.logoin, View.GONE);
            mViews.setViewVisibility(R.id.downloadtoast, View.VISIBLE);
            mIsFirstWidget = false;
            updateWidget(context);
        }

    }
    
    /**
     * Starts a load pass. The alarm is armed here the first time, so a logged-in widget refreshes
     * on its own from then on.
     */
    public void setWeibo(boolean update)
    {
        DBLog.i(TAG, " ++ setWeibo");

        mViews = buildUpdate(mContext, -1);
       // Click handlers are set again each time, because they are lost whenever mViews is rebuilt.
       regClickEvent(mContext);
       mIsLoggedIn = true;
       
        if(!mIsSetNotifyAlarm){
            SettingNotifyAlarm(true);
        }

        if(mRefreshThread == null){
            mRefreshThread = new RefreshThread(update);
        }
        // When a pass is already running, the spinner from a refresh tap is hidden at once, and
        // the running pass posts its own results.
        if(!mRefreshThread.isAlive()){
            mRefreshThread.start();
        }else{
            mHandler.sendEmptyMessage(MSG_HIDEREFRESH);
        }


        DBLog.i(TAG, " -- setWeibo");
    }

    /**
     * Compares the stored user id with the active one from the account store and keeps the new id.
     */
    private boolean getUserChange(){
        boolean userChange = false;
        long curUserid = WeiboConfig.getAccoutPersist().getActiveUser(mContext);
        if(mCurrentLoginUserID != curUserid){
            mCurrentLoginUserID = curUserid;
            // The held entries are the previous user's; a new list lets getData read this user's.
            mallwebinfo = new ArrayList<WeiboInfo>();
            userChange = true;
            DBLog.i(TAG, "-- getUserChange UDPATE USER");
        }

        return userChange;
    }
    
    /**
     * Without update, once a download has happened, the cache is read only on a user change or an
     * empty list. Otherwise it downloads when online, keeps the old list if the result is null,
     * and falls back to the cache when offline. Every finished pass caps the count and resets to
     * the first entry.
     */
    private void refresh(boolean update, boolean userChange)
    {
        DBLog.i(TAG, "++ refresh");
        // A second refresh is skipped while one is downloading. mIsDownloading is cleared only at
        // the end of a finished pass, so the early return below on a disabled widget leaves it
        // set; onEnabled and reload clear it again. The check and the set are one step, as
        // refresh threads of several broadcasts can reach them at once.
        boolean downloading;
        synchronized(springwidgetprovider.class){
            downloading = mIsDownloading;
            mIsDownloading = true;
        }
        if(downloading)
        {
            DBLog.i(TAG, "Downloading weibo data");

        }else{
            if(mIsDownloadData && !update) {
                DBLog.e(TAG, "++ READ DATEABASE");
                if(userChange || mallwebinfo.size() == 0){
                    if (WeiboConfig.getWeiboData().mWidgetStatus != null && 
                    		WeiboConfig.getWeiboData().mWidgetStatus.size() != 0)
                    {
                    	mallwebinfo = WeiboConfig.getWeiboData().mWidgetStatus;
                    }else{
                    	getData();
                    }
                }
                DBLog.e(TAG, "-- READ DATEABASE");
            }else{
                DBLog.i(TAG, "Begin Download information");
                if(WeiboConfig.getNetWorkState()){
                    List<WeiboInfo> tempwebinfo = WeiboConfig.getWeiboData().getFriendsTimeline(mContext);
                    if(tempwebinfo != null)
                    {
                        mallwebinfo = tempwebinfo;
                    }
                }else{
                	if (WeiboConfig.getWeiboData().mWidgetStatus != null && 
                			WeiboConfig.getWeiboData().mWidgetStatus.size() != 0)
                	{
                		mallwebinfo = WeiboConfig.getWeiboData().mWidgetStatus;
                	}else{
                		getData();
                	}
                }
                
                DBLog.i(TAG, "Finish Download information");
                mIsDownloadData = true;
            }
            setWeiboNum();
            mCurrentPos = 0;
            // A widget disabled during the download ends here, before anything is drawn.
            if(!mIsEnable){
                DBLog.i(TAG, "The widget is disable, exit the download thread");
                return;
            }
            mViews.setTextViewText(R.id.updatetimes, mContext.getResources().getText(R.string.update_time) + getUpdateTime());

            mHandler.sendEmptyMessage(MSG_SETWEIBOINFO);
            mHandler.sendEmptyMessage(MSG_HIDEREFRESH);
            mIsDownloading = false;

            DBLog.i(TAG, "-- refresh");
        }
    }
    
    /**
     * Opens the database on each call and closes it at the end. An empty query result leaves the
     * held list as it was; a non-empty one replaces its contents and sorts them.
     */
    private void getData(){
    	SpringDB db = new SpringDB(mContext);
        SpringWeiboWidgetTable weiboWidgetDaTable = new SpringWeiboWidgetTable(db.getDatabase());
        // Reads the database only when nothing is held; a user change starts an empty list
        // (getUserChange).
        if(mallwebinfo.size() == 0)
        {
            DBLog.i(TAG, "Read comment from database");
            List<WeiboInfo> tempwebinfo = weiboWidgetDaTable.query(mCurrentLoginUserID);
            DBLog.i(TAG, "tempwebinfo.size() = " + tempwebinfo.size());
            if(tempwebinfo.size() != 0){
                mallwebinfo.clear();
                mallwebinfo.addAll(tempwebinfo);
                sort(mallwebinfo);
            }
        }
        db.close();
    }
    
    // sort by comment created time, newest first
    private void sort(List<WeiboInfo> list) {
    	// Compares second to first, so later mCreateAt values come first.
    	Collections.sort(list, new Comparator() {        	
    		@Override
    		public int compare(Object first, Object second) {
    			return (((WeiboInfo) second).mCreateAt.compareTo(((WeiboInfo) first).mCreateAt));
    		}
    	});
    }
    
    /**
     * Deletes this user's stored rows and then inserts the held list, so the table ends up with
     * exactly the current entries for mCurrentLoginUserID.
     */
    private void setData()
    {
        /*
         * Save the data into database.
         */
        SpringDB db = new SpringDB(mContext);
        SpringWeiboWidgetTable weiboWidgetDaTable = new SpringWeiboWidgetTable(db.getDatabase());                

        DBLog.i(TAG, "Insert the data into database");

        weiboWidgetDaTable.delete(mCurrentLoginUserID);
        weiboWidgetDaTable.insert(mallwebinfo, mCurrentLoginUserID);
        db.close();

    }    

    /**
     * Reads the interval setting from the app's shared preferences as a string of seconds and
     * gives it in minutes; a missing package, missing key or non-numeric value falls back to 3.
     */
    private int getAutoUpdateTime(){
        // Integer division rounds down: "180" gives 3, "90" gives 1, and "30" gives 0, which
        // SettingNotifyAlarm then replaces with 10.
        int value = 3;
        try
        {
            Context packageContext = mContext.createPackageContext(PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);            
            SharedPreferences preferences = packageContext.getSharedPreferences(PREFERENCE_KEY_STRING, Context.MODE_WORLD_READABLE);
            value =  Integer.parseInt(preferences.getString(VERIFY_SPACE_KEY, "180")) / 60;
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        DBLog.i(TAG, "The autoUpdateTime = " + value);
        return value;
    }
    
    public void SettingNotifyAlarm(boolean isOpen) {
    	DBLog.i(TAG, "SettingNotifyAlarm");
        if (mContext == null) {
        	DBLog.e(TAG, "mContext == null");
            return;
        }

        
        AlarmManager am = (AlarmManager) mContext .getSystemService(Context.ALARM_SERVICE);
        Intent inte = new Intent(WIDGETALARM_ACTION);
        // Same action and request code 0 each time, so cancel finds the PendingIntent set by an
        // earlier call.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, inte, 0);

        if (isOpen) {
            // The user's interval in minutes; outside 1..60 the alarm repeats every 10 minutes.
            int cyc = getAutoUpdateTime();
            if (cyc <= 0 || cyc > 60)
            {
                cyc = 10; 
            }
            am.cancel(pi);
            
            // The first alarm fires three minutes from now and then repeats every cyc minutes,
            // e.g. cyc 3 gives 180000 ms. RTC does not wake a sleeping device.
            am.setRepeating(AlarmManager.RTC, java.lang.System.currentTimeMillis() + 3 * 60 * 1000,
                    cyc * 60 * 1000, pi); 
            mIsSetNotifyAlarm = true;
        }else{
            am.cancel(pi);
            mIsSetNotifyAlarm = false;
        }
    }
    
    private void updateWidget(Context context)
    {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);

        manager.updateAppWidget(THIS_APPWIDGET, mViews);
    }

    /**
     * Takes the list size capped at DEFAULTNUM: 35 entries give 20, 7 give 7 and 0 give 0.
     */
    private void setWeiboNum()
    {
        int num = mallwebinfo.size();
        DBLog.i(TAG, "setWeiboNum = " + num);
        if(num < 1)
        {
            mInfoNum = 0;
        }else if(num < DEFAULTNUM){
            mInfoNum = mallwebinfo.size();
        }else if(num >= DEFAULTNUM){
            mInfoNum = DEFAULTNUM;
        }
    }

    /**
     * Current time in the device's time format setting.
     */
    private String getUpdateTime()
    {
        Calendar date = Calendar.getInstance();
        java.text.DateFormat df = DateFormat.getTimeFormat(mContext);
        return df.format(date.getTime());

    }
    
    /**
     * Returns false and draws nothing when the widget is disabled, logged out, empty, or pos is
     * past the list end. Otherwise it fills the views for entry pos, makes it current and pushes
     * the result.
     */
    private boolean setWeiboInfo(int pos)
    {
	DBLog.d(TAG, "++ setWeiboInfo");
        boolean ret = false;
        if(!mIsEnable){
            DBLog.i(TAG, "The widget is disable");
                return ret;
        }
        if(!mIsLoggedIn){
            DBLog.i(TAG, "Please logo in");
            return ret;
        }
        DBLog.d(TAG, "The current index is: " + (pos + 1));
        if(mInfoNum <= 0)
        {
            DBLog.i(TAG, "There is no web information");
            return ret;
        }
        DBLog.d(TAG, "The current size is: "+ mInfoNum);

        if(pos >= mallwebinfo.size()){
            return ret;
        }
        mCurrentPos = pos;
        WeiboInfo info = mallwebinfo.get(pos);
        
        mViews.setTextViewText(R.id.username, info.mName);
        mViews.setTextViewText(R.id.myword, WeiboContentProcesser.getSpannedString(mContext, info.mContent));
        if(info.mForwardContent != null)
        {
            mViews.setViewVisibility(R.id.forwardlayout, View.VISIBLE);
            mViews.setTextViewText(R.id.ownerforward, WeiboContentProcesser.getSpannedString(mContext, info.mForwardContent));            
        }
        else
        {
            mViews.setViewVisibility(R.id.forwardlayout, View.GONE);
        }
    
        if(info.mImageURL != null && !info.mImageURL.equals(""))
        {
            mViews.setViewVisibility(R.id.smallimage, View.VISIBLE);
        }
        else
        {
            mViews.setViewVisibility(R.id.smallimage, View.GONE);
        }
        
        mViews.setTextViewText(R.id.updatetime, info.mReleasedTime);
        mViews.setTextViewText(R.id.forwardcount, String.valueOf(info.mForwardNum));
        mViews.setTextViewText(R.id.commentcount, String.valueOf(info.mCommentNum));
                        
        // One-based position over the pageable count, e.g. "3/20".
        String strNum =  (mCurrentPos +1) + "" + "/" + mInfoNum;

        mViews.setTextViewText(R.id.index, strNum);
        // The image loader receives the views and target id, so it sets the avatar on them itself.
        WeiboConfig.getImageLoader().getBitmap(mContext, mViews, info.mUserProfile, R.id.usericon, true);
            
        mViews.setViewVisibility(R.id.widgetweibocontent, View.VISIBLE);
        mViews.setViewVisibility(R.id.logoin, View.GONE);
        mViews.setViewVisibility(R.id.downloadtoast, View.GONE);

        updateWidget(mContext);

	DBLog.d(TAG, "-- setWeiboInfo");

        return true;
    }
    
    /**
     * Adds a five-character placeholder "xxxxx" after the content and covers it with an ImageSpan
     * of the app icon. The icon comes from the static mContext, while the span uses the context
     * argument.
     */
    public static Spanned getSpannedString(Context context, String content)
    {
        SpannableStringBuilder ssb=new SpannableStringBuilder("");
        SpannableString ss=new SpannableString(content);
        ssb.append(ss);

        SpannableString icon = new SpannableString("xxxxx");
        
        Bitmap bitmap = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.icon)).getBitmap();
        ImageSpan iconSpan = new ImageSpan(context,bitmap, ImageSpan.ALIGN_BOTTOM);
        icon.setSpan(iconSpan, 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.append(icon);

        return ssb;

    }
    /**
     * appWidgetId is not used. Each call returns fresh views with no text, visibility or click
     * handlers set.
     */
    private RemoteViews buildUpdate(Context context, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.spring_appwidget);
    }

    /**
     * Creates PendingIntent to notify the widget of a button click.
     */
    private PendingIntent getLaunchPendingIntent(Context context, int appWidgetId,
            int buttonId) {
        // The explicit class routes the broadcast back to this provider, and the category lets
        // onReceive treat it as a click. appWidgetId is not used.
        Intent launchIntent = new Intent();
        launchIntent.setClass(context, springwidgetprovider.class);
        launchIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        launchIntent.setData(Uri.parse("custom:" + buttonId));
                    
        return PendingIntent.getBroadcast(context, 0 /* no requestCode */,
                launchIntent, 0 /* no flags */);
    }

    /**
     * 校验当前用户是否已授权
     */
    private boolean verifyWeiboInstance()
    {
        // When not authenticated, it resets the shared instance and loads the active account's id
        // and token from the account store. It returns false only when no account is stored, and
        // does not check that the loaded token works.
        if (WeiboConfig.GetWeiboInstance().isAuthentication())
        {
            return true;
        }
        else
        {
        	FeatureFunction.verifyNetworkNew(mContext);
            WeiboConfig.ResetInstance();
            AccoutPersist.Accout activeAccout = new AccoutPersist().new Accout();
            if (WeiboConfig.getAccoutPersist().getAllUser(mContext).size() == 0)//no accout in db, jump to logo in page
            {
                DBLog.i(TAG, "There is no practicable user!");
                return false;
            }
            else
            {
                WeiboConfig.getAccoutPersist().getActiveAccout(mContext, activeAccout);
                WeiboConfig.GetWeiboInstance().mUserSpID = activeAccout.id;
                WeiboConfig.GetWeiboInstance().setToken(activeAccout.accessKey,
                        activeAccout.accessSecret);
            }
        }
        return true;
    }
}
