/*
 * Draws a fixed play-button overlay centred over the view's content area after ImageView has drawn
 * the image. Callers turn it on with setShouldShowIcon and give the placeholder's height with
 * setLoadingImageHeight. onDraw compares the current drawable's intrinsic height with that value
 * to tell a placeholder from a loaded image, and leaves the overlay off for the placeholder.
 */
package com.melnerio.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melnerio.app.R;

/**
 * An ImageView that draws a custom drawable on top of a loaded image.
 */
public class PlayIconImageView extends ImageView {

    private Drawable mOverlayDrawable;
    private boolean mShouldShowIcon;
    private int mLoadingImageHeight;
    
    public PlayIconImageView(Context context) {
        super(context);
        setupView(context);
    }
    
    public PlayIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }
    
    public PlayIconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }
    
    private void setupView(Context ctx) {
        mShouldShowIcon = false;
        // Stays -1 until set, so the height check in onDraw then matches only drawables whose
        // intrinsic height is also -1.
        mLoadingImageHeight = -1;
        mOverlayDrawable = ctx.getResources().getDrawable(R.drawable.ic_play_button_overlay);
        // Bounds are set once, at the overlay's intrinsic size from the origin, so onDraw only has
        // to translate the canvas to position it.
        mOverlayDrawable.setBounds(0, 0, mOverlayDrawable.getIntrinsicWidth(), mOverlayDrawable.getIntrinsicHeight());
    }
    
    /**
     * Set the height of loading image used for comparison in onDraw() (no icon should be shown if
     * loading image is current image).
     */
    public void setLoadingImageHeight(int imageHeight) {
        mLoadingImageHeight = imageHeight;
    }
    
    public void setShouldShowIcon(boolean showIcon) {
        mShouldShowIcon = showIcon;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A loaded image with the same intrinsic height as the placeholder also gets no overlay.
        if (this.getDrawable() == null || !mShouldShowIcon ||
                this.getDrawable().getIntrinsicHeight() == mLoadingImageHeight) {
            return;
        }

        final int dwidth = mOverlayDrawable.getIntrinsicWidth();
        final int dheight = mOverlayDrawable.getIntrinsicHeight();

        final int vwidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        final int vheight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();

        // Centres the overlay within the padded area. For example, a 200 px content width and a 48
        // px overlay give translateX 76, and the padding is added in the translate below.
        final int translateX = (int)((vwidth - dwidth) / 2.0);
        final int translateY = (int)((vheight - dheight) / 2.0);
        
        final int saveCount = canvas.getSaveCount();
        canvas.save();

        // center the overlay in this view
        canvas.translate(translateX + this.getPaddingLeft(), translateY + this.getPaddingTop());
        mOverlayDrawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

}
