/*
 * Shows a screen for replying to one comment on a microblog status and sends that reply. A caller
 * stores the comment with setComment before the activity starts. onCreate binds the views, fills
 * them from that comment (a prefilled reply prefix, the author's avatar, name, time and text, and
 * a quote of what the comment answered), then applies theme styling. Pressing send checks the
 * trimmed text on the UI thread and posts the reply from a worker thread, which reports back
 * through mHandler with toasts and a progress dialog. The other buttons edit the text box or open
 * the author's profile or the original status.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.WeiboContentProcesser;
import com.quavidor.widget.customToast;

import weibo4j.WeiboException;

public class ReplyCommentActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "ReplyCommentActivity";
	/**
	 * Message codes for mHandler; only SHOW_TOAST carries a payload, the toast text in msg.obj.
	 */
	protected static final int SHOW_TOAST = 1000;
	protected static final int SHOW_SENDING_PROGRESSDIALOG = 1001;
	protected static final int HIDE_SENDING_PROGRESSDIALOG = 1002;
	private ProgressDialog mSendProgressDialog;
	
	private Button mBackBtn;
	private Button mSendBtn;
	private Button mAtUserBtn;
	private Button mTopicBtn;
	private Button mViewProfileBtn;
	private Button mViewBlogBtn;
	private EditText mMsgContent;
	private TextView mWordCount;
	/**
	 * Static, so it outlives the activity instance; onDestroy clears it only when the screen
	 * finishes, so an activity recreated after a rotation still finds it.
	 */
	private static CommentInfo mComment = null;
	private customToast mProgressDialog;
	
	ImageView userHead;
	TextView userName;
	TextView releasedTime;
	TextView content;
	TextView forwardContent;
	/**
	 * mId is the status id and mCid the comment id, both as strings, and both are passed to
	 * updateComment; repost uses only mId.
	 */
	private String mId;
	private String mCid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply_comment);
		findViews();
		loadData();
		initTheme();
	}

	private void initTheme() {
		ThemeHelper th = new ThemeHelper(this );
		th.setTitleTheme(R.id.title_layout);
		th.setEditTextTheme(R.id.edit_msg_content);
		th.setAtBtnTheme(R.id.reply_comment_at_button);
		th.setTopicBtnTheme(R.id.reply_comment_sharp_button);
		th.setEmotionBtnTheme(R.id.emotion_button);
		th.setButtonTheme(R.id.btn_view_original_blog);
		th.setButtonTheme(R.id.btn_view_profile);
		th.setTitleBackBtnTheme(R.id.back_btn);
		th.setTitleSendBtnTheme(R.id.send_btn);
	}
	
	/**
	 * Must be called before the activity starts, because loadData reads the field once from
	 * onCreate.
	 */
	public static void setComment(CommentInfo comment) {
		mComment = comment;
	}
	
	/**
	 * When no comment was set, only an error is logged and toasted, so the views keep their layout
	 * defaults and both ids stay null.
	 */
	private void loadData() {
		if (mComment != null) {
			// Both ids are turned into strings because updateComment and repost take them as
			// strings; a comment without its status leaves mId null, as the quote below does.
			if (mComment.getStatus() != null)
				mId = ""+ mComment.getStatus().mId;
			mCid = ""+ mComment.getId();

			// Prefills the box with the reply string, "@", the author's screen name and ":". This
			// prefix counts toward the word limit like typed text.
			String atuser = getResources().getString(R.string.reply)
						 + "@" + mComment.getUserScreenName()+ ":";
			mMsgContent.setText(atuser);
			
			String imageUrl = mComment.getUserImageURLString();
			// The URL is set as the view's tag before the lookup. When getBitmap returns null, the
			// default avatar drawable is shown.
			userHead.setTag(imageUrl);
			Bitmap cachedImage = WeiboConfig.getImageLoader()
			.getBitmap(getApplicationContext(), userHead, imageUrl, 0, true);
			if (cachedImage == null) {
				userHead.setImageResource(R.drawable.touxiang_default);
			} else {
				userHead.setImageBitmap(cachedImage);
			}
			
			userName.setTextColor(getResources().getColor(R.color.user_name));
			userName.setTypeface(Typeface.create(getResources().getString(R.string.font_family), Typeface.NORMAL)); 
			userName.setText(mComment.getUserScreenName());
			
			releasedTime.setTextColor(getResources().getColor(R.color.released));
			
			releasedTime.setTextSize(14);
			releasedTime.setTypeface(Typeface.create(getResources().getString(R.string.font_family), Typeface.NORMAL)); 
			releasedTime.setText(FeatureFunction.calculateReleasedTime(this, mComment.getCreatedAt()));
			
			
			content.setTextColor(getResources().getColor(R.color.weibo_text));			
			content.setTextSize(14);
			content.setTypeface(Typeface.create(getResources().getString(R.string.font_family), Typeface.NORMAL)); 
			content.setText(WeiboContentProcesser.getSpannedString(this, mComment.getText()));
			
	            
	            String forwardString = "";


                // A reply-comment quotes the comment it answered; otherwise the parent status is
                // quoted. When there is no status, the empty string is shown and the view is still
                // made visible.
                if (mComment.mIsReplyComment == true) {
                	forwardString = getResources().getString(R.string.reply) + mComment.getReplyCommentUserName()		
                	+ getResources().getString(R.string.ones_comment)
                	+ mComment.getReplyCommentText();
                } else {
                	WeiboInfo retweeted = mComment.getStatus();
                	if (retweeted != null) {
                		forwardString = getResources().getString(R.string.reply) + retweeted.mName
                		+ getResources().getString(R.string.ones_blog)
                		+retweeted.mContent;
                	}
                }
                forwardContent.setText(WeiboContentProcesser.getSpannedString(this,forwardString));
                forwardContent.setTypeface(Typeface.create(getResources().getString(R.string.font_family), Typeface.NORMAL)); 
                forwardContent.setTextColor(getResources().getColor(R.color.forward_weibo));
                forwardContent.setVisibility(View.VISIBLE);
		} else {
			Log.e(TAG, "Haven't set comment content!");
			Toast.makeText(this, getString(R.string.error_load_comment_fail), Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * Repeats the avatar lookup from loadData. onResume runs it after onCreate and on every return
	 * to the screen, so the lookup happens twice on first start.
	 */
	private void loadUserIcon() {
		if (mComment == null) {
			return;
		}
		String imageUrl = mComment.getUserImageURLString();
		userHead.setTag(imageUrl);
		Bitmap cachedImage = WeiboConfig.getImageLoader()
		.getBitmap(getApplicationContext(), userHead, imageUrl, 0, true);
		if (cachedImage == null) {
			userHead.setImageResource(R.drawable.touxiang_default);
		} else {
			userHead.setImageBitmap(cachedImage);
		}
	}
	/**
	 * Dismisses and drops mProgressDialog when leaving the foreground; the send dialog is handled
	 * separately through mHandler.
	 */
	protected void onPause() {
		super.onPause();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	protected void onResume() {
		super.onResume();
		loadUserIcon();
		userHead.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		if (isFinishing())
			mComment = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void findViews() {
		mWordCount = (TextView) findViewById(R.id.text_word_count);
		mBackBtn = (Button)findViewById(R.id.back_btn);
		mSendBtn = (Button)findViewById(R.id.send_btn);
		mAtUserBtn = (Button)findViewById(R.id.reply_comment_at_button);
		mTopicBtn  = (Button)findViewById(R.id.reply_comment_sharp_button);
		mViewProfileBtn = (Button)findViewById(R.id.btn_view_profile);
		mViewBlogBtn = (Button)findViewById(R.id.btn_view_original_blog);
		mMsgContent = (EditText)findViewById(R.id.edit_msg_content);
		
		userHead = (ImageView)findViewById(R.id.userpicture);
		userName = (TextView)findViewById(R.id.username);
		releasedTime = (TextView)findViewById(R.id.releasedtime);
		content = (TextView)findViewById(R.id.content);
		forwardContent = (TextView)findViewById(R.id.original_content);
		mBackBtn.setOnClickListener(this);
		mSendBtn.setOnClickListener(this);
		mAtUserBtn.setOnClickListener(this);
		mTopicBtn.setOnClickListener(this);
		mViewBlogBtn.setOnClickListener(this);
		mViewProfileBtn.setOnClickListener(this);
		
		findViewById(R.id.emotion_button).setOnClickListener(this);
		// Only onTextChanged is used; it passes the full, untrimmed length on every edit,
		// including the prefilled prefix.
		mMsgContent.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int wordCount = s.length();
				updateWordCount(wordCount);
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	/**
	 * The counter reads "length/limit", and the text turns red once the length exceeds
	 * CommentBlog.WORD_LIMIT. SendComment compares the trimmed length, so text over the limit only
	 * by leading or trailing spaces shows red yet still sends.
	 */
	private void updateWordCount(int wordCount) {
		if (mWordCount != null) {
			mWordCount.setText(wordCount + "/" + CommentBlog.WORD_LIMIT);
			if (wordCount > CommentBlog.WORD_LIMIT) {
				mMsgContent.setTextColor(Color.RED);
			} else {
				mMsgContent.setTextColor(Color.BLACK);
			}
		}
	}

	public void onClick(View v)  {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.send_btn:
			// Posting queues SendComment on the main thread after the click returns. The network
			// request itself runs on the thread that SendComment starts.
			mHandler.post(new Runnable() {
				public void run() {
					SendComment(mId, mCid);
				}
			});
			break;
		case R.id.emotion_button:
			new EmotionSelectDialog(this,mMsgContent).showDialog();	
			break;
		case R.id.reply_comment_at_button:
			FeatureFunction.atFriendsToWeibo(this, mMsgContent);

			break;
		case R.id.reply_comment_sharp_button:
			WriteBlog.appendTopic(this,mMsgContent);
			break;
			
		case R.id.btn_view_profile:
			
			Bundle bundleUserInfo = new Bundle();
			// The profile screen receives only the comment author's numeric id, under the "userId"
			// key.
			bundleUserInfo.putLong("userId", mComment.getUserId());
			Intent intentInfo = new Intent(this, UserInfo.class);
			intentInfo.putExtras(bundleUserInfo);
			startActivity(intentInfo);
			
			break;
		case R.id.btn_view_original_blog:
			// With no network, only a toast is shown. Otherwise the status is handed over through
			// the static WeiBoData.mShowWeiboContent, not the intent, so it must be set before
			// WeiboContent starts.
			if(!WeiboConfig.getNetWorkState()){
				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;
			}
			WeiboInfo weibo = mComment.getStatus();
			
			WeiBoData.mShowWeiboContent = weibo;
			Intent intent = new Intent(this, WeiboContent.class);
			startActivity(intent);
			
			break;
		}
		
	}
	/**
	 * Created during field initialisation, so it runs its messages on the thread that built the
	 * activity. The worker thread uses it for every UI change.
	 */
	private Handler mHandler = new Handler(){
	
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_TOAST:
				String text = msg.obj.toString();
				Toast.makeText(ReplyCommentActivity.this, text,
						Toast.LENGTH_SHORT).show();
				break;
			case SHOW_SENDING_PROGRESSDIALOG:
				// The progress dialog is created lazily and set back to null on hide, so each send
				// gets a new dialog.
				if(mSendProgressDialog==null){
					mSendProgressDialog = new ProgressDialog(ReplyCommentActivity.this);
					mSendProgressDialog.setMessage(getString(R.string.sending));
				}
					mSendProgressDialog.show();
				break;
				
			case HIDE_SENDING_PROGRESSDIALOG:
				if (mSendProgressDialog != null) {
					mSendProgressDialog.dismiss();
					mSendProgressDialog = null;
				}
				break;
				
			default:
				break;
			}
		}
	};
	/**
	 * Checks run in order: network state, empty text, then length over WORD_LIMIT. Each failure
	 * shows a toast on the UI thread and starts no thread.
	 */
	private void SendComment(final String id,final String cid) {
		if(!WeiboConfig.getNetWorkState()){
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return;
		}
		final String content = mMsgContent.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(ReplyCommentActivity.this,
					getString(R.string.error_content_null),
					Toast.LENGTH_SHORT).show();
		}else if (content.length() > CommentBlog.WORD_LIMIT) {
			Toast.makeText(this,getResources().getString(R.string.error_content_too_long),Toast.LENGTH_SHORT).show();
		}else{
			 Thread thread = new Thread(){
				 public void run() {
					 // The toast message is built up front with SHOW_TOAST, and each outcome fills
					 // in its text. The progress dialog is requested first, so it is queued ahead
					 // of the result toast.
					 Message msg = new Message();
					 msg.what = SHOW_TOAST;
					 mHandler.sendEmptyMessage(SHOW_SENDING_PROGRESSDIALOG);
					try {
						// Sends the reply with the trimmed text, the status id and the comment id.
						// When the pushblog box is checked, the same text is also reposted to the
						// status, and only after the reply succeeded.
						WeiboConfig.GetWeiboInstance()
						.updateComment(content, id, cid);
						
						CheckBox checkPushOneComment = (CheckBox)findViewById(R.id.pushblog);
						if (checkPushOneComment.isChecked()) {
							WeiboConfig.GetWeiboInstance().repost(id, content);
						}
						msg.obj = getString(R.string.msg_send_comment_ok);
						mHandler.sendMessage(msg);
						// finish() runs after the success toast is queued, so the screen closes
						// only on success. On failure it stays open with the text intact for
						// another try.
						finish();
					}catch (WeiboException e) {
						// Error code 40025 maps to the duplicate-content message; any other code
						// shows the message taken from the exception.
						if(FeatureFunction.getWeiboExceptionCode(e)==40025){
							msg.obj = getString(R.string.error_content_repeat);
						}else{
							msg.obj = FeatureFunction.getWeiboExceptionMsg(e);
						}
						e.printStackTrace();
						mHandler.sendMessage(msg);
					}
					
					
					// Reached after both the success and the WeiboException paths, so the dialog
					// is hidden after the result toast has been queued.
					mHandler.sendEmptyMessage(HIDE_SENDING_PROGRESSDIALOG);
				 }
			 };
			 thread.start();
		}


	}

}
