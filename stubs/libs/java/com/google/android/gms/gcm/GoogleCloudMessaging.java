// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry here serves:
// hands out a generated registration id and lets a test deliver a push message to the app's receiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {

    /** Action of the broadcast a push message arrives with; the app's GCM receiver listens to it. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;
    private static String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    /** Returns this device's registration id, generated on the first call. */
    public synchronized String register(String... senderIds) {
        if (registrationId == null)
            registrationId = "standin-" + UUID.randomUUID();
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** For tests: sends the broadcast the app's GCM receiver gets, with the push payload in the "message" extra. */
    public static void deliverMessage(Context context, String message) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE_TYPE, MESSAGE_TYPE_MESSAGE);
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }
}
