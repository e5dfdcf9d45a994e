/*
 * Screen for composing a private message, with a recipient field, a content field with a live
 * length counter, emoticon insertion and a follower picker. Picking a follower stores the name and
 * posts MSG_CHECK_USER to mHandler. That starts a background friendship check; a negative result
 * comes back to mHandler as MSG_SHOW_TOAST, shown on the main thread. Sending checks network
 * state, recipient and a 300-character limit before calling PrivateMessage.sendPrivateMessage. The
 * screen closes only when that call returns 0.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.customToast;

import weibo4j.WeiboException;

public class WriteNewPrivateMsgActivity extends Activity implements
        View.OnClickListener {
    private static final String TAG = "WriteNewPrivateMsgActivity";

    private Button mBackBtn;
    private Button mSendBtn;
    private Button mSelectFansBtn;
    private EditText mRecipient;
    private EditText mContent;
    /**
     * Recipient name last supplied by the start intent or the picker. The MSG_CHECK_USER handler
     * reads it from here rather than from the message.
     */
    private String mRecipientScreenName;

    private customToast mProgressDialog;

    /**
     * Message codes for mHandler: the first starts a recipient check, the second shows a not-a-fan
     * toast with the name carried in msg.obj.
     */
    private static final int MSG_CHECK_USER = 101;
    private static final int MSG_SHOW_TOAST = 102;

    /**
     * Created with the activity on the main thread, so its messages run there; this lets the
     * worker thread in checkSelectFriends cause a toast.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_CHECK_USER:
                    checkSelectFriends(mRecipientScreenName);
                    break;
                case MSG_SHOW_TOAST:
                    // Example: obj "abc" shows "abc" directly followed by the error_not_fans
                    // string, with no separator added.
                    String invalidUser = (String) msg.obj;
                    Toast.makeText(
                            WriteNewPrivateMsgActivity.this,
                            invalidUser
                                    + getString(R.string.error_not_fans),
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.write_new_private_message);
        findViews();

        // An optional UserName extra prefills the recipient; no friendship check runs for a name
        // given this way.
        Intent startIntent = getIntent();
        if (startIntent.hasExtra("UserName")) {
            mRecipientScreenName = getIntent().getStringExtra("UserName");
            if (mRecipientScreenName != null) {
                mRecipient.setText(mRecipientScreenName);
            }
        }
        // Theming runs after setContentView and findViews because ThemeHelper looks views up by id
        // in the inflated layout and also sets the window background.
        initTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses any progress toast on pause and clears the reference so it is not dismissed
        // twice.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void initTheme() {
        ThemeHelper th = new ThemeHelper(this);
        th.setTitleTheme(R.id.title_layout);
        th.setEditTextTheme(R.id.edit_msg_content);
        th.setEmotionBtnTheme(R.id.emotion_button);

        th.setTitleBackBtnTheme(R.id.back_btn);
        th.setTitleSendBtnTheme(R.id.send_btn);
        th.setWidgetTheme(R.id.btn_select_fans, ThemeHelper.RES_NAME_FANS);

        th.setWidgetTheme(R.id.edit_recipient, ThemeHelper.RES_NAME_RECIPIENT);
    }

    private void findViews() {
        mBackBtn = (Button) findViewById(R.id.back_btn);
        mSendBtn = (Button) findViewById(R.id.send_btn);
        mSelectFansBtn = (Button) findViewById(R.id.btn_select_fans);
        mRecipient = (EditText) findViewById(R.id.edit_recipient);
        mContent = (EditText) findViewById(R.id.edit_msg_content);

        findViewById(R.id.emotion_button).setOnClickListener(this);

        mBackBtn.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mSelectFansBtn.setOnClickListener(this);

        // onTextChanged receives the whole current text, so s.length() is the total length after
        // each edit, not the number of characters just inserted.
        mContent.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                int wordCount = s.length();
                updateWordCount(wordCount);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Looks up the name's uid in WeiboConfig's data on a new thread; a uid of -1 ends the check
     * with no message. Otherwise existsFriendship with that uid and the current user's id decides.
     * A false result sends MSG_SHOW_TOAST, and a WeiboException is only printed.
     */
    protected void checkSelectFriends(final String name) {
        Thread t = new Thread() {
            public void run() {

                long uid = WeiboConfig.getWeiboData()
                        .getFriendIdByName(name);
                if (uid != -1) {
                    try {
                        if (WeiboConfig
                                .GetWeiboInstance()
                                .existsFriendship(uid + "",
                                        ""
                                                + WeiboConfig
                                                        .GetWeiboInstance().mUserSpID)) {
                            Log.d(TAG, name + "is user's fans");
                        } else {
                            Log.d(TAG, name + "is not user's fans");
                            Message msg = new Message();
                            msg.obj = name;
                            msg.what = MSG_SHOW_TOAST;
                            mHandler.sendMessage(msg);
                        }
                    } catch (WeiboException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Compares length against a fixed limit of 300: 301 characters shows "301/300" in red, and 300
     * shows "300/300" in black. This count includes surrounding spaces that sendMsg later trims.
     */
    protected void updateWordCount(int wordCount) {
        TextView textCount = (TextView) findViewById(R.id.text_word_count);
        if (textCount != null) {
            textCount.setText(wordCount + "/" + 300);
            if (wordCount > 300) {
                textCount.setTextColor(Color.RED);
            } else {
                textCount.setTextColor(Color.BLACK);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                // Posting defers sendMsg to a later turn of the main message queue instead of
                // running it inside the click callback.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        sendMsg();
                    }
                });
                break;
            case R.id.emotion_button:
                new EmotionSelectDialog(this, mContent).showDialog();
                break;
            case R.id.btn_select_fans:
                selectFriend();

            default:
                break;
        }
    }

    private void selectFriend() {
        SelectUserDialog.createSelectFriendsDialog(this, false, new FilterDialog.OnItemSelectListener() {

            @Override
            public void onItemSelect(FilterDialog dialog, AlertDialog alertDialog, int which) {

                // The picker hands back an index into the dialog's data list; a null or empty list
                // ignores the selection. The field is set before the message is sent so the
                // handler reads the new name.
                if (dialog.getData() != null && dialog.getData().size() != 0) {
                    String selectName = dialog.getData().get(which);
                    mRecipient.setText(selectName);
                    mRecipientScreenName = selectName;
                    mHandler.sendEmptyMessage(MSG_CHECK_USER);
                }

            }
        });
    }

    /**
     * Checks run in order: network state, empty recipient, empty content, then content over 300
     * characters; each failure shows its toast and keeps the screen open. Text is trimmed first,
     * so 302 characters with two trailing spaces pass as 300. Only an error code of 0 clears the
     * content and finishes; any other code leaves the screen as it is.
     */
    private void sendMsg() {
        if (WeiboConfig.getNetWorkState() == false) {
            Toast.makeText(this, getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            String name = mRecipient.getText().toString().trim();
            String text = mContent.getText().toString().trim();
            if (name == null || name.length() == 0) {
                Toast.makeText(this,
                        getResources().getString(R.string.error_recipient_null),
                        Toast.LENGTH_SHORT).show();
            } else {
                if (text.length() == 0) {
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.error_content_null),
                            Toast.LENGTH_SHORT).show();
                } else if (text.length() > 300) {
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.error_content_too_long),
                            Toast.LENGTH_SHORT).show();
                } else {
                    int errorCode = PrivateMessage.sendPrivateMessage(this, name, text);
                    if (errorCode == 0) {
                        Toast.makeText(this, getString(R.string.msg_send_dm_success),
                                Toast.LENGTH_SHORT).show();
                        mContent.setText("");
                        finish();
                    }
                }
            }
        }
    }
}
