/*
 * When the tracking alarm fires, the location tracking service is started again through
 * LocationTrackingService.startIt with the value 2.
 */
package be.torlenix.congres.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationTrackingAlarmReceiver extends BroadcastReceiver {
	public static final String ACTION_NAME_FOR_INTENT = "ACTION_LOCATION_TRACKING_ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		LocationTrackingService.startIt(context, 2);
	}
}
