/*
 * Shows a screen with four buttons that each start another activity, plus an options menu for
 * accounts, settings and exit. Button clicks go through one onClick that switches on the view id.
 * Menu items use the fixed ids 203 to 205, which onCreateOptionsMenu and onOptionsItemSelected
 * must agree on. Exit asks for confirmation and then finishes only this activity.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quavidor.util.ThemeHelper;

public class FilterTab extends Activity implements View.OnClickListener {

	private static final String TAG = "FilterTab"; 
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_tab);
		// All four ids must be in R.layout.filter_tab, or findViewById yields null here.
		findViewById(R.id.btn_count_fans).setOnClickListener(this);
		findViewById(R.id.btn_count_forward).setOnClickListener(this);
		findViewById(R.id.btn_count_comment).setOnClickListener(this);
		findViewById(R.id.btn_weibo_squre).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The theme is applied on every resume rather than once in onCreate, so the widgets are
		// re-themed each time this screen returns to the foreground.
		initTheme();

	}
	
	private void initTheme() {
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setWidgetTheme(R.id.btn_count_forward, "app_button");
		th.setWidgetTheme(R.id.btn_count_comment, "app_button");
		th.setWidgetTheme(R.id.btn_count_fans, "app_button");
		th.setWidgetTheme(R.id.btn_weibo_squre, "app_button");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_count_forward:
			// The forward and comment buttons both open SelectUserActivity and differ only in the
			// "type" extra.
			Intent forwardIntent = new Intent(this, SelectUserActivity.class);
			forwardIntent.putExtra("type", SelectUserActivity.TYPE_MOST_FORWARD);
			startActivity(forwardIntent);
			break;
		case R.id.btn_count_comment:
			Intent commentIntent = new Intent(this, SelectUserActivity.class);
			commentIntent.putExtra("type", SelectUserActivity.TYPE_MOST_COMMENT);
			startActivity(commentIntent);
			break;
		case R.id.btn_count_fans:
			// The fans count passes the localized "me" string as user_name along with the
			// COUNT_FANS constant.
			Intent fansIntent = new Intent(this, CountResultActivity.class);
			fansIntent.putExtra("count_data", CountResultActivity.COUNT_FANS);
			fansIntent.putExtra("user_name",getResources().getString(R.string.me));
			startActivity(fansIntent);
			break;
		case R.id.btn_weibo_squre:
			Intent intentSqure = new Intent(this,SqureMain.class);
			startActivity(intentSqure);
			break;
		default:
			break;

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids 203, 204 and 205 are repeated as literals in onOptionsItemSelected, so changing
		// one means changing both.
		menu.add(0, 203, 0, getString(R.string.accouts)).setIcon(
				R.drawable.weibo_menuic_userid);
		menu.add(0, 204, 0, getString(R.string.setting)).setIcon(
				R.drawable.weibo_menuic_set);
	
		menu.add(0, 205, 0, getString(R.string.exit)).setIcon(
				R.drawable.weibo_menuic_exit);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 203:
			Intent intentAccount = new Intent(this,AccountManage.class);
			startActivity(intentAccount);
			break;
		case 204:
			Intent intentSetting = new Intent(this,SpringSetting.class);
			startActivity(intentSetting);
			break;
		
		case 205:
			createExitDialog();
			break;
		default:
			// Unknown items return false so the system can handle them.
			result = false;
			break;
		}
		return result;

	}
	
	/**
	 * Cancel only closes the dialog. OK finishes this activity alone and leaves the rest of the
	 * back stack as it is.
	 */
	private void createExitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.alert_dialog_icon)
                .setTitle(getResources().getString(R.string.confirm_exit))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }})
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	 FilterTab.this.finish();
                    }});
        AlertDialog alert = builder.create();
        alert.show();
    }
	
}
