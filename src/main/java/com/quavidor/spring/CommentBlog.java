/*
 * Activity screen for writing a comment on the post named by the "weiboId" extra, optionally aimed
 * at the comment given by "cid". It offers buttons to insert mentions, topics and emoticons, a
 * live character counter, and a checkbox to also repost. Sending runs on a background thread that
 * calls the shared weibo instance. Results come back as messages to mHandler on the UI thread,
 * which shows or dismisses the progress dialog, shows toasts, and closes the screen on success.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class CommentBlog extends Activity {
    protected static final String TAG = "CommentBlog";

    /**
     * Message codes private to mHandler; the background send thread posts them to move UI work
     * onto the main thread.
     */
    private static final int MSG_WEIBO_SEND_SUCCESS = 11110;
    private static final int MSG_WEIBO_SEND_FAILED = 11111;
    private static final int MSG_WEIBO_START_SEND_THREAD = 11108;
    private static final int MSG_WEIBO_STOP_SEND_THREAD = 11109;
    private ProgressDialog mSendProgressDialog;
    /**
     * Maximum trimmed length that sendBlog accepts; the counter shows it as the denominator.
     */
    public static final int WORD_LIMIT = 140;
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CID = "cid";
    private Button mBackBtn;
    private Button mSendBtn;
    /**
     * Read from the "weiboId" extra; Bundle.getLong yields 0 when that key is absent.
     */
    private Long mWeiboId;
    /**
     * Null when no "cid" extra is given, and passed to updateComment as it is.
     */
    private String mCId = null;
    private Button mAtUserBtn;
    private Button mTopicBtn;
    private Button mEmotionBtn;
    private EditText mEditContent;
    private customToast mProgressDialog;
    private TextView mWordCountText;
    /**
     * Static, so it holds the checkbox of the most recently created instance of this screen.
     */
    private static CheckBox mCheckPushOneBlog;
    /**
     * Created on the thread that builds the Activity, so handleMessage runs there while the send
     * thread only posts messages.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_WEIBO_START_SEND_THREAD:
                    // Built lazily and set back to null on stop, so each send shows a fresh
                    // dialog.
                    if( mSendProgressDialog == null ) {
                        mSendProgressDialog = new ProgressDialog(CommentBlog.this);
                        mSendProgressDialog.setMessage(getString(R.string.sending));
                    }
                    mSendProgressDialog.show();
                    break;
                case MSG_WEIBO_STOP_SEND_THREAD:
                    if (mSendProgressDialog != null) {
                        mSendProgressDialog.dismiss();
                        mSendProgressDialog = null;
                    }
                    break;
                case MSG_WEIBO_SEND_SUCCESS:
                    Toast.makeText(CommentBlog.this, getString(R.string.comment_blog_success), 
                            Toast.LENGTH_LONG).show();
                    // Only success closes the screen; on failure the typed text stays so the user
                    // can retry.
                    finish();
                    break;
                case MSG_WEIBO_SEND_FAILED:
                    Toast.makeText(CommentBlog.this, getString(R.string.comment_blog_failed), 
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_blog);
        // The launching intent must carry extras, because they are read here without a null check.
        Bundle myBundle = getIntent().getExtras();
        mWeiboId = myBundle.getLong("weiboId");
        mCId = myBundle.getString("cid");
        findViews();
        // Listeners are attached after this, so prefilled text does not go through the word-count
        // watcher until the user edits it.
        String content = myBundle.getString(EXTRA_CONTENT);
        if (content != null)
        mEditContent.setText(content);
        setListeners();
        initTheme();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses only the custom toast dialog; the send progress dialog is managed separately
        // through mHandler.
        if( mProgressDialog != null ){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * A single listener serves all five buttons and dispatches on the clicked view's id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                sendBlog();
                break;
            case R.id.comment_at_button:
                FeatureFunction.atFriendsToWeibo(CommentBlog.this, mEditContent);
                break;
            case R.id.comment_sharp_button:
                WriteBlog.appendTopic(CommentBlog.this, mEditContent);
                break;
            case R.id.emotion_button:
                new EmotionSelectDialog(CommentBlog.this, mEditContent).showDialog();
                break;
            }
        }

       
    };
    
    private void setListeners() {
        mBackBtn.setOnClickListener(mOnClickListener);
        mSendBtn.setOnClickListener(mOnClickListener);
        mAtUserBtn.setOnClickListener(mOnClickListener);
        mTopicBtn.setOnClickListener(mOnClickListener);
        mEmotionBtn.setOnClickListener(mOnClickListener);
        // keep the word counter in sync with the edit box
        mEditContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Counts raw length including whitespace, while sendBlog checks trimmed text, so
                // 140 characters plus a trailing space shows red but still sends.
                int length = s.length();
                updateWordCount(length);
            }

        });
    }
    
    private void initTheme(){
        ThemeHelper th = new ThemeHelper(this);
        th.setTitleTheme(R.id.title_layout);
        th.setEditTextTheme(R.id.blog_content);
        th.setAtBtnTheme(R.id.comment_at_button);
        th.setTopicBtnTheme(R.id.comment_sharp_button);
        th.setEmotionBtnTheme(R.id.emotion_button);
        th.setTitleBackBtnTheme(R.id.back_btn);
        th.setWidgetTheme(R.id.send_btn, "title_send");
    }
    
    private void updateWordCount(int length) {
        if (null != mWordCountText) {
            mWordCountText.setText(new StringBuilder().append(length)
                    .append("/").append(WORD_LIMIT).toString());

            // For example, 140 shows "140/140" in black, while 141 turns red.
            if (length > WORD_LIMIT) {
                mWordCountText.setTextColor(Color.RED);
            } else {
                mWordCountText.setTextColor(Color.BLACK);
            }
        } 
    }
    
    private void findViews() {
        mBackBtn = (Button) findViewById(R.id.back_btn);
        mSendBtn = (Button) findViewById(R.id.send_btn);
        mAtUserBtn = (Button) findViewById(R.id.comment_at_button);
        mTopicBtn = (Button) findViewById(R.id.comment_sharp_button);
        mEmotionBtn = (Button) findViewById(R.id.emotion_button);
        mEditContent = (EditText) findViewById(R.id.blog_content);
        mWordCountText = (TextView) findViewById(R.id.word_count);
        mCheckPushOneBlog = (CheckBox) findViewById(R.id.pushblog);
    }
    
    /**
     * Checks the network and then the length, returning with a toast before any dialog appears;
     * empty text is not rejected here.
     */
    private void sendBlog() {
        if (mEditContent != null) {
            String content = mEditContent.getText().toString().trim();
            if (!WeiboConfig.getNetWorkState()) {
                Toast
                        .makeText(CommentBlog.this, getString(R.string.network_error),
                                Toast.LENGTH_LONG).show();
                return;
            }
            if (content.length() > WORD_LIMIT) {
                Toast
                        .makeText(CommentBlog.this,
                                getResources().getString(
                                        R.string.error_content_too_long),
                                Toast.LENGTH_SHORT).show();
                return;
            }
            // Shows the dialog through the handler before the worker thread starts.
            mHandler.sendEmptyMessage(MSG_WEIBO_START_SEND_THREAD);
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The repost runs only if the comment call succeeds, so a failed repost
                        // shows the failure toast even though the comment was already posted.
                        WeiboConfig.GetWeiboInstance().updateComment(content, mWeiboId.toString(), mCId);
                        if( mCheckPushOneBlog.isChecked() ) {
                            WeiboConfig.GetWeiboInstance().repost(mWeiboId.toString(), content);
                        }
                    } catch (WeiboException e) {
                        e.printStackTrace();
                        // Failure is posted before stop so the dialog is dismissed; on success,
                        // stop comes first so the dialog is gone before finish.
                        mHandler.sendEmptyMessage(MSG_WEIBO_SEND_FAILED);
                        mHandler.sendEmptyMessage(MSG_WEIBO_STOP_SEND_THREAD);
                        return;
                    }
                    mHandler.sendEmptyMessage(MSG_WEIBO_STOP_SEND_THREAD);
                    mHandler.sendEmptyMessage(MSG_WEIBO_SEND_SUCCESS);
                }
            }.start();
        }
    }
}
