/*
 * Text view that replaces emoji characters with drawable images whenever its text is set. setText
 * copies the incoming text into a SpannableString, adds image spans by looking up a drawable named
 * emoji_ plus the lowercase hex of each code point, and passes the result on as spannable.
 * Characters without a matching drawable are shown as plain text.
 */
package com.evbevik.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.nio.charset.Charset;

public class EmojiTextView extends androidx.appcompat.widget.AppCompatTextView {
	private static final String START_CHAR = "[";
	private static final String END_CHAR = "]";
	private static final String TAG = EmojiEditText.class.getName();

	public EmojiTextView(Context context) {
		super(context);
	}

	public EmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Null becomes an empty string, so emotifySpannable returns early instead of failing.
		final Spannable spannable = new SpannableString(text == null ? "" : text);
		emotifySpannable(spannable);

		// Passing SPANNABLE keeps the image spans attached when the superclass stores the text.
		super.setText(spannable, BufferType.SPANNABLE);
	}

	/**
	 * Returns the lowercase hex of the first code point of the UTF-8 decoded bytes, or null when
	 * decoding fails or the input is empty.
	 */
	public static String convert(byte[] utf8Bytes) {
		String ret;
		try {
			ret = new String(utf8Bytes, Charset.forName("UTF-8"));
			String retTest = "";
			for (int c : toCodePointArray(ret)
			) {
				retTest += Integer.toHexString(c);
				retTest += " ";
			}
			ret = Integer.toHexString(ret.codePointAt(0));
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ret;
	}

	public static int[] toCodePointArray(String str) {
		char[] ach = str.toCharArray();
		int len = ach.length;
		int[] acp = new int[Character.codePointCount(ach, 0, len)];
		int j = 0;

		for (int i = 0, cp; i < len; i += Character.charCount(cp)) {
			cp = Character.codePointAt(ach, i);
			acp[j++] = cp;
		}
		return acp;
	}

	/**
	 * Every index is tried in turn; a two-char window lets surrogate pairs decode whole, and each
	 * span covers one full code point.
	 */
	private void emotifySpannable(Spannable spannable) {
		int length = spannable.length();
		if (length <= 0) return;

		int start = 0;
		do {
			CharSequence subcs = spannable.subSequence(start, Math.min(length, (start + 2)));
			String string = convert(subcs.toString().getBytes());
			// The do-while's continue still increments start through the loop condition.
			if (string == null)
				continue;

			try {    // emoji may not exist
				// A missing drawable gives id 0, loading it throws, and the catch leaves that
				// index without a span.
				final int emojiId = getContext().getResources().getIdentifier("emoji_" + string, "drawable", getContext().getPackageName());
				final Drawable emojiDrawable = ContextCompat.getDrawable(getContext(), emojiId);
				emojiDrawable.setBounds(0, 0, getLineHeight(), getLineHeight());
				spannable.setSpan(new ImageSpan(emojiDrawable, ImageSpan.ALIGN_BOTTOM), start, start + Character.charCount(Character.codePointAt(spannable, start)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			catch (Exception ignored) {}
		} while (++start < length);
	}
}
