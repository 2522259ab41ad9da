/*
 * Starts UploadSuggestAndSwipeService with start_source "alarm" on any broadcast it receives,
 * whatever the intent's action, while NetworkStateBroadcastReceiver sends "inet_change".
 */
package be.torlenix.congres.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadSuggestAndSwipeAlarmReceiver extends BroadcastReceiver {
    public final static String ACTION_NAME_FOR_INTENT = "ACTION_UPLOAD_SUGGEST_AND_SWIPE_ALARM";
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, UploadSuggestAndSwipeService.class).putExtra("start_source", "alarm"));
    }
}
