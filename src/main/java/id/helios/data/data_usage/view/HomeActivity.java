/*
 * Builds a per-app network usage summary for roughly the last month and shows it in a Mobile tab
 * and a Wi-Fi tab. onCreate sets up the views, the shared session and a time window from 31 days
 * ago at midnight (cal) to the moment of creation (cal1), then starts Task. Task hides the tabs
 * behind a progress view and, off the UI thread, requests the Firebase instance token, scans
 * installed apps and reads the device serial property into the session. When it finishes, it fills
 * the public static lists' tabs and, after a delay, posts the token and serial to the server. The
 * static session and token carry state from the background work and Firebase callback to that
 * delayed post, so session must be set before Task runs.
 */
package id.helios.data.data_usage.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import eu.dkaratzas.android.inapp.update.Constants;
import eu.dkaratzas.android.inapp.update.InAppUpdateManager;

import id.helios.data.data_usage.R;
import id.helios.data.data_usage.adapter.ViewPagerAdapter;
import id.helios.data.data_usage.fragment.MobileFragment;
import id.helios.data.data_usage.fragment.WifiFragment;
import id.helios.data.data_usage.model.Package;
import id.helios.data.data_usage.storage.SessionManagement;
import id.helios.data.data_usage.utils.NetworkStatsHelper;
import id.helios.data.data_usage.utils.PackageManagerHelper;
import id.helios.data.data_usage.utils.SAConstant;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jxl.Cell;
import jxl.CellView;
import jxl.write.WritableSheet;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    private AQuery aQuery;

    private TabLayout tabLayout;
    /**
     * Starts empty in onCreate and is replaced in doInBackground by the apps whose mobile plus
     * Wi-Fi bytes in the window are non-zero.
     */
    public static List<Package> DataPackageListMobile;
    /**
     * Holds the same Package objects as the mobile list but in a separate ArrayList, so reordering
     * one list leaves the other's order alone.
     */
    public static List<Package> DataPackageListWifi;
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private LinearLayout pb_loading;
    /**
     * Start of the usage window; fillNetworkStatsPackageWifi and fillNetworkStatsPackageMobile
     * read it, so it must be set before Task runs.
     */
    private Calendar cal;
    /**
     * End of the usage window, captured once in onCreate and not refreshed while the activity
     * lives.
     */
    private Calendar cal1;

    final Handler handler = new Handler();

    /**
     * Static because the static methods FirebaseInstace_Home and get_SN write through it; they run
     * from Task after onCreate assigns it.
     */
    private static SessionManagement session;
    /**
     * Written by the Firebase completion callback and read later by the delayed post; stays null
     * until that callback has run.
     */
    private static String token;

    /**
     * Request code handed to the in-app update manager to tag its update flow.
     */
    private static final int REQ_CODE_VERSION_UPDATE = 530;

    private static final Integer READ_EXST = 32;
    private static final Integer WRITE_EXST = 24;
    private static final Integer USAGE_EXST = 13;

    public static final int PERMISSION_READ_STATE = 12;

    private static final String[] RC_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PACKAGE_USAGE_STATS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int RC_CODE = 123;
    private static final int READ_PHONE_STATE_REQUEST = 37;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Locks the screen to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        aQuery = new AQuery(getApplicationContext());

        /*Check update*/
        checkingUpdate();

        /*view Tab layout*/
        viewPager = findViewById(R.id.vp_home);
        tabLayout = findViewById(R.id.bottom_nav);

        /*view pager Mobile & Wifi Data Usage*/
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        /*ProgressBar*/
        pb_loading = findViewById(R.id.progressbar_view);

        /*Session*/
        session = new SessionManagement(getApplicationContext());

        /*Calendar Setup (max set data in month ago)*/
        cal = Calendar.getInstance();
        // Example in a non-leap year: created at 14:20 on 15 March, the window start becomes 12
        // February at 00:00:00.000, since the fields below clear the time of day.
        cal.add(Calendar.DAY_OF_MONTH, -31);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        cal1 = Calendar.getInstance();
        // Only logged; no file is written here.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".xls";
        Log.e("TIME TEST", time);
        Log.e("TIME", "onCreate: " + cal1.getTime().toLocaleString() + " " + cal.getTime().toLocaleString());


        /*Data usage*/
        DataPackageListMobile = new ArrayList<>();
        DataPackageListWifi = new ArrayList<>();
        // Started last, because onPreExecute touches pb_loading, viewPager and tabLayout, which
        // must already be found.
        new Task().execute();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds an update manager in immediate mode, bound to this activity and
     * REQ_CODE_VERSION_UPDATE, and starts the check; resumeUpdates lets a stalled update continue.
     */
    private void checkingUpdate() {

        Log.e("HOME CHECKING UPDATE", ".....");

        InAppUpdateManager inAppUpdateManager = InAppUpdateManager.Builder(this, REQ_CODE_VERSION_UPDATE)
                .resumeUpdates(true) // Resume the update, if the update was stalled.
                .mode(Constants.UpdateMode.IMMEDIATE);

        inAppUpdateManager.checkForAppUpdate();


    }

    /**
     * Walks every installed package, keeps only those granted INTERNET, sums their Wi-Fi and
     * mobile bytes over [cal, cal1] and returns one Package per app with a non-zero total.
     */
    private List<Package> getPackagesData() {

        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        Log.e("SIZE", "All apps: " + packages.size());

        List<Package> packagesList = new ArrayList<>(packages.size());

        for (PackageInfo packageInfo : packages) {

            // Apps without the INTERNET permission are not queried at all.
            if (pm.checkPermission(Manifest.permission.INTERNET, packageInfo.packageName) == PackageManager.PERMISSION_GRANTED) {

                long dataWifi = fillDataWifi(packageInfo.packageName);
                long dataMobile = fillDataMobile(packageInfo.packageName);
                long data = dataMobile + dataWifi;

                //New Entity Package Device User
                Package appDeviceUser = new Package();

                // Example: 0 mobile bytes and 2048 Wi-Fi bytes gives data 2048, so the app is kept
                // with "0.00 B" mobile and "2.00 KB" Wi-Fi. Both zero means the object is built
                // but never added.
                if (data != 0) {

                    appDeviceUser.setPackageName(packageInfo.packageName);
                    appDeviceUser.setData_mobile(formatFileSize(dataMobile));
                    appDeviceUser.setData_wifi(formatFileSize(dataWifi));

                    // Raw byte counts are kept next to the formatted strings so lists can be
                    // ordered numerically.
                    appDeviceUser.setData_sort_mobile(dataMobile);
                    appDeviceUser.setData_sort_wifi(dataWifi);

                    Log.e("PACKAGE", "name: " + appDeviceUser.getPackageName() + " data: " + appDeviceUser.getData_sort_wifi() + appDeviceUser.getData_sort_mobile());

                    packagesList.add(appDeviceUser);
                }

                // On NameNotFoundException ai stays null and the app keeps no display name, though
                // it may already be in the list.
                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if(ai == null)
                    continue;

            /* Apps regiter name */
                CharSequence appName = pm.getApplicationLabel(ai);
                if (appName != null) {
                    appDeviceUser.setName(appName.toString());
                }
            }
        }

        return packagesList;
    }

    /**
     * Resolves the app's uid and asks NetworkStatsHelper for mobile bytes. Below API 23 it returns
     * 0, and with fillDataWifi doing the same, every total is 0 and the returned list is empty.
     */
    private long fillDataMobile(String packageName) {

        int uid = PackageManagerHelper.getPackageUid(this, packageName);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // A new helper is built per call, bound to this app's uid.
            NetworkStatsManager networkStatsManager = (NetworkStatsManager)getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
            NetworkStatsHelper networkStatsHelper = new NetworkStatsHelper(networkStatsManager, uid);
            return  fillNetworkStatsPackageMobile(networkStatsHelper);
        }else{
            return 0;
        }
    }

    private long fillDataWifi(String packageName) {

        int uid = PackageManagerHelper.getPackageUid(this, packageName);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            NetworkStatsManager networkStatsManager = (NetworkStatsManager)getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
            NetworkStatsHelper networkStatsHelper = new NetworkStatsHelper(networkStatsManager, uid);
            return  fillNetworkStatsPackageWifi(networkStatsHelper);
        }else{
            return 0;
        }
    }

    /**
     * Received plus transmitted Wi-Fi bytes between the window start and end, in milliseconds.
     */
    private long fillNetworkStatsPackageWifi(NetworkStatsHelper networkStatsHelper) {
        return networkStatsHelper.getPackageRxBytesWifi(cal.getTimeInMillis(), cal1.getTimeInMillis()) + networkStatsHelper.getPackageTxBytesWifi(cal.getTimeInMillis(), cal1.getTimeInMillis());
    }

    /**
     * Same sum for mobile traffic; the helper also takes this activity as a context.
     */
    private long fillNetworkStatsPackageMobile(NetworkStatsHelper networkStatsHelper) {
        return networkStatsHelper.getPackageRxBytesMobile(this, cal.getTimeInMillis(), cal1.getTimeInMillis()) + networkStatsHelper.getPackageTxBytesMobile(this, cal.getTimeInMillis(), cal1.getTimeInMillis());
    }

    /**
     * Divides by 1024 per step and returns the largest unit whose value is strictly above 1, with
     * two decimals. Example: 1536 gives kb 1.5, so "1.50 KB". Exactly 1024 gives kb 1.0, which is
     * not above 1, so "1024.00 B".
     */
    public static String formatFileSize(long bytes) {

        final double k = 1024.0;


        double kb = bytes / k;
        double mb = kb / k;
        double gb = mb / k;
        double tb = gb / k;

        DecimalFormat dec = new DecimalFormat("0.00");

        if (tb > 1) {
            return dec.format(tb).concat(" TB");
        } else if (gb > 1) {
            return dec.format(gb).concat(" GB");
        } else if (mb > 1) {
            return dec.format(mb).concat(" MB");
        } else if (kb > 1) {
            return dec.format(kb).concat(" KB");
        } else {
            // Small values keep two decimals too, for example 512 becomes "512.00 B"; separators
            // follow the default locale.
            return dec.format(bytes).concat(" B");
        }
    }

    /**
     * Sets each column of a jxl sheet to the width of its longest trimmed cell text, in units of
     * 1/256 of a character plus 100. Example: longest text of 10 characters gives 10 * 256 + 100 =
     * 2660.
     */
    public static void sheetAutoFitColumns(WritableSheet sheet) {

        for (int i = 0; i < sheet.getColumns(); i++) {

            Cell[] cells = sheet.getColumn(i);

            // Columns with no cells keep their current width.
            if (cells.length == 0) {
                continue;
            }

            int longestStrLen = -1;

            for (int j = 0; j < cells.length; j++) {

                if (cells[j].getContents().trim().length() > longestStrLen) {

                    String str = cells[j].getContents();
                    if (str == null || str.isEmpty()) continue;

                    longestStrLen = str.trim().length();

                }
            }

            // Stays -1 when every cell was empty, so that column's width is left unchanged.
            if (longestStrLen == -1) continue;

            /* If wider than the max width, crop width */
            if (longestStrLen > 255) longestStrLen = 255;

            CellView cellView = sheet.getColumnView(i);
            cellView.setSize(longestStrLen * 256 + 100); /* Every character is 256 units wide, so scale it. */
            sheet.setColumnView(i, cellView);
        }
    }

    /**
     * Returns at once; the listener runs later, when the Firebase task finishes. On success it
     * stores the token in the static field and the session. On failure token holds the exception's
     * message and the session is left unchanged.
     */
    public static void FirebaseInstace_Home() {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull com.google.android.gms.tasks.Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            // Handle Token Failed
                            token = task.getException().getMessage();

                            Log.e("FCM TOKEN Failed", String.valueOf(task.getException()));
                        } else {
                            // Get new Instance ID token
                            token = task.getResult().getToken();
                            session.setKeyToken(token);

                            Log.e("FCM TOKEN", token);
                        }
                    }
                });


    }

    /**
     * Calls the hidden SystemProperties.get(key, default) by reflection. "unknown" is stored when
     * the property is unset, and any exception only logs and leaves the session unchanged.
     */
    private static void get_SN() {
        // SERIAL NUMBER PERANGKAT

        try {
            @SuppressWarnings("rawtypes") Class c = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked") Method get = c.getMethod("get", String.class, String.class);
            session.setKeySn((String) get.invoke(c, "ril.serialnumber", "unknown"));

        } catch (Exception e) {

            Log.e("ErrorSN", e.getMessage());

        }


    }

    /**
     * Sends a PUT with the given token, the stored serial and the current local time in
     * "yyyy-MM-dd HH:mm:ss" form, with the API key header. A non-success reply takes no further
     * action.
     */
    private void putToServer(String fcm_data_usage) {
        JSONObject jsonBody = new JSONObject();
        String updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());


        try {
            jsonBody.put("fcm_data_usage", fcm_data_usage);
            jsonBody.put("device_sn", session.getKeySn());
            jsonBody.put("updated", updated);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Requests PUT ke server API Main
        Log.e("JsonBodyPUT", String.valueOf(jsonBody));
        aQuery.put(SAConstant.Update_URL, jsonBody, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                Log.e("MAINPUY", status.toString());

                try {
                    // If the call returned no object, toString throws here and the catch below
                    // only logs it.
                    JSONObject jsonRegMainNewToken = new JSONObject(object.toString());

                    Log.e("jsonRegMainNewTokenPUT", object.toString());


                    if (!jsonRegMainNewToken.getString("status").equals("success")) {
                        // Gagal Update token ke API User
                    }

                } catch (Exception e) {
                    Log.e("jsonRegMainsPUT", e.toString());
                }
            }
        }.header("Content-Type", "application/x-www-form-urlencoded").header("X-API-KEY", SAConstant.API_KEY));
    }

    /**
     * Replaces aQuery with a new instance and POSTs the token and serial to the create endpoint. A
     * reply whose status is not "success" triggers putToServer with the static token, not the
     * fcm_data_usage argument.
     */
    private void postAquery(String fcm_data_usage, String device_sn) {
        aQuery = new AQuery(getApplicationContext());

        JSONObject jsonBody = new JSONObject();

        try {
            // putOpt skips a null value, so a token not yet received leaves fcm_data_usage out of
            // the body.
            jsonBody.putOpt("fcm_data_usage", fcm_data_usage);
            jsonBody.putOpt("device_sn", device_sn);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("JsonBody", String.valueOf(jsonBody));

        aQuery.post(SAConstant.Create_URL, jsonBody, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                Log.e("MAIN", status.toString());

                try {
                    JSONObject jsonRegMainNewToken = new JSONObject(object.toString());
                    Log.e("jsonRegMain", object.toString());
                    Log.e("Status Response", jsonRegMainNewToken.getString("status"));

                    if (!jsonRegMainNewToken.getString("status").equals("success")) {
                        // Gagal Save Token ke API User
                        putToServer(token);
                    }

                } catch (Exception e) {
                    Log.e("jsonRegMainsError", e.toString());
                }
            }
        }.header("Content-Type", "application/x-www-form-urlencoded").header("X-API-KEY", SAConstant.API_KEY));
    }

    /**
     * Runs the slow package scan off the UI thread, then builds the tabs on the UI thread once the
     * lists are filled.
     */
    class Task extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Log.e("TASK", "Masuk ke async");
            // Runs on the UI thread before doInBackground; the loader stays visible until
            // onPostExecute.
            pb_loading.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void result) {
            pb_loading.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);

            Gson gson = new GsonBuilder().create();
            // Serialised only for logging.
            JsonArray myCustomArray = gson.toJsonTree(DataPackageListMobile).getAsJsonArray();
            Log.e("ALL DATA", myCustomArray.toString());


            super.onPostExecute(result);

            /*set tab layout fragment*/
            viewPagerAdapter.AddFragment(new MobileFragment(), "Mobile Data");
            viewPagerAdapter.AddFragment(new WifiFragment(), "Wifi Data");
            viewPager.setAdapter(viewPagerAdapter);

            final int tabIconColorSelect = ContextCompat.getColor(HomeActivity.this, R.color.colorAccent);
            final int tabIconColorUnSelect = ContextCompat.getColor(HomeActivity.this, R.color.colorMist);

            tabLayout.setupWithViewPager(viewPager);
            // getTabAt(0) and getTabAt(1) exist because setupWithViewPager created one tab per
            // adapter fragment.
            tabLayout.getTabAt(0).setIcon(R.drawable.ic_signal_cellular_alt_black_18dp);
            tabLayout.getTabAt(0).getIcon().setColorFilter(tabIconColorSelect, PorterDuff.Mode.SRC_IN);
            tabLayout.getTabAt(1).setIcon(R.drawable.ic_wifi);
            tabLayout.getTabAt(1).getIcon().setColorFilter(tabIconColorUnSelect, PorterDuff.Mode.SRC_IN);
            // First argument is the normal text color, second the selected one; they match the
            // icon colors above.
            tabLayout.setTabTextColors(getResources().getColor(R.color.colorMist), getResources().getColor(R.color.colorAccent));

            // Extending ViewPagerOnTabSelectedListener and calling super keeps tab clicks
            // switching pages; the overrides only recolor the icons.
            tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    super.onTabSelected(tab);
                    tab.getIcon().setColorFilter(tabIconColorSelect, PorterDuff.Mode.SRC_IN);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    super.onTabUnselected(tab);
                    tab.getIcon().setColorFilter(tabIconColorUnSelect, PorterDuff.Mode.SRC_IN);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    super.onTabReselected(tab);
                }
            });

            /*post token to server*/
            final Handler mHandler = new Handler();
            Runnable mAction = new Runnable() {
                public void run() {
                    postAquery(token, session.getKeySn());
                }
            };
            /*get Time since boot*/
            final long delay = 3000; // 1000 = 1 second.
            mHandler.postAtTime(mAction, SystemClock.uptimeMillis() + delay);
            mHandler.postDelayed(mAction, delay);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Only starts the asynchronous token request; token may still be unset when this
            // method returns.
            FirebaseInstace_Home();

            // The per-app network stats queries run here, off the UI thread.
            DataPackageListMobile = getPackagesData();
            // Each tab sorts its own list in place, so the Wi-Fi tab gets a list of its own.
            DataPackageListWifi = new ArrayList<>(DataPackageListMobile);

            // Writes the serial into the session before the delayed post reads it back.
            get_SN();


            return null;
        }
    }
}
