/*
 * Cubic curves for Easing: each maps t from 0 to d onto values running from b to b+c.
 */
package com.evbevik.gui;

public class Cubic implements Easing {
	@Override
	public double easeIn(double t, double b, double c, double d) {
		t/=d;
		return c*t*t*t + b;
	}

	@Override
	public double easeInOut(double t, double b, double c, double d) {
		t/=d/2;
		if (t < 1) return c/2*t*t*t + b;
		t-=2;
		return c/2*(t*t*t + 2) + b;
	}

	@Override
	public double easeOut(double t, double b, double c, double d) {
		t=t/d-1;
		return c*(t*t*t + 1) + b;
	}
}
