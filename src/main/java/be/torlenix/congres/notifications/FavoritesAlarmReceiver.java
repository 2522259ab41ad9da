/*
 * Starts FavoritesSendService whenever its alarm broadcast arrives, whatever the intent carries;
 * the service itself decides whether anything still needs sending.
 */
package be.torlenix.congres.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FavoritesAlarmReceiver extends BroadcastReceiver
{
	public static final String ACTION_SEND_FAVORITES_ALARM = "ACTION_SEND_FAVORITES_ALARM";

	@Override public void onReceive(Context context, Intent intent)
	{
		Intent sendIntent = new Intent(context, FavoritesSendService.class);
		context.startService(sendIntent);
	}
}
