/*
 * Runs the layered weather scene and the two clock views of the widget host. init pulls every view
 * from the WeatherClock context, and the image methods fill them from a DrawingInfo and play the
 * changes between cities and between day and night. Background and front images come in pairs
 * (index 1 and 2) used as a double buffer: the hidden pair is loaded with the next scene and
 * animated in while the shown pair animates out, and then their visibility is swapped. The clocks
 * timezone and timezone2 take turns the same way, tracked by mWitchClockView and flipped by
 * toggleClock. Changes enter through startAnimation, usually from mAnimHandler, which checks the
 * shared isPlayAin flag that animation listeners clear when they end; image methods read
 * mDrawingInfo without a null check, so it must be set before they run.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.sec.android.widgetapp.ap.hero.accuweather.widget.R;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.WeatherClock;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.slog.SLog;

public class ScenManager {

	/**
	 * The two clock layouts take turns as the shown clock; arrow is a group that is shown briefly
	 * on first appearance when there are two or more cities.
	 */
	RelativeLayout timezone, timezone2, arrow;
	/**
	 * The bg and front with the same index are shown together, and the other pair is the buffer
	 * for the next scene. weather_window and emboss are stacked above them.
	 */
	ImageView weather_bg1, weather_bg2, weather_icon, weather_front1,
			weather_front2, weather_window, emboss;

	private Context mContext = null;
	
	/**
	 * Passed to both Rotate3dAnimation instances built in applyRotation.
	 */
	float mDepthZ = 150f;
	/**
	 * Pivot for every background scale animation: half of the type_b dimensions in whole pixels. A
	 * value of 0 means it has not been computed, so each make method fills it lazily.
	 */
	private float bgPx = 0;
	private float bgPy = 0;
	/**
	 * Pivot of the clock scale animations, half of timezone's laid-out size; stays 0 until the
	 * view has a size.
	 */
	private float clockPx = 0;
	private float clockPy = 0;

	/**
	 * Defaults for the image matrices, replaced from dimension resources in init when the front
	 * layer uses MATRIX scale type. matrixUpTy differs from matrixTy only in vertical offset and
	 * is used when DrawingInfo.isDownMatrix is false.
	 */
	private float matrixTy = -143f;
	private float matrixTx = -20f;
	private float matrixUpTy = -172f;
	private float matrixScale = 0.87f;
	/**
	 * Resting zoom of all background layers: every scene animation starts or ends at this scale
	 * and keeps it with fillAfter, so images stay enlarged 1.4 times around (bgPx, bgPy).
	 */
	private float mBaseScale = 1.4f;

	/**
	 * Built once, lazily, and shared by all layers; mMainUPMatrix is built only in setImageMatrix.
	 */
	private Matrix mMainMatrix = null;
	private Matrix mMainUPMatrix = null;

	/**
	 * Each set is rebuilt by its make method right before use, so these fields hold only the
	 * latest instance, and a listener set on one does not carry over to the next.
	 */
	private AnimationSet mApperenceScale = null;
	private AnimationSet mBgNextCityFadeOut = null;
	private AnimationSet mBgNextCityFadeIn = null;
	private AnimationSet mNextClockFadeOut = null;
	private AnimationSet mNextClockFadeIn = null;
	
	private AnimationSet mBgNextFrontCityFadeOut = null;
	private AnimationSet mBgNextFrontCityFadeIn = null;
	private AnimationSet mBgPreFrontCityFadeOut = null;
	private AnimationSet mBgPreFrontCityFadeIn = null;
	private AnimationSet mBgPreCityFadeOut = null;
	private AnimationSet mBgPreCityFadeIn = null;
	private AnimationSet mPreClockFadeOut = null;
	private AnimationSet mPreClockFadeIn = null;
	
	private AnimationSet mWindowFadeIn = null;

	private AnimationSet mDayNightBgFadeIn = null;
	private AnimationSet mDayNightBgFadeOut = null;
	private AnimationSet mDayNightFrontBgFadeIn = null;
	private AnimationSet mDayNightFrontBgFadeOut = null;
	private AnimationSet mArrowFadeInOut = null;

	// 100: timezone is the current clock, 200: timezone2 is the current clock
	private int mWitchClockView = 100;

	private boolean mFlickUp = false;

	/**
	 * Read from the hero_widget_animation bool resource; when false, scene changes only swap
	 * visibility and no animation set is built for them.
	 */
	private boolean mSupportWidgetAnimation = true;

	private DrawingInfo mDrawingInfo = null;
	
	/**
	 * True from init until the first startAnimation call that reaches the appearance branch.
	 */
	private boolean mIsFirstAppearenceAnim = false;
	
	private WeatherClock mWeatherClock = null;
	
	/**
	 * Copied from WeatherClock in init; gates every showDTSicon call in this class.
	 */
	private boolean mIsShownDst = true;
	
	/**
	 * Each message triggers one scene change, using the flick value stored on WeatherClock rather
	 * than anything carried in the message.
	 */
	public Handler mAnimHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int flick = mWeatherClock.getmflick();
            // Drops any further queued what=0 messages, so a burst of requests yields a single
            // change.
            mAnimHandler.removeMessages(0);
			SLog.d("", "AH flick : " + flick);
			// A stored 0 becomes 1, the next-city direction, so a message with no flick set still
			// animates forward; negative values pass through and reach startAnimation's
			// non-animated branch.
			int direction = flick==0?1:flick;
            startAnimation(direction);
        }
    };

	/**
	 * The context must be the WeatherClock itself, since it is cast to it and used as the source
	 * of every view; init then reads those views at once, so they must already exist.
	 */
	public ScenManager(Context context) {
		this.mContext = context;
		mSupportWidgetAnimation = this.mContext.getResources().getBoolean(R.bool.hero_widget_animation);
		mWeatherClock = (WeatherClock)this.mContext;
	}

	private void makeApperenceAnimation(){
		// The int cast applies to the ceiling before the halving, so the division is integer: a
		// width of 301.5 px gives ceil 302 and then 151, and a width of 301 gives 150.
		if (bgPx == 0 || bgPy == 0) {
			if(mContext!=null){
				Resources rs = mContext.getResources();
				bgPx = (int)Math.ceil(rs.getDimension(R.dimen.type_b_width))/2;
				bgPy = (int)Math.ceil(rs.getDimension(R.dimen.type_b_height))/2;
			}else{
				SLog.e("", "mWA ct is null");
			}
		}
		
		Animation animation;
		
		// The scale runs from mBaseScale to mBaseScale, so nothing moves: it sets the layers to
		// the resting zoom, and fillAfter keeps it after the 500 ms.
		mApperenceScale = new AnimationSet(false);

		animation = new ScaleAnimation(mBaseScale, mBaseScale, mBaseScale,
				mBaseScale, bgPx, bgPy);
		animation.setDuration(500);
		animation.setInterpolator(Ease.Sine.easeInOut);
		animation.setFillAfter(true);
		mApperenceScale.addAnimation(animation);
		
		mApperenceScale.setFillAfter(true);
		
	}
	
	private void makeArrowAnimation(){
		Animation animation;

		// Fade in over 0 to 167 ms, hold, then fade out from 500 to 667 ms. Both alphas sit in one
		// set, so their values multiply and the arrow is fully shown between the two fades.
		mArrowFadeInOut = new AnimationSet(false);
		
		animation = new AlphaAnimation(0, 1);
		animation.setDuration(167);
		animation.setInterpolator(Ease.Cubic.easeIn);
		animation.setFillAfter(true);

		mArrowFadeInOut.addAnimation(animation);
		
		animation = new AlphaAnimation(1, 0);
		animation.setDuration(167);
		animation.setInterpolator(Ease.Cubic.easeIn);
		animation.setStartOffset(500);
		animation.setFillAfter(true);
		
		mArrowFadeInOut.addAnimation(animation);
		
		mArrowFadeInOut.setFillAfter(true);
		
		Animation.AnimationListener aniListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The group is hidden when the set ends, so appearenceAnimation makes it VISIBLE
				// again before each run.
				arrow.setVisibility(View.GONE);
			}
		};
		
		mArrowFadeInOut.setAnimationListener(aniListener);
		
	}
	
	private void makeChangeDayNightAnimation() {
		if (bgPx == 0 || bgPy == 0) {
			if (mContext != null) {
				Resources rs = mContext.getResources();
				bgPx = (int) Math.ceil(rs.getDimension(R.dimen.type_b_width)) / 2;
				bgPy = (int) Math.ceil(rs.getDimension(R.dimen.type_b_height)) / 2;
			} else {
				SLog.e("", "mWA ct is null");
			}
		}

		Animation animation;

		// Four sets for a cross-fade in place. The incoming pair rises into place while it fades
		// in, and the outgoing pair fades at the same zoom.
		mDayNightBgFadeIn = new AnimationSet(false);
		mDayNightBgFadeOut = new AnimationSet(false);
		mDayNightFrontBgFadeIn = new AnimationSet(false);
		mDayNightFrontBgFadeOut = new AnimationSet(false);

		// FadeIn BG
		animation = new ScaleAnimation(mBaseScale, mBaseScale, mBaseScale,
				mBaseScale, bgPx, bgPy);
		animation.setInterpolator(Ease.Sine.easeIn);
		animation.setFillAfter(true);
		animation.setDuration(500);
		
		// Slides the incoming background up from 30 px below over 700 ms, longer than its 500 ms
		// fade, so it is still settling after it is opaque.
		Animation animationT = new TranslateAnimation(0, 0, 30, 0);
		animationT.setDuration(700);
		animationT.setInterpolator(Ease.Linear.easeNone);
		animationT.setFillAfter(true);

		Animation animationFadeIn = new AlphaAnimation(0, 1);
		animationFadeIn.setDuration(500);
		animationFadeIn.setInterpolator(Ease.Cubic.easeOut);
		animationFadeIn.setFillAfter(true);
		
		
		mDayNightBgFadeIn.addAnimation(animationFadeIn);
		mDayNightBgFadeIn.addAnimation(animationT);
		mDayNightBgFadeIn.addAnimation(animation);

		mDayNightBgFadeIn.setFillAfter(true);

		// FadeOut BG
		animation = new ScaleAnimation(mBaseScale, mBaseScale, mBaseScale,
				mBaseScale, bgPx, bgPy);
		animation.setInterpolator(Ease.Sine.easeOut);
		animation.setFillAfter(true);
		animation.setDuration(500);

		// The old background fades from 90 to 690 ms, so this set ends at about 690 ms;
		// changeDayNightAnimation attaches the visibility swap to it.
		animationFadeIn = new AlphaAnimation(1, 0);
		animationFadeIn.setStartOffset(90);
		animationFadeIn.setDuration(600);
		animationFadeIn.setInterpolator(Ease.Cubic.easeIn);
		animationFadeIn.setFillAfter(true);

		mDayNightBgFadeOut.addAnimation(animation);
		mDayNightBgFadeOut.addAnimation(animationFadeIn);
		mDayNightBgFadeOut.setFillAfter(true);

		// FadeIn FrontBG
		animation = new ScaleAnimation(mBaseScale, mBaseScale, mBaseScale,
				mBaseScale, bgPx, bgPy);
		animation.setInterpolator(Ease.Sine.easeOut);
		animation.setFillAfter(true);
		animation.setDuration(700);

		// The front rises farther, 80 px, than the background's 30 px.
		animationT = new TranslateAnimation(0, 0, 80f, 0);
		animationT.setDuration(700);
		animationT.setInterpolator(Ease.Linear.easeNone);
		animationT.setFillAfter(true);

		animationFadeIn = new AlphaAnimation(0, 1);
		animationFadeIn.setDuration(500);
		animationFadeIn.setInterpolator(Ease.Cubic.easeIn);
		animationFadeIn.setFillAfter(true);

		mDayNightFrontBgFadeIn.addAnimation(animation);
		mDayNightFrontBgFadeIn.addAnimation(animationFadeIn);
		mDayNightFrontBgFadeIn.addAnimation(animationT);

		mDayNightFrontBgFadeIn.setFillAfter(true);

		// FadeOut FrontBG
		animation = new ScaleAnimation(mBaseScale, mBaseScale, mBaseScale,
				mBaseScale, bgPx, bgPy);
		animation.setInterpolator(Ease.Sine.easeOut);
		animation.setFillAfter(true);
		animation.setDuration(1100);

		// The old front fades from 100 to 1100 ms, outlasting every other part of the day-night
		// change.
		animationFadeIn = new AlphaAnimation(1, 0);
		animationFadeIn.setStartOffset(100);
		animationFadeIn.setDuration(1000);
		animationFadeIn.setInterpolator(Ease.Cubic.easeOut);
		animationFadeIn.setFillAfter(true);

		mDayNightFrontBgFadeOut.addAnimation(animation);
		mDayNightFrontBgFadeOut.addAnimation(animationFadeIn);

		mDayNightFrontBgFadeOut.setFillAfter(true);

		// Only the incoming front carries ani here; its set ends at 700 ms, when the translate and
		// scale finish.
		mDayNightFrontBgFadeIn.setAnimationListener(ani);

	}
	
	private void makeNextCityAnimation() {
		if (bgPx == 0 || bgPy == 0) {
			if (mContext != null) {
				Resources rs = mContext.getResources();
				bgPx = (int) Math.ceil(rs.getDimension(R.dimen.type_b_width)) / 2;
				bgPy = (int) Math.ceil(rs.getDimension(R.dimen.type_b_height)) / 2;
			} else {
				SLog.e("", "mWA ct is null");
			}
		}

		Animation animation;

		// The old scene zooms from 1.4 to 1.7 while it fades, and the new one grows from 1.0 to
		// 1.4, so the scene seems to move toward the viewer.
		mBgNextCityFadeOut = new AnimationSet(false);
		mBgNextCityFadeIn = new AnimationSet(false);
		
		mBgNextFrontCityFadeOut = new AnimationSet(false);
		mBgNextFrontCityFadeIn = new AnimationSet(false);

		// FadeOut
		animation = new ScaleAnimation(mBaseScale, 1.7f, mBaseScale, 1.7f,
				bgPx, bgPy);
		animation.setDuration(500);
		animation.setInterpolator(Ease.Sine.easeInOut);
		animation.setFillAfter(true);
		
		Animation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(600);
		alphaAnimation.setInterpolator(Ease.Cubic.easeIn);
		alphaAnimation.setFillAfter(true);
		
		mBgNextCityFadeOut.addAnimation(alphaAnimation);
		mBgNextCityFadeOut.addAnimation(animation);

		mBgNextCityFadeOut.setFillAfter(true);

		// FadeIn
		animation = new ScaleAnimation(1.0f, mBaseScale, 1.0f, mBaseScale,
				bgPx, bgPy);
		// Incoming background: alpha runs from 90 to 590 ms and scale from 167 to 667 ms, while
		// the outgoing layer fades over 0 to 600 ms.
		animation.setDuration(500);
		animation.setStartOffset(167);
		animation.setInterpolator(Ease.Sine.easeInOut);
		animation.setFillAfter(true);
		
		alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(500);
		alphaAnimation.setStartOffset(90);
		alphaAnimation.setInterpolator(Ease.Cubic.easeOut);
		alphaAnimation.setFillAfter(true);
		
		mBgNextCityFadeIn.addAnimation(alphaAnimation);
		mBgNextCityFadeIn.addAnimation(animation);

		mBgNextCityFadeIn.setFillAfter(true);

		//Front
		if(mIsRain){
			// FadeIn FrontBG
			Animation animationTranslat = new TranslateAnimation(0, 0, 50f, 0);
			// mIsRain and mIsPreviouRain must already hold the rain tags of the new and shown
			// scenes; setImageResource(true) records them before changeCityAnimation calls here. A
			// rainy incoming front rises 50 px into place at constant zoom, and a dry one grows
			// from 1.0 to 1.4 like the background.
			animationTranslat.setDuration(700);
			animationTranslat.setInterpolator(Ease.Linear.easeNone);
			animationTranslat.setFillAfter(true);
			
			animation = new ScaleAnimation(mBaseScale, mBaseScale, mBaseScale,
					mBaseScale, bgPx, bgPy);
			animation.setDuration(500);
			animation.setStartOffset(167);
			animation.setInterpolator(Ease.Sine.easeInOut);
			animation.setFillAfter(true);

			alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(500);
			alphaAnimation.setStartOffset(167);
			alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
			alphaAnimation.setFillAfter(true);

			mBgNextFrontCityFadeIn.addAnimation(animationTranslat);
			mBgNextFrontCityFadeIn.addAnimation(animation);
			mBgNextFrontCityFadeIn.addAnimation(alphaAnimation);

			mBgNextFrontCityFadeIn.setFillAfter(true);
			
		} else {
			// FadeIn
			animation = new ScaleAnimation(1.0f, mBaseScale, 1.0f, mBaseScale,
					bgPx, bgPy);
			animation.setDuration(500);
			animation.setStartOffset(167);
			animation.setInterpolator(Ease.Sine.easeInOut);
			animation.setFillAfter(true);
			
			alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(500);
			alphaAnimation.setStartOffset(167);
			alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
			alphaAnimation.setFillAfter(true);
			
			mBgNextFrontCityFadeIn.addAnimation(animation);
			mBgNextFrontCityFadeIn.addAnimation(alphaAnimation);
			
			mBgNextFrontCityFadeIn.setFillAfter(true);
			
		}
		
		if (mIsPreviouRain) {
			// FadeOut FrontBG
			Animation animationTranslat = new TranslateAnimation(0, 0, 0, 50f);
			// The outgoing front sinks 50 px while fading at constant zoom if it showed rain;
			// otherwise it zooms to 2.0, past the background's 1.7.
			animationTranslat.setDuration(700);
			animationTranslat.setInterpolator(Ease.Linear.easeNone);
			animationTranslat.setFillAfter(true);

			animation = new ScaleAnimation(mBaseScale, mBaseScale, mBaseScale,
					mBaseScale, bgPx, bgPy);
			animation.setDuration(500);
			animation.setInterpolator(Ease.Sine.easeInOut);
			animation.setFillAfter(true);

			alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(500);
			alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
			alphaAnimation.setFillAfter(true);
			
			mBgNextFrontCityFadeOut.addAnimation(animationTranslat);
			mBgNextFrontCityFadeOut.addAnimation(alphaAnimation);
			mBgNextFrontCityFadeOut.addAnimation(animation);

			mBgNextFrontCityFadeOut.setFillAfter(true);
			
		}else{
			// FadeOut
			animation = new ScaleAnimation(mBaseScale, 2.0f, mBaseScale, 2.0f,
					bgPx, bgPy);
			animation.setDuration(500);
			animation.setInterpolator(Ease.Sine.easeInOut);
			animation.setFillAfter(true);
			
			alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(500);
			alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
			alphaAnimation.setFillAfter(true);
			
			mBgNextFrontCityFadeOut.addAnimation(alphaAnimation);
			mBgNextFrontCityFadeOut.addAnimation(animation);
			
			mBgNextFrontCityFadeOut.setFillAfter(true);
			
		}

		if (!mIsRain) {
			// isPlayAin is cleared from the incoming front only for a dry scene; with rain this
			// method attaches no listener.
			mBgNextFrontCityFadeIn.setAnimationListener(ani);
		}
	}
	
	private void makeNextClockAnimation() {
		// timezone has size 0 before layout, so the pivot is taken only once it is non-zero and is
		// then kept.
		if (clockPx == 0) {
			clockPx = timezone.getWidth() / 2.0f;
		}

		if (clockPy == 0) {
			clockPy = timezone.getHeight() / 2.0f;
		}

		Animation animation;

		mNextClockFadeOut = new AnimationSet(false);
		mNextClockFadeIn = new AnimationSet(false);

		// FadeOut
		animation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, clockPx, clockPy);
		// The outgoing clock grows to 1.5 while fading, and the incoming one grows from 0.71 to
		// 1.0. Both sets wait 333 ms, so the clocks change after the scene has started moving and
		// finish at 833 ms.
		animation.setDuration(500);
		animation.setInterpolator(Ease.Sine.easeInOut);
		animation.setFillAfter(true);

		Animation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(500);
		alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
		alphaAnimation.setFillAfter(true);
		
		mNextClockFadeOut.addAnimation(alphaAnimation);
		mNextClockFadeOut.addAnimation(animation);
		mNextClockFadeOut.setStartOffset(333);
		mNextClockFadeOut.setFillAfter(true);

		// FadeIn
		
		animation = new ScaleAnimation(0.71f, 1.0f, 0.71f, 1.0f, clockPx,
				clockPy);
		animation.setDuration(500);
		animation.setInterpolator(Ease.Sine.easeInOut);
		animation.setFillAfter(true);

		alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(500);
		alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
		alphaAnimation.setFillAfter(true);

		mNextClockFadeIn.addAnimation(alphaAnimation);
		mNextClockFadeIn.addAnimation(animation);

		mNextClockFadeIn.setStartOffset(333);

		mNextClockFadeIn.setFillAfter(true);


	}
	
	private void makePreCityAnimation() {

		if (bgPx == 0 || bgPy == 0) {
			if (mContext != null) {
				Resources rs = mContext.getResources();
				bgPx = (int) Math.ceil(rs.getDimension(R.dimen.type_b_width)) / 2;
				bgPy = (int) Math.ceil(rs.getDimension(R.dimen.type_b_height)) / 2;
			} else {
				SLog.e("", "mWA ct is null");
			}
		}

		Animation animation;

		// Mirrors the next-city motion: the old scene shrinks from 1.4 to 1.0 while fading, and
		// the new one shrinks from 1.7 to 1.4, so the scene seems to move away.
		mBgPreCityFadeOut = new AnimationSet(false);
		mBgPreCityFadeIn = new AnimationSet(false);
		
		mBgPreFrontCityFadeOut = new AnimationSet(false);
		mBgPreFrontCityFadeIn = new AnimationSet(false);

		// FadeOut
		animation = new ScaleAnimation(mBaseScale, 1.0f, mBaseScale, 1.0f,
				bgPx, bgPy);
		animation.setDuration(500);
		animation.setInterpolator(Ease.Sine.easeInOut);
		animation.setFillAfter(true);
		
		Animation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(600);
		alphaAnimation.setInterpolator(Ease.Cubic.easeIn);
		alphaAnimation.setFillAfter(true);
		
		mBgPreCityFadeOut.addAnimation(alphaAnimation);
		mBgPreCityFadeOut.addAnimation(animation);
		
		mBgPreCityFadeOut.setFillAfter(true);

		// FadeIn
		animation = new ScaleAnimation(1.7f, mBaseScale, 1.7f, mBaseScale, bgPx,
				bgPy);
		animation.setDuration(500);
		animation.setStartOffset(167);
		animation.setInterpolator(Ease.Sine.easeInOut);
		animation.setFillAfter(true);

		alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(500);
		alphaAnimation.setStartOffset(90);
		alphaAnimation.setInterpolator(Ease.Cubic.easeOut);
		alphaAnimation.setFillAfter(true);
		
		mBgPreCityFadeIn.addAnimation(alphaAnimation);
		mBgPreCityFadeIn.addAnimation(animation);
		mBgPreCityFadeIn.setFillAfter(true);

		//Front
		if(mIsRain){
			// FadeIn FrontBG
			Animation animationTranslat = new TranslateAnimation(0, 0, 50f, 0);
			animationTranslat.setDuration(700);
			animationTranslat.setInterpolator(Ease.Linear.easeNone);
			animationTranslat.setFillAfter(true);
			
			animation = new ScaleAnimation(mBaseScale, mBaseScale, mBaseScale,
					mBaseScale, bgPx, bgPy);
			animation.setDuration(500);
			animation.setStartOffset(167);
			animation.setInterpolator(Ease.Sine.easeInOut);
			animation.setFillAfter(true);

			alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(500);
			alphaAnimation.setStartOffset(167);
			alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
			alphaAnimation.setFillAfter(true);
			
			mBgPreFrontCityFadeIn.addAnimation(animationTranslat);
			mBgPreFrontCityFadeIn.addAnimation(alphaAnimation);
			mBgPreFrontCityFadeIn.addAnimation(animation);
			
			mBgPreFrontCityFadeIn.setFillAfter(true);
			
		} else {
			// FadeIn
			animation = new ScaleAnimation(1.7f, mBaseScale, 1.7f, mBaseScale, bgPx,
					bgPy);
			animation.setDuration(500);
			animation.setStartOffset(167);
			animation.setInterpolator(Ease.Sine.easeInOut);
			animation.setFillAfter(true);

			alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(500);
			alphaAnimation.setStartOffset(167);
			alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
			alphaAnimation.setFillAfter(true);
			
			mBgPreFrontCityFadeIn.addAnimation(alphaAnimation);
			mBgPreFrontCityFadeIn.addAnimation(animation);

			mBgPreFrontCityFadeIn.setFillAfter(true);
			
		}
		
		if (mIsPreviouRain) {
			// FadeOut FrontBG
			Animation animationTranslat = new TranslateAnimation(0, 0, 0, 50f);
			// The outgoing front sinks 50 px if it showed rain; otherwise it shrinks to 1.0 like
			// the background.
			animationTranslat.setDuration(700);
			animationTranslat.setInterpolator(Ease.Linear.easeNone);
			animationTranslat.setFillAfter(true);

			animation = new ScaleAnimation(mBaseScale, mBaseScale, mBaseScale,
					mBaseScale, bgPx, bgPy);
			animation.setDuration(500);
			animation.setInterpolator(Ease.Sine.easeInOut);
			animation.setFillAfter(true);

			alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(500);
			alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
			alphaAnimation.setFillAfter(true);
			
			mBgPreFrontCityFadeOut.addAnimation(animationTranslat);
			mBgPreFrontCityFadeOut.addAnimation(alphaAnimation);
			mBgPreFrontCityFadeOut.addAnimation(animation);

			mBgPreFrontCityFadeOut.setFillAfter(true);
			
		}else{
			// FadeOut
			animation = new ScaleAnimation(mBaseScale, 1.0f, mBaseScale, 1.0f,
					bgPx, bgPy);
			animation.setDuration(500);
			animation.setInterpolator(Ease.Sine.easeInOut);
			animation.setFillAfter(true);
			
			alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(500);
			alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
			alphaAnimation.setFillAfter(true);
			
			mBgPreFrontCityFadeOut.addAnimation(alphaAnimation);
			mBgPreFrontCityFadeOut.addAnimation(animation);
			
			mBgPreFrontCityFadeOut.setFillAfter(true);
			
		}

		if (!mIsRain) {
			mBgPreFrontCityFadeIn.setAnimationListener(ani);
		}
		
	}

	private void makePreClockAnimation() {
		// Unlike makeNextClockAnimation, the pivot is recomputed on every call from timezone's
		// current size.
		clockPx = timezone.getWidth() / 2.0f;
		clockPy = timezone.getHeight() / 2.0f;

		Animation animation;

		mPreClockFadeOut = new AnimationSet(false);
		mPreClockFadeIn = new AnimationSet(false);

		// Mirrors the next-clock motion: the outgoing clock shrinks to 0.71, the incoming one
		// shrinks from 1.4 to 1.0, and both wait 333 ms.
		animation = new ScaleAnimation(1.0f, 0.71f, 1.0f, 0.71f, clockPx,
				clockPy);
		animation.setDuration(500);
		animation.setInterpolator(Ease.Sine.easeInOut);
		animation.setFillAfter(true);

		Animation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(500);
		alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
		alphaAnimation.setFillAfter(true);

		mPreClockFadeOut.addAnimation(alphaAnimation);
		mPreClockFadeOut.addAnimation(animation);

		mPreClockFadeOut.setStartOffset(333);
		mPreClockFadeOut.setFillAfter(true);

		// FadeIn
		animation = new ScaleAnimation(1.4f , 1.0f, 1.4f, 1.0f, clockPx, clockPy);
		animation.setDuration(500);
		animation.setInterpolator(Ease.Sine.easeInOut);
		animation.setFillAfter(true);

		alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(500);
		alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
		alphaAnimation.setFillAfter(true);

		mPreClockFadeIn.addAnimation(alphaAnimation);
		mPreClockFadeIn.addAnimation(animation);

		mPreClockFadeIn.setStartOffset(333);

		mPreClockFadeIn.setFillAfter(true);
		
	}
	
	/**
	 * Refreshes the shown pair in place and sets the window. When animation is on, it then zooms
	 * every layer, flashes the arrow for two or more cities and turns the clocks.
	 */
	public void appearenceAnimation(int cityCount) {
		
		setImageResource(false);
		
		setWindowImage(true);

		// ismSupportWidgetAnimation also sets clock visibility from mWitchClockView, so the clocks
		// are in their resting state before the rotation starts.
		if (ismSupportWidgetAnimation()) {
			
			makeApperenceAnimation();
			
			// The same set instance is started on all four layers, so they share its timing.
			weather_bg1.startAnimation(mApperenceScale);
			weather_front1.startAnimation(mApperenceScale);
			
			weather_bg2.startAnimation(mApperenceScale);
			weather_front2.startAnimation(mApperenceScale);
			
			if(cityCount>=2){
				makeArrowAnimation();
				arrow.setVisibility(View.VISIBLE);
				arrow.startAnimation(mArrowFadeInOut);
			}

			// applyRotation ends by calling toggleClock, so after the first appearance the other
			// clock is the current one.
			applyRotation();
		}

	}

	/**
	 * Starts one animation on the current clock and the other on the hidden clock. The first runs
	 * from 0 to 500 ms, accelerating; the second runs from 300 to 800 ms, decelerating; so they
	 * overlap by 200 ms.
	 */
	public void applyRotation() {
		Rotate3dAnimation clockAmination1 = new Rotate3dAnimation(0, 90,
				bgPx, 0, mDepthZ, true);
		clockAmination1.setDuration(500);
		clockAmination1.setStartOffset(0);
		clockAmination1.setFillAfter(true);
		clockAmination1.setInterpolator(new AccelerateInterpolator());

		Rotate3dAnimation clockAmination2 = new Rotate3dAnimation(270, 360,
				bgPx, 130, mDepthZ, false);
		clockAmination2.setDuration(500);
		clockAmination2.setStartOffset(300);
		clockAmination2.setFillAfter(true);
		clockAmination2.setInterpolator(new DecelerateInterpolator());

		if (mWitchClockView == 100) {
			timezone.startAnimation(clockAmination1);
			timezone2.startAnimation(clockAmination2);
		} else {
			timezone2.startAnimation(clockAmination1);
			timezone.startAnimation(clockAmination2);
		}
		
		// toggleClock runs at once, not when the animations end, so mWitchClockView already names
		// the incoming clock while they play.
		toggleClock();
		
	}

	/**
	 * Builds the time map and DST icon for the clock that mWitchClockView names: timezone uses
	 * buildTimeMap and showDTSicon, and timezone2 uses the ones ending in 2.
	 */
	public void buildTimeCurrentClock() {
		if(mWeatherClock!=null){
			
			watchViewShow();
			
			SLog.d("", "bTCC WCV = "+mWitchClockView);
			if (mWitchClockView == 100) {
				if(mDrawingInfo != null &&mIsShownDst){
					mWeatherClock.showDTSicon(mDrawingInfo.getDST());
				}
				mWeatherClock.buildTimeMap();
			} else {
				if(mDrawingInfo != null &&mIsShownDst){
					mWeatherClock.showDTSicon2(mDrawingInfo.getDST());
				}
				mWeatherClock.buildTimeMap2();
			}
		}

	}

	/**
	 * Counterpart of buildTimeCurrentClock for the clock that is not shown. startAnimation calls
	 * it before a city change, so the incoming clock is filled before it fades in.
	 */
	public void buildTimeOtherClock() {
		
		if(mWeatherClock!=null){
			watchViewShow();
			
			SLog.d("", "bTOC WCV = "+mWitchClockView);
			if (mWitchClockView == 100) {
				if(mDrawingInfo != null && mIsShownDst){
					mWeatherClock.showDTSicon2(mDrawingInfo.getDST());
				}
				mWeatherClock.buildTimeMap2();
			} else {
				if(mDrawingInfo != null && mIsShownDst){
					mWeatherClock.showDTSicon(mDrawingInfo.getDST());
				}
				mWeatherClock.buildTimeMap();
			}
		}
	}

	/**
	 * setImageResource(true) first loads the next scene into the hidden pair. Without animation
	 * the pairs are just swapped; otherwise direction 1 plays the next-city change and any other
	 * value plays the previous-city change.
	 */
	public void changeCityAnimation(int direction) {
		setImageResource(true);

		SLog.d("", "chg Ct Ani dir = "+direction+", shw fst bg = "+weather_bg1.isShown());
		// This check also resets clock visibility as a side effect.
		if (!ismSupportWidgetAnimation()) {

			if (weather_bg2.isShown()) {
				weather_bg1.setVisibility(View.VISIBLE);
				weather_bg2.setVisibility(View.GONE);
				weather_front1.setVisibility(View.VISIBLE);
				weather_front2.setVisibility(View.GONE);
			} else {
				weather_bg1.setVisibility(View.GONE);
				weather_bg2.setVisibility(View.VISIBLE);
				weather_front1.setVisibility(View.GONE);
				weather_front2.setVisibility(View.VISIBLE);
			}
		} else {
			if (direction == 1) {
				nextCityAnimation();
			} else {
				preCityAnimation();
			}
		}
	}
	/**
	 * Loads the hidden pair and cross-fades to it. Unlike the city change, the pairs swap
	 * visibility only when the background fade-out ends, in the listener below.
	 */
	public void changeDayNightAnimation() {
		setImageResource(true);

		// Without animation the pairs are just swapped.
		if (!mSupportWidgetAnimation) {

			if (weather_bg2.isShown()) {
				weather_bg1.setVisibility(View.VISIBLE);
				weather_bg2.setVisibility(View.GONE);
				weather_front1.setVisibility(View.VISIBLE);
				weather_front2.setVisibility(View.GONE);
			} else {
				weather_bg1.setVisibility(View.GONE);
				weather_bg2.setVisibility(View.VISIBLE);
				weather_front1.setVisibility(View.GONE);
				weather_front2.setVisibility(View.VISIBLE);
			}

		} else {

			makeChangeDayNightAnimation();

			Animation.AnimationListener aniListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (weather_bg2.isShown()) {
						weather_bg1.setVisibility(View.VISIBLE);
						weather_bg2.setVisibility(View.GONE);
						weather_front1.setVisibility(View.VISIBLE);
						weather_front2.setVisibility(View.GONE);
					} else {
						weather_bg1.setVisibility(View.GONE);
						weather_bg2.setVisibility(View.VISIBLE);
						weather_front1.setVisibility(View.GONE);
						weather_front2.setVisibility(View.VISIBLE);
					}
					// Clears isPlayAin at the swap, in addition to ani on the incoming front.
					isPlayAin = false;
				}
			};
			mDayNightBgFadeOut.setAnimationListener(aniListener);

			// The pair that is not shown receives the fade-in sets, and the shown pair receives
			// the fade-out sets.
			if (weather_bg2.isShown()) {
				weather_bg1.startAnimation(mDayNightBgFadeIn);
				weather_bg2.startAnimation(mDayNightBgFadeOut);
				
				weather_front1.startAnimation(mDayNightFrontBgFadeIn);
				weather_front2.startAnimation(mDayNightFrontBgFadeOut);
			} else {
				weather_bg2.startAnimation(mDayNightBgFadeIn);
				weather_bg1.startAnimation(mDayNightBgFadeOut);
				
				weather_front2.startAnimation(mDayNightFrontBgFadeIn);
				weather_front1.startAnimation(mDayNightFrontBgFadeOut);
			}
		}
	}
	
	/**
	 * Releases every view, every animation and the WeatherClock reference, and removes pending
	 * handler messages. Afterwards getmAnimHandler returns null, and startAnimation and the
	 * buildTime methods do nothing because mWeatherClock is null. The other view methods read the
	 * nulled fields, so this must be the last call.
	 */
	public void clearView(){

		mWeatherClock = null;
		
		mDrawingInfo = null;
		
		timezone = null;
		timezone2 = null;
		arrow = null;
		weather_bg1 = null;
		weather_bg2 = null;
		weather_icon = null;
		weather_front1 = null;
		weather_front2 = null;
		
		weather_window = null;
		
		if(mAnimHandler != null){
			// A null token removes every callback and message queued on this handler.
			mAnimHandler.removeCallbacksAndMessages(null);
			mAnimHandler = null;
		}
		
		mApperenceScale = null;
		mBgNextCityFadeOut = null;
		mBgNextCityFadeIn = null;
		mNextClockFadeOut = null;
		mNextClockFadeIn = null;
		
		mBgNextFrontCityFadeOut = null;
		mBgNextFrontCityFadeIn = null;
		mBgPreFrontCityFadeOut = null;
		mBgPreFrontCityFadeIn = null;
		mBgPreCityFadeOut = null;
		mBgPreCityFadeIn = null;
		mPreClockFadeOut = null;
		mPreClockFadeIn = null;
		
		mWindowFadeIn = null;

		mDayNightBgFadeIn = null;
		mDayNightBgFadeOut = null;
		mDayNightFrontBgFadeIn = null;
		mDayNightFrontBgFadeOut = null;
		mArrowFadeInOut = null;

		mMainMatrix = null;
		mMainUPMatrix = null;
		
	}
	
	public DrawingInfo getDrawingInfo() {
		return mDrawingInfo;
	}
	
	public Handler getmAnimHandler() {
		return mAnimHandler;
	}
	
	/**
	 * Resets timezone as the current clock, reads the pivot and matrix values, and takes every
	 * view from WeatherClock. When animating, it leaves pair 1 and both clocks visible and pair 2
	 * gone.
	 */
	public void init() {

		mWitchClockView = 100;
		
		Resources rs = null;

		if (mContext != null) {
			rs = mContext.getResources();
			bgPx = (int) Math.ceil(rs.getDimension(R.dimen.type_b_width)) / 2;
			bgPy = (int) Math.ceil(rs.getDimension(R.dimen.type_b_height)) / 2;
		}else{
			SLog.e("", "ini ct is null");
		}

		mIsFirstAppearenceAnim = true;
		
		timezone = mWeatherClock.getTimezone();
		timezone2 = mWeatherClock.getTimezone2();

		weather_bg1 = mWeatherClock.getWeather_bg1();
		weather_bg2 = mWeatherClock.getWeather_bg2();
		// The bg tags hold each pair's rain flag as a Boolean; seeding them with false lets the
		// first (Boolean) getTag() in setImageResource unbox a value instead of null.
		weather_bg1.setTag(false);
		weather_bg2.setTag(false);

		weather_front1 = mWeatherClock.getWeather_front1();
		weather_front2 = mWeatherClock.getWeather_front2();

		weather_window = mWeatherClock.getWeather_rain();
		
		// The matrix values apply only when the layout gives the front layer MATRIX scale type.
		// The window is switched to MATRIX here so it can take the same matrix.
		if (weather_front1.getScaleType() == ScaleType.MATRIX) {
			
			if (rs != null) {
				matrixTy = rs.getDimension(R.dimen.matrixTy);
				matrixTx = rs.getDimension(R.dimen.matrixTx);

				matrixUpTy = rs.getDimension(R.dimen.matrixUpTy);
				matrixScale = rs.getDimension(R.dimen.matrixScale);
			}
			
			SLog.e("", "tx : " + matrixTx + " , ty : " + matrixTy + " sc : "
					+ matrixScale);
			
			// postTranslate followed by postScale scales the offset too: with the defaults, the
			// image origin moves to (-20, -143) and then to (-17.4, -124.41).
			if (mMainMatrix == null) {
				mMainMatrix = new Matrix();
				mMainMatrix.postTranslate(matrixTx, matrixTy);
				mMainMatrix.postScale(matrixScale, matrixScale);
			}

			weather_window.setScaleType(ScaleType.MATRIX);
			weather_bg1.setImageMatrix(mMainMatrix);
			weather_bg2.setImageMatrix(mMainMatrix);
			weather_front1.setImageMatrix(mMainMatrix);
			weather_front2.setImageMatrix(mMainMatrix);
			weather_window.setImageMatrix(mMainMatrix);
		}
		
		weather_icon = mWeatherClock.getWeather_icon();
		arrow = mWeatherClock.getArrowGroup();

		emboss = mWeatherClock.getEmboss();

		mWeatherClock.setDefaultDrawInfo();
		
		mIsShownDst = mWeatherClock.ismIsShownDst();
		
		// Visibility is set only when animating; otherwise the layout's own visibility is kept.
		if (mSupportWidgetAnimation) {
			timezone.setVisibility(View.VISIBLE);
			timezone2.setVisibility(View.VISIBLE);
			weather_bg1.setVisibility(View.VISIBLE);
			weather_bg2.setVisibility(View.GONE);
			weather_front1.setVisibility(View.VISIBLE);
			weather_front2.setVisibility(View.GONE);
		}
	}

	public boolean isPlayAin() {
		return isPlayAin;
	}

	public boolean ismIsFirstAppearenceAnim() {
		return mIsFirstAppearenceAnim;
	}

	/**
	 * Returns the flag, but also forces clock visibility. Without animation timezone2 is hidden
	 * and timezone is left as is; with animation the clock named by mWitchClockView is shown and
	 * the other hidden. Every check therefore also resets the clocks.
	 */
	public boolean ismSupportWidgetAnimation() {
		if (!mSupportWidgetAnimation){
			timezone2.setVisibility(View.INVISIBLE);
		}else{
			if (mWitchClockView == 100) {
				timezone2.setVisibility(View.INVISIBLE);
				timezone.setVisibility(View.VISIBLE);
			} else {
				timezone.setVisibility(View.INVISIBLE);
				timezone2.setVisibility(View.VISIBLE);
			}
		}
		
		return mSupportWidgetAnimation;
		
	}

	/**
	 * With fadeIn the window waits 750 ms, after the scene change has settled, then fades in over
	 * 500 ms and ends at 1250 ms. Without fadeIn only a 100 ms scale applies the resting zoom. ani
	 * is attached either way, so the window's end also clears isPlayAin.
	 */
	public void makeWindowAnimation(boolean fadeIn) {
		if (bgPx == 0 || bgPy == 0) {
			if(mContext!=null){
				Resources rs = mContext.getResources();
				bgPx = (int)Math.ceil(rs.getDimension(R.dimen.type_b_width))/2;
				bgPy = (int)Math.ceil(rs.getDimension(R.dimen.type_b_height))/2;
			}else{
				SLog.e("", "mWA ct is null");
			}
		}
		
		Animation animation;
		
		mWindowFadeIn = new AnimationSet(false);

		animation = new ScaleAnimation(mBaseScale, mBaseScale, mBaseScale,
				mBaseScale, bgPx, bgPy);
		
		if (fadeIn) {
			animation.setStartOffset(750);
			animation.setDuration(100);
		} else {
			animation.setDuration(100);
		}
		
		animation.setInterpolator(Ease.Sine.easeInOut);
		animation.setFillAfter(true);
		
		if (fadeIn) {
			Animation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setStartOffset(750);
			alphaAnimation.setDuration(500);
			alphaAnimation.setInterpolator(Ease.Cubic.easeInOut);
			alphaAnimation.setFillAfter(true);
			mWindowFadeIn.addAnimation(alphaAnimation);
		}
			
		mWindowFadeIn.addAnimation(animation);
		mWindowFadeIn.setFillAfter(true);
		
		mWindowFadeIn.setAnimationListener(ani);
		
	}
	
	/**
	 * Builds the sets and starts the clock change, then swaps pair visibility before starting the
	 * layer animations: the newly visible pair plays the fade-in and the now-gone pair the
	 * fade-out.
	 */
	public void nextCityAnimation() {
		
		makeNextCityAnimation();
		nextClockAnimation();

		// The pair shown at entry is the one that fades out; setImageResource(true) has already
		// loaded the other one.
		if (weather_bg2.isShown()) {
			weather_bg1.setVisibility(View.VISIBLE);
			weather_bg2.setVisibility(View.GONE);
			weather_front1.setVisibility(View.VISIBLE);
			weather_front2.setVisibility(View.GONE);
			weather_bg2.startAnimation(mBgNextCityFadeOut);
			weather_bg1.startAnimation(mBgNextCityFadeIn);
			
			weather_front2.startAnimation(mBgNextFrontCityFadeOut);
			weather_front1.startAnimation(mBgNextFrontCityFadeIn);
		} else {
			weather_bg1.setVisibility(View.GONE);
			weather_bg2.setVisibility(View.VISIBLE);
			weather_front1.setVisibility(View.GONE);
			weather_front2.setVisibility(View.VISIBLE);
			weather_bg1.startAnimation(mBgNextCityFadeOut);
			weather_bg2.startAnimation(mBgNextCityFadeIn);
			
			weather_front1.startAnimation(mBgNextFrontCityFadeOut);
			weather_front2.startAnimation(mBgNextFrontCityFadeIn);
			
		}

	}

	/**
	 * The incoming clock's listener calls toggleClock when its set ends at about 833 ms, so
	 * mWitchClockView changes only after the clocks have crossed.
	 */
	public void nextClockAnimation() {
		
		makeNextClockAnimation();

		Animation.AnimationListener animationL = new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				toggleClock();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		};

		mNextClockFadeIn.setAnimationListener(animationL);

		// With timezone current (100), timezone2 fades in and timezone fades out; otherwise the
		// roles reverse.
		if (mWitchClockView == 100) {
			timezone2.startAnimation(mNextClockFadeIn);
			timezone.startAnimation(mNextClockFadeOut);
		} else {
			timezone2.startAnimation(mNextClockFadeOut);
			timezone.startAnimation(mNextClockFadeIn);
		}
	}
	
	/**
	 * Same flow as nextCityAnimation, using the previous-city sets and the previous-clock motion.
	 */
	public void preCityAnimation() {
		
		makePreCityAnimation();
		preClockAnimation();

		if (weather_bg2.isShown()) {
			weather_bg1.setVisibility(View.VISIBLE);
			weather_bg2.setVisibility(View.GONE);
			weather_front1.setVisibility(View.VISIBLE);
			weather_front2.setVisibility(View.GONE);
			weather_bg2.startAnimation(mBgPreCityFadeOut);
			weather_bg1.startAnimation(mBgPreCityFadeIn);
			
			weather_front2.startAnimation(mBgPreFrontCityFadeOut);
			weather_front1.startAnimation(mBgPreFrontCityFadeIn);
			
		} else {
			weather_bg1.setVisibility(View.GONE);
			weather_bg2.setVisibility(View.VISIBLE);
			weather_front1.setVisibility(View.GONE);
			weather_front2.setVisibility(View.VISIBLE);
			weather_bg1.startAnimation(mBgPreCityFadeOut);
			weather_bg2.startAnimation(mBgPreCityFadeIn);
			
			weather_front1.startAnimation(mBgPreFrontCityFadeOut);
			weather_front2.startAnimation(mBgPreFrontCityFadeIn);
		}
	}

	/**
	 * Same flow as nextClockAnimation: toggleClock runs when the incoming clock's set ends.
	 */
	public void preClockAnimation() {
		makePreClockAnimation();

		Animation.AnimationListener animationL = new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				toggleClock();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		};

		mPreClockFadeIn.setAnimationListener(animationL);

		if (mWitchClockView == 100) {
			timezone2.startAnimation(mPreClockFadeIn);
			timezone.startAnimation(mPreClockFadeOut);
		} else {
			timezone2.startAnimation(mPreClockFadeOut);
			timezone.startAnimation(mPreClockFadeIn);
		}
	}
	
	public void setDrawingInfo(DrawingInfo mDrawingInfo) {
		this.mDrawingInfo = mDrawingInfo;
	}


	/**
	 * bringToFront moves each view to the top in call order. The final stack from the bottom up is
	 * the shown background, its front, the current clock, the window when its id is positive, and
	 * emboss on top.
	 */
	public void setImageLayer() {
		if (weather_bg1.isShown()) {
			weather_bg1.bringToFront();
			
			weather_front1.bringToFront();
		} else {
			weather_bg2.bringToFront();
			weather_front2.bringToFront();
		}
		
		if (mWitchClockView == 100) {
			timezone.bringToFront();
		} else {
			timezone2.bringToFront();
		}
		
		if(mDrawingInfo.getWindowBackgrondImage()>0){
			weather_window.bringToFront();
		}
		
		emboss.bringToFront();
		
	}

	
	/**
	 * Chooses the main or the raised matrix from DrawingInfo.isDownMatrix. With isChageScen it
	 * targets the hidden pair, matching where setImageResource(true) loads the next scene;
	 * otherwise it targets the shown pair. The window always takes the same matrix as the pair.
	 */
	public void setImageMatrix(boolean isChageScen) {

		if (weather_front1.getScaleType() == ScaleType.MATRIX) {

			if (mMainMatrix == null) {
				mMainMatrix = new Matrix();
				mMainMatrix.postTranslate(matrixTx, matrixTy);
				mMainMatrix.postScale(matrixScale, matrixScale);
			}

			// The raised matrix is built only here, from matrixUpTy; with the defaults its origin
			// lands at (-17.4, -149.64).
			if (mMainUPMatrix == null) {
				mMainUPMatrix = new Matrix();
				mMainUPMatrix.postTranslate(matrixTx, matrixUpTy);
				mMainUPMatrix.postScale(matrixScale, matrixScale);
			}

			if (isChageScen) {
				if (weather_bg2.isShown()) {
					if (mDrawingInfo.isDownMatrix()) {
						weather_bg1.setImageMatrix(mMainMatrix);
						weather_front1.setImageMatrix(mMainMatrix);
						weather_window.setImageMatrix(mMainMatrix);
					} else {
						weather_bg1.setImageMatrix(mMainUPMatrix);
						weather_front1.setImageMatrix(mMainUPMatrix);
						weather_window.setImageMatrix(mMainUPMatrix);
					}
				} else {
					if (mDrawingInfo.isDownMatrix()) {
						weather_bg2.setImageMatrix(mMainMatrix);
						weather_front2.setImageMatrix(mMainMatrix);
						weather_window.setImageMatrix(mMainMatrix);
					} else {
						weather_bg2.setImageMatrix(mMainUPMatrix);
						weather_front2.setImageMatrix(mMainUPMatrix);
						weather_window.setImageMatrix(mMainUPMatrix);
					}
				}
			} else {
				if (weather_bg2.isShown()) {
					if (mDrawingInfo.isDownMatrix()) {
						weather_bg2.setImageMatrix(mMainMatrix);
						weather_front2.setImageMatrix(mMainMatrix);
						weather_window.setImageMatrix(mMainMatrix);
					} else {
						weather_bg2.setImageMatrix(mMainUPMatrix);
						weather_front2.setImageMatrix(mMainUPMatrix);
						weather_window.setImageMatrix(mMainUPMatrix);
					}
				} else {
					if (mDrawingInfo.isDownMatrix()) {
						weather_bg1.setImageMatrix(mMainMatrix);
						weather_front1.setImageMatrix(mMainMatrix);
						weather_window.setImageMatrix(mMainMatrix);
					} else {
						weather_bg1.setImageMatrix(mMainUPMatrix);
						weather_front1.setImageMatrix(mMainUPMatrix);
						weather_window.setImageMatrix(mMainUPMatrix);
					}
				}
			}

		}

	}

	/**
	 * Rain flags of the incoming scene and the scene shown before it, set by the image methods and
	 * read by the city make methods to pick the front motion.
	 */
	boolean mIsRain = false;
	boolean mIsPreviouRain = false;
	/**
	 * True while a scene change plays. startAnimation sets it; ani, the day-night swap listener or
	 * startAnimation's non-animating branch clears it.
	 */
	boolean isPlayAin = false;

	/**
	 * Loads DrawingInfo's images. With isChageScen the hidden pair gets the new scene and its tag
	 * gets the new rain flag. Without it the shown pair is replaced in place and a 10 ms scale
	 * holds it at the resting zoom. The window, emboss and icon are updated in both cases.
	 */
	public void setImageResource(boolean isChageScen) {
		setImageMatrix(isChageScen);
		if (isChageScen) {
			if (weather_bg2.isShown()) {
				// The previous flag is read from the shown pair; the new flag goes on the hidden
				// pair, so the shown pair's tag stays unchanged.
				mIsPreviouRain = (Boolean) weather_bg2.getTag();
				mIsRain = mDrawingInfo.getIsRain();

				weather_bg1.setTag(mIsRain);

				weather_bg1.setImageResource(mDrawingInfo.getBackgrondImage());
				
				weather_front1.setImageResource(mDrawingInfo.getLandBackgrondImage());

			} else {
				mIsPreviouRain = (Boolean) weather_bg1.getTag();
				mIsRain = mDrawingInfo.getIsRain();

				weather_bg2.setTag(mIsRain);

				weather_bg2.setImageResource(mDrawingInfo.getBackgrondImage());
				
				weather_front2.setImageResource(mDrawingInfo.getLandBackgrondImage());

			}
		} else {
			// Scaling from mBaseScale to mBaseScale applies the resting zoom to the replaced
			// images, and fillAfter keeps it.
			Animation scaleAnimation = new ScaleAnimation(mBaseScale, mBaseScale,
					mBaseScale, mBaseScale, bgPx, bgPy);
			scaleAnimation.setDuration(10);
			scaleAnimation.setFillAfter(true);

			if (weather_bg2.isShown()) {

				// Here the shown pair is both read and rewritten, so mIsPreviouRain is that pair's
				// old tag.
				mIsPreviouRain = (Boolean) weather_bg2.getTag();
				mIsRain = mDrawingInfo.getIsRain();

				weather_bg2.setTag(mIsRain);

				weather_bg2.setImageResource(mDrawingInfo.getBackgrondImage());
				weather_front2.setImageResource(mDrawingInfo.getLandBackgrondImage());

				weather_bg2.startAnimation(scaleAnimation);
				weather_front2.startAnimation(scaleAnimation);

			} else {

				mIsPreviouRain = (Boolean) weather_bg1.getTag();
				mIsRain = mDrawingInfo.getIsRain();

				weather_bg1.setTag(mIsRain);

				weather_bg1.setImageResource(mDrawingInfo.getBackgrondImage());
				weather_front1.setImageResource(mDrawingInfo.getLandBackgrondImage());
				
				weather_bg1.startAnimation(scaleAnimation);
				weather_front1.startAnimation(scaleAnimation);
				
			}
		}
		
		setWindowImage(isChageScen);
		
		SLog.d("", "IR : " + mIsRain + ", IPR : " + mIsPreviouRain);

		// Emboss follows isDay and is raised above everything stacked so far.
		if (mDrawingInfo.isDay()) {
			emboss.setImageResource(R.drawable.weather_widget_emboss_day);
		} else {
			emboss.setImageResource(R.drawable.weather_widget_emboss_night);
		}
		emboss.bringToFront();
		weather_icon.setImageResource(mDrawingInfo.getIconImage());

	}

	/**
	 * Same in-place update as setImageResource(false), but without the matrix update or the scale
	 * animation, and with the window set without fading.
	 */
	public void setImageResourceNoAnim() {
		
		if (weather_bg2.isShown()) {

			mIsPreviouRain = (Boolean) weather_bg2.getTag();
			mIsRain = mDrawingInfo.getIsRain();

			weather_bg2.setTag(mIsRain);

			weather_bg2.setImageResource(mDrawingInfo.getBackgrondImage());
			weather_front2.setImageResource(mDrawingInfo.getLandBackgrondImage());

		} else {

			mIsPreviouRain = (Boolean) weather_bg1.getTag();
			mIsRain = mDrawingInfo.getIsRain();

			weather_bg1.setTag(mIsRain);

			weather_bg1.setImageResource(mDrawingInfo.getBackgrondImage());
			weather_front1.setImageResource(mDrawingInfo.getLandBackgrondImage());
			
		}
		
		setWindowImageNoAnim();
		
		SLog.d("", "IR : " + mIsRain + ", IPR : " + mIsPreviouRain);

		if (mDrawingInfo.isDay()) {
			emboss.setImageResource(R.drawable.weather_widget_emboss_day);
		} else {
			emboss.setImageResource(R.drawable.weather_widget_emboss_night);
		}
		emboss.bringToFront();
		weather_icon.setImageResource(mDrawingInfo.getIconImage());
		
	}

	
	public void setPlayAin(boolean isPlayAin) {
		this.isPlayAin = isPlayAin;
	}

	/**
	 * A negative id means no window: the view is cleared to the trans drawable and hidden.
	 * Otherwise, when animating, the window is raised and plays mWindowFadeIn, which fades in only
	 * when fadeIn is true; without animation it is only shown.
	 */
	public void setWindowImage(boolean fadeIn) {
		
		int resId = mDrawingInfo.getWindowBackgrondImage();
		
		if(mSupportWidgetAnimation){
			if(fadeIn){
				if(resId<0){
					weather_window.setImageResource(R.drawable.trans);
					weather_window.setVisibility(View.GONE);
				}else{
					weather_window.setImageResource(resId);
					
					makeWindowAnimation(fadeIn);
					
					weather_window.setVisibility(View.VISIBLE);
					weather_window.bringToFront();
					weather_window.startAnimation(mWindowFadeIn);
				}
			}else{
				if(resId<0){
					weather_window.setImageResource(R.drawable.trans);
					weather_window.setVisibility(View.GONE);
				}else{
					weather_window.setImageResource(resId);
					
					makeWindowAnimation(fadeIn);
					
					weather_window.setVisibility(View.VISIBLE);
					weather_window.bringToFront();
					weather_window.startAnimation(mWindowFadeIn);
				}
			}
			return;
		}
		
		if(resId<0){
			weather_window.setImageResource(R.drawable.trans);
			weather_window.setVisibility(View.GONE);
		}else{
			weather_window.setImageResource(resId);
			weather_window.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike setWindowImage, always raises a shown window and never animates it.
	 */
	public void setWindowImageNoAnim() {
		int resId = mDrawingInfo.getWindowBackgrondImage();
		
		if(resId<0){
			weather_window.setImageResource(R.drawable.trans);
			weather_window.setVisibility(View.GONE);
		}else{
			weather_window.setImageResource(resId);
			weather_window.setVisibility(View.VISIBLE);
			weather_window.bringToFront();
		}
		
	}

	// Clears the playing flag once the animation it is attached to ends
	Animation.AnimationListener ani = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		// Shared by the dry front fade-ins, the day-night front fade-in and the window set;
		// whichever of these ends first clears the flag.
		@Override
		public void onAnimationEnd(Animation animation) {
			isPlayAin = false;
		}
	};

	public void setmIsFirstAppearenceAnim(boolean mIsFirstAppearenceAnim) {
		this.mIsFirstAppearenceAnim = mIsFirstAppearenceAnim;
	}

	/**
	 * Until WeatherClock reports its refresh as completed, only the times and images are
	 * refreshed. After that, a positive flick while no change plays starts a city change.
	 * Otherwise the flag is cleared and either the first appearance runs once or the images are
	 * refreshed without animation.
	 */
	public void startAnimation(int flick) {

		if(mWeatherClock != null){
			if (!mWeatherClock.ismRefreshCompleted()) {
				mWeatherClock.buildTimeMapAll();
				setImageResourceNoAnim();
				
			} else {

				SLog.d("", "sta ani iPA = "+isPlayAin+", flkDir = "+flick+", iFA = "+mIsFirstAppearenceAnim);
				// For example, flick 1 with isPlayAin false plays nextCityAnimation and flick 2
				// plays preCityAnimation; flick 0, or any call during a running change, falls to
				// the else branch.
				if (!isPlayAin && flick > 0) {
					isPlayAin = true;

					mWeatherClock.setmIsPlayAnim(true);
					mWeatherClock.setmflick(flick);

					// The hidden clock's time is built before the change, so it is ready when that
					// clock fades in.
					buildTimeOtherClock();

					changeCityAnimation(flick);
					
				} else {
					isPlayAin = false;
					// The first appearance builds both clocks and shows both DST icons, because
					// applyRotation brings in the other clock.
					if (mIsFirstAppearenceAnim) {
						if(mIsShownDst){
							mWeatherClock.showDTSicon(mDrawingInfo.getDST());
							mWeatherClock.showDTSicon2(mDrawingInfo.getDST());
						}
						mWeatherClock.buildTimeMapAll();
						
						appearenceAnimation(mWeatherClock.getCityCount());
						
						// Cleared afterwards, so later calls without a flick only refresh.
						mIsFirstAppearenceAnim = false;
					} else {
						mWeatherClock.buildTimeMapAll();
						setImageResourceNoAnim();
					}

				}

			}
		}
	}

	/**
	 * Flips mWitchClockView between 100 and 200 and matches visibility. The old clock becomes
	 * INVISIBLE rather than GONE, so it keeps its layout size.
	 */
	public void toggleClock() {
		if (mWitchClockView == 100) {
			mWitchClockView = 200;
			timezone.setVisibility(View.INVISIBLE);
			timezone2.setVisibility(View.VISIBLE);
		} else {
			mWitchClockView = 100;
			timezone2.setVisibility(View.INVISIBLE);
			timezone.setVisibility(View.VISIBLE);

		}
		
		SLog.d("", "tgl Clk WCV = "+mWitchClockView);
	}


	/**
	 * Shows only the current clock when animation is supported; when it is not, the check itself
	 * hides timezone2.
	 */
	public void watchViewShow() {
		if (ismSupportWidgetAnimation()){
			if (mWitchClockView == 100) {
				timezone2.setVisibility(View.INVISIBLE);
				timezone.setVisibility(View.VISIBLE);
			} else {
				timezone.setVisibility(View.INVISIBLE);
				timezone2.setVisibility(View.VISIBLE);
			}
		}
	}
}
