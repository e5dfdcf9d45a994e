/*
 * One regex with a capture group per kind drives both outputs. splitWeibo walks the matches in
 * order, fills the gaps between them with plain-text items, and gives emotion items their bitmap
 * from the image loader. span marks each match in a SpannableString instead: emotions become image
 * spans, and the other kinds become colour spans or, when clickable, spans that open the user, the
 * topic timeline or the link.
 */
package com.quavidor.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.quavidor.spring.HomeTab;
import com.quavidor.spring.UserInfo;
import com.quavidor.spring.WeiboConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a status into plain text, @name, #topic#, link and [emotion] pieces, as TextItems for
 * AdvancedTextView or as spans for a TextView.
 */
public class WeiboContentProcesser {
	// groups: 1 @name, 2 #topic#, 3 link, 4 [emotion]
	private static final Pattern PATTERN = Pattern.compile("(@[\\w\\u4e00-\\u9fa5-]+)|(#[^#\\s][^#]*#)"
			+ "|(https?://[\\w\\-.~/?=&%#:+,;@!]+)|(\\[[^\\[\\]\\s]+\\])");
	private static final int COLOR_TEXT = Color.DKGRAY;
	private static final int COLOR_LINK = 0xFF2266BB;

	public static List<TextItem> splitWeibo(Context context, String text) {
		List<TextItem> items = new ArrayList<TextItem>();
		// Null gives an empty list; an empty string also gives one, as nothing matches and start
		// is not below its length.
		if (text == null) {
			return items;
		}
		Matcher m = PATTERN.matcher(text);
		int start = 0;
		while (m.find()) {
			// Text before the first match or between two matches becomes a TYPE_TEXT item; e.g.
			// "hi @bob ok" gives "hi ", "@bob" and " ok".
			if (m.start() > start) {
				items.add(new TextItem(TextItem.TYPE_TEXT, text.substring(start, m.start()), COLOR_TEXT));
			}
			int type = typeOf(m);
			// Emotions keep the text colour, and every other match gets the link colour.
			TextItem item = new TextItem(type, m.group(), type == TextItem.TYPE_EMOTION ? COLOR_TEXT : COLOR_LINK);
			if (type == TextItem.TYPE_EMOTION) {
				item.mBitmap = WeiboConfig.getImageLoader().getEmotion(context, m.group());
			}
			items.add(item);
			start = m.end();
		}
		if (start < text.length()) {
			items.add(new TextItem(TextItem.TYPE_TEXT, text.substring(start), COLOR_TEXT));
		}
		return items;
	}

	/** Emotions as images, names, topics and links coloured. */
	public static Spanned getSpannedString(Context context, String text) {
		return span(context, text, false);
	}

	/**
	 * As getSpannedString, and a touch on @name opens that user, on #topic# the statuses of the
	 * topic, on a link the browser (the TextView needs a LinkMovementMethod).
	 */
	public static Spanned getCustomizedSpannedString(Context context, String text) {
		return span(context, text, true);
	}

	private static int typeOf(Matcher m) {
		// Exactly one group matches on each find, so the first non-null group decides and group 4
		// needs no test of its own.
		return m.group(1) != null ? TextItem.TYPE_AT : m.group(2) != null ? TextItem.TYPE_TOPIC
				: m.group(3) != null ? TextItem.TYPE_LINK : TextItem.TYPE_EMOTION;
	}

	private static Spanned span(Context context, String text, boolean clickable) {
		// Null text gives an empty result with no spans.
		SpannableString ss = new SpannableString(text == null ? "" : text);
		Matcher m = PATTERN.matcher(ss);
		while (m.find()) {
			final String s = m.group();
			Object span;
			switch (typeOf(m)) {
			case TextItem.TYPE_EMOTION:
				Bitmap bmp = WeiboConfig.getImageLoader().getEmotion(context, s);
				// An emotion with no bitmap gets no span and stays as its bracketed text.
				span = bmp == null ? null : new ImageSpan(context, bmp, ImageSpan.ALIGN_BOTTOM);
				break;
			case TextItem.TYPE_LINK:
				span = clickable ? new URLSpan(s) : new ForegroundColorSpan(COLOR_LINK);
				break;
			case TextItem.TYPE_AT:
				span = !clickable ? new ForegroundColorSpan(COLOR_LINK) : new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(widget.getContext(), UserInfo.class);
						// s keeps its leading '@' in the userName extra.
						intent.putExtra("userName", s);
						widget.getContext().startActivity(intent);
					}
				};
				break;
			default:
				// Only topics reach this case, since emotions, links and @names are handled above.
				span = !clickable ? new ForegroundColorSpan(COLOR_LINK) : new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// as TrendsPage opens a topic: its name without the '#', then the statuses
						WeiboConfig.getWeiboData().mTrendString = s.substring(1, s.length() - 1);
						Intent intent = new Intent(widget.getContext(), HomeTab.class);
						intent.putExtra("weiboType", WeiboConfig.WEIBO_TYPE.TRENDS.getValue());
						widget.getContext().startActivity(intent);
					}
				};
				break;
			}
			if (span != null) {
				// EXCLUSIVE_EXCLUSIVE keeps a span from growing over text inserted at either edge.
				ss.setSpan(span, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ss;
	}
}
