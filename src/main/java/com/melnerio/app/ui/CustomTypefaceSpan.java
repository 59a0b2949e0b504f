package com.melnerio.app.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.melnerio.app.utils.FontHelper;

/**
 * Class gives a hook for overriding the default Text Typeface to a custom Typeface.
 * 
 */

public class CustomTypefaceSpan extends TypefaceSpan
{
    /**
     * One static value for all instances. Every constructor reloads the regular font into it, and
     * the last one built applies everywhere.
     */
    private static Typeface	typeface;
    /**
     * -1 marks "not given"; the paint's existing size or colour then stays.
     */
    private int				textSize	= -1;
    private int				textColor	= -1;

    public CustomTypefaceSpan(Context ctx)
    {
        // The family name is unused for rendering, because the overrides set the typeface directly
        // and do not call super.
        super("sans-serif");

        FontHelper fontUtil = FontHelper.getInstance(ctx);
        CustomTypefaceSpan.typeface = fontUtil.getFont();
    }

    public CustomTypefaceSpan(Context ctx, int textSize)
    {
        super("sans-serif");

        FontHelper fontUtil = FontHelper.getInstance(ctx);
        CustomTypefaceSpan.typeface = fontUtil.getFont();
        this.textSize = textSize;
    }

    public CustomTypefaceSpan(Context ctx, int textSize, int textColor)
    {
        super("sans-serif");
        FontHelper fontUtil = FontHelper.getInstance(ctx);
        CustomTypefaceSpan.typeface = fontUtil.getFont();
        this.textSize = textSize;
        this.textColor = textColor;
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        applyCustomTypeFace(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        applyCustomTypeFace(paint);
    }

    /**
     * Used for measuring as well as drawing, keeping text width consistent with what is painted.
     */
    private void applyCustomTypeFace(Paint paint)
    {
        paint.setTypeface(CustomTypefaceSpan.typeface);
        paint.setAntiAlias(true);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        if (textSize != -1)
        {
            paint.setTextSize(textSize);
        }

        // Because -1 equals opaque white in ARGB, a white textColor is ignored and the paint's
        // colour stays.
        if (textColor != -1)
        {
            paint.setColor(textColor);
        }
    }
}
