/*
 * Looks up installed packages through PackageManager: one method tells whether a package exists,
 * and the other returns its uid, or -1 when the package is not found.
 */
package id.helios.data.data_usage.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageManagerHelper {


    public static boolean isPackage(Context context, CharSequence packageName) {

        PackageManager packageManager = context.getPackageManager();

        try {

            // Only the thrown NameNotFoundException matters here; the returned info is discarded,
            // so a call that returns normally means the package is installed.
            packageManager.getPackageInfo(packageName.toString(), PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {

            return false;
        }

        return true;
    }

    public static int getPackageUid(Context context, String packageName) {

        PackageManager packageManager = context.getPackageManager();
        int uid = -1;

        try {

            uid = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo.uid;

        } catch (PackageManager.NameNotFoundException e) {

        }

        return uid;
    }

}
