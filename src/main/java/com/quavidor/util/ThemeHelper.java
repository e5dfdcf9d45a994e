/*
 * Applies a theme taken from an installed package. The chosen package name lives in default shared
 * preferences under theme_package_name, defaulting to the app's own package, and drawables and a
 * window color are looked up by name in that package's Resources. An instance resolves those
 * Resources once in its constructor, which also sets the window background, and its per-id setters
 * reuse them; the static helpers resolve them again on every call. When the stored package cannot
 * be loaded, the app's own package is used and saved. chooseTheme lists packages answering
 * ACTION_PICK_THEME and stores the pick.
 */
package com.quavidor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.quavidor.spring.FilterDialog;
import com.quavidor.spring.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeHelper {
	/**
	 * chooseTheme treats every activity resolving this action as an available theme.
	 */
	public static final String ACTION_PICK_THEME = "spring.intent.action.picktheme";
	public static final String PREF_KEY_THEME_PACKAGE = "theme_package_name";
	private static final String TAG = "ThemeHelper";
	private static final String RES_TYPE_DRAWABLE = "drawable";

	/**
	 * Resource entry names looked up by name in the theme package. A theme must use these names
	 * exactly, spelling included, or the widget keeps its layout look; setTitleTheme, for example,
	 * looks for the drawable titlebar_backgroud.
	 */
	public static final String RES_NAME_WINDOW_COLOR = "window_bg";
	public static final String RES_NAME_TITLE = "titlebar_backgroud";
	public static final String RES_NAME_MENU = "menubar_bg";

	// select menu and tab menu
	public static final String RES_NAME_MENU_FOCUS = "selector_menu_item";
	public static final String RES_NAME_TAB_LEFT = "tabbar_left";
	public static final String RES_NAME_TAB_MID = "tabbar_middle";
	public static final String RES_NAME_TAB_RIGHT = "tabbar_right";
	public static final String RES_NAME_TAB_LEFT_D = "tabbar_left_selected";
	public static final String RES_NAME_TAB_MID_D = "tabbar_mid_selected";
	public static final String RES_NAME_TAB_RIGHT_D = "tabbar_right_selected";
	public static final String RES_NAME_TAB_INDICATOR = "tab_indicator";

	public static final String RES_NAME_BUTTON = "button";
	public static final String RES_NAME_BUTTON_LIGHTER = "button_selector";
	public static final String RES_NAME_BUTTON_LIGHTEST = "button_original_micorblog";
	public static final String RES_NAME_BUTTON_RED = "btn_red";
	public static final String RES_NAME_BUTTON_TITLE_BACK = "title_back";
	public static final String RES_NAME_BUTTON_TITLE_COMMENT = "title_comment";
	public static final String RES_NAME_BUTTON_TITLE_EDIT = "title_edit";
	public static final String RES_NAME_BUTTON_TITLE_REFRESH = "title_refresh";
	public static final String RES_NAME_BUTTON_TITLE_SEND = "title_send";
	public static final String RES_NAME_BUTTON_WRITE_DM = "title_new_message";
	public static final String RES_NAME_BUTTON_WRITE_BLOG = "title_write";
	public static final String RES_NAME_BUTTON_TITLE_OK = "selectorbuttonsave";
	public static final String RES_NAME_BUTTON_APP = "app_button";

	public static final String RES_NAME_EDITTEXT= "write_blog_editbox";
	public static final String RES_NAME_RECIPIENT= "weibo_editbox";
	public static final String RES_NAME_FILTER_EDIT= "editbox_bg";
	
	public static final String RES_NAME_CHECKBOX = "checkbox";
	
	public static final String RES_NAME_USER_HEAD_NORMAL = "selector_tip_image";
	public static final String RES_NAME_USER_HEAD_SELECT = "touxiang_focus";
	public static final String RES_NAME_TIPWINDOW_BG = "back";

	// write blog and message activity
	public static final String RES_NAME_EMOTION = "btn_emotion";
	public static final String RES_NAME_TOPIC = "btn_insert_topic";
	public static final String RES_NAME_AT = "btn_insert_at";
	public static final String RES_NAME_IMAGE = "btn_insert_picture";
	public static final String RES_NAME_LOCATION = "btn_insert_location";
	
	// filter button
	public static final String RES_NAME_FILTER_BTN = "btn_filter";
	
	//finding friend button
	public static final String RES_NAME_FANS= "btn_select_fans";

	// forwarded content background
	public static final String RES_NAME_FORWARD_BG = "weibo_content_forword_bg";  

	/**
	 * Resources of the theme package, or null when neither it nor the app's own package could be
	 * loaded; the instance setters check it before use.
	 */
	Resources mThemeResources = null;
	private Activity mActivity = null;
	/**
	 * Package that mThemeResources came from, passed to getIdentifier so names resolve within that
	 * same package.
	 */
	private String mPkgName;

	public ThemeHelper(Activity activity) {
		mActivity = activity;
		// The stored name may point to a package that is not installed; NameNotFoundException then
		// leaves mThemeResources null and triggers the fallback below.
		mPkgName = PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(PREF_KEY_THEME_PACKAGE, mActivity.getPackageName());
		
		try {
			mThemeResources = activity.getPackageManager()
					.getResourcesForApplication(mPkgName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Falls back to the app's own package and saves it, so the preference no longer names a
		// missing theme.
		if (mThemeResources == null) {
			try {
				mPkgName = mActivity.getPackageName();

				mThemeResources = activity.getPackageManager()
						.getResourcesForApplication(mPkgName);
				saveThemePackageName(activity, mPkgName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// set window background color;
		int windowBgColorId = mThemeResources.getIdentifier(
				RES_NAME_WINDOW_COLOR, "color", mPkgName);
		// A package without a "window_bg" color (id 0) leaves the window background unchanged.
		if (windowBgColorId != 0)
			mActivity.getWindow()
					.setBackgroundDrawable(
							new ColorDrawable(mThemeResources
									.getColor(windowBgColorId)));
	}

	/**
	 * Returns commit()'s result, which is true only when the preference was written; the callers
	 * in this class ignore it.
	 */
	public static boolean saveThemePackageName(Context context, String pkgName) {
		return PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PREF_KEY_THEME_PACKAGE, pkgName).commit();
	}

	public static String getThemePackageName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				PREF_KEY_THEME_PACKAGE, context.getPackageName());
	}

	/**
	 * Queries activities resolving ACTION_PICK_THEME and returns without a dialog when none are
	 * found. Labels and package names are gathered at the same index i, and the dialog receives
	 * the package list, so a selection at index which yields a package name. That name is saved
	 * and then announced with the changetheme broadcast.
	 */
	public static void chooseTheme(final Context context) {
		Intent intent = new Intent(ACTION_PICK_THEME);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> themes = pm.queryIntentActivities(intent, 0);
		if (themes.size() == 0) {
			return;
		}

		String[] entries = new String[themes.size()];
		final ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < themes.size(); i++) {
			String appPackageName = themes.get(i).activityInfo.packageName
					.toString();
			String themeName = themes.get(i).loadLabel(pm).toString();

			entries[i] = themeName;
			values.add(appPackageName);
			Log.d("Find theme:", appPackageName + ":" + themeName);
		}
		FilterDialog dialog = new FilterDialog(context);
		dialog.setTitle(context.getString(R.string.select_theme));
		dialog.setOnItemSelectListener(values, new FilterDialog.OnItemSelectListener() {
			@Override
			public void onItemSelect(FilterDialog dialog, AlertDialog alertDialog, int which) {
				String pkgName = dialog.getData().get(which);
				saveThemePackageName(context, pkgName);
				
				// Saving before the broadcast means the preference already names the new package
				// when the broadcast goes out.
				Intent i=new Intent("android.spring.com.changetheme");
				context.sendBroadcast(i);
			}			
		});
		dialog.showDialog();
	}

	/**
	 * Standalone form for callers without a ThemeHelper. It resolves the theme Resources on every
	 * call, with the same fallback as the constructor, then sets the named drawable as the view's
	 * background. A name absent from the package (id 0) changes nothing, and a null view is only
	 * logged.
	 */
	public static void setWidgetTheme(Context context, View view, String resName) {
		Resources mThemeResources = null;
		String pkgName = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_KEY_THEME_PACKAGE, context.getPackageName());
		try {
			mThemeResources = context.getPackageManager()
					.getResourcesForApplication(pkgName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (mThemeResources == null) {
			try {
				pkgName = context.getPackageName();
				mThemeResources = context.getPackageManager()
						.getResourcesForApplication(pkgName);

				saveThemePackageName(context, pkgName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		if (mThemeResources != null) {
			try {
				int resource_id = mThemeResources.getIdentifier(resName,
						RES_TYPE_DRAWABLE, pkgName);
				if (resource_id != 0) {
					Drawable d = mThemeResources.getDrawable(resource_id);
					if (view != null) {
						view.setBackgroundDrawable(d);
					} else {
						Log.w(TAG, "View is null! resName = " + resName);
					}
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same resolution as the static setWidgetTheme, but returns the drawable instead of applying
	 * it. The result is null when Resources cannot be loaded, when the name is absent, or when
	 * getDrawable throws NotFoundException.
	 */
	public static Drawable getWidgetDrawable(Context context, String resName) {
		Drawable resourceDrawable = null;

		Resources mThemeResources = null;
		String pkgName = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_KEY_THEME_PACKAGE, context.getPackageName());

		try {
			mThemeResources = context.getPackageManager()
					.getResourcesForApplication(pkgName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (mThemeResources == null) {
			try {
				pkgName = context.getPackageName();
				mThemeResources = context.getPackageManager()
						.getResourcesForApplication(pkgName);

				saveThemePackageName(context, pkgName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		if (null == mThemeResources) {
			resourceDrawable = null;
		} else {
			try {
				int resource_id = mThemeResources.getIdentifier(resName,
						RES_TYPE_DRAWABLE, pkgName);
				if (resource_id != 0) {
					resourceDrawable = mThemeResources.getDrawable(resource_id);
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
		return resourceDrawable;
	}
	
	/**
	 * Reuses the Resources and package cached by the constructor, so no package lookup happens per
	 * call.
	 */
	public void setWidgetTheme(View view, String resName) {
		if (mThemeResources != null) {
			try {
				int resource_id = mThemeResources.getIdentifier(resName,
						RES_TYPE_DRAWABLE, mPkgName);
				if (resource_id != 0) {
					Drawable d = mThemeResources.getDrawable(resource_id);
					if (view != null) {
						view.setBackgroundDrawable(d);
					} else {
						Log.w(TAG, "View is null! resName = " + resName);
					}
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds the view in mActivity's current layout, so it must run after setContentView; a missing
	 * id is logged and skipped.
	 */
	public void setWidgetTheme(int id, String resName) {
		View view = mActivity.findViewById(id);
		if (view != null) {
			setWidgetTheme(view, resName);
		} else {
			Log.w(TAG, "Did not find view:" + id + ", resName = " + resName);
		}
	}

	/**
	 * Each of these setters pairs a view id with one fixed resource name and delegates to
	 * setWidgetTheme.
	 */
	public void setTitleTheme(int id) {
		setWidgetTheme(id, RES_NAME_TITLE);
	}

	public void setButtonTheme(int id) {
		setWidgetTheme(id, RES_NAME_BUTTON);
	}

	public void setMenuTheme(int id) {
		setWidgetTheme(id, RES_NAME_MENU);
	}

	public void setEditTextTheme(int id) {
		setWidgetTheme(id, RES_NAME_EDITTEXT);
	}

	public void setEmotionBtnTheme(int id) {
		setWidgetTheme(id, RES_NAME_EMOTION);
	}
	
	public void setTopicBtnTheme(int id) {
		setWidgetTheme(id, RES_NAME_TOPIC);
	}
	
	public void setAtBtnTheme(int id) {
		setWidgetTheme(id, RES_NAME_AT);
	}
	
	public void setTitleBackBtnTheme(int id) {
		setWidgetTheme(id, RES_NAME_BUTTON_TITLE_BACK);
	}
	
	public void setTitleRefreshBtnTheme(int id) {
		setWidgetTheme(id, RES_NAME_BUTTON_TITLE_REFRESH);
	}
	
	public void setTitleSendBtnTheme(int id) {
		setWidgetTheme(id, RES_NAME_BUTTON_TITLE_SEND);
	}

	/**
	 * Unlike the other setters, the drawable replaces a CheckBox's button image rather than its
	 * background. A view of any other type is ignored silently, and the drawable is loaded before
	 * the view is checked.
	 */
	public void setCheckBoxTheme(int id) {

		if (mThemeResources != null) {
			try {
				int resource_id = mThemeResources.getIdentifier(ThemeHelper.RES_NAME_CHECKBOX,
						RES_TYPE_DRAWABLE, mPkgName);
				if (resource_id != 0) {
					Drawable d = mThemeResources.getDrawable(resource_id);
					View view = mActivity.findViewById(id);
					if (view != null) {
						if (view instanceof CheckBox) {
							CheckBox checkBox = (CheckBox) view;
							checkBox.setButtonDrawable(d);
						}
					} else {
						Log.w(TAG, "Did not find view:" + id + ", resName = " + ThemeHelper.RES_NAME_CHECKBOX);
					}
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
	}

}
