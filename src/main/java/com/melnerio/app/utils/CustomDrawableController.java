package com.melnerio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Builds drawables by drawing text or a progress arc over a bitmap. Sizes and positions are in
 * pixels of the bitmap. The source bitmaps are never changed.
 */
public class CustomDrawableController {

    /**
     * The drawable resource with the text drawn centred on it.
     */
    public static BitmapDrawable drawableWithText(Context context, int backgroundResId, String text,
            int textSize, int color, Typeface typeface) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), backgroundResId)
                .copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = newTextPaint(textSize, color, typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is moved so the text is centred vertically.
        float y = bitmap.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, bitmap.getWidth() / 2f, y, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A copy of the bitmap with the text drawn from x, on the baseline y.
     */
    public static BitmapDrawable drawableWithPositionedText(Context context, Bitmap source, String text,
            int textSize, int color, Typeface typeface, float x, float y) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, x, y, newTextPaint(textSize, color, typeface));

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A copy of the bitmap with an arc along its edge, clockwise from the top, for the given
     * percentage of a full circle.
     */
    public static Drawable drawableWithProgressArc(Context context, Bitmap source, int color, int percent) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);

        float strokeWidth = Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.05f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        // The stroke is centred on the oval, so the oval is inset by half of it.
        RectF oval = new RectF(strokeWidth / 2f, strokeWidth / 2f,
                bitmap.getWidth() - strokeWidth / 2f, bitmap.getHeight() - strokeWidth / 2f);
        canvas.drawArc(oval, -90, 360f * percent / 100f, false, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * The largest text size at which the text fits in fillRatio of the given width and height.
     * For example, a fillRatio of 0.6 in a 40x40 box leaves 24x24 for the text.
     */
    public static int getTextSizeForTextInBitmap(Context context, int width, int height, String text,
            Typeface typeface, double fillRatio) {
        double maxWidth = width * fillRatio;
        double maxHeight = height * fillRatio;

        Paint paint = newTextPaint(1, 0, typeface);
        Rect bounds = new Rect();
        int textSize = 1;
        // A size as large as the box can't fit it, which also bounds the search.
        while (textSize < height) {
            paint.setTextSize(textSize + 1);
            paint.getTextBounds(text, 0, text.length(), bounds);
            if (bounds.width() > maxWidth || bounds.height() > maxHeight) {
                break;
            }
            textSize++;
        }
        return textSize;
    }

    private static Paint newTextPaint(int textSize, int color, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTypeface(typeface);
        return paint;
    }
}
