/*
 * Draws the view's text itself as a flow of coloured pieces and inline emotion bitmaps, with an
 * optional side image pinned to the top right that the first rows wrap beside. setText splits the
 * string into TextItem pieces, onMeasure breaks those pieces into TextDrawLine rows against an
 * exact width, and onDraw paints the side image and then the rows. Layout and drawing share the
 * row list, the row height and the side image size held in fields. Only the text string is carried
 * through instance-state saves.
 */
package com.quavidor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdvancedTextView extends TextView {

    private String mText = "";

    /**
     * The view's own paint from getPaint(); drawing changes its colour per item and restores it
     * afterwards.
     */
    private Paint mTextPaint;

    /**
     * Row height set in onMeasure as |top| + |bottom| + leading of the font metrics; every layout
     * and draw step advances by it.
     */
    private int mTextHeight;

    /**
     * Baseline of the first row, computed as ascent plus descent so glyphs of the first row sit
     * inside the view.
     */
    private int mAscent = 0;

    private Bitmap mBitmap;

    /**
     * Pieces returned by WeiboContentProcesser.splitWeibo for the current text, in reading order.
     */
    private List<TextItem> mTextItems = new ArrayList<TextItem>();

    /**
     * Rows built by onMeasure and read by drawTextItems; they change only when an exact-width
     * measure pass runs.
     */
    private List<TextDrawLine> mDrawItems = new ArrayList<TextDrawLine>();

    /**
     * Size of an emotion cell relative to the row height; at 1 each cell is a square of one row
     * height and the extra-height terms below add zero.
     */
    private static final float IMAGE_SIZE_RATE = 1;

    /**
     * Last measured size; kept between passes, so a non-exact measure reuses the previous values.
     */
    private int width = 0;

    private int height = 0;

    final int border_width = 1;

    /**
     * Set by setBitmap as a multiple of one glyph width, then replaced in onMeasure by the number
     * of rows the side image spans.
     */
    private int mImageSize = 0;

    /**
     * Width reserved on the right for the side image.
     */
    private int mImageWidth = 0;

    private int mImageHeight = 0;
    
    // A '.' separator in every locale, so Double.valueOf can read what it formats.
    DecimalFormat numFormat = new DecimalFormat("#####0.00", DecimalFormatSymbols.getInstance(Locale.US));

    public AdvancedTextView(Context context) {
        super(context);
        init();
    }

    public AdvancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdvancedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        mTextPaint = getPaint();
        mText = getText().toString();
        mBitmap = null;
    }

    public void setBitmap(Bitmap bitmap, int size) {
        //首先设置文字，后设置图片
        if(size==0 || bitmap == null){
            return;
        }
        mText = getText().toString();
        mTextPaint = getPaint();
        mBitmap = bitmap;
        
        mImageSize = size;
        float textWidth = getTextWidth();
        // With size 4 and a glyph 20px wide the reserved column is 80px.
        mImageWidth = (int)(mImageSize * textWidth);
        if(mBitmap.getWidth() > mImageWidth){
            // The ratio is rounded to two decimals first; a 200x120 bitmap in an 80px column gives
            // ratio 2.50 and a scaled height of 48.
            Double ratio = Double.valueOf(numFormat.format(Double.valueOf(mBitmap.getWidth()).doubleValue()/Double.valueOf(mImageWidth).doubleValue()));
            mImageHeight = (int) (Double.valueOf(mBitmap.getHeight()) / ratio);
        }else{
             mImageHeight = mBitmap.getHeight();
        }

    }
    
    public int getImageWidth(){
        return mImageWidth;
    }
    
    public int getImageHeight(){
        return mImageHeight;
    }

    private float getTextWidth() {
        // One fixed full-width glyph sets the unit for the side image width.
        return mTextPaint.measureText("高");
    }

    /**
     * Calls with a String argument resolve to this overload; it also re-splits the pieces, but the
     * rows are rebuilt only on the next measure.
     */
    public void setText(String text) {
        super.setText(text);
        mText = text;
        mTextPaint = getPaint();
        processText(mText);
        invalidate();
    }

    private void processText(String text) {
        mTextItems.clear();
        mTextItems.addAll(WeiboContentProcesser.splitWeibo(getContext(), text));
    }

    @Override
    public CharSequence getText() {
        return super.getText();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTextPaint == null) {
            mTextPaint = getPaint();
        }
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        mTextHeight = Math.abs(mTextPaint.getFontMetricsInt().top) + Math.abs(mTextPaint.getFontMetricsInt().bottom)
                + mTextPaint.getFontMetricsInt().leading;
        
        mAscent = (int) (-mTextPaint.ascent() + mTextPaint.descent());
        if(mBitmap!=null){
            // Rounds up: an image 50px high over 20px rows spans 2 rows plus a remainder, so 3.
            mImageSize = mImageHeight / mTextHeight;
            if(mImageHeight % mTextHeight != 0){
                mImageSize +=1;
            }
        }
        if (mode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = 0;
            mDrawItems.clear();
            // X runs from 0 at the left edge; Y counts how far down the rows have gone, used only
            // to know when the side image is passed.
            float XOffset = 0;
            float YOffset = 0;
            int row = 1;
            TextDrawLine drawLine = new TextDrawLine();
            for (TextItem item : mTextItems) {
                // Types 1-4, and image items (type 5) without a bitmap, are laid out as text
                if (item.mType == TextItem.TYPE_TEXT || item.mType == TextItem.TYPE_AT
                        || item.mType == TextItem.TYPE_LINK || item.mType == TextItem.TYPE_TOPIC
                        || (item.mType == TextItem.TYPE_EMOTION && item.mBitmap == null)) {
                    TextItem tempItem = item;
                    do {
                        float rightSidewidth = 5;
                        // Rows still level with the side image lose its column width as well as a
                        // 5px margin.
                        if (YOffset < mImageHeight) {
                            rightSidewidth += (mImageWidth * IMAGE_SIZE_RATE);
                        }
                        // Number of characters that fit in the space left on this row; any tail is
                        // carried to the next row.
                        int size = mTextPaint.breakText(tempItem.mText, true, width - XOffset - rightSidewidth, null);
                        if (size < tempItem.mText.length()) {
                            // A split piece closes the current row and the loop continues with the
                            // remainder from X = 0.
                            drawLine.addItem(tempItem.getHeadItem(size));
                            mDrawItems.add(drawLine);
                            drawLine = new TextDrawLine();
                            row = row + 1;
                            YOffset += mTextHeight;
                            tempItem = tempItem.getTailItem(size);
                            XOffset = 0;
                        } else {
                            drawLine.addItem(tempItem);
                            XOffset += mTextPaint.measureText(tempItem.mText);
                            tempItem = null;
                        }
                    } while (tempItem != null);

                } else if (item.mType == TextItem.TYPE_EMOTION && item.mBitmap != null) {
                    // An emotion cell is one row high and as wide as it is high.
                    float imagewidth = IMAGE_SIZE_RATE * mTextHeight;
                    int rightSidewidth;
                    if (YOffset < mImageHeight) {
                        rightSidewidth = 5 + (int) (mImageWidth * IMAGE_SIZE_RATE);
                    } else {
                        rightSidewidth = 5;
                    }
                    // The cell stays on this row only if strictly more room than its width is
                    // left; otherwise the row is closed and the cell starts a new one.
                    if ((width - XOffset - rightSidewidth) > imagewidth) {
                        drawLine.addItem(item);
                        // Marks the row so drawing treats its emotion items as images.
                        if (!drawLine.hasBitmap) {
                            drawLine.hasBitmap = true;
                            YOffset += (IMAGE_SIZE_RATE * mTextHeight - mTextHeight);
                        }
                        XOffset += imagewidth;
                    } else {
                        mDrawItems.add(drawLine);
                        drawLine = new TextDrawLine();
                        YOffset += IMAGE_SIZE_RATE * mTextHeight;
                        drawLine.addItem(item);
                        drawLine.hasBitmap = true;
                        XOffset = imagewidth;
                    }

                }
            }
            // The last open row is kept only if something was put on it.
            if (!drawLine.mItems.isEmpty()) {
                mDrawItems.add(drawLine);
            }

            for (TextDrawLine line : mDrawItems) {
                if (line.hasBitmap) {
                    height += (int) (IMAGE_SIZE_RATE * mTextHeight);
                } else {
                    height += (mTextHeight);
                }
            }
            // Height is the sum of row heights plus one leading; when the side image is taller,
            // the height below is raised to it.
            height += mTextPaint.getFontMetricsInt().leading;
        }
        if(mImageHeight > height){
            height = mImageHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            Rect src = new Rect();
            Rect target = new Rect();
            src.left = 0;
            src.top = 0;
            src.right = mBitmap.getWidth();
            src.bottom = mBitmap.getHeight();
            if(mBitmap.getWidth() < mImageWidth){
                // A bitmap narrower than the column is centred in it: width 300, bitmap 60, column
                // 80 gives left 230 and right 290.
                target.left = width - (mBitmap.getWidth()+mImageWidth)/2;
                target.right = width + (mBitmap.getWidth()-mImageWidth)/2;
            }else{
                target.left = width - mImageWidth;
                target.right = width;
            }
            // The side image is stretched to the height worked out in setBitmap.
            target.top = 1;
            target.bottom = mImageHeight;
            if (!mBitmap.isRecycled()) {
                canvas.drawBitmap(mBitmap, src, target, getPaint());
            }
        }

        // Default colour for the paint; each item sets its own colour and then puts this one back.
        mTextPaint.setColor(Color.DKGRAY);
        
        drawTextItems(canvas);
    }

    private void drawTextItems(Canvas canvas) {

        int XOffset;
        int YOffset = mAscent;
        for(int i=0; i<mDrawItems.size(); i++){
            TextDrawLine line = mDrawItems.get(i);
            // Each row starts 3px in from the left edge.
            XOffset = 3;
            if (line.hasBitmap) {
                YOffset += (IMAGE_SIZE_RATE * mTextHeight - mTextHeight);
                for (TextItem item : line.mItems) {
                    // Rows marked with a bitmap can still hold emotion items without one; these
                    // fall through and are drawn as text.
                    if (item.mType == TextItem.TYPE_EMOTION && item.mBitmap!=null) {
                        if(item.mBitmap!=null && !item.mBitmap.isRecycled()){
                            Rect src = new Rect();
                            Rect target = new Rect();
                            src.left = 0;
                            src.top = 0;
                            src.right = item.mBitmap.getWidth();
                            src.bottom = item.mBitmap.getHeight();
                            target.left = XOffset;
                            // A bitmap taller than the row is scaled to row height keeping its
                            // aspect: 40x40 in a 20px row ends 20px right of its start.
                            if (item.mBitmap.getHeight() > IMAGE_SIZE_RATE * mTextHeight) {
                                target.top = (int) (YOffset + mTextPaint.descent() - IMAGE_SIZE_RATE * mTextHeight);
                                target.right = (int) (XOffset + (item.mBitmap.getWidth() * (IMAGE_SIZE_RATE * mTextHeight))
                                        / item.mBitmap.getHeight());
                            } else {
                                target.top = (int) (YOffset + mTextPaint.descent() - item.mBitmap.getHeight());
                                target.right = XOffset + item.mBitmap.getWidth();
                            }
                            // Bitmaps are bottom-aligned to the descent line below the baseline.
                            target.bottom = (int) (YOffset + mTextPaint.descent());
                            canvas.drawBitmap(item.mBitmap, src, target, getPaint());
                        }else{
                            Log.e("Test","Draw bitmap item failed!");
                        }
                        // The cursor always moves one cell width, whatever width the bitmap was
                        // drawn at.
                        XOffset += IMAGE_SIZE_RATE * mTextHeight;
                        
                    } else {
                        int color = mTextPaint.getColor();
                        mTextPaint.setColor(item.mColor);
                        canvas.drawText(item.mText, XOffset, YOffset, mTextPaint);
                        mTextPaint.setColor(color);
                        XOffset += mTextPaint.measureText(item.mText);
                    }
                }
                
            } else {
                for (TextItem item : line.mItems) {
                    int color = mTextPaint.getColor();
                    mTextPaint.setColor(item.mColor);
                    canvas.drawText(item.mText, XOffset, YOffset, mTextPaint);
                    mTextPaint.setColor(color);
                    XOffset += mTextPaint.measureText(item.mText);
                }
                
            }
            // Moves the baseline down one row for the next line.
            YOffset += mTextHeight;
        }
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
    }

    @Override
    public Object getTag() {
        return super.getTag();
    }

    public class TextDrawLine {
        /**
         * Pieces placed on this row, left to right.
         */
        public List<TextItem> mItems = new ArrayList<TextItem>();

        public int height;

        public boolean hasBitmap = false;

        public void addItem(TextItem item) {
            mItems.add(item);
        }
    }

    /**
     * Keeps the text across state saves; it is written to and read back from the parcel.
     */
    public static class SavedState extends BaseSavedState {

        /**
         * Creator used by the platform to rebuild saved states from a parcel.
         */
        public static final Parcelable.Creator<AdvancedTextView.SavedState> CREATOR = new Parcelable.Creator<AdvancedTextView.SavedState>() {

            @Override
            public SavedState[] newArray(int size) {
                return new AdvancedTextView.SavedState[size];
            }

            @Override
            public SavedState createFromParcel(Parcel in) {
                return in == null ? null : new AdvancedTextView.SavedState(in);
            }
        };

        public String text = "";

        private SavedState(Parcel in) {
            super(in);
            // Read order must match writeToParcel: superclass state first, then the text.
            text = in.readString();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(text);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        AdvancedTextView.SavedState ss = new AdvancedTextView.SavedState(superState);
        // Only the text string is saved; pieces and rows are not.
        ss.text = mText;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States from other classes go straight to the superclass.
        if (!(state instanceof AdvancedTextView.SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        AdvancedTextView.SavedState ss = (AdvancedTextView.SavedState) state;
        if (ss != null) {
            super.onRestoreInstanceState(ss.getSuperState());
            // Only mText is restored; the piece and row lists are left as they are.
            mText = ss.text;
        }
    }

}
