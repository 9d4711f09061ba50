package id.helios.data.data_usage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import id.helios.data.data_usage.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void launcherShowsSerialNumberAndBothButtons() {
        ShadowSystemProperties.override("ril.serialnumber", "R58M12345");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("R58M12345", ((TextView) activity.findViewById(R.id.txt_SerialNumber)).getText().toString());
        Button data = activity.findViewById(R.id.btn_settings_data_usage);
        Button phone = activity.findViewById(R.id.btn_settings_phone_state);
        assertTrue(data.isShown());
        assertTrue(phone.isShown());
        assertFalse(phone.isEnabled());
    }
}
