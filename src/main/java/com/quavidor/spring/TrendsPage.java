/*
 * Shows a list of trending topics fetched from the Weibo API, either the user's own or the public
 * ones depending on the trends_type intent extra. Fetching runs on a background thread that stores
 * the result in mTrendsArray and then posts a message to mHandler, whose main-thread code rebuilds
 * the rows through updateListView. The first load shows a progress dialog. Later refreshes,
 * started from the list header or the title refresh button, use only the inline indicators.
 * Tapping a topic stores its name in the shared WeiboData and opens HomeTab for that topic.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.customToast;

import java.util.ArrayList;
import java.util.List;

import weibo4j.Trend;
import weibo4j.Trends;
import weibo4j.WeiboException;

public class TrendsPage extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{

	/**
	 * Values of the trends_type extra; any other value makes loadData fetch nothing, so
	 * mTrendsArray stays as it was.
	 */
	public static final int TRENDS_TYPE_MY = 1;
	public static final int TRENDS_TYPE_PUBLIC = 2;

	private Context mContext;
	private TextView mTitle;
	private Button mReturnBtn;
	private ListView mListView;
	private LinearLayout mHeaderView;
	private com.quavidor.widget.customToast mProgressDialog;
	private List<Trends> mTrends;
	/**
	 * Written by the loader thread and read on the main thread once its completion message
	 * arrives; it keeps the previous fetch when a new one throws or the public list comes back
	 * empty.
	 */
	private Trend[] mTrendsArray;
	private int mTrendsType;
	private UserListAdapter mAdapter;
	/**
	 * These are the rows actually shown; the adapter wraps this same list, so clearing or
	 * refilling it changes what the ListView displays.
	 */
	private List<TrendInfo> mTrendsString;
	
	/**
	 * refresh the data,dismiss the dialog
	 */
	private Handler mHandler = new Handler() {
		// Four codes drive the loading cycle: 11101 starts the first load with a progress dialog
		// and 11102 finishes it, while 11112 starts a refresh with only the header and title
		// indicators and 11113 finishes that; the finishing codes come from loadData's thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11101:
				// Created lazily because dismissProgressDialog nulls the field, so a later
				// first-load message needs a new dialog.
				if (mProgressDialog == null)
					mProgressDialog = new com.quavidor.widget.customToast(TrendsPage.this);
				mProgressDialog.setMessage(getString(R.string.loading_data));
				mProgressDialog.show();
				Button mRefreshButton = (Button)findViewById(R.id.trends_refresh);
				ProgressBar mRefreshProgress = (ProgressBar)findViewById(R.id.refresh_progressbar);
				mRefreshButton.setVisibility(View.GONE);
				mRefreshProgress.setVisibility(View.VISIBLE);
				loadData(1001,false);
				break;
			case 11102:
				updateListView();
				dismissProgressDialog();
				break;
			case 11112:
				showRefreshIndicator(true);
				loadData(1001,true);
				break;
			case 11113:
				updateListView();
				showRefreshIndicator(false);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Besides closing the dialog, it restores the title refresh button and hides its spinner, so
	 * onPause also clears that loading state.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		Button mRefreshButton = (Button)findViewById(R.id.trends_refresh);
		ProgressBar mRefreshProgress = (ProgressBar)findViewById(R.id.refresh_progressbar);
		mRefreshButton.setVisibility(View.VISIBLE);
		mRefreshProgress.setVisibility(View.GONE);
	}
	private void showRefreshIndicator(boolean isShow) {
		// Does nothing until initComponent has added the header.
		if (mHeaderView != null) {
			// Show or hide the loading indicators.
			ProgressBar progress = (ProgressBar) mHeaderView
					.findViewById(R.id.refresh_progressbar);
			TextView text = (TextView) mHeaderView
					.findViewById(R.id.refresh_text);
			Button mRefreshButton = (Button)findViewById(R.id.trends_refresh);
			ProgressBar mRefreshProgress = (ProgressBar)findViewById(R.id.refresh_progressbar);
			if (isShow) {
				progress.setVisibility(View.VISIBLE);
				text.setText(R.string.loading_data);
				mRefreshButton.setVisibility(View.GONE);
				mRefreshProgress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
				text.setText(R.string.refresh);
				mRefreshButton.setVisibility(View.VISIBLE);
				mRefreshProgress.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.color.home_listview_bg);
		setContentView(R.layout.trends);
		this.mContext = this.getApplicationContext();
		// Defaults to the user's own topics when the extra is absent.
		mTrendsType = getIntent().getIntExtra("trends_type", TRENDS_TYPE_MY);
		initComponent();
		mTrendsString = new ArrayList<TrendInfo>();
		// Without a network the load is skipped and the list shows only its header until the user
		// refreshes.
		if (WeiboConfig.getNetWorkState()) {
			mHandler.sendEmptyMessage(11101);
		} else {
			Toast.makeText(
					this,
					this.getString(R.string.network_error),
					Toast.LENGTH_SHORT)
					.show();
		}
		this.initTheme();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A load still running will later post 11102, which then only rebuilds the list, since the
		// dialog is already gone.
		this.dismissProgressDialog();
	}
	
	private void initTheme() {
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setTitleBackBtnTheme(R.id.trends_return_btn);
		th.setTitleRefreshBtnTheme(R.id.trends_refresh);		
	}
	
	private void initComponent() {
		mReturnBtn = (Button) findViewById(R.id.trends_return_btn);
		mReturnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitle = (TextView) this.findViewById(R.id.trends_list_title);
		if(mTrendsType == TRENDS_TYPE_PUBLIC)
			mTitle.setText(getString(R.string.square_hot_trend));
		else
			mTitle.setText(getString(R.string.question));
		mListView = (ListView)findViewById(R.id.trends_listview);
		mListView.setDivider(this.getResources().getDrawable(R.drawable.sperate_line));
		mListView.setBackgroundColor(this.getResources().getColor(R.color.home_listview_bg));
		// A zero cache hint makes the list draw its real background while scrolling instead of a
		// solid fill.
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		// The header becomes row 0, which onItemClick treats as the refresh control; its spinner
		// starts hidden.
		if (mListView.getHeaderViewsCount() == 0) {
			// Add header
			mHeaderView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.refreshing, null);
			((ProgressBar) mHeaderView.findViewById(R.id.refresh_progressbar))
					.setVisibility(View.GONE);
			mListView.addHeaderView(mHeaderView);
		}
		this.findViewById(R.id.trends_refresh).setOnClickListener(this);
	}
	/**
	 * Shows each TrendInfo's name in a newly inflated squre_main_list_item row; item ids are just
	 * the positions.
	 */
	public class UserListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private List<TrendInfo> mData;

		private final Context mContext;

		public UserListAdapter(Context context, List<TrendInfo> data) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
			mData = data;
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final TrendInfo itemName = mData.get(position);
			final View view = mInflater.inflate(R.layout.squre_main_list_item,
					parent, false);
			final TextView item = (TextView) view.findViewById(R.id.text_key);
			item.setText(itemName.getName());
			return view;
		}

	}
	/**
	 * Rebuilds the rows from mTrendsArray, wrapping each name in hashes, so "abc" becomes "#abc#".
	 * If the fetch gave nothing, the old list is cleared and the adapter told, so no rows are shown.
	 */
	private void updateListView() {
		if(mTrendsString != null && mTrendsString.size() != 0)
			mTrendsString.clear();
		if(mTrendsArray != null && mTrendsArray.length != 0) {
			for(int i = 0; i < mTrendsArray.length; i++) {
				String temp = "#" + mTrendsArray[i].getName() + "#";
				mTrendsString.add(new TrendInfo(mTrendsArray[i].getTrendId(), temp));
			}
			// A new adapter is set on each rebuild, though it wraps the same mTrendsString list.
			mAdapter = new UserListAdapter(mContext, mTrendsString);
			mListView.setAdapter(mAdapter);
		} else {
			Log.w("TrendsPage", "No any trends data!");
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 0 is the header added in initComponent, so a tap there refreshes, the same as the
		// title button.
		if(position == 0) {
			if (!WeiboConfig.getNetWorkState()) {
				Toast.makeText(
						this,
						this.getString(R.string.network_error),
						Toast.LENGTH_SHORT)
						.show();			
			} else if (mHandler != null) {
				mHandler.sendEmptyMessage(11112);
			}
		} else {
			// Subtracts one to skip the header, so list position 3 maps to the shown row
			// mTrendsString.get(2), which only the main thread changes (unlike mTrendsArray).
			TrendInfo trend = mTrendsString.get(position-1);
			// Strips the hashes added in updateListView, so "#abc#" gives back "abc".
			String trendString = trend.getName().substring(1, trend.getName().length() - 1);
			// The bare name goes into the shared WeiboData, while the id and the TRENDS type
			// travel in the intent.
			WeiboConfig.getWeiboData().mTrendString = trendString;
			Intent intentTrend = new Intent(TrendsPage.this, HomeTab.class);
			intentTrend.putExtra("trend_id", trend.getId());
			intentTrend.putExtra("weiboType", WeiboConfig.WEIBO_TYPE.TRENDS.getValue());
			TrendsPage.this.startActivity(intentTrend);
		}
	}

	/**
	 * isRefresh picks the completion code sent back: 11113 for a refresh, 11102 for the first
	 * load.
	 */
	private void loadData(final int type, final boolean isRefresh) {
		new Thread() {
			@Override
			public void run() {
				try {
					if(mTrendsType == TRENDS_TYPE_MY) {
						// The user's own topics are fetched for the stored mUserSpID.
						mTrendsArray = WeiboConfig.GetWeiboInstance().getTrends(WeiboConfig.GetWeiboInstance().mUserSpID).getTrends();
					} else if(mTrendsType == TRENDS_TYPE_PUBLIC) {
						mTrends = WeiboConfig.GetWeiboInstance().getTrends();
						if(mTrends != null && mTrends.size() != 0) {
							// Only the first Trends group of the public result is shown.
							mTrendsArray = mTrends.get(0).getTrends();
						}
					}
				} catch (WeiboException e) {
					// The failure is only printed; the completion message below is still sent, so
					// the indicators reset and the list is rebuilt from whatever mTrendsArray
					// already held.
					e.printStackTrace();
				}
				if (isRefresh) {
					mHandler.sendEmptyMessage(11113);
				} else {
					mHandler.sendEmptyMessage(11102);
				}
			}
		}.start();
	}
	/**
	 * Holds one row: the topic id passed to HomeTab and the name already wrapped in hashes.
	 */
	class TrendInfo{
		public TrendInfo(long id, String name) {
			this.id = id;
			this.name = name;
		}
		public long getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		private long id;
		private String name;
	}
	@Override
	public void onClick(View v) {
        // With no network the button only shows a toast; otherwise it posts the same refresh code
        // as the header row.
        if(!WeiboConfig.getNetWorkState()) {
        	Toast.makeText(this, this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else if(v.getId() == R.id.trends_refresh) {
        	mHandler.sendEmptyMessage(11112);
        }
	}	
}
