/*
 * Shows a filterable list of strings in a centered AlertDialog and reports what the user picks. It
 * has two modes: in single-select mode a tap reports one item and closes the dialog, and in
 * multi-select mode rows carry check boxes and OK reports the whole check array. The constructor
 * builds the view and dialog once. A caller then picks a mode with setOnItemSelectListener or
 * setOnMultiItemSelectListener, may add header and footer rows, and calls showDialog, which
 * attaches the headers and then the adapter. Text typed in the search box goes to the inner
 * adapter, which keeps the full list, the visible subset and a map from visible rows back to
 * full-list indexes, so every index reported to a listener stays a full-list index while a filter
 * hides rows.
 */
package com.quavidor.spring;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.util.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own text watcher, button listener and list item listener, so all user input funnels
 * into afterTextChanged, onClick and onItemClick.
 */
public class FilterDialog implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Holds the list object last passed to a setter or to updateData, so appendData adds to that
	 * same list.
	 */
	private List<String> mDataList;
	private boolean[] mCheckedItems;
	private LayoutInflater mLayoutInflater;
	private AlertDialog.Builder mBuilder;
	private AlertDialog mDialog;
	private OnItemSelectListener mOnClickListener;
	private OnMultiItemSelectListener mOnMultiChoiceListener;
	private OnAllItemSelectListener mOnAllItemCheckedListener;
	private Context mContext;
    private TextView mDialogTitle;
    private View mFootView;
    private EditText mFilterText;
    private ListView mListView;
    private FilterListAdapter mListAdapter;
    private View mView;
    /**
     * Set by showDialog only in multi-select mode; onItemClick compares the tapped row against it
     * to recognise the select-all row.
     */
    private View mSelectAllView;
    private View.OnClickListener mFootViewClickListener;
    /**
     * Created on first use. showDialog adds these rows in HashMap key order, which need not match
     * the order they were set.
     */
    private HashMap<View,View.OnClickListener> mHeaderViews; 
    /**
     * Created on the thread that builds the dialog, so runnables given to postRunnable run on that
     * thread's looper.
     */
    private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			}
		}
    };
    
	public FilterDialog(Context context)
	{
		super();
		mContext = context;
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = mLayoutInflater.inflate(R.layout.namefilter, null);
		mListView = (ListView)mView.findViewById(R.id.ListViewName);
		mListView.setCacheColorHint(0);
		mListView.setBackgroundColor(Color.TRANSPARENT);
		mListView.setDivider(context.getResources().getDrawable(R.drawable.sperate_line));
		mListView.setOnItemClickListener(this);
		// The adapter starts empty, and a mode setter fills it. It is not attached to the list
		// until showDialog runs.
		mListAdapter = new FilterListAdapter(mContext, new ArrayList<String>());
		View okBtn = mView.findViewById(R.id.ButtonOk);
        View cancel = mView.findViewById(R.id.ButtonCancel);
        okBtn.setOnClickListener(this);
        cancel.setOnClickListener(this);
        mFilterText = (EditText)mView.findViewById(R.id.EditTextSearch);
        if (mFilterText != null)
        {
        	mFilterText.addTextChangedListener(this);
        }
        mDialogTitle = (TextView)mView.findViewById(R.id.TextViewTitle);
        ThemeHelper.setWidgetTheme(context, mDialogTitle, "titlebar_backgroud");
        ThemeHelper.setWidgetTheme(context, okBtn, "button");
        ThemeHelper.setWidgetTheme(context, cancel, "button");
        ThemeHelper.setWidgetTheme(context, mFilterText, "editbox_bg");
        
		mBuilder = new AlertDialog.Builder(context);
		if (mBuilder != null)
		{
			mDialog = mBuilder.create();
			// Zero spacing and a null window background leave the inflated layout to draw the
			// whole dialog.
			mDialog.setView(mView, 0,0,0,0);
			mDialog.getWindow().setGravity(Gravity.CENTER);
			mDialog.getWindow().setBackgroundDrawable(null);
		}
	}

	 public void setTitle(CharSequence title)
	 {
		 mDialogTitle.setText(title);
	 }

	 /**
	  * Single-select mode hides the check boxes and drops any multi-select listener, so
	  * onItemClick and onClick take the single-select paths. Clearing the adapter also resets its
	  * filter to empty and all checks to unchecked, even if the search box still shows text.
	  */
	 public void setOnItemSelectListener(List<String> strList , OnItemSelectListener onItemClickListener)
	 {
		 if (strList == null)
		 {
			 throw new IllegalArgumentException("items can not be null!");
		 }
		 mOnMultiChoiceListener=null;
		 mOnClickListener = onItemClickListener;
		 mDataList = strList;
		 mListAdapter.clear();
		 mListAdapter.setCheckBoxVisible(false);
		 mListAdapter.addAll(strList);
	 }
	 
	 public void setOnMultiItemSelectListener(List<String> strList, boolean[] checkedItems, OnMultiItemSelectListener onMultiChoiceListener)
	 {
		 if (strList == null)
		 {
			 throw new IllegalArgumentException("items can not be null!");
		 }
		
		 // When checkedItems is null and strList is empty, a prior mCheckedItems is kept. The
		 // adapter keeps its own check array, which starts from checkedItems when given, and that
		 // array is what onItemsSelected reports.
		 if (checkedItems == null)
		 {
			 if (strList.size()!=0)
			 {
				 mCheckedItems = new boolean[strList.size()];
			 }
		    
		 }
		 else
		 {
			 if (checkedItems.length == strList.size())
			 {
				 mCheckedItems = checkedItems;
			 }
			 
			 else
			 {
				throw new IllegalArgumentException("items length is not the same with checkedItems length!");
			 }
		 }
		 mDataList = strList;
		 mListAdapter.setCheckBoxVisible(true);
		 mListAdapter.clear();
		 mListAdapter.addAll(strList);
		 // This runs after addAll, so the adapter's array already has strList.size() slots.
		 // Copying earlier would write into the one-slot array that clear leaves behind.
		 if (checkedItems != null)
			 System.arraycopy(checkedItems, 0, mListAdapter.getCheckedItems(), 0, checkedItems.length);
		 mOnClickListener = null;
		 mOnMultiChoiceListener = onMultiChoiceListener;
	 }
	 
	 public void setOnAllItemCheckedListener(OnAllItemSelectListener onAllItemCheckedListener)
	 {
		 mOnAllItemCheckedListener = onAllItemCheckedListener;
	 }
	 
	 /**
	  * Only the first non-null footer is kept, and later calls are ignored. It is added to the
	  * list at once, unlike header rows, which wait for showDialog.
	  */
	 public void setFooterView(View view, View.OnClickListener onClickListener){
		
		 if (view != null && mFootView==null){
			 mFootView = view;
			 mListView.addFooterView(mFootView);
			 mFootViewClickListener = onClickListener;
		 }
	 }
	 
	 public void setHeaderView(View view, View.OnClickListener onClickListener){
		 
		 // Both the view and its listener are required. Setting the same view again replaces its
		 // listener.
		 if (view != null && onClickListener!=null){
			 if (mHeaderViews==null) {mHeaderViews = new HashMap<View,View.OnClickListener>();}
			 mHeaderViews.put(view, onClickListener);
		 }
	 }
	 
	 public HashMap<View,View.OnClickListener> getListHeaderViews() {return mHeaderViews;}
	 public void postRunnable(Runnable runnable)
	 { 
		 mHandler.post(runnable);
	 }
	 
	 /**
	  * Replaces the items but keeps the current mode. All checks are reset and the filter is
	  * cleared. A null list is ignored.
	  */
	 public void updateData(List<String> strList){
		 if (strList!=null){
			 mDataList = strList;
			 mListAdapter.clear();
			 mListAdapter.addAll(strList);
		 }
	 }
	 
	 /**
	  * Needs an earlier setter or updateData call, so that mDataList exists. Existing checks are
	  * kept, new items start unchecked, and the current filter is applied to the grown list.
	  */
	 public void appendData(List<String> strList){
		 if (strList!=null){
			 mDataList.addAll(strList);
			 mListAdapter.addAll(strList);
			 mListAdapter.notifyDataSetChanged();
		 }
	 }
	 
	 public List<String> getData(){
		 return mDataList;
	 }
	 public FilterListAdapter getAdapter(){
		 return mListAdapter;
	 }
	 
	/**
	 * Keeps three views of the data: mData is the full list, mFilteredData holds the rows shown,
	 * and mShowingIndexes maps each shown row to its mData index. Check flags are indexed by mData
	 * position, so they survive filtering.
	 */
	class FilterListAdapter extends BaseAdapter{
		 
		 Context mContext=null;
		 private List<String> mData;
		 private List<String> mFilteredData= new ArrayList<String>() ;
		 private List<Integer> mShowingIndexes = new ArrayList<Integer>(); 
		 private boolean showCheckBox = false;
		 /**
		  * add, addAll and the first constructor size this array to mData.size(); clear, and an
		  * empty list in the first constructor, leave it with one slot.
		  */
		 private boolean[] mCheckedItems;
		 private String mFilterString="";
	 
		 FilterListAdapter(Context context, List<String> data){
			 mContext = context;
			 mData=data;
			 mFilteredData.addAll(data);
			 if (mData==null){mData = new ArrayList<String>();}
			 if (mData.size()!=0){
				 mCheckedItems = new boolean[mData.size()];
			 }
			 else{
				 mCheckedItems= new boolean[1];
			 }
			 
		 }
		 
		 FilterListAdapter(Context context, List<String> data, boolean[] checkedItems){
			 this(context,data);
			 if (checkedItems != null && data.size() == checkedItems.length){
				 mCheckedItems=checkedItems;
			 }
		 }
		 
		 /**
		  * Maps a shown row to its mData index. Example: data Ann, Bob, Cy filtered by "b" shows
		  * only Bob, so mShowingIndexes is [1] and row 0 maps to 1. A row past the shown rows is
		  * logged and returned unchanged.
		  */
		 public int getOriginalIndex(int position){
			 if (position < mShowingIndexes.size()){
				 return mShowingIndexes.get(position);
			 }
			 else{
				 Log.e("getOriginalIndex", "Error: position out of bounds! size = " + mShowingIndexes.size() + " position = " + position );
			 }
			 return position;
		 }
		 
		 public boolean[] getCheckedItems(){
			 return mCheckedItems;
		 }
		 
		 /**
		  * Sets only the rows visible under the current filter; hidden items keep their flags.
		  */
		 public void checkAll(boolean checked){
			 int totalshowing = mShowingIndexes.size();
			 for ( int i : mShowingIndexes ){
				if (i<mCheckedItems.length){ 
					mCheckedItems[i]=checked;
				}
			 }
			 notifyDataSetChanged();
			
		 }
		 
		 /**
		  * The position is a shown row and is translated through mShowingIndexes. Returns false
		  * when it is past the shown rows. The list is not refreshed.
		  */
		 public boolean checkItem(int position,boolean checked){
			 if (position < mShowingIndexes.size()){
				 int newposition = mShowingIndexes.get(position);
				 if (newposition < mCheckedItems.length){
					 mCheckedItems[newposition]=checked;
					 return true;
				 }
			 }
			return false;
		 }
		 
		 /**
		  * Searches the full list whatever the filter, ignoring case, and sets only the first
		  * match. The list is neither refreshed nor refiltered.
		  */
		 public boolean checkItem(String item,boolean checked){
			 for( int i=0; i < mData.size(); i++ ){
				 if (mData.get(i).equalsIgnoreCase(item)){
					 mCheckedItems[i]=checked;
					 return true;
				 }
			 
			 }

			 return false;
			 
		 }
		
		 
		 /**
		  * Grows the check array by copying the old flags into a new array, then reapplies the
		  * current filter so the new item shows if it matches.
		  */
		 public void add(String item)
		 {
			 mData.add(item);
			 int newsize=mData.size();
			 boolean[] borrowedArray = mCheckedItems;
			 
			 mCheckedItems = new boolean[newsize];
			 for (int i=0;i<borrowedArray.length;i++)
			 {
				 mCheckedItems[i]=borrowedArray[i];
			 }
			 setFilterString(mFilterString);
		 }
		 
		 /**
		  * A null or empty list changes nothing, not even the filter.
		  */
		 public void addAll(List<String> items)
		 {

			 if (items!=null && items.size()>0)
			 {
				 mData.addAll(items);
				 int newsize=mData.size();
				 boolean[] borrowedArray = mCheckedItems;
				 
				 mCheckedItems = new boolean[newsize];
				 for (int i=0;i<borrowedArray.length;i++)
				 {
					 mCheckedItems[i]=borrowedArray[i];
				 }
				 setFilterString(mFilterString);
			 }
		 }
		 
		 /**
		  * Leaves a one-slot check array and an empty filter, so the next add or addAll shows
		  * every item.
		  */
		 public void clear(){
			 mData.clear();
			 mFilteredData.clear();
			 mShowingIndexes.clear();
			 mCheckedItems = new boolean[1];
			 setFilterString("");
		 }
		 
		 public void setCheckBoxVisible(boolean visible) 
	     {
			 showCheckBox = visible;
	     }
		 
		 @Override
		 public int getCount() {
			 return mFilteredData.size();
		 }
	 
		 @Override
		 public String getItem(int position) {
			 return mFilteredData.get(position);
		 }
	 
		 @Override
		 public long getItemId(int position) {
			 return position;
		 }
		 
		 /**
		  * Each call inflates a new row. The check box reads its flag through mShowingIndexes,
		  * because position counts shown rows, not mData entries.
		  */
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			 LayoutInflater inflater = LayoutInflater.from(mContext);
			 View view = inflater.inflate(R.layout.namefilterlistmuitl, null);
			 String oneAccount = mFilteredData.get(position);
			 TextView accountName = (TextView) view.findViewById(R.id.TextViewItem);
			 CheckBox checkBox = (CheckBox) view.findViewById(R.id.CheckBoxItem);
			 checkBox.setVisibility(showCheckBox? View.VISIBLE:View.GONE);
			 if (showCheckBox)
			 {
				 checkBox.setChecked(mCheckedItems[mShowingIndexes.get(position)]); 
			 }
			 accountName.setText(oneAccount);
			 return view;
		 }
		 
		 /**
		  * A null filter keeps the previous state. Matching trims and lowercases both sides and
		  * tests containment, and a checked item stays visible whatever the text. Example: with
		  * Ann checked and Bob unchecked, filter "x" shows only Ann. A filter of spaces trims to
		  * empty, which every item contains, so all items show.
		  */
		 public void setFilterString(String filter)
		 {
			 if (filter != null)
			 {
				 mFilterString=filter;
				 mShowingIndexes.clear();
				 mFilteredData.clear();
				 if (mFilterString.length()>0)
				 {
					 if (mData.size() > 0)
					 {
						 for (int i =0;i<mData.size();i++)
						 {
							 String item = mData.get(i);
							 if ((item.trim().toLowerCase().contains(filter.trim().toLowerCase())) ||
								 mCheckedItems[i])
							 {
								 mFilteredData.add(item);
								 mShowingIndexes.add(i);
							 }
						 }
					 }
				 }
				 else
				 {
					 mFilteredData.addAll(mData);
					 for (int i =0;i<mData.size();i++){
						 mShowingIndexes.add(i);
					 }
				 }
				 notifyDataSetChanged();
			 }
		 } 
		 
		 
	}

	/**
	 * Refilters on every edit of the search box.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		mListAdapter.setFilterString(s.toString());
		
	}
	
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
	}
	/**
	 * Rows are tested in this order: footer, custom headers, select-all, the single-select
	 * listener, then the multi-select listener. List positions include header rows, so the header
	 * count is subtracted before mapping to a full-list index.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if (mFootView!=null && view==mFootView){
			if (mFootViewClickListener != null){
				mFootViewClickListener.onClick(view);
			}
		}
		else if (mHeaderViews!=null && mHeaderViews.containsKey(view)) {
			View.OnClickListener listener = mHeaderViews.get(view);
			if (listener != null){
				listener.onClick(view);
			}
		}	
		else if (mSelectAllView!=null && view==mSelectAllView )
		{
			// Toggles the select-all box itself, then applies its new state to every visible row.
			CheckBox checkBox =(CheckBox) view.findViewById(R.id.CheckBoxItem);
			checkBox.setChecked(!checkBox.isChecked());
			mListAdapter.checkAll(checkBox.isChecked());
			if (mOnAllItemCheckedListener!=null)
			{
				mOnAllItemCheckedListener.onAllItemsChecked(FilterDialog.this, mDialog,checkBox.isChecked());
			}
		}
		else if (mOnClickListener != null)
		{

			// Example: with one custom header and no select-all row, a tap at list position 3 is
			// shown row 2, which is then mapped to its mData index.
			int orgpos = mListAdapter.getOriginalIndex(position - mListView.getHeaderViewsCount());
			mOnClickListener.onItemSelect(FilterDialog.this, mDialog, orgpos);
			 // The listener runs before the dialog is dismissed.
			 mDialog.dismiss();
		}
		else if (mOnMultiChoiceListener != null)
		{
			// The row's check box is flipped on the view first; that new state is then written to
			// the adapter and passed to the listener.
			CheckBox checkBox =(CheckBox) view.findViewById(R.id.CheckBoxItem);
			checkBox.setChecked(!checkBox.isChecked());
			int orgpos = mListAdapter.getOriginalIndex(position - mListView.getHeaderViewsCount());
			mListAdapter.checkItem( position - mListView.getHeaderViewsCount(), checkBox.isChecked());
			mOnMultiChoiceListener.onItemClick(FilterDialog.this, mDialog,orgpos, checkBox.isChecked());
		}
	}
	
	/**
	 * Both buttons close the dialog, as does any other view using this listener. Only OK in
	 * multi-select mode reports anything; Cancel reports nothing.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id== R.id.ButtonOk)
		{
        	if (mOnMultiChoiceListener != null)
        	{
        		// The array is indexed by full-list position and includes items the filter hides.
        		mOnMultiChoiceListener.onItemsSelected(FilterDialog.this, mDialog,mListAdapter.getCheckedItems() );
        	}
        } 
		else if (id== R.id.ButtonCancel)
		{
			
		}
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
	}
	
	public void dismissDialog(){
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
	}
	
	/**
	 * Adds the select-all row first, and only when a multi-select listener is set, so it sits at
	 * list position 0. The custom headers follow, and the adapter is set last. Returns this for
	 * chaining.
	 */
	public  FilterDialog showDialog()
	 {

		if (mOnMultiChoiceListener != null)
		{
			//Multi Select
			mSelectAllView = LayoutInflater.from(mContext).inflate(R.layout.namefilterlistmuitl, null);
			TextView accountName = (TextView) mSelectAllView.findViewById(R.id.TextViewItem);
			CheckBox checkBox = (CheckBox) mSelectAllView.findViewById(R.id.CheckBoxItem);
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(false);
			accountName.setText(mContext.getString(R.string.select_all));
			mListView.addHeaderView(mSelectAllView);
		}
		
		if (mHeaderViews!=null ){
			Set<View> viewset =mHeaderViews.keySet();
			for (View view : viewset) {
			
				mListView.addHeaderView(view);
			}
		}
		
		mListView.setAdapter(mListAdapter);
		if (mDialog!=null)
		{
			mDialog.show();
		}
		return this;
	 }

	public interface OnAllItemSelectListener {
	     
		 /**
		  * Called after every visible row has been set to the new state.
		  */
		 public void onAllItemsChecked(FilterDialog filterDialog, AlertDialog dialog, boolean checked);
	 }
	 
	public interface OnItemSelectListener {
	     
		 /**
		  * index is a full-list index, and the dialog is dismissed right after this returns.
		  */
		 public void onItemSelect(FilterDialog filterDialog, AlertDialog dialog, int index);
	 }
	
	public interface OnMultiItemSelectListener {
	     
		 /**
		  * Called on each toggle with the full-list index and the new state.
		  */
		 public void onItemClick(FilterDialog filterDialog, AlertDialog dialog, int index, boolean isChecked);
		 /**
		  * Called from OK with the adapter's check array, before the dialog closes.
		  */
		 public void onItemsSelected(FilterDialog filterDialog, AlertDialog dialog, boolean[] checkedItems);
	 }
	
}
