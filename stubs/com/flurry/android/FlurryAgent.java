// Stand-in for Flurry's com.flurry.android.FlurryAgent (analytics service, not served): the static
// calls the app makes, as no-ops, since no analytics can be sent from here.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void setUserId(String userId) {
    }

    public static void setAge(int age) {
    }

    public static void setGender(byte gender) {
    }
}
