package com.melnerio.app.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melnerio.app.Constants;
import com.melnerio.app.FitApp;

import java.io.IOException;

/**
 * Registration of this device with GCM. The registration id is kept in the app's preferences.
 */
public class GCMUtilities {
    private static final String PREFS_KEY_REGISTRATION_ID = "gcm_registration_id";
    /**
     * The GCM project number. The push service can't be reached from here, so none is set.
     */
    private static final String SENDER_ID = "";

    /**
     * The stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return FitApp.getAppPrefs().getString(PREFS_KEY_REGISTRATION_ID, "");
    }

    /**
     * Registers with GCM on a background thread and stores the id it gets. A failure is logged,
     * and registration is tried again on the next launch.
     */
    public static void registerInBackground(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                    FitApp.getAppPrefs().edit().putString(PREFS_KEY_REGISTRATION_ID, registrationId).commit();
                } catch (IOException e) {
                    Logger.log(Log.ERROR, Constants.TAG, "GCM registration failed", e);
                }
                return null;
            }
        }.execute();
    }
}
