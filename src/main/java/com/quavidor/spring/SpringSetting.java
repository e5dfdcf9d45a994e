/*
 * Settings screen over the default shared preferences. The notify-content multi-select is read
 * from and written back to one comma-joined string under NOTIFY_CONTENT_KEY, defaulting to
 * "1,2,3,4". The framework stores every other setting. While the screen is resumed, each stored
 * change is turned into broadcasts.
 */
package com.quavidor.spring;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import com.quavidor.widget.springwidgetprovider;

/**
 * 设置界面：写入 HomeTab/InfoTab readPreference 所读的设置，改动后通知 HomeTab 和桌面小部件
 */
public class SpringSetting extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.setting);
		addPreferencesFromResource(R.xml.spring_setting);
		// 提醒内容按 readPreference 的方式以逗号分隔的字符串保存
		MultiSelectListPreference notifyContent = (MultiSelectListPreference) findPreference(HomeTab.NOTIFY_CONTENT_KEY);
		// Splitting on commas into a set drops the stored order and any duplicate entries.
		notifyContent.setValues(new HashSet<String>(Arrays.asList(getPreferenceManager()
				.getSharedPreferences().getString(HomeTab.NOTIFY_CONTENT_KEY, "1,2,3,4").split(","))));
		notifyContent.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause, so changes made while the screen is not in front send
		// no broadcasts.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@SuppressWarnings("unchecked")
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// TreeSet sorts the choices, so picking "3" and "1" stores "1,3"; returning true also lets
		// the preference accept its new value.
		getPreferenceManager().getSharedPreferences().edit().putString(HomeTab.NOTIFY_CONTENT_KEY,
				TextUtils.join(",", new TreeSet<String>((Set<String>) newValue))).commit();
		return true;
	}

	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// The auto-notify switch, true by default, maps to a start-alarm or stop-alarm broadcast;
		// any other key, including the string written in onPreferenceChange, asks HomeTab to
		// reread its settings.
		if (HomeTab.AUTO_NOTIFY_KEY.equals(key))
			sendBroadcast(new Intent(preferences.getBoolean(key, true) ? "com.android.homeTab.startAlarm"
					: "com.android.homeTab.stopAlarm"));
		else
			sendBroadcast(new Intent("com.android.homeTab.updateSetting"));
		// 小部件的更新间隔也读 verify_space
		if (HomeTab.VERIFY_SPACE_KEY.equals(key))
			sendBroadcast(new Intent(springwidgetprovider.UPDATETIME_ACTION));
	}
}
