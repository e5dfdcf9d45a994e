/*
 * Dialog preference that edits the "font_size" integer in the default shared preferences with a
 * seek bar. When the dialog view is bound, the stored value, or WeiboConfig.WEIBO_CONTENT_FONTSIZE
 * if none is stored, sets both the bar and a sample label. Moving the bar or pressing reset
 * updates mProgress and the label's text size, and only a positive close writes mProgress back.
 */
package com.quavidor.spring;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarDialogPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	protected SeekBar mSeekBar;
	protected TextView mFontValue;
	protected Button mResetButton;
	Context mContext;
	/**
	 * Last value shown in the dialog; this is what onDialogClosed stores.
	 */
	int mProgress;
	SharedPreferences mDefaultPref;

	Dialog mDialog;

	public SeekBarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.seekbardailog);
		mContext = context;
		mDefaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// bind data
		mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mResetButton = (Button) view.findViewById(R.id.reset_font_size);
		mResetButton.setOnClickListener(this);

		mFontValue = (TextView) view.findViewById(R.id.seekbar_value);
		int fontValue = mDefaultPref.getInt("font_size", WeiboConfig.WEIBO_CONTENT_FONTSIZE);
		// The label is drawn at the chosen size so it previews the setting.
		mFontValue.setTextSize(fontValue);
		mFontValue.setText(mContext.getString(R.string.font_size) + ":"
				+ fontValue);

		mSeekBar.setProgress(fontValue);

	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		mProgress = progress;
		mFontValue.setTextSize(progress);
		mFontValue.setText(mContext.getString(R.string.font_size) + ":"
				+ progress);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Cancelling or dismissing leaves the stored size unchanged.
		if (positiveResult) {
			SharedPreferences.Editor editor = mDefaultPref.edit();
			editor.putInt("font_size", mProgress);
			editor.commit();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.reset_font_size) {
			// Reset moves the bar back to the default but saves nothing until the dialog is closed
			// with a positive result.
			mProgress = WeiboConfig.WEIBO_CONTENT_FONTSIZE;
			mSeekBar.setProgress(mProgress);
			mFontValue.setTextSize(mProgress);
			mFontValue.setText(mContext.getString(R.string.font_size) + ":"
					+ mProgress);
		}
	}
}
