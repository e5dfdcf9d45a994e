/*
 * Builds a dialog anchored to the bottom of the screen that shows emotion codes in a grid, with
 * two buttons that switch between two categories. Each category's code list is static and shared
 * by every instance; the lists are filled from the static EmotionMap and sorted the first time
 * they are found empty. Tapping a cell notifies the optional listener, inserts the code into the
 * attached EditText as an image span at the cursor, and closes the dialog. Callers construct the
 * dialog and then call showDialog.
 */
package com.quavidor.spring;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.quavidor.model.EmotionMap;
import com.quavidor.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EmotionSelectDialog implements View.OnClickListener{
    private static final String TAG = "EmotionSelectDialog";
    EditText mEditText;
    Context mContext;
    View mView;
    GridView mGridView;
    View mXinqingButton;
    View mXiuxianButton;

    private EmotionGridAdapter mXinqingAdapter;
    private EmotionGridAdapter mXiuxianAdapter;
    /**
     * Static, so the filled and sorted lists persist across dialogs and only the first
     * construction pays for building them.
     */
    private static List<String> mEmotionsListXinqing = new ArrayList<String>();
    private static List<String> mEmotionsListXiuxian = new ArrayList<String>();
    public static EmotionMap mEmotionsMap = new EmotionMap();
    AlertDialog.Builder mBuilder;
    LayoutInflater mLayoutInflater;
	AlertDialog mDialog;

    /**
     * Optional; when it is null, a selection only edits the text field.
     */
    OnEmotionSelectListener mEmotionSelectListener;

    /**
     * With an EditText, chosen emotions are inserted into it. The one-argument constructor leaves
     * it null, so only the listener sees selections.
     */
    protected EmotionSelectDialog(Context context, EditText editText) {
        this(context);
        mEditText = editText;
    }

	protected EmotionSelectDialog(Context context) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mView = mLayoutInflater.inflate(R.layout.emotion_grid_view, null);
        mGridView = (GridView) mView.findViewById(R.id.emotiongridView);
        mXinqingButton = mView.findViewById(R.id.btn_type_xinqing);
        mXiuxianButton = mView.findViewById(R.id.btn_type_xiuxian);

        //set listeners
        mXinqingButton.setOnClickListener(this);
        mXiuxianButton.setOnClickListener(this);
        
        View layout = mView.findViewById(R.id.layout_emotion_type);
    	ThemeHelper.setWidgetTheme(context, layout, "titlebar_backgroud");
                // create adapter
                if(mXinqingAdapter == null){
                    // Lists are filled only when empty, so later dialogs reuse the first sorted
                    // snapshot of the map's keys.
                    if(mEmotionsListXinqing == null || mEmotionsListXinqing.size() == 0){
                        mEmotionsListXinqing.clear();
                        mEmotionsListXinqing.addAll(mEmotionsMap.emotionsXinqing.keySet());
                        sortEmotionList(mEmotionsListXinqing);
                    }
                    mXinqingAdapter = new EmotionGridAdapter(context, mEmotionsListXinqing);
                }
                if(mXiuxianAdapter == null){
                    if(mEmotionsListXiuxian == null || mEmotionsListXiuxian.size() == 0){
                        mEmotionsListXiuxian.clear();
                        mEmotionsListXiuxian.addAll(mEmotionsMap.emotionsXiuxian.keySet());
                        sortEmotionList(mEmotionsListXiuxian);
                    }
                    mXiuxianAdapter = new EmotionGridAdapter(context, mEmotionsListXiuxian);
                }
                // The first category is shown by default, and its button is marked selected to
                // match.
                if(mGridView.getAdapter() == null){
                    switchAdapter(mXinqingAdapter);
                }
        setButtonBg(R.id.btn_type_xinqing);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
                // The value comes from whichever adapter is active, so it belongs to the category
                // currently shown.
                String val = mGridView.getAdapter().getItem(position).toString();
                if(mEmotionSelectListener != null){
                    // The listener is told before the text changes and before the dialog closes.
                    mEmotionSelectListener.onItemSelect(val);
                }
                addEmotion(val);
                if(mDialog!=null)
                	mDialog.dismiss();
            }
        });
        mBuilder = new AlertDialog.Builder(context);
        if(mBuilder!=null){
        	mDialog = mBuilder.create();
            // Zero spacing is set on all sides, and bottom gravity places the dialog at the bottom
            // edge of the window.
            mDialog.setView(mView, 0, 0, 0, 0);
            mDialog.getWindow().setGravity(Gravity.BOTTOM);
        }
	}


	/**
	 * Marks one button selected and the other plain; any other id falls back to the first
	 * category's look.
	 */
	private void setButtonBg(int id) {
        switch(id) {
        case R.id.btn_type_xinqing:
        	ThemeHelper.setWidgetTheme(mContext, mXinqingButton, "tabbar_left_selected");
        	ThemeHelper.setWidgetTheme(mContext, mXiuxianButton, "tabbar_right");
            break;

        case R.id.btn_type_xiuxian:
        	ThemeHelper.setWidgetTheme(mContext, mXinqingButton, "tabbar_left");
        	ThemeHelper.setWidgetTheme(mContext, mXiuxianButton, "tabbar_right_selected");
            break;

        default:
        	ThemeHelper.setWidgetTheme(mContext, mXinqingButton, "tabbar_left_selected");
        	ThemeHelper.setWidgetTheme(mContext, mXiuxianButton, "tabbar_right");
            break;
        }
    }

    /**
     * Returns the dialog so callers can dismiss it or attach listeners.
     */
    public AlertDialog showDialog(){
    	if(mDialog!=null)
    		mDialog.show();
        return mDialog;
    }

    private void switchAdapter(EmotionGridAdapter adapter) {
    	if(mGridView!=null)
    		mGridView.setAdapter(adapter);
    }

    public void showPopupWindow(final Context context, final View anchor){
    }

    public void setOnEmotionSelectListener(
            OnEmotionSelectListener listener){
        mEmotionSelectListener = listener;
    }

    /**
     * Inserts the raw code text covered by an ImageSpan, so the field displays the picture while
     * its text still holds the code. Example: with text "ab", the cursor at 1 and code "[x]", the
     * result is "a[x]b" and the cursor moves to 4, just after the inserted code.
     */
    private void addEmotion(String emotion) {
        if(mEditText != null){
            SpannableStringBuilder ssb = new SpannableStringBuilder(mEditText.getText());
            int editStart = mEditText.getSelectionStart();
            Bitmap bitmap = WeiboConfig.getImageLoader().getEmotion(mContext, emotion);
            SpannableString spannable = new SpannableString(emotion);
            // ALIGN_BOTTOM lines the image up with the bottom of the text line.
            ImageSpan span = new ImageSpan(mContext, bitmap, ImageSpan.ALIGN_BOTTOM);
            spannable.setSpan(span, 0,
                    emotion.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.insert(editStart, spannable);
            // setText replaces the whole content, so the next line sets the cursor position again.
            mEditText.setText(ssb,TextView.BufferType.SPANNABLE);
            mEditText.setSelection(editStart + emotion.length());
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_type_xinqing:
            switchAdapter(mXinqingAdapter);
            setButtonBg(R.id.btn_type_xinqing);
            break;

        case R.id.btn_type_xiuxian:
            switchAdapter(mXiuxianAdapter);
            setButtonBg(R.id.btn_type_xiuxian);
            break;

        default:
            break;
    }

	}

    /**
     * Sorts the list in place, comparing each pair of entries by their string form with
     * FeatureFunction.chineseCompare.
     */
    private void sortEmotionList(List<String> list){
        Collections.sort(list, new Comparator<Object>(){
            public int compare(Object o1, Object o2) {
                return FeatureFunction.chineseCompare(o1.toString(), o2.toString());
            }

        });
    }

    public interface OnEmotionSelectListener{
        public void onItemSelect(String str);
    }
}
