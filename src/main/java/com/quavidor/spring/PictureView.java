/*
 * Builds the ImageView in code inside picture_frame so that it can override setImageBitmap, the
 * call the shared image loader uses to deliver the bitmap, and hide the progress bar there. The
 * title bar then takes the current theme.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quavidor.util.ThemeHelper;

/**
 * 查看微博图片的原图（extra "imageUrl"），由 ImageLoader 加载，加载完成前显示进度条。
 */
public class PictureView extends Activity {
	private View mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_view);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mProgressBar = findViewById(R.id.picture_progressbar);
		// ImageLoader 加载完成后调用 setImageBitmap，此时隐藏进度条
		ImageView picture = new ImageView(this) {
			@Override
			public void setImageBitmap(Bitmap bm) {
				super.setImageBitmap(bm);
				// The progress bar is hidden only through this override, so an image set in any
				// other way leaves it visible.
				mProgressBar.setVisibility(View.GONE);
			}
		};
		// FIT_CENTER scales the whole picture into the frame while keeping its aspect ratio.
		picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		((FrameLayout) findViewById(R.id.picture_frame)).addView(picture,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
		WeiboConfig.getImageLoader().getBitmap(getApplicationContext(), picture,
				getIntent().getStringExtra("imageUrl"), 0, true);

		ThemeHelper th = new ThemeHelper(this);
		th.setTitleTheme(R.id.title_layout);
		th.setTitleBackBtnTheme(R.id.back_button);
	}
}
