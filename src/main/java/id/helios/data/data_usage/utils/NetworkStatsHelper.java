/*
 * Reads traffic byte counts from the system NetworkStatsManager, split into mobile and Wi-Fi and
 * into received and sent bytes. Counts are taken either for the whole device or for one app uid
 * over a time range. Device-wide methods ask for one summary bucket covering everything from time
 * 0 up to now. Per-app methods walk every bucket the detail query returns and add them up. Mobile
 * queries first resolve a subscriber id through getSubscriberId, which may ask an Activity for the
 * phone-state permission, while Wi-Fi queries pass an empty subscriber id.
 */
package id.helios.data.data_usage.utils;

import android.Manifest;
import android.app.Activity;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import id.helios.data.data_usage.view.MainActivity;

public class NetworkStatsHelper {

    NetworkStatsManager networkStatsManager;
    /**
     * Uid of the app whose traffic the per-package methods query; it stays 0 when the one-argument
     * constructor is used, so those methods then query uid 0.
     */
    int packageUid;

    /**
     * Don't forget to check PACKAGE_USAGE_STATS is granted.
     */
    public NetworkStatsHelper(NetworkStatsManager networkStatsManager) {

        this.networkStatsManager = networkStatsManager;

    }

    /**
     * Don't forget to check PACKAGE_USAGE_STATS is granted.
     */
    public NetworkStatsHelper(NetworkStatsManager networkStatsManager, int packageUid) {

        this.networkStatsManager = networkStatsManager;
        this.packageUid = packageUid;

    }

    public long getAllRxBytesMobile(Context context) {
        NetworkStats.Bucket bucket;
        try {
            // Start time 0 and the current time make the summary cover all recorded history on the
            // mobile network for the resolved subscriber.
            bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE,
                    getSubscriberId(context, ConnectivityManager.TYPE_MOBILE),
                    0,

                    System.currentTimeMillis());
        } catch (RemoteException e) {

            // A result of -1 marks a failed system call, so callers can tell it apart from a real
            // count of zero bytes.
            return -1;
        }
        return bucket.getRxBytes();
    }

    public  long getAllTxBytesMobile(Context context) {
        NetworkStats.Bucket bucket;
        try {
            bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE,
                    getSubscriberId(context, ConnectivityManager.TYPE_MOBILE),
                    0,

                    System.currentTimeMillis());
        } catch (RemoteException e) {

            return -1;
        }
        return bucket.getTxBytes();
    }

    public long getAllRxBytesWifi() {
        NetworkStats.Bucket bucket;
        try {
            // No subscriber lookup is done here, so this method needs no Context and passes an
            // empty id.
            bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI,
                    "",
                    0,

                    System.currentTimeMillis());
        } catch (RemoteException e) {

            return -1;
        }
        return bucket.getRxBytes();
    }

    public long getAllTxBytesWifi() {
        NetworkStats.Bucket bucket;
        try {
            bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI,
                    "",
                    0,
                    System.currentTimeMillis());
        } catch (RemoteException e) {
            return -1;
        }
        return bucket.getTxBytes();
    }

    public long getPackageRxBytesMobile(Context context, long start, long end) {
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context, ConnectivityManager.TYPE_MOBILE), start, end, packageUid);
        // One Bucket object is reused, and getNextBucket overwrites it on each pass, so its value
        // is added to the total before the next call.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long rx = 0;

        // Sums received bytes over every bucket in the range: buckets of 100 and 250 bytes give
        // 350, and no buckets give 0.
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            rx += bucket.getRxBytes();
        }
        // Closing releases the stats result obtained from the system service; every per-package
        // method closes it after its loop.
        networkStats.close();
        return rx;
    }

    public long getPackageTxBytesMobile(Context context, long start, long end) {
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context, ConnectivityManager.TYPE_MOBILE), start, end, packageUid);
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long tx = 0;

        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            tx += bucket.getTxBytes();
        }
        networkStats.close();
        return tx;
    }

    public long getPackageRxBytesWifi(long start, long end) {
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, "", start, end, packageUid);
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long rx = 0;

        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            rx += bucket.getRxBytes();
        }
        networkStats.close();
        return rx;
    }

    public long getPackageTxBytesWifi(long start, long end) {
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, "", start, end, packageUid);
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long tx = 0;

        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            tx += bucket.getTxBytes();
        }
        networkStats.close();
        return tx;
    }

    /**
     * Returns the subscriber id that picks which SIM's mobile traffic is counted. It returns null
     * when the network is not mobile, when the SDK is Android 10 (Q) or later, or when
     * READ_PHONE_STATE has not been granted.
     */
    private String getSubscriberId(Context context, int networkType) {
        if (ConnectivityManager.TYPE_MOBILE == networkType) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the id is not read at all, so the permission check below is
                // skipped.
                return null;
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                // Only an Activity can ask. Until granted, the query is not tied to one SIM.
                if (context instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, MainActivity.PERMISSION_READ_STATE);
                }
                return null;
            }
            return tm.getSubscriberId();
        }
        return null;
    }
}
