package com.quavidor.widget;

import android.graphics.Bitmap;

/**
 * One piece of a status for AdvancedTextView: plain text, @name, #topic#, link or [emotion]
 * (types 1 to 5); an emotion carries its bitmap, and without one it is drawn as text.
 */
public class TextItem {
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_AT = 2;
	public static final int TYPE_TOPIC = 3;
	public static final int TYPE_LINK = 4;
	public static final int TYPE_EMOTION = 5;

	public int mType;
	public String mText;
	public int mColor;
	public Bitmap mBitmap;

	public TextItem(int type, String text, int color) {
		mType = type;
		mText = text;
		mColor = color;
	}

	/** The first size characters, as an item of the same kind. */
	public TextItem getHeadItem(int size) {
		// size must lie in 0..mText.length(); head and tail at the same size join back to mText,
		// e.g. "@abc" at 2 gives "@a" and "bc". Neither piece carries mBitmap.
		return new TextItem(mType, mText.substring(0, size), mColor);
	}

	/** The characters from size on, as an item of the same kind. */
	public TextItem getTailItem(int size) {
		return new TextItem(mType, mText.substring(size), mColor);
	}
}
