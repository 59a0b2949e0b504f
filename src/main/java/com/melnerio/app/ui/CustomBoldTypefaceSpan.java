package com.melnerio.app.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.melnerio.app.utils.FontHelper;

/**
 * Class gives a hook for overriding the default Text Typeface to a custom Typeface.
 */

public class CustomBoldTypefaceSpan extends TypefaceSpan
{
    /**
     * Shared by every instance. Each constructor overwrites it with the bold font, so all spans
     * draw with whatever the latest construction loaded.
     */
    private static Typeface	typeface;
    /**
     * -1 means "keep the paint's own value". It is the same sentinel for both fields.
     */
    private int				textSize	= -1;
    private int				textColor	= -1;

    public CustomBoldTypefaceSpan(Context ctx)
    {
        // The family name is never used for drawing, because both overrides replace the typeface
        // without calling super.
        super("sans-serif");

        FontHelper fontUtil = FontHelper.getInstance(ctx);
        CustomBoldTypefaceSpan.typeface = fontUtil.getFontBold();
    }

    public CustomBoldTypefaceSpan(Context ctx, int textSize)
    {
        super("sans-serif");

        FontHelper fontUtil = FontHelper.getInstance(ctx);
        CustomBoldTypefaceSpan.typeface = fontUtil.getFontBold();
        this.textSize = textSize;
    }

    public CustomBoldTypefaceSpan(Context ctx, int textSize, int textColor)
    {
        super("sans-serif");
        FontHelper fontUtil = FontHelper.getInstance(ctx);
        CustomBoldTypefaceSpan.typeface = fontUtil.getFontBold();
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
     * Runs for both measuring and drawing, so the laid-out width matches the rendered glyphs.
     */
    private void applyCustomTypeFace(Paint paint)
    {
        paint.setTypeface(CustomBoldTypefaceSpan.typeface);
        paint.setAntiAlias(true);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        if (textSize != -1)
        {
            paint.setTextSize(textSize);
        }

        // An ARGB value of -1 is opaque white, so passing white as textColor leaves the paint's
        // colour as it was.
        if (textColor != -1)
        {
            paint.setColor(textColor);
        }
    }
}
