/*
 * Shows one post (the WeiboInfo stored in WeiBoData.mShowWeiboContent) with its text, the post it
 * forwards, its images and its comment and forward counts. It also lets the user forward, comment,
 * favorite, share, copy or delete that post. Counts, favorites and deletion go over the network on
 * short-lived worker threads. Each worker hands its result back through mHandler, so views are
 * touched only on the main thread. Buttons open the compose, comment-list, user and picture
 * screens, passing the post id in a Bundle under EXTRA_INDEX. UpdateData fills the text fields
 * first, and updateImageViews then adjusts the forward layout around the picture.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.util.ThemeHelper;
import com.quavidor.widget.WeiboContentProcesser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import weibo4j.Count;
import weibo4j.Status;
import weibo4j.WeiboException;

public class WeiboContent extends Activity implements View.OnClickListener,View.OnLongClickListener {
	public static final String TAG = "weiboContent";
	
	public static final String EXTRA_TYPE = "WeiboType";
	/**
	 * Key under which the post id (or the forwarded post's id) is passed to RepostBlog,
	 * CommentBlog and CheckComment.
	 */
	public static final String EXTRA_INDEX = "weiboId";
	/**
	 * Requested by context item 2 and built by onCreateDialog.
	 */
	public static final int DIALOG_DELETE_ID = 0;
	public Context mContext;
	/**
	 * Message sent once the forwarded post's counts have been fetched; the handler then copies
	 * them onto the two original-post buttons.
	 */
	public static final int UPDATE_ORIGINAL_COUNT = 1201;
	/**
	 * Set by UpdateData from mWeiboInfo.mContent; read by forward, share and copy.
	 */
	private String weiboContent;

	private ImageView mImageHeadview;
	private ImageView mImagePicture;
	
	private TextView mTextWeiboComment;
	private TextView mTextWeiboForward;
	private TextView mTextOwnerName;
	private TextView mTextOwnerLocation;
	private TextView mTextWeiboReleaseTimeAndSource;
	private Button mBtnWeiboForwardNum;
	/**
	 * Null when the post forwards nothing; this hides the forward layout and keeps forwarded text
	 * out of share and copy.
	 */
	private String mWeiboForward;	
	
	protected Button mBtnOriginalComment;
	protected Button mBtnOriginalForward;
	private Button mButtonShowComment;
	
	private URL downloadURL;
	private String mOwnerName;
	/**
	 * Same object as WeiBoData.mShowWeiboContent; refreshes write counts into it in place.
	 */
	private WeiboInfo mWeiboInfo;
	private boolean mIsInFav;
	public Handler myHandler;
	private Button mFavBtn;
	
	private ImageView mImageUserInfo;
	private ImageView mImageVIP;
	private RelativeLayout mLayoutUserInfo;
	private LinearLayout mLayoutCopy;
	private LinearLayout mTextWeiboForwardLayout;
	
	private String mLastSelectedCorpus;
	
	
	/**
	 * Not a dialog: it swaps the title's refresh button for a progress bar, and
	 * dismissProgressDialog swaps them back.
	 */
	private void showProgressDialog() {
		Button refreshButton = (Button) findViewById(R.id.refresh_button); 
		ProgressBar refreshProgressBar = (ProgressBar)findViewById(R.id.refresh_progressbar);
		
		refreshButton.setVisibility(View.GONE);
		refreshProgressBar.setVisibility(View.VISIBLE);
	}
	
	private void dismissProgressDialog() {
		Button refreshButton = (Button) findViewById(R.id.refresh_button); 
		ProgressBar refreshProgressBar = (ProgressBar)findViewById(R.id.refresh_progressbar);
		
		refreshButton.setVisibility(View.VISIBLE);
		refreshProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Built during construction on the main thread, so handleMessage and every posted Runnable run
	 * there; worker threads use it to return results.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) { 
			switch (msg.what) {
			// The fetches block on the network, so they run on a new thread; 11102 brings control
			// back to the main thread for the view updates.
			case 11101: // refresh started
				showProgressDialog();
				new Thread() {
					@Override
					public void run() {
						// 11102 is sent even with no post, so the progress bar is always restored.
						if(mWeiboInfo != null) {
							getWeiboInfo(mWeiboInfo.mId);
							getOriginalWeiboInfo(mWeiboInfo.mOriginalBlogId);
						}
						
						mHandler.sendEmptyMessage(11102);
					}
				}.start();
				break;
			case 11102: // refresh finished
				UpdateData();
				updateImageViews();
				dismissProgressDialog();
				break;
			case 11105: // no network
				Toast.makeText(WeiboContent.this,getString(R.string.network_error), Toast.LENGTH_LONG).show();
				break;
			// If a fetch failed, the buttons show whatever values the fields already held.
			case WeiboContent.UPDATE_ORIGINAL_COUNT:
				if( (mBtnOriginalForward != null || mBtnOriginalComment != null) && mWeiboInfo != null) {
					mBtnOriginalComment.setText(String.valueOf(mWeiboInfo.mOriginalBlogCommentNum));
					mBtnOriginalForward.setText(String.valueOf(mWeiboInfo.mOriginalBlogForwardNum));
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.weibocontent);
		
		mContext = getApplicationContext();
		mIsInFav = false;
		InitComponent();
		// May be null, in which case most handlers return early and the views keep their layout
		// defaults.
		mWeiboInfo = WeiBoData.mShowWeiboContent;
		// Shows the cached values at once, before any network result arrives.
		UpdateData();	
		
		new Thread() {
			@Override
			public void run() {
				if(mWeiboInfo != null) {
					getOriginalWeiboInfo(mWeiboInfo.mOriginalBlogId);
				}
				
				if(mHandler != null)
					mHandler.sendEmptyMessage(UPDATE_ORIGINAL_COUNT);
			}
		}.start();
		
		initTheme();
	}
	
	private void initTheme() {
		// The two original-post buttons share one style name, the two in-body buttons a second and
		// the four bottom-menu buttons a third.
		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setMenuTheme(R.id.menu);
		
		th.setTitleBackBtnTheme(R.id.back_button);
		th.setTitleRefreshBtnTheme(R.id.refresh_button);
		
		th.setWidgetTheme(R.id.original_weibo_comment,"button_original_micorblog");
		th.setWidgetTheme(R.id.original_weibo_forward,"button_original_micorblog");
		th.setWidgetTheme(R.id.button_forward,"button_selector");
		th.setWidgetTheme(R.id.button_show_comment,"button_selector");
		th.setWidgetTheme(R.id.forward_button,"selector_menu_item");
		th.setWidgetTheme(R.id.comment_button,"selector_menu_item");
		th.setWidgetTheme(R.id.favorite_button,"selector_menu_item");
		th.setWidgetTheme(R.id.share_button,"selector_menu_item");
	}
	
	/**
	 * Must run after setContentView, since findViewById returns null before the layout is
	 * inflated; all clicks route to onClick, which switches on the view id.
	 */
	private void InitComponent() {
		mImageHeadview = (ImageView) findViewById(R.id.usericon);
		mTextOwnerName = (TextView) findViewById(R.id.username);
		mTextOwnerLocation = (TextView)findViewById(R.id.userloc);
		mTextWeiboReleaseTimeAndSource = (TextView)findViewById(R.id.comefrom);
		mBtnWeiboForwardNum = (Button)findViewById(R.id.button_forward);
		mLayoutUserInfo = (RelativeLayout)findViewById(R.id.layout_userinfo);
		mLayoutCopy = (LinearLayout)findViewById(R.id.contentcopy);
		mButtonShowComment = (Button)findViewById(R.id.button_show_comment);
		mBtnOriginalComment = (Button)findViewById(R.id.original_weibo_comment);
		mBtnOriginalForward = (Button)findViewById(R.id.original_weibo_forward);
		mImageVIP = (ImageView)findViewById(R.id.vip_image);
		
		mLayoutCopy.setOnLongClickListener(this);
		mTextWeiboComment = (TextView)findViewById(R.id.myword);
		mTextWeiboForward = (TextView)findViewById(R.id.ownerforward);
		mTextWeiboForwardLayout = (LinearLayout)findViewById(R.id.forwardlayout);

		mImagePicture = (ImageView)findViewById(R.id.forwardimage);
		Button buttonBack = (Button)findViewById(R.id.back_button);
		Button buttonComment = (Button)findViewById(R.id.comment_button);
		Button buttonForward = (Button)findViewById(R.id.forward_button);
		Button buttonShare = (Button)findViewById(R.id.share_button);
		Button buttonRefresh = (Button)findViewById(R.id.refresh_button);
		mFavBtn  = (Button)findViewById(R.id.favorite_button);
		mImageUserInfo = (ImageView)findViewById(R.id.nextcontent);
		
		buttonRefresh.setOnClickListener(this);
		buttonBack.setOnClickListener(this);	
		buttonComment.setOnClickListener(this);
		buttonForward.setOnClickListener(this);
		buttonShare.setOnClickListener(this);
		mBtnOriginalComment.setOnClickListener(this);
		mBtnOriginalForward.setOnClickListener(this);
		mBtnWeiboForwardNum.setOnClickListener(this);
		mFavBtn.setOnClickListener(this);
		mButtonShowComment.setOnClickListener(this);
		mLayoutUserInfo.setOnClickListener(this);
		mImagePicture.setOnClickListener(this);

		registerForContextMenu(mLayoutCopy);	
				
		// Only swaps the arrow's background for pressed feedback; returning false leaves the event
		// to the layout, so its click still reaches onClick.
		mLayoutUserInfo.setOnTouchListener(new RelativeLayout.OnTouchListener(){
			
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					mImageUserInfo.setBackgroundResource(R.drawable.btn_listview_enter_down);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:	
				case MotionEvent.ACTION_OUTSIDE: {
					mImageUserInfo.setBackgroundResource(R.drawable.btn_icon_enter_normal);
					break;
				}
				default:break;
				}
				return false;
			}});
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		// The refresh thread, if running, keeps going and still sends 11102 later.
		dismissProgressDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The images are requested again every time the screen returns to the foreground.
		updateImageViews();
		if(mImageHeadview != null)
			mImageHeadview.setVisibility(View.VISIBLE);
		
		if(mWeiboInfo != null && mImagePicture != null && !mWeiboInfo.mImageURL.equals(""))
			mImagePicture.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
    /**
     * The head icon is always requested. When the post has a picture but forwards nothing, the
     * forward layout is shown with no background, and its text and the original-post buttons are
     * collapsed to zero height. This must run after UpdateData, which hides that layout for
     * non-forwarding posts.
     */
    private void updateImageViews() {
		if(mWeiboInfo != null) {
			String headImage = mWeiboInfo.mUserProfile;
			String weiboImageURL = mWeiboInfo.mImageURL;
			
			WeiboConfig.getImageLoader().getBitmap(getApplicationContext(), mImageHeadview, headImage, 0, true);
			
			if(weiboImageURL.equals("")) {
				mImagePicture.setVisibility(View.GONE);
			} else {
				mTextWeiboForwardLayout.setVisibility(View.VISIBLE);
				if(mWeiboForward == null) {
					mTextWeiboForwardLayout.setBackgroundResource(0);
					mTextWeiboForward.setVisibility(View.GONE);
					mTextWeiboForward.setHeight(0);
					
					mBtnOriginalComment.setVisibility(View.INVISIBLE);
					mBtnOriginalComment.setHeight(0);

					mBtnOriginalForward.setVisibility(View.INVISIBLE);
					mBtnOriginalForward.setHeight(0);
				}

				mImagePicture.setVisibility(View.VISIBLE);
				WeiboConfig.getImageLoader().getBitmap(getApplicationContext(), mImagePicture, weiboImageURL, 0, false);
			}
		}
	}
	/**
	 * Copies the post into the views and into mOwnerName, weiboContent and mWeiboForward, which
	 * other handlers read. For example, with a release time T and source S the line reads "T    "
	 * + fromshowtext + S.
	 */
	private void UpdateData() {
		if(mWeiboInfo != null) {
			mOwnerName = mWeiboInfo.mName;
			String ownerLocation = mWeiboInfo.mLocation;
			String weiboSource = mWeiboInfo.mSource;
			
			Long weiboCommentNum = mWeiboInfo.mCommentNum;
			Long weiboForwardNum = mWeiboInfo.mForwardNum;
			weiboContent = mWeiboInfo.mContent;
			mWeiboForward = mWeiboInfo.mForwardContent;
			
			// Concatenating the Spanned from Html.fromHtml keeps only its plain text, so any
			// markup in the source is reduced to its visible words.
			String textReleaseTimeAndSource = getString(R.string.fromshowtext)+ Html.fromHtml(weiboSource);
			if(mWeiboInfo.mReleasedTime != null) 
				textReleaseTimeAndSource = mWeiboInfo.mReleasedTime + "    " + textReleaseTimeAndSource;
			
			if(mWeiboInfo.mVerifiedUser) {
				mImageVIP.setVisibility(View.VISIBLE);
			} else {
				mImageVIP.setVisibility(View.GONE);
			}

			
			mTextOwnerName.setText(mOwnerName);
			mTextOwnerLocation.setText(ownerLocation);
			mTextWeiboReleaseTimeAndSource.setText(textReleaseTimeAndSource);
			mButtonShowComment.setText(getString(R.string.comment)+" "+weiboCommentNum.toString());
			mBtnWeiboForwardNum.setText(getString(R.string.forward)+ " "+weiboForwardNum.toString());
			
			// The processed text carries spans; LinkMovementMethod makes its clickable spans
			// respond to taps.
			mTextWeiboComment.setText(WeiboContentProcesser.getCustomizedSpannedString(this, weiboContent));
			mTextWeiboComment.setMovementMethod(LinkMovementMethod.getInstance());
			
			if(mWeiboForward == null) {
				mTextWeiboForwardLayout.setVisibility(View.GONE);	
			} else {
				mTextWeiboForwardLayout.setVisibility(View.VISIBLE);
				mTextWeiboForward.setText(WeiboContentProcesser.getCustomizedSpannedString(this,mWeiboForward));
				mTextWeiboForward.setMovementMethod(LinkMovementMethod.getInstance());				
			}
			
			// Counts are loaded lazily: refreshCounts blocks on a worker thread, and then only the
			// two count buttons are rewritten on the main thread. Each call made while
			// mIsCountsLoaded is false starts another such thread.
			if(!mWeiboInfo.mIsCountsLoaded) {
				Log.d(TAG,"Counts loading...");
				new Thread() {
					@Override
					public void run() {
						mWeiboInfo.refreshCounts();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Log.d(TAG,"UI update...");
								mButtonShowComment.setText(getString(R.string.comment)+" "+mWeiboInfo.mCommentNum);
								mBtnWeiboForwardNum.setText(getString(R.string.forward)+ " "+mWeiboInfo.mForwardNum);
							}
						});
					}
				}.start();
			} else Log.d(TAG,"Counts exist!");
		}
	}
	
	/**
	 * Blocking network call, made only from the refresh thread. It asks for counts of one id, e.g.
	 * getCounts("42"), and copies them only from the entry whose id matches. With no match or an
	 * exception, the old counts stay.
	 */
	private void getWeiboInfo(long id) {
		if(mWeiboInfo == null || id <= 0) 
			return;
		List<Count> counts;
		try {
			counts = WeiboConfig.GetWeiboInstance().getCounts(String.valueOf(id));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		for(int i = 0; i < counts.size(); i++) {
			if(counts.get(i).getId() == id) {
				mWeiboInfo.mCommentNum = counts.get(i).getComments();
				mWeiboInfo.mForwardNum = counts.get(i).getRt();
				
			}
		}
	}
	
	/**
	 * Same as getWeiboInfo, but for the post this one forwards; an id of zero or less
	 * means there is none and nothing is fetched.
	 */
	private void getOriginalWeiboInfo(long id) {
		if(mWeiboInfo == null || id <= 0) 
			return;
		List<Count> counts;
		try {
			counts = WeiboConfig.GetWeiboInstance().getCounts(String.valueOf(id));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		for(int i = 0; i < counts.size(); i++) {
			if(counts.get(i).getId() == id) {
				// These fields are separate from the post's own counts and are read by the
				// UPDATE_ORIGINAL_COUNT case.
				mWeiboInfo.mOriginalBlogCommentNum = counts.get(i).getComments();
				mWeiboInfo.mOriginalBlogForwardNum = counts.get(i).getRt();
			}
		}
		return;
	}
	
	/**
	 * Most branches read mWeiboInfo, so a null post returns before the switch.
	 */
	public void onClick(View v) {
		if(mWeiboInfo == null) return;
		Bundle postInfoBundle = null;
		
		switch(v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.refresh_button:
			// With no network, only the error toast is shown and no refresh thread starts.
			if(!WeiboConfig.getNetWorkState()) {
				mHandler.sendEmptyMessage(11105);
			} else {
				mHandler.sendEmptyMessage(11101);
			}
			break;
		case R.id.forward_button:
		case R.id.button_forward:
			// Both forward buttons send the same bundle; isoriginal is true exactly when
			// mForwardContent is null.
			postInfoBundle = new Bundle();
			postInfoBundle.putLong(EXTRA_INDEX, mWeiboInfo.mId);
			postInfoBundle.putString("weiboContent", weiboContent);
			postInfoBundle.putString("ownername", mOwnerName);
			postInfoBundle.putBoolean("isoriginal", mWeiboInfo.mForwardContent == null?true:false);
			CallForward(postInfoBundle);
			break;
		case R.id.comment_button:
			postInfoBundle = new Bundle();
			postInfoBundle.putLong(EXTRA_INDEX, mWeiboInfo.mId);
			CallComment(postInfoBundle);
			break;
		case R.id.favorite_button:
			// mIsInFav starts false and is set only by a favorite call made from this screen.
			// CheckFavoritesList can also set it, but nothing in this class calls it. The request
			// runs on a worker thread; the toast and the button are updated through mHandler.post.
			if (!mIsInFav) {
				if(!WeiboConfig.getNetWorkState()) {
					mHandler.sendEmptyMessage(11105);
				} else {
				new Thread() {
					@Override
					public void run() {
						try {
							WeiboConfig.GetWeiboInstance().createFavorite(mWeiboInfo.mId);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(WeiboContent.this,getString(R.string.add_to_favorite), Toast.LENGTH_LONG).show();
									mIsInFav = true;
									mFavBtn.setText(getString(R.string.removefavorite));
								}
							});
						} catch (WeiboException e) {
							e.printStackTrace();
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(WeiboContent.this,getString(R.string.exception), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}.start();
				}
				} else {
					new Thread() {
						@Override
						public void run() {
							try {
								WeiboConfig.GetWeiboInstance().destroyFavorite(mWeiboInfo.mId);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mIsInFav = false;
										mFavBtn.setText(getString(R.string.favorite));
										Toast.makeText(WeiboContent.this,getString(R.string.delete_to_favorite_success), Toast.LENGTH_LONG).show();
									}
								});
							} catch (WeiboException e) {
								e.printStackTrace();
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(WeiboContent.this, getString(R.string.exception), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}.start();
				}			
			break;
			
		case R.id.share_button:
			Intent sendIntent = new Intent(Intent.ACTION_SEND); 
			// Pieces are joined with no separator: owner "A", content "hi" and forward "x" give
			// "A:hix".
			String sharecontent = mOwnerName + ":" + weiboContent;
			if (mWeiboForward != null) {
				sharecontent += mWeiboForward;
			}
			if(downloadURL != null) {
				String addImage = getString(R.string.imageaddress) + ":" + downloadURL.toString();
				sharecontent += addImage;
			}
			sendIntent.setType("text/plain"); 
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享"); 
			sendIntent.putExtra(Intent.EXTRA_TEXT, sharecontent); 
			// The chooser is titled with this activity's title.
			startActivity(Intent.createChooser(sendIntent, getTitle())); 
			break;

		case R.id.forwardimage:
			String showImageUrl = mWeiboInfo. mImageURL;
			// 2 selects the thumbnail, 0 the large image
			if (WeiboConfig.getSettingValue().mDownloadPicQuality == 2) {
				showImageUrl = mWeiboInfo.mImageThumbnailURL;
			} else if (WeiboConfig.getSettingValue().mDownloadPicQuality == 0) {
				showImageUrl = mWeiboInfo.mImageBigURL;
			}
			Intent intent = new Intent(this, PictureView.class);
			intent.putExtra("imageUrl", showImageUrl);
			// The name joins id and quality, e.g. id 123 with quality 2 gives "1232", so each
			// quality gets its own name.
			intent.putExtra("imageName", String.valueOf(mWeiboInfo.mId) + WeiboConfig.getSettingValue().mDownloadPicQuality);
			startActivity(intent);
			break;
		case R.id.original_weibo_forward:
			postInfoBundle = new Bundle();
			// Only the forwarded post's id is known here, so text and owner go as null and
			// isoriginal as true.
			postInfoBundle.putLong(EXTRA_INDEX, mWeiboInfo.mOriginalBlogId);
			postInfoBundle.putString("weiboContent", null);
			postInfoBundle.putString("ownername", null);
			postInfoBundle.putBoolean("isoriginal", true);
			CallForward(postInfoBundle);
			break;
		case R.id.original_weibo_comment:
			postInfoBundle = new Bundle();
			postInfoBundle.putLong(EXTRA_INDEX, mWeiboInfo.mOriginalBlogId);
			// Same as button_show_comment, but for mOriginalBlogId.
			CallCheckComment(postInfoBundle);
			break;
		case R.id.button_show_comment:
			postInfoBundle = new Bundle();
			postInfoBundle.putLong(EXTRA_INDEX, mWeiboInfo.mId);
			CallCheckComment(postInfoBundle);
			break;
		case R.id.layout_userinfo:
			Bundle bundleUserInfo = new Bundle();
			// Opens UserInfo for the post's author, keyed "userId".
			bundleUserInfo.putLong("userId", mWeiboInfo.mUserId);
			Intent intentInfo = new Intent(this, UserInfo.class);
			intentInfo.putExtras(bundleUserInfo);
			this.startActivity(intentInfo);
			break;

		default:break;
		}		
	}
	
	/**
	 * CallComment, CallForward and CallCheckComment differ only in the activity they start; each
	 * copies the bundle into the intent's extras.
	 */
	private void CallComment(Bundle bundle) {
		Intent intent = new Intent(this, CommentBlog.class);
		intent.putExtras(bundle);
		this.startActivity(intent);
	}
	
	private void CallForward(Bundle bundle) {
		Intent intent = new Intent(this, RepostBlog.class);
		intent.putExtras(bundle);
		this.startActivity(intent);
	}
	
	private void CallCheckComment(Bundle bundle) {
		Intent intent = new Intent(this, CheckComment.class);
		intent.putExtras(bundle);
		this.startActivity(intent);
	}
	
	/**
	 * Blocking network call that scans the favorites list for this post's id. It only ever sets
	 * mIsInFav to true; on an exception the flag is left as it was.
	 */
	public void CheckFavoritesList() {
		if(mWeiboInfo != null) {
			try {
				List<Status> list = WeiboConfig.GetWeiboInstance().getFavorites();
				for (Status status : list) {
					if (status.getId() == mWeiboInfo.mId)
						mIsInFav = true;
				}
			} catch (WeiboException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		if(mWeiboInfo == null) return;

		if (v.getId() == R.id.contentcopy) {
			menu.setHeaderTitle(getString(R.string.weibocontext)); 
			menu.add(0, 0, 0, getString(R.string.copyweibo));
			menu.add(0, 1, 1, getString(R.string.copyforwardweibo));
			if (WeiboConfig.GetWeiboInstance().mUserSpID == mWeiboInfo.mUserId)
				menu.add(0, 2, 2, getString(R.string.delete_blog)); /* only the author may delete the post */
		}
	}
	
	/**
	 * Builds the delete confirmation for every id. It is only requested through
	 * showDialog(DIALOG_DELETE_ID).
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// setCancelable(false) means the back key does not close the dialog; the user must pick
		// yes or no.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_blog_remind)
				.setCancelable(false)
				.setPositiveButton(R.string.delete_blog_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								if(mWeiboInfo == null) return;
								if(!WeiboConfig.getNetWorkState()) {
									Toast.makeText(WeiboContent.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
									return;
								}
								// The delete runs on a worker thread; its result is shown through
								// mHandler.post.
								new Thread() {
									@Override
									public void run() {
										try {
											// On success, the deleted id and two flags are stored
											// in HomeTab's static fields.
											WeiboConfig.GetWeiboInstance().destroyStatus(mWeiboInfo.mId);
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													HomeTab.mIsDelete = true;
													HomeTab.mIsDelete_incontent = true;
													HomeTab.mDeleteId =mWeiboInfo.mId;
													Toast.makeText(WeiboContent.this, getString(R.string.delete_blog_success), Toast.LENGTH_LONG)
													.show();
												}
											});
										} catch (WeiboException e) {
											e.printStackTrace();
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(WeiboContent.this, getString(R.string.delete_blog_failed), Toast.LENGTH_LONG)
													.show();
												}
											});
										}
										// Posted after either result, so the screen closes whether
										// or not the delete worked; handler order shows the toast
										// first.
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												WeiboContent.this.finish();
											}
										});
									}
								}.start();
							}
						})
				.setNegativeButton(R.string.delete_blog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		return builder.create();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both branches copy the same way: 0 copies the content plus any forwarded text, 1 copies
		// only the forwarded text (empty when there is none). Only the author's branch handles 2;
		// returning true marks the item consumed.
		if(mWeiboInfo == null) return false;
		
		int menuItemIndex = item.getItemId();
		ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if(WeiboConfig.GetWeiboInstance().mUserSpID != mWeiboInfo.mUserId) {
		    switch(menuItemIndex) {
			    case 0:
			    	String copy = weiboContent;
					if (mWeiboForward != null)
						copy += mWeiboForward;
					cm.setText(copy);
					break;
				case 1:
					copy = "";
					if (mWeiboForward != null)
						copy += mWeiboForward;
					cm.setText(copy);
					break;
				default:break;
		    }
			
		} else {
		    switch(menuItemIndex) {
		    case 0:
				String copy = weiboContent;
				if (mWeiboForward != null)
					copy += mWeiboForward;
				cm.setText(copy);
		    	break;
			case 1:
				copy = "";
				if (mWeiboForward != null)
					copy += mWeiboForward;
				cm.setText(copy);
				break;
			case 2:
					showDialog(DIALOG_DELETE_ID);
					break;
			default:break;
		    }
		}
		return true;
	}
	
	/**
	 * Returning false lets the long press go on to open the context menu registered on
	 * mLayoutCopy.
	 */
	public boolean onLongClick(View v) {
		
		return false;
	}

	/**
	 * Writes the bitmap as a PNG named bitName + ".png" under /sdcard; PNG is lossless, so the 100
	 * quality has no effect. A createNewFile failure is logged and writing is still tried, a
	 * failure to open returns, and flush or close failures are only logged. Log messages "0" to
	 * "3" mark the step that failed.
	 */
	public void saveMyBitmap(Bitmap mBitmap,String bitName)  {
		File f = new File("/sdcard/" + bitName + ".png");
		try {
			f.createNewFile();
		} catch (IOException e1) {
			Log.e("error","0");
			e1.printStackTrace();
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			Log.e("error","1");
			e.printStackTrace();
			return;
		}
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		
		try {
			fOut.flush();
		} catch (IOException e) {
			Log.e("error","2");
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			Log.e("error","3");
			e.printStackTrace();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results are passed to super only when resultCode is RESULT_OK.
		if (Activity.RESULT_OK == resultCode) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	protected void onDestroy() {
		// Asks the image loader to recycle the bitmap stored under the post picture's URL before
		// the activity is torn down.
		if(mWeiboInfo != null) {
			WeiboConfig.getImageLoader().recycleBitmap( mWeiboInfo.mImageURL);
		}
		
		super.onDestroy();
	}
}
