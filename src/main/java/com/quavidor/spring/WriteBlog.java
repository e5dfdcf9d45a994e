/*
 * Lets the user compose a short post of up to 140 characters, optionally with an attached image
 * and a location link, and sends it through the weibo4j client on a background thread. At startup
 * the editor is filled either from a system share intent (text plus stream) or from this class's
 * own extras. Image choices from the camera, gallery, crop and rotate screens return through
 * onActivityResult, which keeps mImageFilePath, mImageUri and the thumbnail mBitmap in step by way
 * of replaceImageBitmap and deleteImage. sendBlog checks the network and the login, validates the
 * trimmed text and may re-encode the image. A worker thread then uploads and passes a status code
 * to showResult, which turns it into a message, while a Handler shows and hides the progress
 * toast.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.debug.DBLog;
import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.customToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import weibo4j.WeiboException;

public class WriteBlog extends Activity {
    /**
     * Compared against String.length() in both updateWordCount and sendBlog, so every UTF-16 char
     * counts as one; a 141-char draft turns the counter red and is refused on send.
     */
    public final static int WORD_LIMIT = 140;
    
    /**
     * Byte multiples for the size thresholds: 5 * Mb is 5,242,880 bytes (the upload cap in
     * sendBlog) and 300 * Kb is 307,200 bytes (the top decode tier in smartDecodeImageThumbnail).
     */
    private final static long Mb = 1024 * 1024;
    private final static long Kb = 1024;

    /**
     * Status codes returned by the send helpers and turned into toast text by showResult;
     * STATE_IMAGE_NULL is 1004 and STATE_UNKNOWN is 1003, so the values are not in declaration
     * order.
     */
    private static final int STATE_IMAGE_TOO_LARGE = 1000;
    private static final int STATE_SUCCESS = 1001;
    private static final int STATE_CONTENT_NULL = 1002;
    private static final int STATE_IMAGE_NULL = 1004;
    private static final int STATE_UNKNOWN = 1003;

    /**
     * Same number as the exception code that the send helpers match, so a caught exception with
     * that code becomes this state directly.
     */
    private static final int STATE_REPEAT = 40025;

    /**
     * Codes that onActivityResult switches on; REQUEST_CROP_IMAGE shares 100 with
     * MSG_SHOW_PROGRESSDIALOG, but one is used for activity results and the other for Handler
     * messages, so they never meet.
     */
    public static final int REQUEST_CROP_IMAGE = 100;
    private static final int REQUEST_GET_URI = 101;
    public static final int REQUEST_GET_IMAGE_BY_CAMERA = 102;
    public static final int REQUEST_ROTATE_IMAGE = 103;
    public static final int REQUEST_GET_IMAGE_BY_GALLERY = 105;
    
    /**
     * A RESULT_OK for this code makes onActivityResult call sendBlog again, resuming the send that
     * verifyWeiboInstance stopped for the login.
     */
    protected static final int REQUEST_LOGIN = 106;

    /**
     * Posted by the send worker thread so that the progress toast is only touched on the thread
     * that owns mHandler.
     */
    private static final int MSG_SHOW_PROGRESSDIALOG = 100;
    private static final int MSG_HIDE_PROGRESSDIALOG = 101;

    protected static final String TAG = "WriteBlog";
    private ImageButton mEditImageBtn;
    private Button mAddImageBtn;
    private Button mAddLocationBtn;
    private Button mSendBtn;
    private TextView mWordCountText;
    private TextView mTitle;
    private EditText mEditContent;
    private Button mBackBtn;
    /**
     * Thumbnail shown in mEditImageBtn; this activity owns it and recycles it when it is replaced,
     * deleted or the activity is destroyed.
     */
    private Bitmap mBitmap;
    private Uri mImageUri;
    /**
     * The file that is actually uploaded; when null, sendBlog posts text only.
     */
    private String mImageFilePath;
    private Button mAtBtn;
    private Button mSharpBtn;
    private Button mEmotionBtn;
    
    /**
     * Created on demand when the show message arrives, and set back to null whenever it is
     * dismissed, so a later show builds a fresh one.
     */
    private customToast mProgressDialog;

    /**
     * Set on the UI thread before the worker starts and cleared by the worker after showResult, so
     * a second tap on send only gets a toast.
     */
    private boolean mIsSending = false;
    /**
     * Written by the static send helpers with the service message of an unmatched failure, then
     * read by showResult, which appends it for STATE_UNKNOWN.
     */
    private static String mErrorString = null;
    public final static String EXTRA_TITLE = "weibo_title";
    public final static String EXTRA_CONTENT = "weibo_content";
    public final static String EXTRA_BITMAP = "weibo_bitmap";
    public static final String TEMP_FILE_NAME = "weibo.jpg";

    /**
     * Built when the activity is constructed on the main thread, so the no-argument Handler is
     * bound to that looper and messages from the worker are handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_PROGRESSDIALOG:
                // Reuses a toast that is already open instead of stacking a second one.
                if (mProgressDialog == null) {
                    mProgressDialog = new customToast(WriteBlog.this);
                }
                mProgressDialog.setMessage(getString(R.string.msg_blod_is_sending));
                mProgressDialog.show();
                break;
            case MSG_HIDE_PROGRESSDIALOG:
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * One listener for every button in the screen; the view id chooses the action.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.back_btn:
                // Same draft test as dispatchKeyEvent: any text or an attached image asks before
                // discarding, and an empty draft closes at once.
                if (mEditContent.getText().toString().length() > 0 || mImageFilePath != null) {
                    createExitDialog();
                } else {
                    finish();
                }
                break;
            case R.id.send_btn:
                sendBlog();
                break;
            case R.id.emotion_button:
                listEmotions();
                break;
            case R.id.at_button:
                FeatureFunction.atFriendsToWeibo(WriteBlog.this,mEditContent);
                break;
            case R.id.sharp_button:
                appendTopic(WriteBlog.this, mEditContent);
                break;
            case R.id.add_location_btn:
                getLocation();
                break;
            case R.id.add_image_btn:
                pickImage();
                break;
            case R.id.img_thumbnail:
                // Crop and rotate work on the stored uri and path, so the menu is offered only
                // when both the path and the thumbnail exist.
                if (mImageFilePath!=null&&mBitmap != null){
                    editImage();
                }
                break;
            }
        }
    };

    protected void listEmotions() {
        EmotionSelectDialog dialog = new EmotionSelectDialog(WriteBlog.this, mEditContent);
        dialog.showDialog();
    }

    /**
     * Inserts a topic placeholder wrapped in '#' at the cursor and selects the inner text, so
     * typing replaces it; for example, with the cursor at 5 and a 5-char label, a 7-char string
     * goes in, endP is 12 and the selection is 6 to 11.
     */
    public static void appendTopic(Context context, EditText editText) {
        int pos = editText.getSelectionStart();
        String str = "#" + context.getString(R.string.input_topic) + "#";
        editText.getText().insert(pos, str);
        int endP = pos + str.length();

        // select the placeholder text between the two '#'
        if (endP > pos) {
            editText.setSelection(pos + 1, endP - 1);
        }
    }

    /**
     * The camera writes the full picture to spring/weibo.jpg under external storage, and the
     * REQUEST_GET_IMAGE_BY_CAMERA branch reads that same path when the result carries no data.
     */
    private void getImageFromCamera() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File file = new File(Environment.getExternalStorageDirectory() + "/spring/", TEMP_FILE_NAME);
        final Uri uri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQUEST_GET_IMAGE_BY_CAMERA);
    }

    private void pickImage() {
        // The order of the array resource must match the switch below: entry 0 opens the camera
        // and entry 1 opens the gallery.
        final CharSequence[] items = getResources().getStringArray(R.array.pick_image_selector);
        final AlertDialog.Builder builder = new AlertDialog.Builder(WriteBlog.this);
        builder.setTitle(R.string.pick_image_dialog_title);
        builder.setSingleChoiceItems(items, 0, null);
        ListAdapter adapter = new ArrayAdapter<CharSequence>(WriteBlog.this,
                R.layout.select_dialog_singlechoice, R.id.text1, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Log.d(TAG, "Click edit image list : item = " + item);
                // Creates the spring folder before either choice, since the camera output file is
                // placed inside it.
                FeatureFunction.createWholePermissionFolder(Environment.getExternalStorageDirectory() + "/spring/");
                switch (item) {
                case 0:
                    getImageFromCamera();
                    break;
                case 1:
                    getImageFromGallery();
                    break;
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Offers the actions for an attached image; entries 0, 1 and 2 of the array resource must stay
     * crop, rotate and remove, matching the switch below.
     */
    private void editImage() {
        final CharSequence[] items = getResources().getStringArray(R.array.edit_image_selector);

        final AlertDialog.Builder builder = new AlertDialog.Builder(WriteBlog.this);
        builder.setTitle(R.string.edit_dialog_title);
        builder.setSingleChoiceItems(items, 0, null);
        ListAdapter adapter = new ArrayAdapter<CharSequence>(WriteBlog.this,
                R.layout.select_dialog_singlechoice, R.id.text1, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Log.d(TAG, "Click edit image list : item = " + item);
                switch (item) {
                case 0:
                    cropImage();
                    break;
                case 1:
                    rotateImage();
                    break;
                case 2:
                    deleteImage(false);// with out error show
                    break;
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Clears the attachment as a whole: thumbnail, path and uri are all reset, so the next send
     * posts text only; the flag only decides whether the memory error toast is shown.
     */
    private void deleteImage(boolean showOutOfMemError) {
        if (showOutOfMemError) {
            Toast.makeText(WriteBlog.this, getString(R.string.exception_out_of_memory),
                    Toast.LENGTH_SHORT).show();
        }

        mEditImageBtn.setImageBitmap(null);
        mEditImageBtn.setVisibility(View.INVISIBLE);
        mImageFilePath = null;
        mImageUri = null;
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        checkFileLength();
    }

    /**
     * Hands the current path to RotateImageActivity, which sends back the resulting path in the
     * "image_path" extra, read in the REQUEST_ROTATE_IMAGE branch.
     */
    private void rotateImage() {
        if (mImageFilePath != null) {
            Intent intent = new Intent(this, RotateImageActivity.class);
            intent.putExtra("image_path", mImageFilePath);
            startActivityForResult(intent, REQUEST_ROTATE_IMAGE);
        }
    }

    /**
     * The chosen picture comes back as a Uri in data.getData(), which checkOnActivityResult
     * resolves to a file path through getAbsPath.
     */
    private void getImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GET_URI);
    }

    /**
     * Crops the picture behind mImageUri and writes the result to the temp file name under
     * /sdcard/spring.
     */
    private void cropImage() {
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(mImageUri, "image/*");
        final File file = new File("/sdcard/spring/", TEMP_FILE_NAME);
        final Uri uri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    private LocationManager mLocationManager;

    /**
     * Chooses the best enabled provider for fine accuracy at low power and uses its last known fix
     * if there is one; otherwise it registers mLocationListener (500 ms, 10 m) and waits for the
     * first update.
     */
    protected void getLocation() {
        // 取得locationManager引用  
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Passing true limits the choice to enabled providers, so null here means the user has to
        // turn location on, which the settings dialog offers.
        String mProviderName = mLocationManager.getBestProvider(criteria, true);

        if (mProviderName == null) {
            Log.d(TAG, "Can not get location provider!");
            showOpenSettingAlertDialog();
        } else {
            Log.d(TAG, "Get location provider: " + mProviderName);
            Location location = mLocationManager.getLastKnownLocation(mProviderName);
            if (location != null) {
                updateWithNewLocation(location);
            } else {
                // 没有已知位置时，注册监听等待位置更新
                mLocationManager.requestLocationUpdates(mProviderName, 500, 10,
                        mLocationListener);
            }
        }
    }

    /**
     * Delivers fixes to updateWithNewLocation; a disabled provider passes null so that the user
     * sees the failure toast.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        /** 
         * 当位置发生改变的时候被调用 
         */
        public void onLocationChanged(Location location) {
            updateWithNewLocation(location);
        }

        public void onProviderDisabled(String provider) {
            updateWithNewLocation(null);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Appends the localized label, a newline and a map query link built from the coordinates; a
     * fix at 39.9, 116.4 ends the link with q=39.9,116.4 followed by a space, then updates stop so
     * only one location is appended.
     */
    private void updateWithNewLocation(Location location) {
        if (location != null) {
            double lat = location.getLatitude();// 纬度  
            double lng = location.getLongitude();// 经度  
            String url = "http://maps.google.com/maps?q=" + lat + "," + lng + " ";
            mEditContent
                    .append(getResources().getString(R.string.my_location) + "\n" + url);
            mLocationManager.removeUpdates(mLocationListener);
        } else {
            Toast.makeText(this, getString(R.string.error_cannot_get_location), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * OK opens the location source settings with request code 0, which onActivityResult does not
     * handle; the user taps the location button again after enabling a provider.
     */
    private void showOpenSettingAlertDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setIcon(R.drawable.alert_dialog_icon);
        builder1.setTitle(getResources().getString(R.string.alert_open_setting_title));
        builder1.setMessage(getResources().getString(R.string.alert_open_setting_content));
        builder1.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                            startActivityForResult(intent, 0);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.error_goto_setting_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        builder1.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder1.show();
    }
    /**
     * Re-encodes the attachment before upload according to the upload quality setting: 0 keeps the
     * original file, 1 passes 2 and 2 passes 4 to the decoder, and any other value leaves n at 1
     * but still re-encodes.
     */
    protected void changeBitmapQuality() {
        if (mImageFilePath == null){
            Log.d(TAG, "changeBitmapQuility(): mImageFilePath is null");
            return ;
        }
        int quality = WeiboConfig.getSettingValue().mUploadPicQuality;
        int n = 1;
        switch (quality) {
        case 0:
            return ;
        case 1:
            n = 2;
            break;
        case 2:
            n = 4;
            break;
        }
    Bitmap bm = FeatureFunction.tryToDecodeImageFile(mImageFilePath, n, false);
    if (bm != null) {
        // Points both path and uri at the re-encoded temp file, so the worker started next in
        // sendBlog uploads that file and not the original.
        mImageFilePath = FeatureFunction.saveTempBitmap(bm, TEMP_FILE_NAME);
        mImageUri = Uri.fromFile(new File(mImageFilePath));        
        // Only the saved file is needed; the displayed thumbnail in mBitmap is a separate bitmap
        // and stays.
        bm.recycle();
    } else {
        Log.w(TAG, "changeBitmapQuility() failed! decode file failed!");
    }
    checkFileLength();
    }
    
    /**
     * Each image branch updates the path, the uri and the thumbnail together; super is called only
     * after the request has been handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "+ onActivityResult(), requestCode = " + requestCode + "; resultCode = "
                + resultCode);

        switch (requestCode) {
        case REQUEST_CROP_IMAGE:
            // Crop needs data to be present, while the gallery branch leaves a null data to
            // checkOnActivityResult, which only logs it.
            if (resultCode == RESULT_OK && data != null) {
                checkOnActivityResult(data, requestCode);
                checkFileLength();
            }
            break;
        case REQUEST_GET_URI:
            if (resultCode == RESULT_OK) {
                checkOnActivityResult(data, requestCode);
                checkFileLength();
            }
            break;
        case REQUEST_GET_IMAGE_BY_CAMERA:
            if (resultCode == RESULT_OK) {
                // When the camera was given EXTRA_OUTPUT it may return no data, so the else branch
                // reads back the file that was named in the intent.
                mEditImageBtn.setVisibility(View.VISIBLE);
                if (data != null) {
                    checkOnActivityResult(data, requestCode);
                    checkFileLength();
                } else {
                    final File file = new File(Environment.getExternalStorageDirectory() + "/spring/", TEMP_FILE_NAME);
                    Bitmap bm = smartDecodeImageThumbnail(file.getPath(), true);
                    mImageFilePath = file.getPath();
                    mImageUri = Uri.fromFile(file);
                    replaceImageBitmap(bm);
                    checkFileLength();
                }
            }
            break;
        case REQUEST_ROTATE_IMAGE:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The rotate screen returns the new file path; a missing path drops the
                    // attachment and shows the error toast.
                    mImageFilePath = data.getStringExtra("image_path");
                    if (mImageFilePath != null) {
                        Bitmap bm = smartDecodeImageThumbnail(mImageFilePath, true);
                        mImageUri = Uri.fromFile(new File(mImageFilePath));
                        replaceImageBitmap(bm);
                    } else {
                        deleteImage(true);
                        Log.w(TAG, "Got image file failed!");
                    }
                    checkFileLength();
                }
            }
            break;
        case REQUEST_LOGIN:
            if (resultCode == RESULT_OK) {
                    // The login screen was opened by verifyWeiboInstance, so on success the
                    // interrupted send starts again from the top.
                    sendBlog();
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "- onActivityResult()");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views are looked up before listeners and launch data, both of which
        // use the view fields, and the theme is applied last.
        Log.d(TAG, "+ onCreate()");
        super.onCreate(savedInstanceState);

        Log.d(TAG, "+ setContentView()");
        setContentView(R.layout.write_blog_main);

        Log.d(TAG, "+ findViews()");
        findViews();

        Log.d(TAG, "+ setListeners()");
        setListeners();
        
        Log.d(TAG, "+ checkLaunchIntent()");
        checkLaunchIntent();

        Log.d(TAG, "+ initTheme()");
        initTheme();
    }
    
    private void initTheme() {
        ThemeHelper th = new ThemeHelper(this);
        th.setTitleTheme(R.id.title_layout);
        th.setEditTextTheme(R.id.blog_content);
        th.setAtBtnTheme(R.id.at_button);
        th.setTopicBtnTheme(R.id.sharp_button);
        th.setEmotionBtnTheme(R.id.emotion_button);

        th.setTitleBackBtnTheme(R.id.back_btn);
        th.setTitleSendBtnTheme(R.id.send_btn);
        th.setWidgetTheme(R.id.add_location_btn, "btn_insert_location");
        th.setWidgetTheme(R.id.add_image_btn, "btn_insert_picture");
    }

    /**
     * A system share takes priority; this class's own extras are read only when the launch intent
     * was not ACTION_SEND.
     */
    private void checkLaunchIntent() {
        if (!checkSendAction()) {
            checkLocalExtra();
        }
    }

    /**
     * Copies any shared text and attaches a shared stream; a stream that resolves inside this
     * app's data directory is ignored, and one that resolves to no path decodes to null, which
     * replaceImageBitmap turns into a cleared attachment.
     */
    private boolean checkSendAction() {
        Intent i = getIntent();
        String action = i.getAction();
        boolean isSendAction = false;
        if (action != null && action.equalsIgnoreCase(Intent.ACTION_SEND)) {
            Log.d(TAG, "Got send action!");
            isSendAction = true;

            final String text = i.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                mEditContent.setText(text);
            }
            Uri localUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (localUri != null) {
                String path = getAbsPath(localUri);
                if (path != null && isInAppDataDir(path)) {
                    Log.w(TAG, "Ignored shared stream located in application data directory");
                } else {
                    mImageUri = localUri;
                    mImageFilePath = path;
                    Bitmap bm = smartDecodeImageThumbnail(mImageFilePath, true);
                    replaceImageBitmap(bm);
                }
            }
        }
        return isSendAction;
    }

    /**
     * Canonical paths remove ".." and symlinks before comparing, and the base plus a separator
     * stops a sibling such as /data/data/app2/f from matching the base /data/data/app; if a path
     * cannot be resolved, it is treated as inside.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Reads EXTRA_CONTENT, EXTRA_TITLE and EXTRA_BITMAP; the content is set even when it is null,
     * and a passed bitmap is saved to the temp file so that an upload has a file path, which
     * requires the SD card.
     */
    private void checkLocalExtra() {
        Intent i = getIntent();
        String content = null;
        String title = null;
        if (i.hasExtra(EXTRA_CONTENT)) {
            content = i.getStringExtra(EXTRA_CONTENT);
        }
        if (i.hasExtra(EXTRA_TITLE)) {
            title = i.getStringExtra(EXTRA_TITLE);
        }
        if (i.hasExtra(EXTRA_BITMAP)) {
            mBitmap = (Bitmap) i.getParcelableExtra(EXTRA_BITMAP);
        }
        mEditContent.setText(content);
        if (title != null) {
            mTitle.setText(title);
        }
        if (mBitmap != null) {
            if (FeatureFunction.checkSDCard()) {
                mImageFilePath = FeatureFunction.saveTempBitmap(mBitmap, TEMP_FILE_NAME);
                if (mImageFilePath != null) {
                    File file = new File(mImageFilePath);
                    mImageUri = Uri.fromFile(file);
                    mEditImageBtn.setImageBitmap(mBitmap);
                    checkFileLength();
                }
            } else {
                Toast.makeText(WriteBlog.this, getString(R.string.msg_need_sd_card),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Dismisses the progress toast so that it does not outlive the visible activity; the worker's
     * later hide message then finds null and does nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Frees the thumbnail and removes a location listener that may still be waiting for a first
     * fix.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        if (mLocationManager != null) { // 仍在等待位置时停止监听
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /**
     * Only a back-key down with a non-empty draft is taken over to show the exit dialog; every
     * other event goes to the default handling, which closes the screen on back.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mEditContent.getText().toString().length() > 0 || mImageFilePath != null) {
                    createExitDialog();
                    handled = true;
                }
            }
        }
        if (!handled) {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Cancel just closes the dialog and keeps the draft; OK finishes the activity and drops the
     * draft.
     */
    private void createExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.alert_dialog_icon)
                .setTitle(getResources().getString(R.string.alert_giveup_blog))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // dismiss by default
                    }
                })
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
        builder.show();
    }

    private void setListeners() {
        mBackBtn.setOnClickListener(mOnClickListener);
        mSendBtn.setOnClickListener(mOnClickListener);
        mAddLocationBtn.setOnClickListener(mOnClickListener);
        mAddImageBtn.setOnClickListener(mOnClickListener);
        mEditImageBtn.setOnClickListener(mOnClickListener);
        mAtBtn.setOnClickListener(mOnClickListener);
        mSharpBtn.setOnClickListener(mOnClickListener);
        mEmotionBtn.setOnClickListener(mOnClickListener);
        mEditContent.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                mEditContent.invalidate();
                mEditContent.requestLayout();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the full current length, not the changed count, so pasting and deleting
                // both give the correct total.
                int num = s.length();
                updateWordCount(num);
            }
        });
    }

    private void checkFileLength() {
    }

    /**
     * Encodes as JPEG at quality 100 into memory, so the whole encoded image is held in the
     * returned array.
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Shows the counter as "num/140": 140 is drawn in black and 141 in red, matching the point at
     * which sendBlog refuses the text.
     */
    private void updateWordCount(int num) {
        if (mWordCountText != null) {
            mWordCountText.setText(num + "/" + WORD_LIMIT);
            if (num > WORD_LIMIT) {
                mWordCountText.setTextColor(Color.RED);
            } else {
                mWordCountText.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * The ids come from write_blog_main, so this must run after setContentView, or every lookup
     * returns null.
     */
    private void findViews() {
        mBackBtn = (Button) findViewById(R.id.back_btn);
        mSendBtn = (Button) findViewById(R.id.send_btn);
        mAddLocationBtn = (Button) findViewById(R.id.add_location_btn);
        mAddImageBtn = (Button) findViewById(R.id.add_image_btn);
        mEditImageBtn = (ImageButton) findViewById(R.id.img_thumbnail);
        mEditContent = (EditText) findViewById(R.id.blog_content);
        mWordCountText = (TextView) findViewById(R.id.word_count);
        mTitle = (TextView) findViewById(R.id.write_blog_title);
        mAtBtn = (Button) findViewById(R.id.at_button);
        mSharpBtn = (Button) findViewById(R.id.sharp_button);
        mEmotionBtn = (Button) findViewById(R.id.emotion_button);
    }

    /**
     * Checks run in order: network state, then login (which may open Login and return), then the
     * in-progress flag, then the trimmed text; only after all of them does the image get
     * re-encoded and the worker start.
     */
    private void sendBlog() {
    	FeatureFunction.verifyNetworkNew(this);
		
    	if (!WeiboConfig.getNetWorkState()){  	  		
	    	Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
	    	return ;
    	} else if (!verifyWeiboInstance()){
    		Log.d(TAG, "Send blog, have not login!");
    		return ;
    	}
    	
        if (mIsSending) {
            Toast.makeText(this, getResources().getString(R.string.msg_blod_is_sending),
                    Toast.LENGTH_SHORT).show();
        } else {
            String content = null;
            if (mEditContent != null) {
                content = mEditContent.getText().toString().trim();
            }
            // The text is trimmed here but the counter is not: 139 chars plus 3 trailing spaces
            // shows 142 in red, yet the send is accepted, and a draft of only spaces counts as
            // empty.
            if (content == null || content.length() == 0) {
                Toast.makeText(this, getResources().getString(R.string.error_content_null),
                        Toast.LENGTH_SHORT).show();
            } else if (content.length() > (WORD_LIMIT)){
                Toast.makeText(this, getResources().getString(R.string.error_content_too_long),
                        Toast.LENGTH_SHORT).show();
            } else {
                final String text = content;
                // Runs on the UI thread before the worker starts, and may replace mImageFilePath,
                // which the worker reads next.
                changeBitmapQuality();
                mIsSending = true;
                // The worker shows progress through the handler, uploads text only or text with
                // the image, passes the status to showResult, clears the flag and hides the
                // progress.
                new Thread() {
                    public void run() {
                    	mHandler.sendEmptyMessage(MSG_SHOW_PROGRESSDIALOG);
                    	int status ;
                        if (mImageFilePath == null) {
                            status = sendNewBlogWithText(WriteBlog.this, text);
                        } else {
                            File file = new File(mImageFilePath);
                            if (file == null ){
                                status = STATE_IMAGE_NULL;
                            } else if (file != null && file.length() >= 5 * Mb) {
                            	status = STATE_IMAGE_TOO_LARGE;
                            } else
                            	status = sendNewBlogWithImage(WriteBlog.this, text, file);
                        }
                        showResult(status);
                        mIsSending = false;
                        mHandler.sendEmptyMessage(MSG_HIDE_PROGRESSDIALOG);    
                    }
                }.start();
            }
        }
    }
    
    /**
     * If the client is not authenticated it is reset; with no stored accounts the Login screen is
     * opened for REQUEST_LOGIN and false is returned, otherwise the active account's id and token
     * are put into the client and true is returned without contacting the service.
     */
    private boolean verifyWeiboInstance(){
    	if ( !WeiboConfig.GetWeiboInstance().isAuthentication()){
    		FeatureFunction.verifyNetworkNew(this);
    		WeiboConfig.ResetInstance();
    		AccoutPersist.Accout user = new AccoutPersist().new Accout();
    		if (WeiboConfig.getAccoutPersist().getAllUser(this).size()==0){
    			DBLog.i(TAG, "There is no practicable user!");
    			Toast.makeText(this, getString(R.string.move_to_login), Toast.LENGTH_SHORT).show();
    			Intent in = new Intent(this,Login.class);
    			startActivityForResult(in, REQUEST_LOGIN);
    			return false;
    		}else{
    			    WeiboConfig.getAccoutPersist().getActiveAccout(this, user);    	       	    		
    				WeiboConfig.GetWeiboInstance().mUserSpID = user.id;
					WeiboConfig.GetWeiboInstance().setToken(user.accessKey, user.accessSecret);
    		}
	    }
    	return true;
	}

    /**
     * Called on the worker thread: the message string is looked up there, while the toast,
     * clearing the draft and finishing are posted to the UI thread through mHandler.
     */
    private void showResult(int state) {
    	int mState = R.string.exception;
        switch (state) {
        case STATE_IMAGE_TOO_LARGE:
            mState = R.string.error_image_oversize;
            break;
        case STATE_SUCCESS:
            mState = R.string.content_send_successfully;
            break;
        case STATE_CONTENT_NULL:
            mState = R.string.error_content_null;
            break;
        case STATE_REPEAT:
            mState = R.string.error_content_repeat;
            break;
        case STATE_IMAGE_NULL:
        	mState = R.string.error_image_null;
        	break;
        // Keeps the generic exception text; the posted runnable appends mErrorString to it when
        // one was recorded.
        case STATE_UNKNOWN:
            break;
        default:
            mState = R.string.exception;
        }

        final String msg = getResources().getString(mState);
        mHandler.post(new Runnable() {
            public void run() {
                if (STATE_UNKNOWN == state && mErrorString != null) {
                    Toast.makeText(WriteBlog.this, msg + " " + mErrorString, Toast.LENGTH_SHORT)
                            .show();
                } else {
                	Toast.makeText(WriteBlog.this, msg, Toast.LENGTH_SHORT).show();
                }
                
                // After a successful send, the draft and attachment are cleared first, so no exit
                // confirmation appears while the activity finishes.
                if (STATE_SUCCESS == state) {
                	mEditContent.setText("");
                    deleteImage(false);
                    WriteBlog.this.finish();
                }
            }
        });
    }

    /**
     * Posts the raw text through updateStatus; a caught exception with code 40025 gives
     * STATE_REPEAT, any other code gives STATE_UNKNOWN and records its message, and null text
     * gives STATE_CONTENT_NULL without a call.
     */
    public static int sendNewBlogWithText(Context context, String text) {
        int returnState = STATE_UNKNOWN;
        if (text != null) {
            try {
                WeiboConfig.GetWeiboInstance().updateStatus(text);
                returnState = STATE_SUCCESS;
            } catch (WeiboException e) {
                e.printStackTrace();
                int exceptionCode = FeatureFunction.getWeiboExceptionCode(e);
                switch (exceptionCode) {
                case 40025:
                    returnState = STATE_REPEAT;
                    break;
                default:
                    returnState = STATE_UNKNOWN;
                    mErrorString = FeatureFunction.getWeiboExceptionMsg(e);
                    break;
                }
            }
        } else {
            returnState = STATE_CONTENT_NULL;
        }
        return returnState;
    }

    /**
     * Unlike the text-only path, the text is URL-encoded as UTF-8 before uploadStatus, so "a b" is
     * sent as "a+b"; the exception codes map to states as in sendNewBlogWithText.
     */
    public static int sendNewBlogWithImage(Context context, String text, File imageFile) {
        int returnState = STATE_UNKNOWN;
        if (text == null){
            returnState = STATE_CONTENT_NULL;
        } else if(imageFile == null) {
        	returnState = STATE_IMAGE_NULL;
        } else {
            try {
                String text_encode = URLEncoder.encode(text, "UTF-8");
                WeiboConfig.GetWeiboInstance().uploadStatus(text_encode, imageFile);
                returnState = STATE_SUCCESS; // success
            } catch (WeiboException e) {
                e.printStackTrace();
                int exceptionCode = FeatureFunction.getWeiboExceptionCode(e);
                switch (exceptionCode) {
                case 40025:
                    returnState = STATE_REPEAT;
                    break;
                default:
                    returnState = STATE_UNKNOWN;
                    mErrorString = FeatureFunction.getWeiboExceptionMsg(e);
                    break;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                returnState = STATE_UNKNOWN;
            }
        }
        return returnState;
    }

    /**
     * Resolves a Uri to a file path in three steps: a path that ends in the temp file name is used
     * as is, a file-scheme path is used as is, and anything else is looked up in the content
     * resolver's DATA column; null means none of these worked.
     */
    private String getAbsPath(Uri mUri) {
        if (mUri == null) {
            return null;
        }

        String path = mUri.getPath();
        if (path != null && path.endsWith(TEMP_FILE_NAME)) {
            return path;
        }

        if (path != null && "file".equalsIgnoreCase(mUri.getScheme())) {
            return path;
        }

        ContentResolver cr = this.getContentResolver();
        Cursor cursor = cr.query(mUri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex != -1) {
                String uriString = cursor.getString(columnIndex);
                Log.d(TAG, "Got file path:" + uriString);
                cursor.close();
                return uriString;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Looks for the picture in three places in turn: the data Uri, a bitmap in the "data" extra,
     * then a Uri carried in the action string; if none of them gives a picture, the attachment is
     * cleared with an error toast.
     */
    private void checkOnActivityResult(Intent data, int requestcode) {
        if (data == null) {
            Log.d(TAG, "data is null!");
            return;
        }

        mEditImageBtn.setVisibility(View.VISIBLE);
        mImageUri = data.getData();
        if (mImageUri != null) {
            Log.d(TAG, "Got returned uri in data:" + mImageUri.getPath());
            mImageFilePath = getAbsPath(mImageUri);
            Bitmap bm = smartDecodeImageThumbnail(mImageFilePath, true);
            replaceImageBitmap(bm);
        } else {
            Bundle extras = data.getExtras();
            if (extras != null) {

                // A returned bitmap has no file behind it, so it is saved to the temp file to give
                // the upload a path and uri.
                Bitmap bm = (Bitmap) extras.get("data");
                if (bm != null) {
                    Log.d(TAG, "Got returned bitmap!");
                    mImageFilePath = FeatureFunction.saveTempBitmap(bm, TEMP_FILE_NAME);
                    if (mImageFilePath == null) { // 存储卡不可用时图片无法保存
                        deleteImage(false);
                        Toast.makeText(WriteBlog.this, getString(R.string.msg_need_sd_card),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    mImageUri = Uri.fromFile(new File(mImageFilePath));
                    replaceImageBitmap(bm);
                    return;
                }
            }
            String action = data.getAction();
            if (action != null) {
                mImageUri = Uri.parse(action);
                if (mImageUri != null) {
                    mImageFilePath = mImageUri.getPath();
                    Log.d(TAG, "Got returned uri in action:" + mImageFilePath);
                    if (mImageFilePath == null) {
                        deleteImage(true);
                    } else {
                        Bitmap bm = smartDecodeImageThumbnail(mImageFilePath, true);
                        replaceImageBitmap(bm);
                    }
                    return;
                }
            }
            Log.e(TAG, "Error: Get image failed! request code = " + requestcode);
            deleteImage(true);
        }
    }

    /**
     * A null bitmap clears the whole attachment; otherwise the old thumbnail is recycled unless it
     * is the same object, since recycling that one would break the image just set on the button.
     */
    private void replaceImageBitmap(Bitmap bm) {
        if (bm == null) {
            deleteImage(true);
        } else {
            mEditImageBtn.setImageBitmap(bm);
            mEditImageBtn.setVisibility(View.VISIBLE);
            if (mBitmap == null) {
                mBitmap = bm;
            } else if (bm != mBitmap) {
                mBitmap.recycle();
                mBitmap = bm;
            }
        }
    }

    /**
     * Chooses the decode argument from the file size: over 307,200 bytes passes 8, over 20,480
     * bytes passes 4, and anything smaller passes 2, so a 1 MB file gets 8, 100 KB gets 4 and 10
     * KB gets 2; a path that is not a regular file gives an error toast and null.
     */
    private Bitmap smartDecodeImageThumbnail(String imageFilePath, boolean fullPathRotationIncluded) {
        if (imageFilePath == null) {
            return null;
        }
        Bitmap bm = null;
        File file = new File(imageFilePath);

        // larger files are decoded with a larger sample size
        if (file != null && file.isFile()) {
            long length = file.length();
            Log.d(TAG, "Image size:" + length);

            if (length > 300 * Kb) {
                bm = FeatureFunction.tryToDecodeImageFile(imageFilePath, 8,
                        fullPathRotationIncluded);
            } else if (length > 20 * Kb) {
                bm = FeatureFunction.tryToDecodeImageFile(imageFilePath, 4,
                        fullPathRotationIncluded);
            } else {
                bm = FeatureFunction.tryToDecodeImageFile(imageFilePath, 2,
                        fullPathRotationIncluded);
            }
        } else {
            Toast.makeText(this, getString(R.string.exception), Toast.LENGTH_SHORT).show();
        }
        return bm;
    }
}
