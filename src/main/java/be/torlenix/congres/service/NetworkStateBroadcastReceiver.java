/*
 * Starts UploadSuggestAndSwipeService with start_source "inet_change" when connectivity goes from
 * unavailable to available, judged against the previous state kept in CoreApplication. A loss of
 * connection or an unchanged state is only logged.
 */
package be.torlenix.congres.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import be.torlenix.congres.core.CoreApplication;
import be.torlenix.congres.network.Network;

public class NetworkStateBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean currentNetworkState = Network.isNetworkAvailable(context);

        if (!CoreApplication.getPrevNetworkAvailableState() && currentNetworkState) {       //стал доступен
            Log.d("UploadSuggest", "Network receiver: Become available");
            context.startService(new Intent(context, UploadSuggestAndSwipeService.class).putExtra("start_source", "inet_change"));
        }
        else if (CoreApplication.getPrevNetworkAvailableState() && !currentNetworkState) {   //потеря соединения
            Log.d("UploadSuggest", "Network receiver: Connection lost");
        }
        else                                                                                //без изменений
            Log.d("UploadSuggest", "Network receiver: No availability state changed");

        // Stored on every broadcast, after the comparison, so repeated broadcasts while online
        // start the upload only once.
        CoreApplication.setPrevNetworkAvailableState(currentNetworkState);
    }
}
