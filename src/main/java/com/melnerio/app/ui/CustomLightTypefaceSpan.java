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

public class CustomLightTypefaceSpan extends TypefaceSpan
{
    /**
     * Static, so every instance shares it. Each constructor reassigns it with the light font, and
     * the latest assignment wins for all spans.
     */
    private static Typeface	typeface;
    /**
     * A value of -1 in either field leaves that property of the paint untouched.
     */
    private int				textSize	= -1;
    private int				textColor	= -1;

    public CustomLightTypefaceSpan(Context ctx)
    {
        // The family name given to TypefaceSpan has no effect, since neither override calls super
        // and the typeface is replaced outright.
        super("sans-serif");

        FontHelper fontUtil = FontHelper.getInstance(ctx);
        CustomLightTypefaceSpan.typeface = fontUtil.getFontLight();
    }

    public CustomLightTypefaceSpan(Context ctx, int textSize)
    {
        super("sans-serif");

        FontHelper fontUtil = FontHelper.getInstance(ctx);
        CustomLightTypefaceSpan.typeface = fontUtil.getFontLight();
        this.textSize = textSize;
    }

    public CustomLightTypefaceSpan(Context ctx, int textSize, int textColor)
    {
        super("sans-serif");
        FontHelper fontUtil = FontHelper.getInstance(ctx);
        CustomLightTypefaceSpan.typeface = fontUtil.getFontLight();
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
     * Measure and draw both apply it, so line width is computed with the same font and size that
     * are drawn.
     */
    private void applyCustomTypeFace(Paint paint)
    {
        paint.setTypeface(CustomLightTypefaceSpan.typeface);
        paint.setAntiAlias(true);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        if (textSize != -1)
        {
            paint.setTextSize(textSize);
        }

        // Opaque white is -1 in ARGB, so white cannot be set here; it is taken as "no colour" and
        // the paint keeps its own.
        if (textColor != -1)
        {
            paint.setColor(textColor);
        }
    }
}
