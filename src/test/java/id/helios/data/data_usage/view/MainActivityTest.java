/*
 * Robolectric tests of the launcher screen MainActivity. It shows the serial number and offers the
 * usage-access and phone-state grants, storing each as the string true in the GoDataUsage
 * preferences. Once both grants are stored it sets login to LOGIN and opens HomeActivity; on later
 * launches it does this straight from onStart. The tests drive the lifecycle through
 * ActivityController to mimic returning from settings or permission dialogs.
 */
package id.helios.data.data_usage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import id.helios.data.data_usage.R;
import id.helios.data.data_usage.host.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("GoDataUsage", Context.MODE_PRIVATE);

    @Rule
    public final ExternalResource device = Device.rule();

    /** The next screen of this app that was started, passing over permission dialogs. */
    private String nextScreen() {
        // Each call consumes intents from the queue, so a second call sees only later starts; null
        // once the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) {
                return started.getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void launcherShowsSerialNumberAndBothButtons() throws InterruptedException {
        // MainActivity reads the serial from the ril.serialnumber system property, as the
        // txt_SerialNumber assert shows.
        ShadowSystemProperties.override("ril.serialnumber", "R58M12345");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Thread.sleep(300); // Play Core answers the update check within this
        ShadowLooper.idleMainLooper();

        assertEquals("R58M12345", ((TextView) activity.findViewById(R.id.txt_SerialNumber)).getText().toString());
        Button phone = activity.findViewById(R.id.btn_settings_phone_state);
        assertTrue(activity.findViewById(R.id.btn_settings_data_usage).isShown());
        assertTrue(phone.isShown());
        // The phone-state button stays disabled until usage access is granted.
        assertFalse(phone.isEnabled());
        // The update check found no update here: the screen stays and opens nothing.
        assertFalse(activity.isFinishing());
        assertNull(nextScreen());
    }

    @Test
    public void bothGrantsAreStoredThenHomeOpensAndLaterStartsGoStraightThere() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Button data = activity.findViewById(R.id.btn_settings_data_usage);
        Button phone = activity.findViewById(R.id.btn_settings_phone_state);

        // Usage access is allowed here by default, so the click stores the grant at once and
        // relabels the button.
        data.performClick();
        assertEquals("Granted", data.getText().toString());
        assertEquals("true", prefs.getString("data_usage", null));
        // After a pause and resume the phone button must be enabled and drawn from rounded_button.
        controller.pause().resume();
        assertTrue(phone.isEnabled());
        assertEquals(R.drawable.rounded_button, shadowOf(phone.getBackground()).getCreatedFromResId());

        // The click asks for READ_PHONE_STATE through the system dialog; call is stored only once
        // the permission is actually held.
        phone.performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(prefs.getString("call", null));
        // Denied: home stays closed.
        controller.pause().resume().pause().stop().start().resume();
        assertNull(nextScreen());
        // Once granted, the next resume stores call and relabels the button, but home opens only
        // on the resume after that.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        controller.pause().resume();
        assertEquals("Granted", phone.getText().toString());
        assertEquals("true", prefs.getString("call", null));
        assertNull(nextScreen());

        controller.pause().resume();
        assertEquals(HomeActivity.class.getName(), nextScreen());
        // Opening home also records login as LOGIN.
        assertEquals("LOGIN", prefs.getString("login", null));

        // Android skips onResume once onStart has finished the screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().start().get();
        // Create and start alone reach home, and home is started exactly once, as the null next
        // line shows.
        assertEquals(HomeActivity.class.getName(), nextScreen());
        assertNull(nextScreen());
        assertTrue(again.isFinishing());
    }

    @Test
    public void grantsReadBackFromStorageOpenHome() {
        // new String makes values that are not the literal itself, so only a comparison by content
        // will recognise the stored flags.
        prefs.edit().putString("data_usage", new String("true")).putString("call", new String("true")).commit();
        // With both flags already stored, setup opens home and finishes the screen.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertEquals(HomeActivity.class.getName(), nextScreen());
        assertEquals("LOGIN", prefs.getString("login", null));
    }

    @Test
    public void withoutUsageAccessSettingsOpenAndTheScreenRestartsOnceAllowed() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Denies usage access for this app's uid through the AppOpsManager shadow.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Button data = controller.get().findViewById(R.id.btn_settings_data_usage);

        data.performClick();
        // Without access, the click opens the usage-access settings instead of storing a grant.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse("Granted".equals(data.getText().toString()));
        assertNull(prefs.getString("data_usage", null));
        // Back from the settings without allowing: they don't open again.
        controller.pause().resume();
        // Resuming without access must not open the settings a second time.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Allowing the op, with no lifecycle step, must by itself restart MainActivity and store
        // data_usage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("true", prefs.getString("data_usage", null));

        // The restarted screen reads the stored grant: the usage button shows Granted and the
        // phone button is enabled.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("Granted", ((Button) restarted.findViewById(R.id.btn_settings_data_usage)).getText().toString());
        assertTrue(restarted.findViewById(R.id.btn_settings_phone_state).isEnabled());
    }
}
