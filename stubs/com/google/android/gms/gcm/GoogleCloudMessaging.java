// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (GCM push,
// not served): hands out local registration ids and reads the type of a received push intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging sInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /** The intent's "message_type" extra; a data message carries none. */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }

    /** A local registration id: the sender ids and a random part. */
    public String register(String... senderIds) throws IOException {
        return TextUtils.join(",", senderIds) + ":" + UUID.randomUUID().toString().replace("-", "");
    }
}
