/*
 * An IntentService: each start intent is queued to onHandleIntent on IntentService's worker
 * thread, which is named by the string passed to super.
 */
package be.torlenix.congres.service;

import android.app.IntentService;
import android.content.Intent;

public class UploadSuggestAndSwipeResultsService extends IntentService {
    public UploadSuggestAndSwipeResultsService() {
        super("UploadSuggestAndSwipeResultsService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
    }
}
