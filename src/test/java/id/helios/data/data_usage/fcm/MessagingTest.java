/*
 * Robolectric tests of the push path. A broadcast shaped like Play services' message delivery
 * reaches MyFirebaseMessagingService, and the resulting notification is followed through to the
 * screen its tap opens. Token storage in the GoDataUsage preferences is checked too, as is which
 * boot actions start the service. Each test runs under Device.rule().
 */
package id.helios.data.data_usage.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import id.helios.data.data_usage.R;
import id.helios.data.data_usage.host.Device;
import id.helios.data.data_usage.utils.BootReceiver;
import id.helios.data.data_usage.view.HomeActivityTest;
import id.helios.data.data_usage.view.ReceiveNotifActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final ExternalResource device = Device.rule();

    /**
     * Starts ReceiveNotifActivity with the given intent and returns the text of its textView.
     */
    private String shownText(Intent intent) {
        return ((TextView) Robolectric.buildActivity(ReceiveNotifActivity.class, intent).setup().get()
                .findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void pushMessageNotifiesAndItsTapShowsTheData() throws InterruptedException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Sends the c2dm RECEIVE action only to this package: from and google.message_id go with
        // the data pairs quota and plan.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "100000000000")
                .putExtra("google.message_id", "0:1").putExtra("quota", "80%").putExtra("plan", "Daily"));
        // Runs the receiver on the main looper so that it queues the service start read below.
        ShadowLooper.idleMainLooper();
        // FirebaseInstanceIdReceiver started the service; it handles the message on a worker thread.
        Robolectric.buildService(MyFirebaseMessagingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Polls for up to about five seconds (250 tries of 20 ms) until a notification is posted.
        HomeActivityTest.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // getSavedIntent gives back the intent the PendingIntent wraps, the one built in
        // onMessageReceived.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ReceiveNotifActivity.class.getName(), tap.getComponent().getClassName());
        // The screen shows the Notification heading, then each data pair as key: value plus a
        // blank line, plan before quota; from and google.message_id are not shown.
        assertEquals("Notification" + "plan: Daily\n\nquota: 80%\n\n", shownText(tap));

        // An intent without extras shows the heading alone.
        assertEquals("Notification", shownText(new Intent(app, ReceiveNotifActivity.class)));
    }

    @Test
    public void newTokenIsStoredInTheSession() {
        // Firebase hands a new token to the running service; it gets none here without Play services.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-2");
        // Reads the preference file and key directly, so renaming either in SessionManagement
        // breaks this assert.
        assertEquals("token-2", app.getSharedPreferences("GoDataUsage", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void bootStartsTheMessagingServiceOnBothBootActionsOnly() {
        // Each broadcast must start the service; one started service is taken off the queue per
        // action.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED}) {
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            assertEquals(MyFirebaseMessagingService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        // Calls BootReceiver directly, so the action check inside onReceive is what is tested,
        // whatever the manifest filters.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
