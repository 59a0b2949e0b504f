package com.melnerio.app.utils;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads images into views.
 */
public class ImageHelper {

    /**
     * Loads the exercise image at the url into the view, with the exercise placeholder.
     */
    public static void setExerciseImageView(Context context, String url, ImageView imageView) {
        PicassoHelper.withExercise(context, url).into(imageView);
    }
}
