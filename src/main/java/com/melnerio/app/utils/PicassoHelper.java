package com.melnerio.app.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * The app's access to Picasso.
 */
public class PicassoHelper {

    /**
     * Shown while an exercise image loads, and in place of a missing one.
     */
    private static final int EXERCISE_PLACEHOLDER_COLOR = 0xFFE0E0E0;

    public static Picasso with(Context context) {
        return Picasso.with(context);
    }

    /**
     * A request for an exercise image. A null url gives just the placeholder.
     */
    public static RequestCreator withExercise(Context context, String url) {
        return Picasso.with(context)
                .load(url)
                .placeholder(new ColorDrawable(EXERCISE_PLACEHOLDER_COLOR))
                .error(new ColorDrawable(EXERCISE_PLACEHOLDER_COLOR));
    }
}
