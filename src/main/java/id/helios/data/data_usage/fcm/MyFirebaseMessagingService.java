/*
 * Turns each incoming push message into a notification and keeps the device's latest push token in
 * SessionManagement. On receipt, every data entry is copied as a string extra onto an intent for
 * ReceiveNotifActivity, and that intent is wrapped in a PendingIntent. The notification shows the
 * message's own title and body when it carries a notification part. Otherwise it shows the app
 * name and the text of the data map. The two callbacks share nothing but the channel id.
 */
package id.helios.data.data_usage.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import id.helios.data.data_usage.R;
import id.helios.data.data_usage.storage.SessionManagement;
import id.helios.data.data_usage.view.ReceiveNotifActivity;

/**
 * Shows each push message as a notification that opens ReceiveNotifActivity with the message data
 * as extras, and stores each new token in the session.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "data_usage";

    @Override
    public void onNewToken(@NonNull String token) {
        // A new SessionManagement on the application context stores the token; this service keeps
        // no copy of its own.
        new SessionManagement(getApplicationContext()).setKeyToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, ReceiveNotifActivity.class);
        // NEW_TASK because the launch comes from a service rather than an activity; CLEAR_TOP
        // closes any screens above an existing ReceiveNotifActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // Request code 0 with the same component gives every notification the same PendingIntent,
        // because extras are not part of intent matching. FLAG_UPDATE_CURRENT therefore replaces
        // its extras with the newest message's, so tapping an older notification shows the newest
        // data.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = getString(R.string.app_name);
        // The fallback body is the whole data map's text, key=value pairs in braces.
        String body = remoteMessage.getData().toString();
        // A notification part without a title or body leaves that value null; it does not fall
        // back to the data.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating the same id again changes nothing but its
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The id is the current time in milliseconds cut to an int, so each message gets its own
        // notification instead of replacing the last one; two messages in the same millisecond
        // would share an id.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
