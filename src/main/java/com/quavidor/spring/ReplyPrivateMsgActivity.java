/*
 * Shows the private-message history with one friend and lets the user reply to that friend or
 * delete single messages. onCreate binds the views, then picks the conversation from the shared
 * group list by the index passed in the intent and hands it to ChatHistoryAdapter, which draws
 * sent and received messages with different row layouts. Sending runs through SendMessage on the
 * UI thread. Deleting runs the API call on a worker thread, then posts the list update, toast and
 * data save back through mHandler. When the last message of a conversation is deleted, the whole
 * group is dropped from the shared list.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.WeiboContentProcesser;

import java.util.ArrayList;

import weibo4j.WeiboException;

public class ReplyPrivateMsgActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

    protected static final int MSG_NOTIFY_DATA_CHANGED = 0;

    
	private Button mBackBtn;
	private Button mSendBtn;
	private EditText mMsgContent;
	/**
	 * Id of the friend in the loaded group; stays 0 when loadData loads no group, and is turned
	 * into a string only when sending.
	 */
	private long mRecipientID;
	
    /**
     * Created while the activity is built on the UI thread, so posted runnables run there; both
     * SendMessage and the list update after a delete go through it.
     */
    private Handler mHandler = new Handler();
    
    private ListView mListView;
    private ChatHistoryAdapter mListAdapter;
    
    private TextView mWordCount;
    
    /**
     * The conversation shown; deleteMessage removes this exact object from the shared group list
     * once its last message is gone.
     */
    private PrivateMessageGroup mMsgGroup;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reply_private_msg);
        // Views must be bound first, because loadData sets the adapter on mListView.
        findViews();        
        // A bad index only prints the stack trace; the screen then opens with no adapter and no
        // recipient.
        try {
			loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		initTheme();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Makes the list visible again each time the activity comes back to the front.
    	if(mListView != null)
    		mListView.setVisibility(View.VISIBLE);
    }
	
	private void initTheme(){
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setEditTextTheme(R.id.edit_msg_content);
		th.setEmotionBtnTheme(R.id.emotion_button);
		th.setTitleBackBtnTheme(R.id.back_btn);
		th.setTitleSendBtnTheme(R.id.send_btn);
	}
    
	private void loadData() throws Exception{
		Intent intent = getIntent();
		// Without this extra nothing is loaded, mListAdapter stays null and mRecipientID stays 0.
		if(intent.hasExtra("MessageGroupIndex")){
			int index = intent.getIntExtra("MessageGroupIndex", -1);
			// The default of -1 also fails this range check, so a missing or stale index throws
			// instead of reading the list.
			if (index < 0 || index >= WeiboConfig.getWeiboData().mPrivateMsgGroupList.size()) {
				throw new Exception("index = "+index+
						"list size = "+WeiboConfig.getWeiboData().mPrivateMsgGroupList.size());
			}
			mMsgGroup = WeiboConfig.getWeiboData().mPrivateMsgGroupList.get(index);
			mRecipientID = mMsgGroup.mFriend.id;
			mListAdapter = new ChatHistoryAdapter(this, mMsgGroup);
			mListView.setAdapter(mListAdapter);
			// Registered only when a conversation is loaded, so long presses open the delete menu
			// built in onCreateContextMenu.
			registerForContextMenu(mListView);
		}
	}
	
	
	private void findViews()
	{
		mWordCount = (TextView) findViewById(R.id.text_word_count);
		mBackBtn = (Button) findViewById(R.id.back_btn);
		mSendBtn = (Button) findViewById(R.id.send_btn);
		mMsgContent = (EditText) findViewById(R.id.edit_msg_content);
		mListView = (ListView) findViewById(R.id.chat_history_list);
		findViewById(R.id.title_layout).setOnClickListener(this);
		findViewById(R.id.emotion_button).setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mSendBtn.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setDivider(getResources().getDrawable(R.drawable.sperate_line));
		mListView.setBackgroundColor(getResources().getColor(R.color.home_listview_bg));
		// A cache color hint of 0 is transparent, which keeps the list background set above
		// visible while scrolling.
		mListView.setCacheColorHint(0);
		
		mMsgContent.addTextChangedListener(new TextWatcher() {
			
			// Runs after every edit and passes the full text length rather than the changed count,
			// so the counter always shows the total.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int length = s.length();
				updateWordCount(length);
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Shows the length against the 300 limit that SendMessage enforces; 305 characters read
	 * 305/300 in red, 300 read 300/300 in black.
	 */
	private void updateWordCount(int length) {
		if (mWordCount != null){
			mWordCount.setText(new StringBuilder(String.valueOf(length)).append("/").append(300).toString());
			if ( length > 300)
			{
				mWordCount.setTextColor(Color.RED);
			}
			else
			{
				mWordCount.setTextColor(Color.BLACK);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()){
			case R.id.title_layout:{
				// Tapping the title bar jumps to the first row, but only when the list has rows on
				// screen.
				if(mListView.getChildCount() > 0){
					mListView.setSelection(0);
					mListView.invalidate();
				}
			}break;
			case R.id.back_btn:
				finish();
				break;
			case R.id.send_btn:
				// The send is posted to mHandler, so SendMessage still runs on the UI thread, just
				// after the click handler returns.
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						SendMessage();						
					}});
				break;
			case R.id.emotion_button:{
				EmotionSelectDialog emotionDialog = new EmotionSelectDialog(this, mMsgContent);
				emotionDialog.showDialog();
			}break;

				

		}
	}
	
	private void SendMessage(){
		// Checks run in order: network, then empty text, then the 300 limit; each failure shows a
		// toast and leaves the typed text in place.
		if (!WeiboConfig.getNetWorkState())
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		else {
			String content = mMsgContent.getText().toString();
			if (content.length() == 0){
				Toast.makeText(this, getResources().getString(R.string.error_content_null), Toast.LENGTH_SHORT).show();
				return;
			}else if (content.length() > 300) {
                Toast.makeText(this, getResources().getString(R.string.error_content_too_long), Toast.LENGTH_SHORT).show();
                return;
            }
			// A return of 0 counts as success, and the activity toasts and closes; any other value
			// leaves it open with the text kept.
			int ret = PrivateMessage.sendPrivateMessageById(this, mRecipientID+"", content);
			if(ret == 0) {
				Toast.makeText(this, getString(R.string.msg_send_dm_success), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping any row asks for confirmation, then deletes the message at that position.
		if(parent == mListView)
			createDeleteDMDialog(position);
	}
	
	private void createDeleteDMDialog(final int index){
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
        builder.setIcon(R.drawable.alert_dialog_icon)
       .setTitle(getResources().getString(R.string.alert_delete_directmessage))
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
			// Cancel does nothing beyond closing the dialog.
			@Override
			public void onClick(DialogInterface dialog, int id) {				
			}        	
        })
        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id) {
				deleteMessage(index);									
			}
        });
        builder.show();
	}
	
	/**
	 * Runs the delete on a new thread. The adapter's list is changed through mHandler, on the UI
	 * thread, where the list view reads it and is told of the change at once.
	 */
	protected void deleteMessage(final int index){
		
    	new Thread(){
    		public void run(){
    			// msg and deleted are set in try or catch and read in finally, where they are
    			// copied into final locals for the posted runnable.
    			String msg = "";
    			boolean deleted = false;
    			if (!WeiboConfig.getNetWorkState()) {
					// With no network the thread returns before the try, so the finally block
					// never runs: no row changes, no toast from this screen and no save happen.
					WeiboConfig.mHandler.sendEmptyMessage(HomeTab.NETWORK_ERROR);
					return;
				} 
    			try{
    				WeiboConfig.GetWeiboInstance().destroyDirectMessage(
    						mListAdapter.getItem(index).mId);
    				deleted = true;
    				msg = getString(R.string.delete_success);
    			}catch(WeiboException e){
    				e.printStackTrace();  
    				msg = getString(R.string.delete_failed) + "\n";
    				// For exception code 40010 the row is still removed, with the
    				// error_pm_not_exist text added after the failure line; any other code keeps
    				// the row and only logs the message.
    				if(FeatureFunction.getWeiboExceptionCode(e) == 40010){
    					deleted = true;
    					msg += getString(R.string.error_pm_not_exist);
    				}
    				else {
						String err = FeatureFunction.getWeiboExceptionMsg(e);
						Log.d("Send DM error:", err);						
					}
    			}finally{
    				final String text = msg;
    				final boolean remove = deleted;
    				// The row is removed and notifyDataSetChanged is called on the UI thread, so
    				// both are posted to mHandler together with the toast.
    				ReplyPrivateMsgActivity.this.mHandler.post(new Runnable(){
    					@Override
    					public void run() {
    						if (remove)
    							mListAdapter.deleteItem(index);
    						// Checked after the removal, so deleting the last message empties the
    						// adapter and drops the whole group from the shared list.
    						if(mListAdapter.getCount()==0)
    						{
    							boolean ret = WeiboConfig.getWeiboData().mPrivateMsgGroupList.remove(mMsgGroup);
    							Log.d("Delete DM", "Remove group!"+ ret);
    						}
    						Toast toast = Toast.makeText(ReplyPrivateMsgActivity.this, text, Toast.LENGTH_SHORT);
    						toast.show();
    						mListAdapter.notifyDataSetChanged();
    						// This save follows every attempt, failed or not.
    						WeiboConfig.getWeiboData().saveData(ReplyPrivateMsgActivity.this, WeiBoData.MESSAGE_DATA);
    						
    					}
    				});
    			}
    		}
    	}.start();
	}
    
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Positions count header views, so they are subtracted; with one header, a long press at
		// position 3 acts on message 2.
		final int index = info.position - mListView.getHeaderViewsCount();
       
		 switch (item.getItemId()) {            
               // Item id 0 is the delete entry, because onCreateContextMenu uses each array index
               // as its item id.
               case 0:  
            	   deleteMessage(index);
            	   break;
       }
       return true;
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int nIndex = info.position - mListView.getHeaderViewsCount();
            // A negative index means a header row was pressed, and no menu items are added for it.
            if(nIndex >= 0){
                menu.setHeaderTitle(getString(R.string.edit_dialog_title));
                String [] menuItems = new String[1];
            	menuItems[0] = getString(R.string.delete);
            	for (int i = 0; i<menuItems.length; i++) 
            		menu.add(Menu.NONE, i, i, menuItems[i]);
            }
       
	}
	
	/**
	 * Reads the group's messages through a list taken once in the constructor; after deleteItem
	 * changes that list, the caller must call notifyDataSetChanged.
	 */
	class ChatHistoryAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;
		private PrivateMessageGroup mData;
		private ArrayList<PrivateMessage> mMessages;

		public ChatHistoryAdapter(Context context, PrivateMessageGroup data) {
			super();
			mContext = context;
			mData = data;
			mMessages = mData.getMessages();
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// The count is taken from the group, while getItem and getView index into mMessages.
			return mData.getSize();
		}

		public PrivateMessage getItem(int position) {
			return mMessages.get(position);
		}

		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}
		
		public void deleteItem(int index){
	        // An index at or past the end of the list is ignored instead of throwing.
	        if (mMessages != null && mMessages.size() > index){
	            mMessages.remove(index);
	        }
	    }

		public View getView(int position, View convertView, ViewGroup parent) {
			PrivateMessage msg = mMessages.get(position);	
			View view;
			// A new row is inflated on every call, with the layout chosen by whether the message
			// was sent out; convertView is not reused.
			if (msg.isSendOut()) {
				view = mInflater.inflate(
						R.layout.reply_private_msg_list_sent_item, parent, false);
			} else {
				view = mInflater.inflate(R.layout.reply_private_msg_list_get_item,
						parent, false);
			}
			// set avatar
			ImageView userHead = (ImageView) view.findViewById(R.id.userpicture);
			TextView userName = (TextView) view.findViewById(R.id.username);
			TextView releasedTime = (TextView) view.findViewById(R.id.releasedtime);
			TextView content = (TextView) view.findViewById(R.id.content);		

			String imageUrl = msg.mSenderHeadIcon;
			// The URL is stored as the view's tag before the image loader is called with that same
			// view.
			userHead.setTag(imageUrl);
			Bitmap cachedImage = WeiboConfig.getImageLoader()
					.getBitmap(mContext, userHead, imageUrl,
							0, true);
			// A null from the loader shows the default avatar instead.
			if (cachedImage == null)
				userHead.setImageResource(R.drawable.touxiang_default);
			else
				userHead.setImageBitmap(cachedImage);

			// set user name
			userName.setTypeface(Typeface.create(mContext.getResources()
					.getString(R.string.font_family), Typeface.NORMAL));
			// Sent messages are labeled with the me string instead of a sender name.
			if(msg.isSendOut())
				userName.setText(mContext.getResources().getString(R.string.me));
			else
				userName.setText(msg.mSenderScreenName);
			// set released time.
			releasedTime.setTypeface(Typeface.create(mContext.getResources()
					.getString(R.string.font_family), Typeface.NORMAL));
			releasedTime.setText(FeatureFunction.calculateReleasedTime(mContext, msg.mDate));

			
			// set content
			content.setTypeface(Typeface.create(mContext.getResources()
					.getString(R.string.font_family), Typeface.NORMAL));
			// The HTML content is first reduced to plain text, then passed to
			// WeiboContentProcesser, which builds the styled text that is shown.
			content.setText(WeiboContentProcesser.getSpannedString(mContext, Html.fromHtml(msg.mContent).toString()));
			return view;
		}

	}
    
}
