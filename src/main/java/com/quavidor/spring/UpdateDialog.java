/*
 * A title-less dialog activity whose single button closes it. When its checkbox is ticked, it
 * first starts a background friendship request for a fixed user id through UserFriends. On destroy
 * it posts HomeTab.MSG_DOWN_THEME to the shared WeiboConfig handler.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.quavidor.model.UserFriends;
import com.quavidor.util.ThemeHelper;

import weibo4j.WeiboException;

public class UpdateDialog extends Activity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_dialog);
		Button addFocus = (Button)findViewById(R.id.ButtonAddfocus);
		addFocus.setOnClickListener(this);
		this.initTheme();
	}
	
    private void initTheme() {
    	ThemeHelper th = new ThemeHelper(this);
    	th.setTitleTheme(R.id.TextViewTitle);
    	th.setButtonTheme(R.id.ButtonAddfocus);
    }

	@Override
	public void onClick(View v) {
		CheckBox addFocusCheck = (CheckBox)findViewById(R.id.addspringcheck);
		if (addFocusCheck.isChecked()) {
			// The request is not awaited: finish runs at once, and a WeiboException is only
			// printed.
			new Thread() {
				@Override
				public void run() {
					try {
						UserFriends.createFriendship(getApplicationContext(), "1234567890");
					} catch (WeiboException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skipped when no shared handler is registered, so nothing is posted then.
		if(WeiboConfig.mHandler != null) {
			WeiboConfig.mHandler.sendEmptyMessage(HomeTab.MSG_DOWN_THEME);
		}
	}
}
