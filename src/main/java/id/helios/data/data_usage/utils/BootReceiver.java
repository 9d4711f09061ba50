/*
 * Starts the messaging service once the device finishes booting, both after the full boot and
 * after the locked boot that comes before the user first unlocks.
 */
package id.helios.data.data_usage.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import id.helios.data.data_usage.fcm.MyFirebaseMessagingService;

public class BootReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("BOOTS_GETACTION", intent.getAction());
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Log.e("RECEIVER", "BOOTS Call Service ...");

            Intent mStartServiceIntent = new Intent(context, MyFirebaseMessagingService.class);
            context.startService(mStartServiceIntent);
        }
        // This is checked separately from the full boot action, so either broadcast launches the
        // same service, and if both arrive, startService is called twice.
        if (intent.getAction().equals("android.intent.action.LOCKED_BOOT_COMPLETED")) {
            Log.e("RECEIVER", "BOOTS Call Service ...");

            Intent mStartServiceIntent = new Intent(context, MyFirebaseMessagingService.class);
            context.startService(mStartServiceIntent);
        }

    }

}
