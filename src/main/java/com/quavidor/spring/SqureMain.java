/*
 * Shows a fixed four-row menu and opens a different screen for each row. onCreate fills the row
 * labels from string resources. initComponent wires the views, initTheme styles the title bar, and
 * updateListView binds the labels through UserListAdapter. onItemClick then maps the tapped
 * position to an Intent, so the row order built in onCreate must match its case numbers.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class SqureMain extends Activity implements  AdapterView.OnItemClickListener, View.OnClickListener {
    private List<String> mSqureItem;
    private Context mContext;
    private ListView mListView;
    private UserListAdapter mAdapter;
    private Button mReturnBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.home_listview_bg);
        setContentView(R.layout.squre_main);
        // The order of these adds fixes positions 0 to 3, which onItemClick switches on; inserting
        // or reordering an entry shifts every later case.
        mSqureItem = new ArrayList<String>();
        mSqureItem.add(getString(R.string.square_glance_over));
        mSqureItem.add(getString(R.string.square_hot_trend));
        mSqureItem.add(getString(R.string.square_famous_person));
        mSqureItem.add(getString(R.string.square_guess_youlike));
        mContext=this.getApplicationContext();
        // initComponent must run before updateListView, because updateListView sets the adapter on
        // mListView and initComponent is where that field is looked up.
        initComponent();
        initTheme();
        updateListView();
    }
    private void initTheme() {
        ThemeHelper th = new ThemeHelper(this);
        th.setTitleTheme(R.id.title_layout);
        th.setTitleBackBtnTheme(R.id.squre_return_btn);
        
    }
    
    /**
     * Serves the label list as rows. Item ids are simply the positions, and each getView call
     * inflates a new row and writes the label into its text_key view.
     */
    private class UserListAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private List<String> mData;
        public UserListAdapter(Context context,List<String> data) {
            mInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext=context;
            mData=data;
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
      
            String itemName = mData.get(position);
            
            View view = mInflater.inflate(R.layout.squre_main_list_item, parent, false);
            TextView item = (TextView) view.findViewById(R.id.text_key);
            item.setText(itemName);
            return view;
        }

    }

    private void initComponent()
    {
        mReturnBtn=(Button)findViewById(R.id.squre_return_btn);
        mReturnBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
            
        });
        mListView=(ListView)findViewById(R.id.main_listview);
        mListView.setDivider(getResources().getDrawable(R.drawable.sperate_line));
        mListView.setBackgroundColor(getResources().getColor(R.color.home_listview_bg));
        // A zero, fully transparent cache colour hint keeps the list from painting a solid colour
        // over its background while scrolling.
        mListView.setCacheColorHint(0);
        mListView.setOnItemClickListener(this);
    }
    
    private void updateListView()
    {
        // The adapter receives the application context kept in mContext, which it uses only to
        // obtain the layout inflater.
        mAdapter=new UserListAdapter(mContext,mSqureItem);
        mListView.setAdapter(mAdapter);
    }
    
    @Override
    public void onClick(View v) {

    }
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Example: the third row (position 2) opens FansUser with mUserSpID from the WeiboConfig
        // instance and user_type "hot_users". Position 3 opens the same screen with
        // "guess_your_like", position 1 opens TrendsPage with trends_type 2, and any other
        // position does nothing.
        switch(position)
        {
        //glance over
        case 0:
            Intent intentUserWeibo = new Intent(this,HomeTab.class);
            intentUserWeibo.putExtra("weiboType", WeiboConfig.WEIBO_TYPE.GLANCE_OVER.getValue());
            startActivity(intentUserWeibo);
            break;
        //hot trend
        case 1: 
            Intent intentTrendsWeibo=new Intent(this, TrendsPage.class);
            intentTrendsWeibo.putExtra("trends_type", 2);
            startActivity(intentTrendsWeibo);
            break;
        //famous person
        case 2:
            Intent intenthot = new Intent(this, FansUser.class);
            intenthot.putExtra("user_id", WeiboConfig.GetWeiboInstance().mUserSpID);
            intenthot.putExtra("user_type", "hot_users");
            startActivity(intenthot);
            break;
        //guess you like
        case 3: 
            Intent intentSuggestion = new Intent(this, FansUser.class);
            intentSuggestion.putExtra("user_id", WeiboConfig.GetWeiboInstance().mUserSpID);
            intentSuggestion.putExtra("user_type", "guess_your_like");
            startActivity(intentSuggestion);
            break;
        }
        
    }

}
