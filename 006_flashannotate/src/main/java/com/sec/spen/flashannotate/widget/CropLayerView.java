/*
 * Shows a crop overlay on top of an ImageView and turns the user's selection into a bitmap. It
 * works in one of two modes: a freehand lasso path or a draggable, resizable rectangle.
 * onTouchEvent changes the shared state (mPathOfCurve, mRect and the mode fields), and onDraw
 * paints a dimmed mask and handles from that state. A caller must supply the source image through
 * setCanvasBitmap and enable touches with setCropDrawable(true). It then calls crop() and
 * getCropBitmap() to get the result. setCropMode resets the selection for the chosen mode.
 */
package com.sec.spen.flashannotate.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.samsung.samm.spenscrap.ClipImageLibrary;
import com.sec.spen.flashannotate.R;

public class CropLayerView extends ImageView {
	
    /**
     * Log tag shared by every debug message; all logging is gated by DEBUG.
     */
    public static final String TAG = "Flash Annotate";
    static final boolean DEBUG = true;

	private final int CROP_STROKE_WIDTH = 2; // px
	/**
	 * Hit-test tolerance in pixels around each rectangle edge; the inner-move zone uses a third of
	 * it, 30/3 = 10 px by integer division.
	 */
	private final int TOUCH_MARGIN = 30; // px
	
	// Crop mode
	private final int CROP_MODE_LASSO 		= 0;
	private final int CROP_MODE_RECTANGLE 	= 1;
	/**
	 * initView switches this to CROP_MODE_RECTANGLE, so a new view starts in rectangle mode.
	 */
	private int mCropMode = CROP_MODE_LASSO;
		
	// State of Crop Lasso
	private final int CROP_LASSO_NONE	= 0;
	private final int CROP_LASSO_DRAW	= 11;
	private final int CROP_LASSO_MOVE	= 12;
	/**
	 * Lasso state machine: NONE -> DRAW on first touch, DRAW -> MOVE on release, MOVE -> NONE when
	 * a touch lands outside the path bounds.
	 */
	private int mCropLassoMode = CROP_LASSO_NONE;
	
	// State of Crop Rectangle.
	private final int CROP_RECT_NONE				= 0;
	private final int CROP_RECT_MOVE				= 21;
	private final int CROP_RECT_RESIZE_LEFT			= 22;
	private final int CROP_RECT_RESIZE_TOP			= 23;
	private final int CROP_RECT_RESIZE_RIGHT		= 24;
	private final int CROP_RECT_RESIZE_BOTTOM		= 25;
	private final int CROP_RECT_RESIZE_LEFT_TOP		= 26;
	private final int CROP_RECT_RESIZE_RIGHT_TOP	= 27;
	private final int CROP_RECT_RESIZE_RIGHT_BOTTOM	= 28;
	private final int CROP_RECT_RESIZE_LEFT_BOTTOM	= 29;
	private final int CROP_RECT_REFRESH				= 30;
	/**
	 * Chosen on ACTION_DOWN by the hit tests and read on every ACTION_MOVE; it is not cleared on
	 * ACTION_UP, but the next ACTION_DOWN always reassigns it.
	 */
	private int mCropRectMode = CROP_RECT_NONE;
	
	private final int CROP_RECT_LINE_LENGTH = 240;
	private final int CROP_RECT_WIDTH_MIN	= 50;
	private final int CROP_RECT_HEIGHT_MIN	= 50;
	
	private Context mContext;
	Canvas mCanvas;
	// Variable for Crop.
	private boolean mIsFullScreen = true;
	/**
	 * Defaults to false, so onTouchEvent ignores all input until setCropDrawable(true) is called.
	 */
	private boolean mCropDrawable;
	/**
	 * Source image for cropping; it also bounds the rectangle's right and bottom edges during a
	 * drag when it is non-null.
	 */
	private Bitmap mCanvasBitmap;

	// Variable for Crop Lasso.
	private Paint mPaintLasso;
	private Path	mPathOfCurve;
	private float mPreviousX;
	private float mPreviousY;
	/**
	 * Result of crop(); returned by getCropBitmap only in rectangle mode.
	 */
	private Bitmap mCroppedBitmap;
	
	// Variable for Crop Rect.
	private Rect mRect;
	/**
	 * Bounding box of the lasso path, assigned only by crop() in lasso mode; it stays null until
	 * then.
	 */
	private RectF mLossoRectF;
	/**
	 * Must be set before setCropMode runs in non-full-screen rectangle mode, because that branch
	 * reads its width and height without a null check.
	 */
	private Rect mMinimodeInitCropRect = null;
	private Drawable mCropRect;
	private Drawable mCropDot;
	private Drawable mCropEdgeDot;
	/**
	 * When true, touches only trigger a redraw and setCropMode keeps the current mRect instead of
	 * re-centering it.
	 */
	private boolean mIsDragMode = false;
	/**
	 * Pixel height subtracted from the windowed area to get the usable canvas height in
	 * setCropMode.
	 */
	private int MULTIWINDOW_HEADER_HEIGHT_MDPI_TABLET = 40;
	
