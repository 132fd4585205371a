/*
 * Holds a colour as four 0–255 channels and offers blending and alpha helpers on both ARGB objects
 * and packed Android colour ints.
 */
package com.evbevik.gui;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

public class ARGB {
	int alpha;
	int red;
	int green;
	int blue;
	public ARGB(){
		alpha = 0;
		red = 0;
		green = 0;
		blue = 0;
	}
	public ARGB(int alpha, int red, int green, int blue){
		this.alpha = alpha;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	public ARGB(Context context, int colorRes){
		int color = ContextCompat.getColor(context, colorRes);
		alpha = (color >> 24) & 255;
		red = (color >> 16) & 255;
		green = (color >> 8) & 255;
		blue = (color >> 0) & 255;
	}
	/**
	 * For example "80FF0000" gives alpha 128 and red 255, with green and blue 0.
	 */
	public ARGB(String cString){
		// parsed as long so that values with the high alpha bit set do not overflow
		int color = (int) Long.parseLong(cString,16);
		alpha = (color >> 24) & 255;
		red = (color >> 16) & 255;
		green = (color >> 8) & 255;
		blue = (color >> 0) & 255;
	}

	/**
	 * A proportion of 0 returns a and 1 returns b; red 100 and 200 at 0.25 gives 125, with every
	 * channel truncated by the int cast.
	 */
	public static ARGB mix(ARGB a, ARGB b, float porportion){
		float p = 1 - porportion;
		float pp = porportion;
		return new ARGB((int)(a.alpha*p + b.alpha*pp),(int)(a.red*p + b.red*pp),(int)(a.green*p + b.green*pp),(int)(a.blue*p + b.blue*pp));
	}

	public static int toColorInt(ARGB color){
		return Color.argb(color.alpha, color.red, color.green, color.blue);
	}

	public static int mix(int color1, int color2, float fraction){
		float one = 1 - fraction;
		float two = fraction;
		return Color.argb((int)(((color1 >> 24) & 255)*one + ((color2 >> 24) & 255)*two),
						  (int)(((color1 >> 16) & 255)*one + ((color2 >> 16) & 255)*two),
						  (int)(((color1 >> 8) & 255)*one + ((color2 >> 8) & 255)*two),
						  (int)(((color1 >> 0) & 255)*one + ((color2 >> 0) & 255)*two));
	}

	/**
	 * Alpha is taken as a 0–1 fraction and scaled, so 0.5 becomes 127 after truncation, while the
	 * colour's own alpha is discarded.
	 */
	public static int setAlpha(float alpha, int color){
		alpha *= 255;
		int r = (color >> 16) & 255;
		int g = (color >> 8) & 255;
		int b = (color >> 0) & 255;
		return Color.argb((int)alpha, r, g, b);
	}
}
