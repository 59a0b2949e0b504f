package com.melnerio.app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melnerio.app.R;

/**
 * An ImageView that uses clipping and translation to create a parallax scrolling
 * effect.
 * 
 */
public class ParallaxImageView extends ImageView {

	private Matrix mMatrix;
	/**
	 * Static, so all instances share it, and each new instance overwrites it with the value from
	 * its own context.
	 */
	private static int SCREEN_HEIGHT_PX;
	
	public ParallaxImageView(Context context) {
		super(context);
		setupView(context);
	}
	
	public ParallaxImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}
	
	public ParallaxImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}
	
	private void setupView(Context context) {
		mMatrix = new Matrix();
		
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // Subtract the height of the ActionBar, since drawing
        // only occurs below the ActionBar.
        if (context.getResources().getConfiguration().orientation ==
        		Configuration.ORIENTATION_PORTRAIT) {
        	SCREEN_HEIGHT_PX = display.getHeight() -
        			context.getResources().getDimensionPixelOffset(R.dimen.abs__action_bar_default_height);
        } else {
        	SCREEN_HEIGHT_PX = display.getHeight() -
        			context.getResources().getDimensionPixelOffset(R.dimen.abs__action_bar_default_height);
        }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing to draw without a sized drawable, and a zero width would make the scale below
		// divide by zero.
		if (this.getDrawable() == null || this.getDrawable().getIntrinsicWidth() == 0 || this.getDrawable().getIntrinsicHeight() == 0) {
			return;
		}
		
		final int dwidth = this.getDrawable().getIntrinsicWidth();
		final int dheight = this.getDrawable().getIntrinsicHeight();

		final int vwidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
		final int vheight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();

		// default scale is one since we're keeping our original scale
		float scale = 1.f;
		// Cross-multiplied aspect check: true when the drawable is relatively taller than the
		// view, which then scales it to fill the width. A 100x200 drawable in a 300x300 view gives
		// 30000 < 60000, so the scale is 3.
		if (dwidth * vheight < vwidth * dheight) {
			scale = (float) vwidth / (float) dwidth;
		}
		// setScale replaces the whole matrix, so the translation from the previous draw does not
		// pile up.
		mMatrix.setScale(scale, scale);
		
		// Check to see where this ImageView is in relation to the top of the screen.
		int locationInWindow[] = new int[2];
		this.getLocationInWindow(locationInWindow);
		final int topOffset = locationInWindow[1];
		final int viewCenterVertical = topOffset + (int) (vheight / 2.f);
		
		// Runs from 0 at the top of the drawing area to 1 at its bottom. The angle then goes from
		// pi to 2*pi and the offset from -0.5 to 0.5. At -0.5 the translation is 0 (top edges
		// meet), and at 0.5 it is vheight minus the scaled height (bottom edges meet).
		final float percentageY = (float) viewCenterVertical / (float) SCREEN_HEIGHT_PX;
		final float angle = (float) Math.PI + (float) Math.PI * percentageY;
		final float offset = ((float) Math.cos(angle)) / 2.f;
		
		// 'offset' is 0 when the middle of this view is at the center of the screen and
		// scales up/down/negative when the middle of this view is at the top/bottom/off screen.
		final float translationY = (vheight - dheight * scale) * 0.5f +
				(dheight * scale - vheight) * offset;
		
		// Add our own translation to the scale matrix to create the parallax effect.
		mMatrix.postTranslate(0.f, translationY);
		
		// clip it
		final int saveCount = canvas.getSaveCount();
		// The clip and translations below are undone by restoreToCount, so later drawing on this
		// canvas is not clipped or shifted.
		canvas.save();

		final int scrollX = getScrollX();
		final int scrollY = getScrollY();
		canvas.clipRect(getPaddingLeft() + scrollX,
				getPaddingTop() + scrollY,
				this.getRight() + scrollX - this.getLeft() - getPaddingRight(),
				this.getBottom() + scrollY - this.getTop() - getPaddingBottom());

		// translate to the visible region of this view -- we need this translation to account for
		// padding. Since we are clipping, the top/left corner should be equivalent to the top-left
		// inner corner of this view.
		canvas.translate(getPaddingLeft(), getPaddingTop());
		// Applied after the padding translation, so the scale and parallax shift are measured from
		// the inner top-left corner.
		canvas.concat(mMatrix);
		getDrawable().draw(canvas);
		canvas.restoreToCount(saveCount);
	}
	
}
