/*
 * Robolectric tests that opening HomeActivity registers the device with a local RegistrationServer
 * on the port of SAConstant.SERVER_URL. The app sends the serial from ril.serialnumber and, in the
 * token field, the error text of the failed token request. One test covers a new serial. The other
 * covers a known serial, whose stored record must get the new token and an updated time stamp.
 */
package id.helios.data.data_usage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import id.helios.data.data_usage.R;
import id.helios.data.data_usage.host.Device;
import id.helios.data.data_usage.host.RegistrationServer;
import id.helios.data.data_usage.utils.SAConstant;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Rule
    public final ExternalResource device = Device.rule();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // DEVICES is static, so it is cleared to keep one test's records out of the next.
        RegistrationServer.DEVICES.clear();
        // Listens on SERVER_URL's own port so the app's requests reach it; URI.getPort gives -1
        // when the URL names no port.
        server = RegistrationServer.start(URI.create(SAConstant.SERVER_URL).getPort());
        ShadowSystemProperties.override("ril.serialnumber", "R58M12345");
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port for the next test's server.
        server.stop(0);
    }

    /** Opens the lists, lets the token request fail as it does without Play services, then waits past the post delay. */
    private void openHomeAndWaitForServer(java.util.function.BooleanSupplier serverDone) throws InterruptedException {
        ViewPager pager = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.vp_home);
        // Both the pages and the failed-token log must appear before the clock is moved past the
        // delay.
        HomeActivityTest.waitFor(() -> pager.getAdapter() != null
                && ShadowLog.getLogsForTag("FCM TOKEN Failed").size() > 0);
        assertNotNull(pager.getAdapter());
        // Moves the main looper's clock on by 3 s, so the delayed post runs without waiting in
        // real time.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // The HTTP exchange runs on a background thread, so this polls again for the server's
        // record.
        HomeActivityTest.waitFor(serverDone);
        // Nothing of the post stays queued for later.
        assertTrue(ShadowLooper.shadowMainLooper().getNextScheduledTaskTime().isZero());
    }

    @Test
    public void newDeviceIsRegisteredWithTheTokenErrorAndSerial() throws InterruptedException {
        openHomeAndWaitForServer(() -> RegistrationServer.DEVICES.containsKey("R58M12345"));

        JsonObject stored = RegistrationServer.DEVICES.get("R58M12345");
        // With no Play services, the token field carries the error text
        // MISSING_INSTANCEID_SERVICE.
        assertEquals("MISSING_INSTANCEID_SERVICE", stored.get("fcm_data_usage").getAsString());
        // The serial read from the property is also saved in the preferences under sn.
        assertEquals("R58M12345", RuntimeEnvironment.getApplication()
                .getSharedPreferences("GoDataUsage", Context.MODE_PRIVATE).getString("sn", null));
    }

    @Test
    public void knownDeviceFallsBackToUpdateWithNewTokenAndStamp() throws InterruptedException {
        JsonObject old = new JsonObject();
        old.addProperty("fcm_data_usage", "old-token");
        old.addProperty("device_sn", "R58M12345");
        // Seeds the serial, so the first request meets a known device and the app must go on to
        // its update request.
        RegistrationServer.DEVICES.put("R58M12345", old);

        openHomeAndWaitForServer(() -> RegistrationServer.DEVICES.get("R58M12345").has("updated"));

        JsonObject stored = RegistrationServer.DEVICES.get("R58M12345");
        assertEquals("MISSING_INSTANCEID_SERVICE", stored.get("fcm_data_usage").getAsString());
        // updated must be a stamp of the form yyyy-MM-dd HH:mm:ss.
        assertTrue(stored.get("updated").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
