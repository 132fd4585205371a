/*
 * Contract for curves mapping t onto values between b and b+c.
 */
package com.evbevik.gui;

public interface Easing {
	double easeIn(double t, double b, double c, double d);
	double easeInOut(double t, double b, double c, double d);
	double easeOut(double t, double b, double c, double d);
}