	/**
	 * Runs from both constructors. setCropMode is called before the three drawables load; it does
	 * not need them, because only onDraw uses them. The context must be an Activity, since
	 * setCropMode casts it to get the display size.
	 */
	private void initView(Context context) {
		mContext = context;
		mPaintLasso = new Paint();		
		mRect = new Rect();
		mPathOfCurve = new Path();
		if (DEBUG) Log.d(TAG, "CropLayerView: initView: Call setCropMode");
		setCropMode(CROP_MODE_RECTANGLE);   
		
		mCropRect = context.getResources().getDrawable(R.drawable.candidate_words_bg);
		mCropDot = context.getResources().getDrawable(R.drawable.crop_holo);
		mCropEdgeDot = context.getResources().getDrawable(R.drawable.crop_edge_holo);
		
	}

    public CropLayerView(Context context) {
        super(context);       
        initView(context);
	}

    public CropLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);      
        initView(context);
    }
    
	/**
	 * Returns the live field rather than a copy, so a caller's changes to it move the drawn
	 * overlay and the area crop() uses.
	 */
	public Rect getCropRect() {
        return mRect;
    }
	
	public RectF getLassoCropRect() {
        return mLossoRectF;
    }
	
	public void setDragMode(boolean enable) {
		mIsDragMode = enable;
	}
	
	public void setFullScreenMode(boolean fullscreen) {
		mIsFullScreen = fullscreen;
    }
	
	public boolean isFullScreenMode() {
        return mIsFullScreen;
    }
	
	public void setMinimodeInitCropRect(Rect rect) {
		mMinimodeInitCropRect = rect;
    }
	
	public Rect getMinimodeInitCropRect() {
        return mMinimodeInitCropRect;
    }

	/**
	 * Stores the mode, then resets that mode's selection and schedules a redraw. Rectangle mode
	 * centers a 240x240 box in the screen or window area, unless drag mode is on. Lasso mode
	 * restyles the dashed paint and clears the path. Example: on a 1080x1920 display, mRect
	 * becomes (420, 840, 660, 1080).
	 */
	public void setCropMode(int cropMode) {
		mCropMode = cropMode;
		
		int cropRectW = 240;
		int cropRectH = 240;
		
		int screenW;
		int screenH;
		// Height below the multi-window header; stays 0 in full screen mode
		int canvasBitmapHeight = 0;
		
		if(mCropMode == CROP_MODE_RECTANGLE ) {
			
			if(isFullScreenMode()){

				// Full screen uses the whole display size; the cast throws if mContext is not an
				// Activity.
				Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
		        screenW = display.getWidth();
		        screenH = display.getHeight();
				
			} else {

				// In windowed mode the rectangle is centered in the stored window rect's size, and
				// the height below the header decides the small-window case.
				Rect multiWindowRect = getMinimodeInitCropRect();
				if (DEBUG) Log.d(TAG, "CropLayerView: setCropMode: multiWindowRect = " + multiWindowRect);
				if (DEBUG) Log.d(TAG, "CropLayerView: setCropMode: multiWindowRect width = " + multiWindowRect.width());
				if (DEBUG) Log.d(TAG, "CropLayerView: setCropMode: multiWindowRect height = " + multiWindowRect.height());
				screenW = multiWindowRect.right-multiWindowRect.left;
				screenH = multiWindowRect.bottom-multiWindowRect.top;
				
				int windowManagerHeight;
				int noteHeight;
		        noteHeight = screenH;
		        windowManagerHeight = MULTIWINDOW_HEADER_HEIGHT_MDPI_TABLET;
				// Example: a 200 px tall window gives 200 - 40 = 160, which is at most 240, so the
				// small-window branch below applies.
				canvasBitmapHeight = noteHeight - windowManagerHeight;
			}
			
			if (DEBUG) Log.d(TAG, "CropLayerView: setCropMode: mIsDragMode = " + mIsDragMode);
			
			if (mIsDragMode==false)
			{
				mRect.set((screenW-cropRectW)/2, 
						(screenH-cropRectH)/2, 
						(screenW+cropRectW)/2, 
						(screenH+cropRectH)/2);
			
				// A non-zero usable height is only possible in windowed mode; when it cannot hold
				// the 240 px box, the box spans a quarter to three quarters of that height
				// instead.
				if(canvasBitmapHeight!=0&&canvasBitmapHeight <= cropRectH){  // Pen window..
				
					int rect_Y1 = canvasBitmapHeight/4;
					// Computed as three times the quarter, so integer truncation carries over.
					// Example: 161/4 = 40 gives rows 40 to 120.
					int rect_Y2 = rect_Y1*3;
					
					mRect.set((screenW-cropRectW)/2, 
							rect_Y1, 
							(screenW+cropRectW)/2, 
							rect_Y2);
				}
			}
			
        } else { 
			// Lasso outline: a white 2 px dashed stroke (5 on, 2 off) with a one-pixel black drop
			// shadow so it stays visible on light and dark images.
			mPaintLasso.reset();
			DashPathEffect dashPath = new DashPathEffect(new float[]{5, 2}, 0);
			mPaintLasso.setPathEffect(dashPath);
			mPaintLasso.setAntiAlias(true);
			mPaintLasso.setStyle(Paint.Style.STROKE);
			mPaintLasso.setStrokeWidth(CROP_STROKE_WIDTH);			
			mPaintLasso.setARGB(255, 255, 255, 255);
			mPaintLasso.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);			
			// Dropping the old path and returning to NONE makes the next ACTION_DOWN start a fresh
			// lasso.
			mPathOfCurve.reset();
			mCropLassoMode = CROP_LASSO_NONE;
		}
		
		if (DEBUG) Log.d(TAG, "CropLayerView: setCropMode: mRect = " + mRect);
		// postInvalidate rather than invalidate, so this method also works when called off the UI
		// thread.
		postInvalidate();
	}
	
	public int getCropMode() {
        return mCropMode;
    }
	
	public void setCropDrawable(boolean bCropDrawable) {
        mCropDrawable = bCropDrawable;
    }
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
	
	// If touched point is inside Crop Rectangle
	private boolean isRectInnerTouch(MotionEvent event) {
		// The inner zone is the rectangle shrunk by 10 px on each side; it is tested first in
		// ACTION_DOWN, so a touch deeper than 10 px inside always moves the box. Example: left 420
		// and x 435 gives a move, while x 425 falls through to the edge tests.
		return (((mRect.left + TOUCH_MARGIN/3) < event.getX() && (mRect.top + TOUCH_MARGIN/3) < event.getY() 
			 && (mRect.right - TOUCH_MARGIN/3) > event.getX() && (mRect.bottom - TOUCH_MARGIN/3) > event.getY()) ? true : false);
	}
	
	// If touched point is on Left
	private boolean isRectResizeLeft(MotionEvent event) {
		// Left edge band: x within 30 px of left, with y kept 30 px clear of the top and bottom so
		// corner touches reach the corner tests instead.
		return (((event.getX() > (mRect.left - TOUCH_MARGIN) && event.getX() < (mRect.left + TOUCH_MARGIN)) 
			  && (event.getY() > (mRect.top + TOUCH_MARGIN)) && event.getY() < (mRect.bottom - TOUCH_MARGIN)) ? true : false);
	}

	// If touched point is on Top
	private boolean isRectResizeTop(MotionEvent event) {
		// Top edge band: y within 30 px of top, with x kept 30 px away from both corners.
		return (((event.getX() > (mRect.left + TOUCH_MARGIN) && event.getX() < (mRect.right - TOUCH_MARGIN)) 
			  && (event.getY() > (mRect.top - TOUCH_MARGIN) && event.getY() < (mRect.top + TOUCH_MARGIN))	)? true : false);
	}
	
	// If touched point is on Right
	private boolean isRectResizeRight(MotionEvent event) {
		// Right edge band, with the same 30 px corner exclusion on y as the left band.
		return (((event.getX() > (mRect.right - TOUCH_MARGIN) && event.getX() < (mRect.right + TOUCH_MARGIN)) 
			  && (event.getY() > (mRect.top + TOUCH_MARGIN)) && event.getY() < (mRect.bottom - TOUCH_MARGIN)) ? true : false);
	}
	
	// If touched point is on Bottom
	private boolean isRectResizeBottom(MotionEvent event) {
		// Bottom edge band, with the same 30 px corner exclusion on x as the top band.
		return (((event.getY() > (mRect.bottom - TOUCH_MARGIN) && event.getY() < (mRect.bottom + TOUCH_MARGIN))	
			  && (event.getX() > (mRect.left + TOUCH_MARGIN)) && event.getX() < (mRect.right - TOUCH_MARGIN)) ? true : false);
	}
	
	// If touched point is on Left - Top
	private boolean isRectResizeLeftTop(MotionEvent event) {
		// Corner zone: a 60x60 square centered on the top-left corner.
		return (((event.getX() > (mRect.left - TOUCH_MARGIN) && event.getX() < (mRect.left + TOUCH_MARGIN)) 
			  && (event.getY() > (mRect.top - TOUCH_MARGIN) && event.getY() < (mRect.top + TOUCH_MARGIN))) ? true : false);
	}
	
	// If touched point is on Right - Top
	private boolean isRectResizeRightTop(MotionEvent event) {
		// Corner zone: a 60x60 square centered on the top-right corner.
		return (((event.getX() > (mRect.right - TOUCH_MARGIN) && event.getX() < (mRect.right + TOUCH_MARGIN)) 
			  && (event.getY() > (mRect.top - TOUCH_MARGIN) && event.getY() < (mRect.top + TOUCH_MARGIN))) ? true : false);
	}
	
	// If touched point is on Right - Bottom
	private boolean isRectResizeRightBottom(MotionEvent event) {
		// Corner zone: a 60x60 square centered on the bottom-right corner.
		return (((event.getX() > (mRect.right - TOUCH_MARGIN) && event.getX() < (mRect.right + TOUCH_MARGIN)) 
			  && (event.getY() > (mRect.bottom - TOUCH_MARGIN) && event.getY() < (mRect.bottom + TOUCH_MARGIN))	) ? true : false);	
	}
	
	// If touched point is on Left - Bottom
	private boolean isRectResizeLeftBottom(MotionEvent event) {
		// Corner zone: a 60x60 square centered on the bottom-left corner.
		return (((event.getX() > (mRect.left - TOUCH_MARGIN) && event.getX() < (mRect.left + TOUCH_MARGIN)) 
			  && (event.getY() > (mRect.bottom - TOUCH_MARGIN) && event.getY() < (mRect.bottom + TOUCH_MARGIN))) ? true : false);	
	}
	
	/**
	 * Always returns true, so the view keeps receiving the whole gesture. DOWN picks what the
	 * gesture will do, MOVE applies deltas from the last stored point, and UP closes a lasso.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    super.onTouchEvent(event);
	    
	    // While cropping is disabled, touches are consumed but change nothing.
	    if(!mCropDrawable) {
			return true;
		}
	    // for dragging on captured image
		if(mIsDragMode)
		{
			if (DEBUG) Log.d(TAG, "CropLayerView: onTouchEvent: mIsDragMode = " + mIsDragMode);
			if (DEBUG) Log.d(TAG, "CropLayerView: onTouchEvent: Call postInvalidate()");
			if (DEBUG) Log.d(TAG, "CropLayerView: onTouchEvent: mRect = " + mRect);
			postInvalidate();
			return true;
		}
			
		// Working copies of the edges; each MOVE case edits these and writes them back to mRect at
		// once.
		int left = mRect.left;
		int top = mRect.top;
		int right = mRect.right;
		int bottom = mRect.bottom;
				
		float x;
		float y;
			
		switch(event.getAction()) {
	        case MotionEvent.ACTION_DOWN: {
	        	if (DEBUG) Log.d(TAG, "CropLayerView: onTouch(): ************** MotionEvent.ACTION_DOWN ***************");
				x = event.getX();
				y = event.getY();				
				// The stored point is the base for the first MOVE delta and the lasso curve's
				// control point.
				mPreviousX = x;
				mPreviousY = y;
				
				if(getCropMode() == CROP_MODE_LASSO) {
					
					if(mCropLassoMode == CROP_LASSO_NONE) {
						mPathOfCurve.moveTo(event.getX(), event.getY());
						mCropLassoMode = CROP_LASSO_DRAW;
					} else if (mCropLassoMode == CROP_LASSO_MOVE) {
						RectF rectF = new RectF();
						mPathOfCurve.computeBounds(rectF, false);
						// A touch outside the finished lasso's bounding box discards it; a touch
						// inside keeps MOVE state so the following moves drag the path.
						if ((event.getX() < rectF.left || event.getX() > rectF.right || event.getY() < rectF.top || event.getY() > rectF.bottom) ) {
							mPathOfCurve.reset();
							mCropLassoMode = CROP_LASSO_NONE;
							postInvalidate();
						}
					}
				} else if( getCropMode() == CROP_MODE_RECTANGLE){
					
					if (isRectInnerTouch(event)) { // mRect내부
						mCropRectMode = CROP_RECT_MOVE;
					} else if (isRectResizeLeft(event)) { // mRect 왼쪽
						mCropRectMode = CROP_RECT_RESIZE_LEFT;
					} else if (isRectResizeTop(event)) { // mRect 위
						mCropRectMode = CROP_RECT_RESIZE_TOP;
					} else if (isRectResizeRight(event)) { // mRect 오른쪽
						mCropRectMode = CROP_RECT_RESIZE_RIGHT;
					} else if (isRectResizeBottom(event)) { // mRect 아래
						mCropRectMode = CROP_RECT_RESIZE_BOTTOM;
					} else if (isRectResizeLeftTop(event)) { // mRect 왼쪽-위
						mCropRectMode = CROP_RECT_RESIZE_LEFT_TOP;
					} else if (isRectResizeRightTop(event)) { // mRect 오른쪽-위
						mCropRectMode = CROP_RECT_RESIZE_RIGHT_TOP;
					} else if (isRectResizeRightBottom(event)) { // mRect 오른쪽-아래
						mCropRectMode = CROP_RECT_RESIZE_RIGHT_BOTTOM;
					} else if (isRectResizeLeftBottom(event)) { // mRect 왼쪽-아래
						mCropRectMode = CROP_RECT_RESIZE_LEFT_BOTTOM;
					} else if (!isRectInnerTouch(event)) {
						mCropRectMode = CROP_RECT_REFRESH;
					} else {
						mCropRectMode = CROP_RECT_NONE;
					}
				}
	        } break;

	        case MotionEvent.ACTION_MOVE:
	        	if (DEBUG) Log.d(TAG, "CropLayerView: onTouch(): ************** MotionEvent.ACTION_MOVE ***************");
	        	float currentX = event.getX();
	        	float currentY = event.getY();
	        	
	        	// -1 marks "no canvas bitmap", which skips the bitmap-size clamps below.
	        	int width = -1;
	        	int height = -1;
				if(mCanvasBitmap != null) {
                    width = mCanvasBitmap.getWidth();
                    height = mCanvasBitmap.getHeight();
				}
	        	if (DEBUG) Log.d(TAG, "CropLayerView: onTouch(): mCanvasBitmap.getWidth() width = " + width);
	        	if (DEBUG) Log.d(TAG, "CropLayerView: onTouch(): mCanvasBitmap.getHeight() height = " + height);
	        	
	        	if(getCropMode() == CROP_MODE_LASSO) {
					if(mCropLassoMode == CROP_LASSO_DRAW) {
						 // Uses the previous point as the control point and the midpoint to the
						 // current point as the end, which smooths the freehand stroke between
						 // samples.
						 mPathOfCurve.quadTo(mPreviousX, mPreviousY, (currentX + mPreviousX)/2, (currentY + mPreviousY)/2);
						 mPreviousX = currentX;
						 mPreviousY = currentY;
						 postInvalidate();
					} else if (mCropLassoMode == CROP_LASSO_MOVE) {
						if (DEBUG) Log.d(TAG, "CropLayerView: onTouch(): ********* CROP_LASSO_MOVE **********");
						
						float offset_x = currentX - mPreviousX;
						float offset_y = currentY - mPreviousY;
						// Translates the whole closed path by the finger's movement since the last
						// event.
						mPathOfCurve.offset(offset_x, offset_y);
						mPreviousX = currentX;
						mPreviousY = currentY;
						postInvalidate();
					}
	        	} else if (getCropMode() == CROP_MODE_RECTANGLE) {
	        		
	        		// Deltas are rounded to whole pixels because mRect has integer edges; the
	        		// previous point is updated after each applied step, so the deltas do not
	        		// accumulate.
	        		int deltaX = Math.round(currentX - mPreviousX);
	    			int deltaY = Math.round(currentY - mPreviousY);
	    			
				switch (mCropRectMode) {

					case CROP_RECT_MOVE: // Move all position of mRect.
						if (DEBUG) Log.d(TAG, "CropLayerView: onTouch(): CROP_RECT_MOVE");
						if (DEBUG) Log.d(TAG, "CropLayerView: onTouch(): mRect.left = " + mRect.left);
						if (DEBUG) Log.d(TAG, "CropLayerView: onTouch(): mRect.right = " + mRect.right);
						
						// Set left,top,right,bottom
						left += deltaX;
						top += deltaY;
						right += deltaX;
						bottom += deltaY;
						
						if (DEBUG) Log.d(TAG, "CropLayerView: onTouch(): rectLeft = " + left);
						if (DEBUG) Log.d(TAG, "CropLayerView: onTouch(): rectRight = " + right);

						// check boundary. 
						if (left < 1) {
							left = 1;
							right = left + mRect.width();
						}
							
						if (top < 1) {
							top = 1;
							bottom = top + mRect.height();
						}
						
						if (right > getRight() - 1) {
							right = getRight() - 1;
							left = right - mRect.width();
						}
							
						if (bottom > getBottom() - 1) {
							bottom = getBottom() - 1;
							top = bottom - mRect.height();
						}
						
						// At the bitmap's far edge the box stops with its size kept. Example: height
						// 1000 and bottom 1010 give bottom 1000.
						if (height != -1 && bottom >= height) {
							bottom = height;
							top = bottom - mRect.height();
						}
						
						if (width != -1 && right >= width) {
							right = width;
							left = right - mRect.width();
						}
							
						// Always true inside the rectangle branch; it writes the new edges,
						// redraws and advances the reference point.
						if(getCropMode() == CROP_MODE_RECTANGLE ) {
							// Set new position.
							mRect.set(left, top, right, bottom);
							postInvalidate();
							mPreviousX = currentX;
							mPreviousY = currentY;
						}
						break;
					case CROP_RECT_RESIZE_LEFT: // Move only left position of mRect.
						left += deltaX;	
						if (left < 1) {
							left = 1;
						}
						// The 50 px minimum is applied after the 1 px clamp, so it takes
						// precedence. Example: right 40 gives left -10.
						if (right - left < CROP_RECT_WIDTH_MIN) {
							left = right - CROP_RECT_WIDTH_MIN;
						}
						
						if(getCropMode() == CROP_MODE_RECTANGLE ) {
							// Set new position.
							mRect.set(left, top, right, bottom);
							postInvalidate();
							mPreviousX = currentX;
							mPreviousY = currentY;
						}
						break;
					case CROP_RECT_RESIZE_TOP: // Move only top position of mRect.
						top += deltaY;
						if (top < 1) {
							top = 1;
						}
						// Same order as the left edge: the clamp to 1 comes first, then the 50 px
						// minimum height overrides it.
						if (bottom - top < CROP_RECT_HEIGHT_MIN) {
							top = bottom - CROP_RECT_HEIGHT_MIN;
						}
						
						if(getCropMode() == CROP_MODE_RECTANGLE ) {
							// Set new position.
							mRect.set(left, top, right, bottom);
							postInvalidate();
							mPreviousX = currentX;
							mPreviousY = currentY;
						}
						break;
					case CROP_RECT_RESIZE_RIGHT: // Move only right position of mRect.
						right += deltaX;
						if (right > getRight() - 1) {
							right = getRight() - 1;
						}
						// Minimum width is enforced against the fixed left edge, and the bitmap
						// width clamp runs after it.
						if (right - left < CROP_RECT_WIDTH_MIN) {
							right = left + CROP_RECT_WIDTH_MIN;
						}
						
						if (width != -1 && right >= width) {
							right = width;
						}
						
						if(getCropMode() == CROP_MODE_RECTANGLE ) {
							// Set new position.
							mRect.set(left, top, right, bottom);
							postInvalidate();
							mPreviousX = currentX;
							mPreviousY = currentY;
						}
						break;
					case CROP_RECT_RESIZE_BOTTOM: // Move only bottom position of mRect.
						bottom += deltaY;
						if (bottom > getBottom() - 1) {
							bottom = getBottom() - 1;
						}
						// Minimum height is enforced against the fixed top edge, and the bitmap
						// height clamp runs after it.
						if (bottom - top < CROP_RECT_HEIGHT_MIN) {
							bottom = top + CROP_RECT_HEIGHT_MIN;
						}
						
						if (height != -1 && bottom >= height) {
							bottom = height;
						}
						
						if(getCropMode() == CROP_MODE_RECTANGLE ) {
							// Set new position.
							mRect.set(left, top, right, bottom);
							postInvalidate();
							mPreviousX = currentX;
							mPreviousY = currentY;
						}
						break;
					// Combines the left and top rules; each edge is clamped to 1 and then pushed
					// back to keep 50 px from the fixed opposite edge.
					case CROP_RECT_RESIZE_LEFT_TOP: // Move only left, top position of mRect.							
						left += deltaX;
						top += deltaY;
						
						if (left < 1) {
							left = 1;
						}
						
						if (top < 1) {
							top = 1;
						}
						
						if (right - left < CROP_RECT_WIDTH_MIN) {
							left = right - CROP_RECT_WIDTH_MIN;
						}
						if (bottom - top < CROP_RECT_HEIGHT_MIN) {
							top = bottom - CROP_RECT_HEIGHT_MIN;
						}
						
						if(getCropMode() == CROP_MODE_RECTANGLE ) {
							// Set new position.
							mRect.set(left, top, right, bottom);
							postInvalidate();
							mPreviousX = currentX;
							mPreviousY = currentY;
						}
						break;
					// Right follows the right-edge rules, including the bitmap width clamp; top
					// follows the top-edge rules.
					case CROP_RECT_RESIZE_RIGHT_TOP: // Move only right, top position of mRect.
						right += deltaX;
						top += deltaY;
						if (top < 1) {
							top = 1;
						}
						if (right > getRight() - 1) {
							right = getRight() - 1;
						}
						if (right - left < CROP_RECT_WIDTH_MIN) {
							right = left + CROP_RECT_WIDTH_MIN;
						}
						if (bottom - top < CROP_RECT_HEIGHT_MIN) {
							top = bottom - CROP_RECT_HEIGHT_MIN;
						}
						
						if (width != -1 && right >= width) {
							right = width;
						}
						
						if(getCropMode() == CROP_MODE_RECTANGLE ) {
							// Set new position.
							mRect.set(left, top, right, bottom);
							postInvalidate();
							mPreviousX = currentX;
							mPreviousY = currentY;
						}
						break;
					// The only corner that moves both far edges, so both view clamps and both
					// bitmap clamps apply.
					case CROP_RECT_RESIZE_RIGHT_BOTTOM: // Move only right, bottom position of mRect.
						right += deltaX;
						bottom += deltaY;
						if (right > getRight() - 1) {
							right = getRight() - 1;
						}
						if (bottom > getBottom() - 1) {
							bottom = getBottom() - 1;
						}
						if (right - left < CROP_RECT_WIDTH_MIN) {
							right = left + CROP_RECT_WIDTH_MIN;
						}
						if (bottom - top < CROP_RECT_HEIGHT_MIN) {
							bottom = top + CROP_RECT_HEIGHT_MIN;
						}
						 
						if (width != -1 && right >= width) {
							right = width;
						}
						
						if (height != -1 && bottom >= height) {
							bottom = height;
						}
						
						if(getCropMode() == CROP_MODE_RECTANGLE ) {
							// Set new position.
							mRect.set(left, top, right, bottom);
							postInvalidate();
							mPreviousX = currentX;
							mPreviousY = currentY;
						}
						break;
					// Left follows the left-edge rules; bottom follows the bottom-edge rules,
					// including the bitmap height clamp.
					case CROP_RECT_RESIZE_LEFT_BOTTOM: // Move only left, bottom position of mRect.
						left += deltaX;
						bottom += deltaY; 
						if (left < 1) {
							left = 1;
						}
						if (bottom > getBottom() - 1) {
							bottom = getBottom() - 1;
						}
						if (right - left < CROP_RECT_WIDTH_MIN) {
							left = right - CROP_RECT_WIDTH_MIN;
						}
						if (bottom - top < CROP_RECT_HEIGHT_MIN) {
							bottom = top + CROP_RECT_HEIGHT_MIN;
						}
						
						if (height != -1 && bottom >= height) {
							bottom = height;
						}
						
						if(getCropMode() == CROP_MODE_RECTANGLE ) {
							// Set new position.
							mRect.set(left, top, right, bottom);
							postInvalidate();
							mPreviousX = currentX;
							mPreviousY = currentY;
						}
						break;
					case CROP_RECT_REFRESH:
						if (DEBUG) Log.d(TAG, "CropLayerView: onTouch: Call setCropMode");
						// Each move event in this state re-runs setCropMode, snapping the box back
						// to its default centered position; a later touch inside it starts a
						// normal move.
						setCropMode(CROP_MODE_RECTANGLE);
						break;
					case CROP_RECT_NONE:
						// Draw nothing...
						break;
					default:
						break;
					}
	        	}
	        	break;

	        case MotionEvent.ACTION_UP:
	        	if(getCropMode() == CROP_MODE_LASSO) {
	        		if(mCropLassoMode == CROP_LASSO_DRAW) {
	        			// Closing the path connects the last point to the start; the lasso then
	        			// becomes a movable selection.
	        			mPathOfCurve.close();
	        			mCropLassoMode = CROP_LASSO_MOVE;
	        		}
	        		
	        		postInvalidate();
	        	}
	        	break;
		  }
		  return true;
    } 
	
	/**
	 * Paints the overlay first, then calls super.onDraw last, so any drawable set on this
	 * ImageView is painted on top of the mask and handles.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		if (getCropMode() == CROP_MODE_LASSO) {

			if(mCropLassoMode == CROP_LASSO_MOVE) {
				
				canvas.save();
				// The DIFFERENCE clip limits the half-transparent black (alpha 128) to the area
				// outside the lasso; restore removes the clip so the outline draws in full.
				canvas.clipPath(mPathOfCurve, Region.Op.DIFFERENCE);
				canvas.drawARGB(128, 0, 0, 0);
				canvas.restore();
				
				canvas.drawPath(mPathOfCurve, mPaintLasso);				
			} else {
				canvas.drawPath(mPathOfCurve, mPaintLasso);
			}
			
		} else if (getCropMode() == CROP_MODE_RECTANGLE) {
			
			// An empty or inverted rectangle draws nothing, not even the handles.
			if(mRect.width() > 0 && mRect.height() > 0) {
				// Backup
				canvas.save();

				// Scooping mRect out of Part of Canvas.
				canvas.clipRect(mRect, Region.Op.DIFFERENCE);
				// Draw rect out of mRect.
				canvas.drawARGB(128, 0, 0, 0);
				// Restore.
				canvas.restore();
				
				// Draw dot for resize.	
				int MEM_IMAGE_HALF_WIDTH_CROP = ((BitmapDrawable)mCropDot).getBitmap().getWidth()/2; 
				// Half sizes center each handle image on its anchor point. Example: a 20x20 dot at
				// corner (420, 840) gets bounds (410, 830, 430, 850). Both drawables must be
				// BitmapDrawables or these casts throw.
				int MEM_IMAGE_HALF_HEIGHT_CROP = ((BitmapDrawable)mCropDot).getBitmap().getHeight()/2;
				int MEM_IMAGE_HALF_WIDTH_CROP_EDGE = ((BitmapDrawable)mCropEdgeDot).getBitmap().getWidth()/2; 
				int MEM_IMAGE_HALF_HEIGHT_CROP_EDGE = ((BitmapDrawable)mCropEdgeDot).getBitmap().getHeight()/2;
				
				// Area of Crop Rect
				mCropRect.setBounds(mRect.left, mRect.top, mRect.right, mRect.bottom);
				// The frame drawable is stretched to exactly mRect.
				mCropRect.draw(canvas); 
				
				// Left - Top Edge Origin
				mCropEdgeDot.setBounds(mRect.left-MEM_IMAGE_HALF_WIDTH_CROP_EDGE, mRect.top-MEM_IMAGE_HALF_HEIGHT_CROP_EDGE, mRect.left+MEM_IMAGE_HALF_WIDTH_CROP_EDGE, mRect.top +MEM_IMAGE_HALF_HEIGHT_CROP_EDGE);
				mCropEdgeDot.draw(canvas);
				
				// Right - Top Edge Origin
				mCropEdgeDot.setBounds(mRect.right-MEM_IMAGE_HALF_WIDTH_CROP_EDGE, mRect.top-MEM_IMAGE_HALF_HEIGHT_CROP_EDGE, mRect.right+MEM_IMAGE_HALF_WIDTH_CROP_EDGE, mRect.top+MEM_IMAGE_HALF_HEIGHT_CROP_EDGE);
				mCropEdgeDot.draw(canvas);
				
				// Left - Bottom Edge Origin
				mCropEdgeDot.setBounds(mRect.left-MEM_IMAGE_HALF_WIDTH_CROP_EDGE, mRect.bottom-MEM_IMAGE_HALF_HEIGHT_CROP_EDGE, mRect.left+MEM_IMAGE_HALF_WIDTH_CROP_EDGE, mRect.bottom+MEM_IMAGE_HALF_HEIGHT_CROP_EDGE);
				mCropEdgeDot.draw(canvas);
				
				// Right - Bottom Edge Origin
				mCropEdgeDot.setBounds(mRect.right-MEM_IMAGE_HALF_WIDTH_CROP_EDGE, mRect.bottom-MEM_IMAGE_HALF_HEIGHT_CROP_EDGE, mRect.right+MEM_IMAGE_HALF_WIDTH_CROP_EDGE, mRect.bottom+MEM_IMAGE_HALF_HEIGHT_CROP_EDGE);
				mCropEdgeDot.draw(canvas);

				// Top - Mid Origin
				mCropDot.setBounds(mRect.left+(mRect.width()/2)-MEM_IMAGE_HALF_WIDTH_CROP, mRect.top-MEM_IMAGE_HALF_HEIGHT_CROP, mRect.left+(mRect.width()/2)+MEM_IMAGE_HALF_WIDTH_CROP, mRect.top+MEM_IMAGE_HALF_HEIGHT_CROP);
				// Plain dots sit at the midpoints of the four edges, and edge dots sit at the four
				// corners.
				mCropDot.draw(canvas);
				
				// Right - Mid Origin
				mCropDot.setBounds(mRect.right-MEM_IMAGE_HALF_WIDTH_CROP, mRect.top+(mRect.height()/2)-MEM_IMAGE_HALF_HEIGHT_CROP, mRect.right+MEM_IMAGE_HALF_WIDTH_CROP, mRect.top+(mRect.height()/2)+MEM_IMAGE_HALF_HEIGHT_CROP);
				mCropDot.draw(canvas);
				
				// Left - Mid Origin
				mCropDot.setBounds(mRect.left-MEM_IMAGE_HALF_WIDTH_CROP, mRect.top+(mRect.height()/2)-MEM_IMAGE_HALF_HEIGHT_CROP, mRect.left+MEM_IMAGE_HALF_WIDTH_CROP, mRect.top+(mRect.height()/2)+MEM_IMAGE_HALF_HEIGHT_CROP);
				mCropDot.draw(canvas);
				
				// Bottom - Mid Origin
				mCropDot.setBounds(mRect.left+(mRect.width()/2)-MEM_IMAGE_HALF_WIDTH_CROP, mRect.bottom-MEM_IMAGE_HALF_HEIGHT_CROP, mRect.left+(mRect.width()/2)+MEM_IMAGE_HALF_WIDTH_CROP, mRect.bottom+MEM_IMAGE_HALF_HEIGHT_CROP);
				mCropDot.draw(canvas);
				
			}
		}
		super.onDraw(canvas);
	}
	
	/**
	 * A rectangle is always considered complete; a lasso counts only once its path has at least
	 * one segment.
	 */
	public boolean isCompleteShapes() {
		if (getCropMode() == CROP_MODE_RECTANGLE) {
			return true;
		} else if (getCropMode() == CROP_MODE_LASSO && !mPathOfCurve.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Stores the reference only; both crop() and getCropBitmap read from this bitmap, so it must
	 * be set before either runs.
	 */
	public void setCanvasBitmap(Bitmap capturedBitmap) {
		mCanvasBitmap = capturedBitmap;
	}
	
	// Process cropping
	public void crop() {
		
		// An empty lasso path leaves mCroppedBitmap and mLossoRectF unchanged.
		if(getCropMode() == CROP_MODE_LASSO) {
			if (!mPathOfCurve.isEmpty()) {
				RectF rectF = new RectF();
				mPathOfCurve.computeBounds(rectF, false);
				
				if (DEBUG) Log.d(TAG, "CropLayerView: crop(): CROP_MODE_LASSO rectF = " + rectF);
				
				mLossoRectF = rectF;
				
				Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
				int screenW = display.getWidth();
				int screenH = display.getHeight();
				
				// The working copy is display-sized, and the canvas bitmap is drawn at its origin,
				// so path coordinates are treated as display coordinates.
				Bitmap copyBmp = Bitmap.createBitmap(screenW, screenH, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(copyBmp);
				canvas.drawBitmap(mCanvasBitmap, 0.0f, 0.0f, null);
				
				// Crop Bitmap.
				canvas.clipPath(mPathOfCurve, Region.Op.DIFFERENCE);
				// CLEAR inside the DIFFERENCE clip makes every pixel outside the lasso
				// transparent.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				
				// Float bounds are truncated to ints. Example: bounds (100.6, 200.2, 300.9, 400.7)
				// give a 200x200 bitmap copied from source (100, 200, 300, 400). A bounding box
				// under 1 px wide or tall has nothing to copy.
				if ((int) rectF.width() < 1 || (int) rectF.height() < 1) {
					return;
				}
				mCroppedBitmap  = Bitmap.createBitmap((int) rectF.width(), (int) rectF.height(), Bitmap.Config.ARGB_8888);
		        Canvas canvas2 = new Canvas(mCroppedBitmap);
		        
		        Rect srcRect = new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
	        	Rect dstRect = new Rect(0, 0, (int) rectF.width(), (int) rectF.height());
	        	
				canvas2.drawBitmap(copyBmp, srcRect, dstRect, null);
				
			}			
		} else if(getCropMode() == CROP_MODE_RECTANGLE ) {
			
			if (DEBUG) Log.d(TAG, "CropLayerView: crop(): CROP_MODE_RECTANGLE");
			if (DEBUG) Log.d(TAG, "CropLayerView: crop(): mRect = " + mRect);
			if (DEBUG) Log.d(TAG, "CropLayerView: crop(): mRect width = " + (mRect.right - mRect.left));
			if (DEBUG) Log.d(TAG, "CropLayerView: crop(): mRect height = " + (mRect.bottom - mRect.top));
			
			try {
				// Copies the rectangle straight from the canvas bitmap; if the rectangle extends
				// past the bitmap, createBitmap throws. The exception is caught, and
				// mCroppedBitmap keeps its previous value.
				mCroppedBitmap = Bitmap.createBitmap(mCanvasBitmap, mRect.left, mRect.top, mRect.width(), mRect.height());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * Lasso mode ignores crop()'s result: a non-empty path goes through
	 * ClipImageLibrary.cropImagePath, and an empty path returns the whole canvas bitmap. Rectangle
	 * mode returns whatever crop() last produced, which is null if crop() never succeeded.
	 */
	public Bitmap getCropBitmap() {
		return (getCropMode() == CROP_MODE_LASSO) ? (!mPathOfCurve.isEmpty()) ? ClipImageLibrary.cropImagePath(mCanvasBitmap, mPathOfCurve, null, true) : mCanvasBitmap : mCroppedBitmap;
	}
}
