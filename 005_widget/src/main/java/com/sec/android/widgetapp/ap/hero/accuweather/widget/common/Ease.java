/*
 * Easing curves for the scene animations, each an Interpolator over 0..1: easeIn starts slowly,
 * easeOut ends slowly and easeInOut does both; Linear.easeNone keeps a constant speed.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.common;

import android.view.animation.Interpolator;

public class Ease {

	public static class Sine {
		public static final Interpolator easeIn = new Interpolator() {
			public float getInterpolation(float t) {
				// At t = 0.5 this gives 1 − cos(π/4) ≈ 0.293, still under halfway.
				return (float) (1 - Math.cos(t * Math.PI / 2));
			}
		};
		public static final Interpolator easeOut = new Interpolator() {
			public float getInterpolation(float t) {
				return (float) Math.sin(t * Math.PI / 2);
			}
		};
		public static final Interpolator easeInOut = new Interpolator() {
			public float getInterpolation(float t) {
				// Half a cosine period, so t = 0.5 lands exactly on 0.5.
				return (float) (1 - Math.cos(t * Math.PI)) / 2;
			}
		};
	}

	public static class Cubic {
		public static final Interpolator easeIn = new Interpolator() {
			public float getInterpolation(float t) {
				// At t = 0.5 this gives 0.125.
				return t * t * t;
			}
		};
		public static final Interpolator easeOut = new Interpolator() {
			public float getInterpolation(float t) {
				// The mirror of easeIn: at t = 0.5 it gives 1 − 0.125 = 0.875.
				return 1 - (1 - t) * (1 - t) * (1 - t);
			}
		};
		public static final Interpolator easeInOut = new Interpolator() {
			public float getInterpolation(float t) {
				// The two halves meet at t = 0.5, where 4 × 0.125 = 0.5 and 1 − 4 × 0.125 = 0.5,
				// so the curve has no jump.
				return t < 0.5f ? 4 * t * t * t : 1 - 4 * (1 - t) * (1 - t) * (1 - t);
			}
		};
	}

	public static class Linear {
		public static final Interpolator easeNone = new Interpolator() {
			public float getInterpolation(float t) {
				return t;
			}
		};
	}
}
