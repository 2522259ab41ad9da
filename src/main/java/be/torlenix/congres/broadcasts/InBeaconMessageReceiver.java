/*
 * Receives broadcasts and ignores them, because onReceive has an empty body.
 */
package be.torlenix.congres.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InBeaconMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
