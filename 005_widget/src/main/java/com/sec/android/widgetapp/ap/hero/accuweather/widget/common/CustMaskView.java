/*
 * The transparent view laid over the whole clock face. WeatherClock attaches its touch listener
 * here, so taps and vertical flicks anywhere on the face reach it; clearView lets go of the
 * listener and the image when the widget is torn down.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustMaskView extends ImageView {

	public CustMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clearView() {
		setOnTouchListener(null);
		setImageDrawable(null);
	}
}
