// Host stand-in: Android's part that Robolectric lacks. Firebase's init provider, run at process
// start, and a network-stats service whose shadows (robolectric.properties) answer from addTraffic.
package id.helios.data.data_usage.host;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;
import android.os.RemoteException;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Device {
    private static final List<long[]> TRAFFIC = new ArrayList<>(); // uid, type, begin, end, rx, tx
    /** When set, device-wide queries fail as a dead service does. */
    public static boolean statsServiceFails;

    private Device() {
    }

    public static void boot() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "id.helios.data.data_usage.firebaseinitprovider");
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                new INetworkStatsService.Default());
    }

    /** For tests: boots the device before each test and shuts it down after it. */
    public static ExternalResource rule() {
        return new ExternalResource() {
            @Override
            protected void before() {
                boot();
            }

            @Override
            protected void after() {
                shutdown();
            }
        };
    }

    public static void shutdown() {
        FirebaseApp.clearInstancesForTest();
        TRAFFIC.clear();
        statsServiceFails = false;
    }

    /** Traffic of one uid on one network type (ConnectivityManager.TYPE_*), recorded yesterday. */
    public static void addTraffic(int uid, int networkType, long rxBytes, long txBytes) {
        long now = System.currentTimeMillis();
        TRAFFIC.add(new long[] {uid, networkType, now - 86_400_000L, now - 3_600_000L, rxBytes, txBytes});
    }

    private static List<long[]> traffic(int networkType, long start, long end, Integer uid) {
        List<long[]> found = new ArrayList<>();
        for (long[] t : TRAFFIC) {
            if (t[1] == networkType && t[2] < end && t[3] > start && (uid == null || t[0] == uid)) {
                found.add(t);
            }
        }
        return found;
    }

    private static void fill(NetworkStats.Bucket bucket, long[] t) {
        ReflectionHelpers.setField(bucket, "mUid", (int) t[0]);
        ReflectionHelpers.setField(bucket, "mBeginTimeStamp", t[2]);
        ReflectionHelpers.setField(bucket, "mEndTimeStamp", t[3]);
        ReflectionHelpers.setField(bucket, "mRxBytes", t[4]);
        ReflectionHelpers.setField(bucket, "mTxBytes", t[5]);
    }

    @Implements(NetworkStatsManager.class)
    public static class ShadowNetworkStatsManager {

        /**
         * subscriberId is ignored, so a mobile query matches every recorded entry of that type,
         * while Android narrows it to that subscriber.
         */
        @Implementation
        protected NetworkStats queryDetailsForUid(int networkType, String subscriberId, long start, long end, int uid) {
            NetworkStats stats = ReflectionHelpers.callConstructor(NetworkStats.class,
                    ClassParameter.from(Context.class, null), ClassParameter.from(NetworkTemplate.class, null),
                    ClassParameter.from(int.class, 0), ClassParameter.from(long.class, start),
                    ClassParameter.from(long.class, end), ClassParameter.from(INetworkStatsService.class, null));
            ((ShadowNetworkStats) Shadow.extract(stats)).remaining =
                    traffic(networkType, start, end, uid).iterator();
            return stats;
        }

        /**
         * subscriberId is ignored here too, and every entry that overlaps the span counts in full,
         * where Android apportions a bucket that only partly overlaps it.
         */
        @Implementation
        protected NetworkStats.Bucket querySummaryForDevice(int networkType, String subscriberId, long start, long end)
                throws RemoteException {
            if (statsServiceFails) {
                throw new RemoteException("network stats service failed");
            }
            long rx = 0;
            long tx = 0;
            for (long[] t : traffic(networkType, start, end, null)) {
                rx += t[4];
                tx += t[5];
            }
            NetworkStats.Bucket total = new NetworkStats.Bucket();
            fill(total, new long[] {-1, networkType, start, end, rx, tx});
            return total;
        }
    }

    @Implements(NetworkStats.class)
    public static class ShadowNetworkStats {
        private Iterator<long[]> remaining;

        /**
         * Skips the constructor, which in Android opens a session with the stats service, so
         * close() below has no session to release.
         */
        @Implementation
        protected void __constructor__(Context context, NetworkTemplate template, int flags, long start, long end,
                INetworkStatsService service) {
        }

        @Implementation
        protected boolean hasNextBucket() {
            return remaining.hasNext();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            if (!remaining.hasNext()) {
                return false;
            }
            fill(bucket, remaining.next());
            return true;
        }

        @Implementation
        protected void close() {
        }
    }
}
