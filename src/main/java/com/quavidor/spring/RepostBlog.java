/*
 * Lets the user repost a blog entry by its id, with optional text and an optional comment on the
 * same entry. onCreate reads the id and the forwarded text from the intent extras; for an entry
 * that is itself a repost, it prefills the editor with the previous owner's text. sendBlog checks
 * the network and the 140-character limit, then calls repost on a worker thread, followed by
 * updateComment if the check box is ticked. The worker reports back only through numbered messages
 * to mHandler, which shows and dismisses the sending dialog, toasts the result and closes the
 * screen on success.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.customToast;

import weibo4j.WeiboException;

public class RepostBlog extends Activity {
	protected static final String TAG = "RepostBlog";
	private Button mBackBtn;
	private Button mSendBtn;
	private EditText mEditContent;
	private TextView mWordCountText;
	private static final int WORD_LIMIT = 140;

	private customToast mProgressDialog;
	private customToast mSendProgressDialog;

	/**
	 * The check box of this instance, which the worker thread in sendBlog reads.
	 */
	private CheckBox mCheckPushOneComment;
	private String mWeiboForward;
	private boolean mIsOriginalRepost;
	private String mOwnerName;

	String mContent;
	private Long mWeiboId;

	/**
	 * Built on the UI thread, so handleMessage runs there: 11108 shows the sending dialog, 11109
	 * dismisses it, 11110 toasts success and finishes, and 11111 toasts failure and keeps the
	 * screen open.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11108:
				// The dialog is created once and reused until 11109 or onPause clears it.
				if (mSendProgressDialog == null) {
					mSendProgressDialog = new customToast(RepostBlog.this);
					mSendProgressDialog.setMessage(getString(R.string.sending));
				}
				mSendProgressDialog.show();
				break;
			case 11109:
				if (mSendProgressDialog != null) {
					mSendProgressDialog.dismiss();
					mSendProgressDialog = null;
				}
				break;
			case 11110:
				Toast.makeText(RepostBlog.this,
						getString(R.string.repost_blog_success),
						Toast.LENGTH_LONG).show();
				RepostBlog.this.finish();
				break;
			case 11111:
				Toast.makeText(RepostBlog.this,
						getString(R.string.repost_blog_failed),
						Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.repost_blog);
		Bundle myBundle = this.getIntent().getExtras();
		// Bundle.getLong returns 0 when the extra is absent, and the value is boxed into mWeiboId.
		mWeiboId = myBundle.getLong("weiboId");
		mWeiboForward = myBundle.getString("weiboContent");
		mOwnerName = myBundle.getString("ownername");
		mIsOriginalRepost = myBundle.getBoolean("isoriginal"); // whether the weibo is the original blog
		findViews();
		setListeners();

		// For an entry that is not original, the editor starts as //@owner:text with the cursor at
		// the start, so new words go before the forwarded chain.
		if (!mIsOriginalRepost && mWeiboForward != null) {
			String haveForward = new StringBuilder("//@")
					.append(mOwnerName).append(":")
					.append(mWeiboForward).toString();
			mEditContent.requestFocus();
			mEditContent.setText(haveForward);
			mEditContent.setSelection(0);
		}
		initTheme();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	    // Both dialogs are dismissed and cleared on pause; a later 11109 then finds null and does
	    // nothing.
	    if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
	    if (mSendProgressDialog != null) {
            mSendProgressDialog.dismiss();
            mSendProgressDialog = null;
        }
	}
	
	private void initTheme(){
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setEditTextTheme(R.id.blog_content);
		th.setAtBtnTheme(R.id.at_button);
		th.setTopicBtnTheme(R.id.sharp_button);
		th.setEmotionBtnTheme(R.id.emotion_button);
		th.setTitleBackBtnTheme(R.id.back_btn);
		th.setTitleSendBtnTheme(R.id.send_btn);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_btn:
				RepostBlog.this.finish();
				break;
			case R.id.send_btn:
				sendBlog();
				break;
			case R.id.emotion_button:{
				EmotionSelectDialog emotionDialog = new EmotionSelectDialog(RepostBlog.this, mEditContent);
				emotionDialog.showDialog();
			}break;
			case R.id.at_button:
				FeatureFunction.atFriendsToWeibo(RepostBlog.this, mEditContent);
				break;
			case R.id.sharp_button:
				WriteBlog.appendTopic(RepostBlog.this, mEditContent);
				break;
			}
		}
	};

	private void setListeners() {
		mBackBtn.setOnClickListener(mOnClickListener);
		mSendBtn.setOnClickListener(mOnClickListener);
		this.findViewById(R.id.sharp_button).setOnClickListener(mOnClickListener);
		this.findViewById(R.id.at_button).setOnClickListener(mOnClickListener);
		this.findViewById(R.id.emotion_button).setOnClickListener(mOnClickListener);
		mEditContent.addTextChangedListener(new TextWatcher() {

			// The counter uses the untrimmed length while sendBlog checks the trimmed text, so 141
			// characters ending in a space show red here yet pass the check.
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

	private void updateWordCount(int length) {
		if (mWordCountText != null) {
			mWordCountText.setText(new StringBuilder(String.valueOf(length))
					.append("/").append(WORD_LIMIT).toString());
			if (length > WORD_LIMIT)
				mWordCountText.setTextColor(Color.RED);
			else
				mWordCountText.setTextColor(Color.BLACK);
		}
	}

	private void findViews() {
		mBackBtn = (Button) findViewById(R.id.back_btn);
		mSendBtn = (Button) findViewById(R.id.send_btn);
		mEditContent = (EditText) findViewById(R.id.blog_content);
		mWordCountText = (TextView) findViewById(R.id.word_count);
		mCheckPushOneComment = (CheckBox) findViewById(R.id.pushblog);
	}

	private void sendBlog() {
		// The content is trimmed; empty text is not rejected and is sent as it is.
		if (mEditContent != null)
			mContent = mEditContent.getText().toString().trim();
		else
			mContent = getString(R.string.repost_blog_title);

		if (!WeiboConfig.getNetWorkState())
			Toast.makeText(this, getString(R.string.network_error),
					Toast.LENGTH_LONG).show();
		else if (mContent.length() > WORD_LIMIT) {
			Toast.makeText(this,
					getResources().getString(R.string.error_content_too_long),
					Toast.LENGTH_SHORT).show();
		} else {
			// Queued on mHandler before the thread starts, so the show message is handled before
			// any result message the thread sends.
			mHandler.sendEmptyMessage(11108);
			new Thread() {
				@Override
				public void run() {
					try {
						// mContent is a field read here on the worker thread; it was set just
						// before the thread started.
						WeiboConfig.GetWeiboInstance()
								.repost(mWeiboId.toString(), mContent);
					} catch (WeiboException e) {
						e.printStackTrace();
						// On a failed repost the failure toast is queued before the dismiss, and
						// the comment is not attempted.
						mHandler.sendEmptyMessage(11111);
						mHandler.sendEmptyMessage(11109);
						return;
					}

					// The comment is sent only after the repost succeeds; if the comment fails,
					// the repost stands but the failure toast is still shown.
					if (mCheckPushOneComment.isChecked()) {
						try {
							WeiboConfig
									.GetWeiboInstance()
									.updateComment(mContent,
											mWeiboId.toString(), null);
						} catch (WeiboException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(11111);
							mHandler.sendEmptyMessage(11109);
							return;
						}
					}
					// Dismiss is queued before success, so the dialog closes before the toast and
					// finish.
					mHandler.sendEmptyMessage(11109);
					mHandler.sendEmptyMessage(11110);			
				}
			}.start();
		}
	}

}
