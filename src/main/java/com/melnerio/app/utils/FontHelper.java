/*
 * Loads Roboto typefaces from the app's assets under "fonts/" and caches them by file name, so
 * repeated lookups reuse one Typeface. The static setFont helpers apply a weight named by a string
 * resource to a TextView.
 */
package com.melnerio.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;

import java.util.WeakHashMap;

public class FontHelper {

    private static FontHelper instance = null;
    /**
     * WeakHashMap holds its keys weakly, so an entry can vanish once nothing else refers to its
     * name string; the next lookup then loads the asset again.
     */
    private static WeakHashMap<String, Typeface> fontCache = new WeakHashMap<String, Typeface>();

    private FontHelper() {
    }

    public static FontHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new FontHelper();
        }
        return instance;
    }

    public static Typeface getTypefaceByPath(int nameResId)
    {
        // Resolves the resource to a file name through the application instance, then goes through
        // the cache.
        return getTypefaceByPath(FitApp.getInstance().getString(nameResId));
    }

    public static Typeface getTypefaceByPath(String name)
    {
        Typeface t;

        // Check, load and put all run under one lock, so two threads asking for the same uncached
        // name load the asset once.
        synchronized (fontCache)
        {
            if (!fontCache.containsKey(name))
            {
                t = Typeface.createFromAsset(FitApp.getInstance().getAssets(), "fonts/" + name);
                fontCache.put(name, t);
            }
            return fontCache.get(name);
        }
    }

    public static void setFontReg(TextView textView)
    {
        textView.setTypeface(getTypefaceByPath(R.string.Roboto_Regular));
    }

    public static void setFontLight(TextView textView)
    {
        textView.setTypeface(getTypefaceByPath(R.string.Roboto_Light));
    }

    public static void setFontMed(TextView textView)
    {
        textView.setTypeface(getTypefaceByPath(R.string.Roboto_Medium));
    }
    public static void setFontBold(TextView textView)
    {
        textView.setTypeface(getTypefaceByPath(R.string.Roboto_Bold));
    }

    public Typeface getFont() {
        return getTypefaceByPath("Roboto-Light.ttf");
    }

    public Typeface getFontLight() {
        return getTypefaceByPath("Roboto-Light.ttf");
    }

    public Typeface getFontBold() {
        return getTypefaceByPath("Roboto-Regular.ttf");
    }


    @Deprecated
    public void px2Dip(TextView tv) {
        // Divides the current pixel size by 1.5, truncates the result to int and applies it as
        // dip; a 30 px size becomes 20 dip.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                (int) (tv.getTextSize() / 1.5));
    }

    @Deprecated
    public void px2Dip(EditText et) {
        et.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                (int) (et.getTextSize() / 1.5));
    }

    @Deprecated
    public void px2Dip(Button bt) {
        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                (int) (bt.getTextSize() / 1.5));
    }

}
