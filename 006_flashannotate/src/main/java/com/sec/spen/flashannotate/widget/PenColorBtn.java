/*
 * An image button that paints a filled colour strip near its bottom edge as a pen-colour preview.
 * Margins and strip height come from dimension resources, the strip is repositioned on every
 * resize, and setColor repaints it.
 */
package com.sec.spen.flashannotate.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.sec.spen.flashannotate.R;

public class PenColorBtn extends ImageButton {
	private Context mContext;

	/**
	 * Embossed grey that setColor shows as pure black.
	 */
	public final static int ColorEmbossBlack = 0xFF676767;

	private Paint mPaint;
	private Rect mRect;
	private int MARGIN_LEFT;
	private int MARGIN_RIGHT;
	private int MARGIN_BOTTOM;
	private int PREVIEW_HEIGHT;

	public PenColorBtn(Context context) {
		super(context);

		mContext = context;

		initView();
	}

	public PenColorBtn(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		initView();
	}

	private void initView() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(0xFFFDFF2D);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(3.0f);

		MARGIN_LEFT = mContext.getResources().getDimensionPixelSize(
				R.dimen.pencolorbtn_marginLeft);
		MARGIN_RIGHT = mContext.getResources().getDimensionPixelSize(
				R.dimen.pencolorbtn_marginRight);
		MARGIN_BOTTOM = mContext.getResources().getDimensionPixelSize(
				R.dimen.pencolorbtn_marginBottom);
		PREVIEW_HEIGHT = mContext.getResources()
				.getDimensionPixelSize(
						R.dimen.pencolorbtn_height);

		// Uses a fixed 28 px size until onSizeChanged supplies the real width and height.
		mRect = new Rect(MARGIN_LEFT, 28 - MARGIN_BOTTOM,
				28 - MARGIN_RIGHT, PREVIEW_HEIGHT);

		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The strip is inset by the side margins, starts MARGIN_BOTTOM above the bottom and
		// extends PREVIEW_HEIGHT downward. For example, h=40, bottom margin 6 and height 4 give
		// top 34 and bottom 38.
		mRect.set(MARGIN_LEFT, h - MARGIN_BOTTOM, w - MARGIN_RIGHT, h
				- MARGIN_BOTTOM + PREVIEW_HEIGHT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Skips drawing when margins larger than the view produce an empty or inverted rectangle.
		if (mRect.width() > 0 && mRect.height() > 0)
			canvas.drawRect(mRect, mPaint);
	}

	public void setColor(int penColor) {
		if (penColor == ColorEmbossBlack) {
			penColor = 0xFF000000;
		}
		mPaint.setColor(penColor);
		// Forces a redraw so the new colour shows at once.
		invalidate();
	}
}
