package com.melnerio.app.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

/**
 * Starts activities with an animation: from Jelly Bean on, the new screen grows out of the view
 * that was tapped; otherwise, or without a view, the given transition animations are used.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ActivityAnimationHelper {

    public static void startActivity(Intent intent, Activity activity, View view, int enterAnim, int exitAnim) {
        if (canScaleUp(view)) {
            activity.startActivity(intent, scaleUpOptions(view));
        } else {
            activity.startActivity(intent);
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    public static void startActivityForResult(Intent intent, int requestCode, Activity activity, View view,
            int enterAnim, int exitAnim) {
        if (canScaleUp(view)) {
            activity.startActivityForResult(intent, requestCode, scaleUpOptions(view));
        } else {
            activity.startActivityForResult(intent, requestCode);
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    private static boolean canScaleUp(View view) {
        return view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    private static Bundle scaleUpOptions(View view) {
        return ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
    }
}
