/*
 * Unit tests of helper routines: HomeActivity's size formatting and column fitting for jxl sheets,
 * NetworkStatsHelper's device-wide totals over the traffic Device.addTraffic registers, and
 * PackageManagerHelper lookups. Each test aims at boundaries and failure values rather than
 * typical input.
 */
package id.helios.data.data_usage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.usage.NetworkStatsManager;
import android.net.ConnectivityManager;

import id.helios.data.data_usage.host.Device;
import id.helios.data.data_usage.view.HomeActivity;

import java.io.ByteArrayOutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public final ExternalResource device = Device.rule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void formatFileSizeStepsUpOnlyPastEachUnit() {
        // Exactly 1024 bytes stays in B, so a unit steps up only above 1024 of the unit below;
        // figures always keep two decimals.
        assertEquals("1024.00 B", HomeActivity.formatFileSize(1024));
        assertEquals("1.50 KB", HomeActivity.formatFileSize(1536));
        // 3L << 19 is 3 × 2^19 = 1,572,864 bytes, or 1.5 × 1024²; shifts of 29 and 39 give 1.5 GB
        // and 1.5 TB the same way.
        assertEquals("1.50 MB", HomeActivity.formatFileSize(3L << 19));
        assertEquals("1.50 GB", HomeActivity.formatFileSize(3L << 29));
        assertEquals("1.50 TB", HomeActivity.formatFileSize(3L << 39));
    }

    @Test
    public void sheetColumnsFitTheirLongestTrimmedTextUpTo255Characters() throws Exception {
        WritableSheet sheet = Workbook.createWorkbook(new ByteArrayOutputStream()).createSheet("usage", 0);
        sheet.addCell(new Label(0, 0, "ab"));
        sheet.addCell(new Label(0, 1, " 0123456789 "));
        sheet.addCell(new Label(1, 0, ""));
        // A run of 300 x characters, made by replacing the NUL characters of a new char array.
        sheet.addCell(new Label(2, 0, new String(new char[300]).replace('\0', 'x')));
        // The default width, kept to show that an empty column is left unchanged.
        int emptyWidth = sheet.getColumnView(1).getSize();

        HomeActivity.sheetAutoFitColumns(sheet);

        // Widths are in 1/256 of a character. Column 0's longest text, once trimmed, is 0123456789
        // (10 characters), so the width is 10 × 256 + 100 = 2660; the surrounding spaces don't
        // count.
        assertEquals(10 * 256 + 100, sheet.getColumnView(0).getSize());
        assertEquals(emptyWidth, sheet.getColumnView(1).getSize());
        // The 300 characters are capped at 255, the widest column Excel allows, giving 255 × 256 +
        // 100.
        assertEquals(255 * 256 + 100, sheet.getColumnView(2).getSize());
    }

    @Test
    public void deviceTotalsAddEveryAppAndAreMinusOneWhenTheServiceFails() {
        // The mobile traffic of two uids adds up to 1000 received and 100 sent; the wifi figures
        // come from uid 10102 alone.
        Device.addTraffic(10101, ConnectivityManager.TYPE_MOBILE, 300, 30);
        Device.addTraffic(10102, ConnectivityManager.TYPE_MOBILE, 700, 70);
        Device.addTraffic(10102, ConnectivityManager.TYPE_WIFI, 5000, 500);
        NetworkStatsHelper helper = new NetworkStatsHelper(app.getSystemService(NetworkStatsManager.class));

        // The mobile totals take the context, while the wifi totals take no argument.
        assertEquals(1000, helper.getAllRxBytesMobile(app));
        assertEquals(100, helper.getAllTxBytesMobile(app));
        assertEquals(5000, helper.getAllRxBytesWifi());
        assertEquals(500, helper.getAllTxBytesWifi());

        // Once the stats service fails, every total is -1 rather than 0, which stays distinct from
        // a device with no traffic.
        Device.statsServiceFails = true;
        assertEquals(-1, helper.getAllRxBytesMobile(app));
        assertEquals(-1, helper.getAllTxBytesMobile(app));
        assertEquals(-1, helper.getAllRxBytesWifi());
        assertEquals(-1, helper.getAllTxBytesWifi());
    }

    @Test
    public void packageLookupsKnowInstalledPackagesOnly() {
        assertTrue(PackageManagerHelper.isPackage(app, app.getPackageName()));
        assertEquals(app.getApplicationInfo().uid, PackageManagerHelper.getPackageUid(app, app.getPackageName()));
        // An absent package gives false and uid -1.
        assertFalse(PackageManagerHelper.isPackage(app, "com.example.absent"));
        assertEquals(-1, PackageManagerHelper.getPackageUid(app, "com.example.absent"));
    }
}
