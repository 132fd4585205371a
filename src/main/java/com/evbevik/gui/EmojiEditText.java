/*
 * Edit field that shows emoji characters as drawable images while the user types. After each text
 * change the whole text is scanned: at every index the first code point is turned into lowercase
 * hex, a drawable named emoji_ plus that hex is looked up, and, when it exists, an image span
 * covers that code point. Positions without a matching drawable stay plain text because lookup
 * failures are swallowed. The input filter returns the typed text unchanged, so it never alters
 * input.
 */
package com.evbevik.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import java.nio.charset.Charset;

public class EmojiEditText extends androidx.appcompat.widget.AppCompatEditText {
	private static final String START_CHAR = "[";
	private static final String END_CHAR = "]";
	private static final String TAG = EmojiEditText.class.getName();

	private InputFilter filter;

	public EmojiEditText(Context context) {
		super(context);
		init();
	}

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setFilters(new InputFilter[]{
				filter = new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int dstart, int dend) {
						// The converted result is discarded; returning source leaves the typed
						// text as it is.
						convert(source.toString().getBytes());
						return source;
					}
				}
		});

		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				emotifySpannable(s);
				s.toString();
			}
		});
	}

	/**
	 * Decodes the bytes as UTF-8 and returns the first code point in lowercase hex without leading
	 * zeros, so "A" gives "41" and U+1F600 gives "1f600". Empty input makes codePointAt throw,
	 * which yields null.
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

	/**
	 * A surrogate pair counts as one code point, so a string of "a" followed by U+1F600 has three
	 * chars but yields a two-element array.
	 */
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
	 * A two-char window is taken so a code point stored as a surrogate pair is decoded whole; the
	 * span then covers two chars for such a pair and one otherwise.
	 */
	private void emotifySpannable(Spannable spannable) {
		int length = spannable.length();
		if (length <= 0) return;

		int start = 0;
		do {
			// At the last index Math.min shrinks the window to one char, so the subsequence never
			// runs past the end.
			CharSequence subcs = spannable.subSequence(start, Math.min(length, (start + 2)));
			String string = convert(subcs.toString().getBytes());
			// Inside a do-while, continue jumps to the loop condition, so start still advances.
			if (string == null)
				continue;

			try {    // emoji may not exist
				// An unknown name gives id 0 and loading it throws, which the empty catch
				// swallows, leaving the text at that index unchanged.
				final int emojiId = getContext().getResources().getIdentifier("emoji_" + string, "drawable", getContext().getPackageName());
				final Drawable emojiDrawable = ContextCompat.getDrawable(getContext(), emojiId);
				emojiDrawable.setBounds(0, 0, getLineHeight(), getLineHeight());
				spannable.setSpan(new ImageSpan(emojiDrawable, ImageSpan.ALIGN_BOTTOM), start, start + Character.charCount(Character.codePointAt(spannable, start)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			catch (Exception ignored) {}
		} while (++start < length);
	}
}
