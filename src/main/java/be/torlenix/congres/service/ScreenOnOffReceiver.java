/*
 * Turns screen-on and screen-off broadcasts into LocationTrackingService starts of the matching
 * type, 400 ms later through a handler on the main looper. The receiver's context travels in the
 * message and is used when the delayed message runs.
 */
package be.torlenix.congres.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class ScreenOnOffReceiver extends BroadcastReceiver {
    private final static int MSG_ON = 1;
    private final static int MSG_OFF = 2;

    /**
     * Created with the receiver instance, so each receiver instance has its own handler.
     */
    private MyHandler mHandler = new MyHandler(Looper.getMainLooper());


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("ScreenOnOffReceiver", "onReceive()");
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            // Broadcasts with any other action are ignored.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ON, context), 400);
        }
        else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_OFF, context), 400);
        }
    }


    private final class MyHandler extends Handler {
        public MyHandler(Looper looper) { super(looper); }

        @Override
        public void handleMessage(Message msg) {
            Context context = (Context) msg.obj;

            // Only the two codes posted above reach this switch.
            switch (msg.what) {
                case MSG_ON:
                    Log.d("ScreenOnOffReceiver", "Screen ON");
                    LocationTrackingService.startIt(context, LocationTrackingService.START_TYPE_SCREEN_ON);
                    break;

                case MSG_OFF:
                    Log.d("ScreenOnOffReceiver", "Screen OFF");
                    LocationTrackingService.startIt(context, LocationTrackingService.START_TYPE_SCREEN_OFF);
                    break;
            }
        }
    }
}
