/*
 * Turns widget click broadcasts into activity launches, picking the target from the intent's
 * action: the info tab with a page, the compose screen with content, the content screen, or the
 * app's launcher entry. Each launch carries FLAG_ACTIVITY_NEW_TASK because the receiver's context
 * is not an activity. Any exception while dispatching, including a null action, is caught and
 * printed, so the receiver never rethrows.
 */
package com.quavidor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavidor.spring.FullScreenActivity;
import com.quavidor.spring.InfoTab;
import com.quavidor.spring.WeiboContent;
import com.quavidor.spring.WriteBlog;

public class ClickReceiver extends BroadcastReceiver {
    private static final String TAG = "ClickReceiver";
    public static final String INFO_CLICK_ACTION = "com.spring.widget.info.click";
    public static final String WRITE_CLICK_ACTION = "com.spring.widget.write.click";
    public static final String WEIBO_CLICK_ACTION = "com.spring.widget.weibo.click";
    public static final String LAUNCHAP_ACTION = "com.quavidor.widget.LaunchAPReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        try {
            Log.i(TAG, "++++onReceive++++++");
            if(action.equals(INFO_CLICK_ACTION)){
                Log.i(TAG, "++++INFO_CLICK_ACTION++++++");
                // Without a LoadingPage extra the info tab opens on InfoTab.PAGE_AT_ME.
                int page = intent.getIntExtra("LoadingPage", InfoTab.PAGE_AT_ME);
                StartAction(context, page);
            }else if(action.equals(WRITE_CLICK_ACTION)){
                Log.i(TAG, "++++WRITE_CLICK_ACTION++++++");
                // The text is passed through unchanged; null is forwarded when the extra is
                // absent.
                String content = intent.getStringExtra("weibo_content");
                Intent intentWrite = new Intent(context, WriteBlog.class);
                intentWrite.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentWrite.putExtra("weibo_content",content);
                context.startActivity(intentWrite);
            }else if(action.equals(WEIBO_CLICK_ACTION)){
                Log.i(TAG, "++++WEIBO_CLICK_ACTION++++++");
                Intent intentWeibo = new Intent(context, WeiboContent.class);
                intentWeibo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentWeibo);
            }else if(action.equals(LAUNCHAP_ACTION)){
                Log.i(TAG, "Launch the Spring application");
                Intent in = new Intent(context,FullScreenActivity.class);
                // Built like a home-screen launch so an existing task is brought forward rather
                // than a second one started.
                in.setAction(Intent.ACTION_MAIN);
                in.addCategory(Intent.CATEGORY_LAUNCHER);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(in);
            }
        }catch (Exception e) {
              e.printStackTrace();
        }
    }

    /**
     * Opens the info tab clearing activities above it, asking it to reload and clear data and show
     * the given page.
     */
    private void StartAction(Context context,int page) {
        Intent intentInfo = new Intent(context, InfoTab.class);
        intentInfo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intentInfo.putExtra("LoadRefresh", true);
        intentInfo.putExtra("LoadingPage",page);
        intentInfo.putExtra("CLEAR_DATA", true);
        context.startActivity(intentInfo);
    }
}
