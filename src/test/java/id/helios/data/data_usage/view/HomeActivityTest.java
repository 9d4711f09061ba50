/*
 * Robolectric tests of HomeActivity's two list pages. setUp installs five apps with per-uid
 * traffic, opens the screen and waits for its pager adapter, which appears only after the data has
 * loaded. The tests read the rows each page's RecyclerView has laid out, check order, units and
 * tab tinting, and drive each page's toolbar sort menu. waitFor is shared with the other test
 * classes for polling asynchronous results.
 */
package id.helios.data.data_usage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import id.helios.data.data_usage.R;
import id.helios.data.data_usage.host.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public final ExternalResource device = Device.rule();
    private HomeActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() throws InterruptedException {
        // Idle has INTERNET but no traffic, and Offline has traffic but no INTERNET. Neither shows
        // in the lists, which proves both conditions filter.
        install("com.example.video", "Video", 10101, true);
        install("com.example.maps", "Maps", 10102, true);
        install("com.example.chat", "Chat", 10103, true);
        install("com.example.idle", "Idle", 10104, true);
        install("com.example.offline", "Offline", 10105, false);
        // 3,000,000 + 145,728 = 3,145,728 bytes = 3 × 1024², the 3.00 MB shown. Every pair here
        // sums to a round size, such as 2,048 = 2.00 KB and 512,000 = 500.00 KB.
        Device.addTraffic(10101, ConnectivityManager.TYPE_MOBILE, 3_000_000, 145_728);
        Device.addTraffic(10101, ConnectivityManager.TYPE_WIFI, 1_000, 24);
        Device.addTraffic(10102, ConnectivityManager.TYPE_MOBILE, 2_000, 48);
        Device.addTraffic(10102, ConnectivityManager.TYPE_WIFI, 5_000_000, 242_880);
        Device.addTraffic(10103, ConnectivityManager.TYPE_MOBILE, 499_712, 12_288);
        Device.addTraffic(10103, ConnectivityManager.TYPE_WIFI, 600, 0);
        // Offline's 9 MB on wifi would lead the wifi list if the INTERNET check were not applied.
        Device.addTraffic(10105, ConnectivityManager.TYPE_WIFI, 9_000_000, 0);
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        pager = activity.findViewById(R.id.vp_home);
        // Pages must not be read before the adapter exists.
        waitFor(() -> pager.getAdapter() != null);
    }

    /**
     * Registers an installed app in Robolectric's package manager. INTERNET is requested only when
     * internet is true, and the icon is a ColorDrawable of the uid.
     */
    static void install(String packageName, String label, int uid, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        if (internet) {
            info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(uid));
    }

    /**
     * Polls done up to 250 times with 20 ms sleeps, about five seconds, running main-looper tasks
     * between tries so that results posted from background threads arrive. On timeout it returns
     * quietly and leaves the caller's asserts to fail. It idles the looper once more at the end.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private List<String> rows(int page) {
        // Finds the page by the pager's child index; with two pages and the default offscreen
        // limit of one, both pages are attached.
        RecyclerView list = pager.getChildAt(page).findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row reads name | days_30 | tv_data_usage_mobile. The asserts show the amount sits
            // in days_30 and the period label in tv_data_usage_mobile.
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.days_30)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tv_data_usage_mobile)).getText());
        }
        return rows;
    }

    private List<String> names(int page) {
        List<String> names = new ArrayList<>();
        for (String row : rows(page)) {
            // The name is the text up to the first space, so app labels here must be single words.
            names.add(row.substring(0, row.indexOf(' ')));
        }
        return names;
    }

    private void assertIconTint(TabLayout tabs, int tab, int colour) {
        // PorterDuffColorFilter equality compares colour and mode, so a new filter can stand for
        // the expected tint.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, colour), PorterDuff.Mode.SRC_IN),
                tabs.getTabAt(tab).getIcon().getColorFilter());
    }

    @Test
    public void tabsListAppsWithTrafficLargestFirstByTheirOwnFigure() {
        // The mobile page is ordered by the mobile figure, largest first: 3 MB, then 500 KB, then
        // 2 KB.
        assertEquals(Arrays.asList(
                "Video | Mobile Data : 3.00 MB | 30 days ago",
                "Chat | Mobile Data : 500.00 KB | 30 days ago",
                "Maps | Mobile Data : 2.00 KB | 30 days ago"), rows(0));
        // The wifi page sorts on its own figure, so Maps leads here although it is last on mobile.
        assertEquals(Arrays.asList(
                "Maps | Wifi Data : 5.00 MB | 30 days ago",
                "Video | Wifi Data : 1024.00 B | 30 days ago",
                "Chat | Wifi Data : 600.00 B | 30 days ago"), rows(1));

        TabLayout tabs = activity.findViewById(R.id.bottom_nav);
        assertEquals("Mobile Data", tabs.getTabAt(0).getText().toString());
        assertEquals("Wifi Data", tabs.getTabAt(1).getText().toString());
        // The selected tab's icon is tinted colorAccent and the other colorMist; the tints swap
        // when the selection changes.
        assertIconTint(tabs, 0, R.color.colorAccent);
        assertIconTint(tabs, 1, R.color.colorMist);
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        assertIconTint(tabs, 0, R.color.colorMist);
        assertIconTint(tabs, 1, R.color.colorAccent);
        // The update check found no update here, and the screen carries on.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eachTabsMenuSortsOnlyItsOwnList() throws InterruptedException {
        Toolbar mobile = pager.getChildAt(0).findViewById(R.id.mobile_toolbar);
        Toolbar wifi = pager.getChildAt(1).findViewById(R.id.wifi_toolbar);

        // Ascending on the mobile menu reorders page 0 only.
        mobile.getMenu().performIdentifierAction(R.id.item_asc, 0);
        waitFor(() -> names(0).get(0).equals("Maps"));
        assertEquals(Arrays.asList("Maps", "Chat", "Video"), names(0));
        // Page 1 keeps the largest-first wifi order from setUp.
        assertEquals(Arrays.asList("Maps", "Video", "Chat"), names(1));

        wifi.getMenu().performIdentifierAction(R.id.item_asc, 0);
        waitFor(() -> names(1).get(0).equals("Chat"));
        assertEquals(Arrays.asList("Chat", "Video", "Maps"), names(1));
        assertEquals(Arrays.asList("Maps", "Chat", "Video"), names(0));

        // Descending restores the mobile order, while the wifi page keeps the ascending order set
        // just before.
        mobile.getMenu().performIdentifierAction(R.id.item_desc, 0);
        waitFor(() -> names(0).get(0).equals("Video"));
        assertEquals(Arrays.asList("Video", "Chat", "Maps"), names(0));
        assertEquals(Arrays.asList("Chat", "Video", "Maps"), names(1));
    }
}
