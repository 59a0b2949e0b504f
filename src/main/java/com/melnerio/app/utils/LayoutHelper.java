/*
 * Static layout helpers: inflating the shared divider view, optionally with a top margin taken
 * from a dimension resource or a dp value; reading the screen size; and converting dp to whole
 * pixels.
 */
package com.melnerio.app.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;

public final class LayoutHelper {

    private LayoutHelper() {

    }

    public static View getDivider(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false, so the view gets layout params generated by the parent
        // but is not added; the caller adds it.
        return inflater.inflate(R.layout.view_divider, parent, false);
    }

    public static View getDivider(ViewGroup parent, int topMarginResId) {
        // getDimension already returns pixels, so the value goes to the margin unconverted. An int
        // argument selects this overload rather than the float dp one.
        float dp = FitApp.getInstance().getResources().getDimension(topMarginResId);
        return getDividerWithMargin(parent, dp);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getScreenDimensions(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        // When the BuildHelper flag is set, getSize fills the point; otherwise the older width and
        // height getters are used.
        if (BuildHelper.HAS_HONEY_COMB_MR1) {
            display.getSize(point);
        } else {
            point.set(display.getWidth(), display.getHeight());
        }
        return point;
    }

    /**
     * Returns a divider whose top margin is given in dp.
     */
    public static View getDivider(ViewGroup parent, float topMarginDPI) {
        float dp = getDPI(topMarginDPI);
        return getDividerWithMargin(parent, dp);
    }

    private static View getDividerWithMargin(ViewGroup parent, float dp) {
        View divider = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_divider, parent, false);
        // The cast requires the parent to produce MarginLayoutParams. The margin is truncated to
        // int.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
        lp.setMargins(0, (int) dp, 0, 0);
        divider.setLayoutParams(lp);
        return divider;
    }

    public static float getDPI(float dp) {
        // Uses the system display metrics, not a context's. The product is truncated, so 3 dp at
        // density 1.5 gives 4.0 rather than 4.5.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int)(metrics.density * dp);
    }
}
