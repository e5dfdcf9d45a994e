/*
 * Lists installed themes and themes offered by a server, and lets the user switch to one or
 * download it. Installed themes are found by asking the PackageManager for activities that handle
 * the picktheme action; mThemeMap maps their labels to package names, while mUnDownloadThemeMap
 * maps server names to download values. Background threads for server checks and downloads never
 * touch views. Instead they message mHandler, which shows or hides the dialog and footer progress,
 * refreshes the list or reloads installed themes. Picking an installed theme saves its package and
 * broadcasts a change, while picking a server theme starts a download.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.util.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ThemeSettingPage extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
    private final static String TAG = "ThemeSettingPage";

    public final static String LATEST_THEME_PACKAGE = "com.quavidor.spring.theme.blue";
    public final static String LATEST_THEME_NAME = "Spring_Theme_Blue.apk";
    
    /**
     * onCreate downloads LATEST_THEME_NAME when the launching Intent carries this extra set to
     * true.
     */
    public static final String EXTRA_AUTO_DOWNLOAD="download_auto";

    private ListView mListView;

    private ThemeListAdapter mAdapter;
    /**
     * Maps installed theme label to package name and is rebuilt from scratch on each
     * loadThemeData. getView and onItemClick treat a label as installed only if it is a key here.
     */
    private HashMap<String, String> mThemeMap;

    /**
     * Maps server theme name to the value handed to ClientUpgrade.downloadTheme.
     * checkNewThemeFromNet replaces it whole, and it is kept across reloads so undownloaded themes
     * stay listed.
     */
    private HashMap<String, String> mUnDownloadThemeMap = new HashMap<String, String>();

    /**
     * Message codes for mHandler. Worker threads send these instead of touching views, since only
     * the main thread may change views.
     */
    protected static final int MSG_SHOW_DOWNLOAD_DIALOG = 10000;

    protected static final int MSG_HIDE_DOWNLOAD_DIALOG = 10001;

    protected static final int MSG_UPDATE_LIST = 10002;

    protected static final int MSG_SHOW_CHECKING = 10003;

    protected static final int MSG_HIDE_CHECKING = 10004;
    
    protected static final int MSG_CHECK_THEME_INSTALL=10005;

    private LinearLayout mFootView;

    private AlertDialog mDownDialog;

    /**
     * Created as a field while the activity is constructed on the main thread, so it handles
     * messages on the main looper.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DOWNLOAD_DIALOG:
                    showDownloadDialog();
                    break;
                case MSG_HIDE_DOWNLOAD_DIALOG:
                    if (mDownDialog != null) {
                        mDownDialog.dismiss();
                    }
                    break;
                case MSG_UPDATE_LIST:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_SHOW_CHECKING:
                    showLoadingIndicator(true);
                    break;
                case MSG_HIDE_CHECKING:
                    showLoadingIndicator(false);
                    break;
                case MSG_CHECK_THEME_INSTALL:
                    checkThemeInstall();
                    break;
            }
        }
    };

    /**
     * Holds theme names without duplicates through addItem, with installed names first after each
     * reload. A row shows the indicator when its package equals the theme package read at
     * construction, and a not-installed suffix when its name is missing from mThemeMap.
     */
    public class ThemeListAdapter extends BaseAdapter {
        private Context mContext;

        private List<String> mData;

        private LayoutInflater mLayoutInflater;

        private String mCurrentTheme;

        public ThemeListAdapter(Context context, List<String> data) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mData = data;
            if (mData == null) {
                mData = new ArrayList<String>();
            }
            // Read once here; loadThemeData reuses this adapter, so the value stays as it was when
            // the adapter was first built.
            mCurrentTheme=ThemeHelper.getThemePackageName(mContext);
        }
        public void clear()
        {
            mData.clear();
        }

        public int getCount() {
            return mData.size();
        }

        public long getItemId(int position) {
            return position;
        }

        public String getItem(int position) {
            return mData.get(position);
        }
        /**
         * Returns true only for a name not already present; checkNewThemeFromNet uses this to tell
         * whether the server offered anything new.
         */
        public boolean addItem(String data)
        {
            boolean added=false;
            if(!mData.contains(data))
            {
                mData.add(data);
                added=true;
            }
            return added;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            String themeName = mData.get(position);
            // For a server-only name this is null, and equalsIgnoreCase with null returns false,
            // so the current-theme indicator stays hidden for that row.
            String packageName=mThemeMap.get(themeName);
            View view = mLayoutInflater.inflate(R.layout.account_list_item,
                    parent, false);
            View arrow = view.findViewById(R.id.current_name_indicator);
            TextView name = (TextView) view.findViewById(R.id.account_screenname);
            if (name != null) {
                if(mThemeMap.containsKey(themeName))
                {
                    name.setText(themeName);
                }
                else
                {
                    // Example: with installed {Blue} and server {Blue, Red}, the rows are Blue and
                    // Red. The Red row is followed by two spaces and the bracketed uninstall_apk
                    // string.
                    name.setText(themeName+"  ("+mContext.getString(R.string.uinstall_apk)+")");
                }
            }
            if(arrow!=null)
            {
                if(mCurrentTheme.equalsIgnoreCase(packageName))
                {
                    
                    arrow.setVisibility(View.VISIBLE);
                }
                else
                {
                    arrow.setVisibility(View.INVISIBLE);
                }
            }
            CheckBox checkbox =(CheckBox) view.findViewById(R.id.deletaccontcheck);
            ImageView imageArrow=(ImageView)view.findViewById(R.id.listview_arrow);
            if (checkbox != null) {
                // The shared account row layout carries a delete checkbox; theme rows hide it and
                // show the arrow instead.
                checkbox.setVisibility(View.GONE);
            }
            if(imageArrow!=null)
            {
                imageArrow.setVisibility(View.VISIBLE);
            }
            return view;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_setting);
        // findViews adds the footer before loadThemeData sets the adapter, because older ListView
        // versions accept footers only before setAdapter.
        findViews();
        initTheme();
        loadThemeData();
        boolean autoDownload=this.getIntent().getBooleanExtra(EXTRA_AUTO_DOWNLOAD, false);
        if(autoDownload)
        {
            installThemeFromNet(LATEST_THEME_NAME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void checkThemeInstall()
    {
        loadThemeData();
    }
    private void initTheme() {
        ThemeHelper th = new ThemeHelper(this);
        th.setTitleTheme(R.id.title_layout);
        th.setTitleBackBtnTheme(R.id.return_btn);
    }

    private void findViews() {
        findViewById(R.id.return_btn).setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.theme_list);
        mListView.setDividerHeight(0);
        mListView.setBackgroundColor(getResources()
                .getColor(R.color.home_listview_bg));
        mListView.setCacheColorHint(0);
        mListView.setOnItemClickListener(this);
        // The footer count check and the reused mFootView keep a second call from adding another
        // footer.
        if (mListView.getFooterViewsCount() == 0) {
            Log.d(TAG, "Add footer view");
            if (mFootView == null) {
                mFootView = (LinearLayout) LayoutInflater.from(this).inflate(
                        R.layout.hometab_listview_footer, null);
            }
            ProgressBar pb = (ProgressBar) mFootView
                    .findViewById(R.id.hometab_addmore_progressbar);
            TextView moreView = (TextView) mFootView
                    .findViewById(R.id.hometab_footer_text);
            moreView.setText(R.string.click_to_check_theme);
            pb.setVisibility(View.GONE);
            mListView.addFooterView(mFootView);
        }
    }

    /**
     * Toggles the footer between its checking text with a spinner and its click-to-check prompt,
     * since the footer doubles as the check button.
     */
    private void showLoadingIndicator(boolean show) {
        if (mFootView != null) {
            ProgressBar pb = (ProgressBar) mFootView
                    .findViewById(R.id.hometab_addmore_progressbar);
            TextView moreView = (TextView) mFootView
                    .findViewById(R.id.hometab_footer_text);
            if (show) {
                pb.setVisibility(View.VISIBLE);
                moreView.setText(R.string.checking_theme);
            } else {
                pb.setVisibility(View.GONE);
                moreView.setText(R.string.click_to_check_theme);
            }
        }
    }
    
    private void showDownloadDialog()
    {
        // The dialog is built once and kept, so later calls re-show the same dialog;
        // MSG_HIDE_DOWNLOAD_DIALOG dismisses it.
        if(mDownDialog==null)
        {
            // swallow all keys so the download dialog cannot be dismissed
            AlertDialog.Builder builder=new AlertDialog.Builder(this).setMessage(R.string.downloading_theme).setOnKeyListener(new DialogInterface.OnKeyListener(){

                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    return true;
                }});
           mDownDialog= builder.show();
            
        }
        mDownDialog.show();
    }

    private void loadThemeData() {
        
        Intent intent = new Intent("spring.intent.action.picktheme");
        mThemeMap=new HashMap<String, String>();
        List<String> items=new ArrayList<String>();
        PackageManager pm = this.getPackageManager();
        List<ResolveInfo> themes = pm.queryIntentActivities(intent, 0);
        int size=themes.size();
        // With no theme activity found, it returns before touching the adapter or list. This
        // leaves mThemeMap empty and any earlier rows on screen.
        if(size==0)
        {
            return;
        }
        for (int i = 0; i < themes.size(); i++) {
            String appPackageName =themes.get(i).activityInfo.packageName.toString();
            String themeName=themes.get(i).loadLabel(pm).toString();
            Log.d("Find theme:",appPackageName+":"+themeName);
            mThemeMap.put(themeName,appPackageName);
            items.add(themeName);
        }
        // The first load hands the list to a new adapter. Later loads clear and refill it, so the
        // ListView keeps the same adapter object.
        if (mAdapter == null) {
            mAdapter = new ThemeListAdapter(this, items);
        } else {
            mAdapter.clear();
            for(String item:items)
            {
                mAdapter.addItem(item);
            }
        }
        // Server names are appended after installed ones. addItem drops a name already added, so a
        // theme that is both installed and offered appears once, as installed.
        if(mUnDownloadThemeMap!=null)
        {
            Iterator itor=mUnDownloadThemeMap.keySet().iterator();
            while(itor.hasNext())
            {
                mAdapter.addItem((String)itor.next());
            }
            
        }
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
       super.onRestart();
       // Reloads installed themes whenever the page comes back to the foreground, so a theme
       // installed meanwhile appears without the not-installed suffix.
       mHandler.sendEmptyMessage(MSG_CHECK_THEME_INSTALL);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.return_btn:
                finish();
                break;
        }
    }

    /**
     * Runs the server query off the main thread, then posts the merge: new names are added through
     * addItem, and a toast appears when every name was already listed. The list refresh and the
     * footer reset are queued after that.
     */
    private void checkNewThemeFromNet() {

        Thread thread = new Thread() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_SHOW_CHECKING);
                ClientUpgrade client = new ClientUpgrade();
                // Only the server's list is fetched on this worker thread; the map and the adapter
                // data are changed on the main thread, where the list draws them.
                final HashMap<String, String> themeMap = client.initThemeCheck();
                mHandler.post(new Runnable() {
                    public void run() {
                        boolean hasNewTheme=false;
                        mUnDownloadThemeMap= themeMap;
                        Iterator itor= mUnDownloadThemeMap.keySet().iterator();
                        while(itor.hasNext())
                        {
                           String newTheme=(String)itor.next();
                           if(mAdapter.addItem(newTheme))
                           {
                               hasNewTheme=true;
                           }
                        }
                        if(!hasNewTheme)
                        {
                            Toast toast = Toast.makeText(ThemeSettingPage.this,
                                    getString(R.string.no_new_theme),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
                        mHandler.sendEmptyMessage(MSG_HIDE_CHECKING);
                    }
                });
            }
        };
        thread.start();
    }
    private void installNewThemeFromNet(final String themeName) {
        mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_DIALOG);
        Thread thread = new Thread() {
            @Override
            public void run() {
                ClientUpgrade client = new ClientUpgrade();
                // Looks up the download value by theme name. On success MSG_CHECK_THEME_INSTALL is
                // sent before the hide message, and the main thread handles them in that order.
                if(client.downloadTheme(ThemeSettingPage.this, mUnDownloadThemeMap.get(themeName)))
                {
                    mHandler.sendEmptyMessage(MSG_CHECK_THEME_INSTALL);
                }
                mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_DIALOG);
            }
        };
        thread.start();
    }
    
    /**
     * Follows the same flow as installNewThemeFromNet, but passes the apk name straight to
     * downloadTheme instead of looking it up in mUnDownloadThemeMap.
     */
    private void installThemeFromNet(final String apkName)
    {
        mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_DIALOG);
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                ClientUpgrade client = new ClientUpgrade();
                if(client.downloadTheme(ThemeSettingPage.this,apkName))
                {
                    mHandler.sendEmptyMessage(MSG_CHECK_THEME_INSTALL);
                }
                mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_DIALOG);
            }
            
        };
        thread.start();
        
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       // The footer is recognised by view identity before getItem is called, since its position is
       // one past the last data row.
       if(view==mFootView)
       {
           checkNewThemeFromNet();
       }
       else
       {
           String themeName=mAdapter.getItem(position);
           // Installed names win over server names: the package is saved, the changetheme
           // broadcast is sent and the page closes. A name found in neither map is ignored.
           if(mThemeMap.containsKey(themeName))
           {
               String packageName=mThemeMap.get(themeName);
               if(packageName!=null)
               {
                   ThemeHelper.saveThemePackageName(this, packageName);
                   Intent intent = new Intent("android.spring.com.changetheme");
                   sendBroadcast(intent);
                   finish();
               }
           }
           else if(mUnDownloadThemeMap.containsKey(themeName))
           {
               installNewThemeFromNet(themeName);
           }
       }
    }
}
