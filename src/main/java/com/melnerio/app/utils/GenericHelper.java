package com.melnerio.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Small helpers for connectivity, image decoding and the hero upsell.
 */
public class GenericHelper {

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The largest power of two that keeps both sides of the decoded image at least the requested
     * size. For example, 2000x1500 for 640x480 gives 2.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes the image at the uri, sampled down toward the requested size. Returns null when the
     * image can't be read.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        try {
            // First pass reads only the dimensions.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream boundsStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(boundsStream, null, options);
            IOUtils.closeQuietly(boundsStream);

            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // The first stream is used up, so the image is opened again.
            InputStream imageStream = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            IOUtils.closeQuietly(imageStream);
            return bitmap;
        } catch (FileNotFoundException e) {
            Logger.log(Log.WARN, "GenericHelper", "decodeSampledBitmapFromUri(): " + uri, e);
            return null;
        }
    }

    /**
     * The clockwise rotation, in degrees, that shows the image upright: from the media store for a
     * content uri, otherwise from the file's EXIF orientation. 0 when it is not known.
     */
    public static float rotationForImage(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } catch (RuntimeException e) {
                // Providers other than the media store may not have the column.
                Logger.log(Log.WARN, "GenericHelper", "rotationForImage(): " + uri, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return 0;
        }

        try {
            ExifInterface exif = new ExifInterface(uri.getPath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Logger.log(Log.WARN, "GenericHelper", "rotationForImage(): " + uri, e);
            return 0;
        }
    }

    /**
     * Tells the user that the feature is for Heroes. The context must be an Activity.
     */
    public static void showHeroUpsell(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Heroes only")
                .setMessage("Private messages are a Hero feature. Become a Hero to send and receive them.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
