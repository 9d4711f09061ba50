/*
 * Onboarding screen that collects two grants, usage-stats access through the system settings
 * screen and the READ_PHONE_STATE runtime permission, stores each as a "true" flag in
 * SessionManagement, then marks the user as logged in and hands off to HomeActivity. onCreate
 * starts an immediate in-app update check, shows a serial number read from a system property and
 * wires the two buttons. Each button click and each onResume re-checks the grants; those checks
 * also update the buttons, the session and the in-memory flags. onStart and onResume both navigate
 * away once a login marker or both grants are present. When usage access is granted later, a
 * watcher relaunches this activity in a fresh task so the new instance picks the grant up from the
 * session.
 */
package id.helios.data.data_usage.view;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

import eu.dkaratzas.android.inapp.update.Constants;
import eu.dkaratzas.android.inapp.update.InAppUpdateManager;

import id.helios.data.data_usage.R;
import id.helios.data.data_usage.storage.SessionManagement;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends AppCompatActivity  {
    /**
     * Request codes passed to askForPermission; onRequestPermissionsResult's switch acts only on
     * PERMISSION_READ_STATE (12).
     */
    public static final int READ_EXST = 32;
    public static final int WRITE_EXST = 24;
    public static final int PERMISSION_READ_STATE = 12;
    /**
     * Becomes "phone" after a phone-state check finds the permission denied, and onResume reads
     * it.
     */
    public String phoneState = "";
    /**
     * Set true when the usage-stats app op is found allowed; onStart needs it and bPhoneState both
     * true to log in.
     */
    public boolean bDataUsage;
    public boolean bPhoneState;
    public Button btn_data;
    public Button btn_phone;
    public Button btn_signin;


    /**
     * Set to "data" when usage access is found allowed or its settings screen is opened; onResume
     * then enables the phone button.
     */
    private String dataUsageStatus;
    /**
     * Static, so it is shared across instances; it is created in onCreate, which always runs
     * before onStart and onResume use it.
     */
    private static SessionManagement session;
    private TextView mTxtSerialNumber;
    String sn;
    /**
     * Stored as the login marker; onStart treats any non-null marker as logged in.
     */
    String LOGIN = "LOGIN";
    private static final int READ_PHONE_STATE_REQUEST = 37;
    private static final int REQ_CODE_VERSION_UPDATE = 530;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        checkingUpdate();
        // Must exist before the click listeners, onStart or onResume touch the session.
        session = new SessionManagement(getApplicationContext());
        mTxtSerialNumber = findViewById(R.id.txt_SerialNumber);
        btn_phone = findViewById(R.id.btn_settings_phone_state);
        btn_data = findViewById(R.id.btn_settings_data_usage);
        // get phone serial number
        try{
            // SystemProperties.get(key, default) is not public API, so it is reached by
            // reflection; the receiver passed to invoke is ignored because the method is static,
            // and "unknown" comes back when the key is unset. Any failure is only logged and
            // leaves the text view unchanged.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            sn = (String)(get.invoke(c, "ril.serialnumber", "unknown"));
            mTxtSerialNumber.setText(sn);
        }catch(Exception e){
            Log.e("ErrorSN",e.getMessage());
        }
        
        btn_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When access is missing, the check has already opened the settings screen and
                // registered a watcher, so the click does nothing more.
                if(!hasPermissionToReadNetworkHistory()){
                    return;
                }
                btn_data.setText(getString(R.string.granted));
                session.setKeyDataUsage("true");
            }
        });

        btn_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A denied check has already sent a phone-state request; storage permissions are
                // requested only when both are denied.
                if(!hasPermissionToReadPhoneStats()){
                    checkPermissionForReadExtertalStorage();
                    requestPhoneStateStats();
                }else{
                     btn_phone.setText(getString(R.string.granted));
                     bPhoneState = true;
                }
            }
        });

        Log.e("str", getString(R.string.granted));
        Log.e("ON CREATE", "CREATE");
    }

    private void checkingUpdate() {
        Log.e("CHECKING UPDATE", ".....");
        // IMMEDIATE mode with resumeUpdates makes the update check run before the rest of onCreate
        // continues setup; 530 is its request code.
        InAppUpdateManager.Builder(MainActivity.this, REQ_CODE_VERSION_UPDATE)
                .resumeUpdates(true)
                .mode(Constants.UpdateMode.IMMEDIATE)
                .checkForAppUpdate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_READ_STATE: {
                // Denial sends the same request again, so the dialog is shown anew instead of
                // leaving the button unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    btn_phone.setText(getString(R.string.granted));
                    session.setKeyCall("true");
                } else {
                    // Permission denied
                    ActivityCompat.requestPermissions(this, new String[]
                            {Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_STATE);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("ON START", "START");

     
        // Any stored login marker skips onboarding entirely on later launches.
        if(session.getIsLogin() != null) {
            Log.e("ISLOGIN", "TRUE");
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else if(bDataUsage && bPhoneState){
            session.setIsLogin(LOGIN);
            Log.e("ISLOGIN", "TRUE");
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("ON RESUME", "Resume");
        Log.e("FROM SESSION", "data usage " + session.getKeyDataUsage() + " phone state: " + session.getKeyCall());
        // Restores the phone grant saved by an earlier instance, such as the one the usage watcher
        // relaunched.
        if("true".equals(session.getKeyCall())) {
            btn_phone.setText(getString(R.string.granted));
            session.setKeyCall("true");
            bPhoneState =true;
        }

        if("true".equals(session.getKeyDataUsage()) || bDataUsage){
            btn_data.setText(getString(R.string.granted));
            // Example: the session says "true" but access was revoked in settings; the check opens
            // settings again and returns false, so onResume stops here and skips the login step
            // below.
            if(!hasPermissionToReadNetworkHistory()){
                return;
            }
            btn_data.setText(getString(R.string.granted));
            session.setKeyDataUsage("true");
        }

        // Both flags read back from the session, not the in-memory booleans, decide the login.
        if("true".equals(session.getKeyCall()) && "true".equals(session.getKeyDataUsage())){
            session.setIsLogin(LOGIN);
            Log.e("ISLOGIN", "TRUE");
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }


        // Only after a denied phone-state check does the resume re-check it and ask for storage.
        if(phoneState == "phone") {
            bPhoneState = hasPermissionToReadPhoneStats();
            askForPermission(READ_EXTERNAL_STORAGE, READ_EXST);
            askForPermission(WRITE_EXTERNAL_STORAGE, WRITE_EXST);

        }

        // After the usage step has run, the phone button is styled and enabled.
        if(dataUsageStatus == "data"){
            if(bDataUsage) hasPermissionToReadNetworkHistory();
            btn_phone.setBackgroundResource(R.drawable.rounded_button);
            btn_phone.setEnabled(true);
        }
    }

    /**
     * On API 23 and up returns true when at least one of read/write storage is granted and
     * requests both only when both are denied; below 23 it returns false. Example: read granted,
     * write denied gives true with no request.
     */
    public boolean checkPermissionForReadExtertalStorage() {
        int result;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = ActivityCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE);   // cek apakah permission diberikan
            int result1 = ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);   // cek apakah permission diberikan

           if (result == PackageManager.PERMISSION_DENIED && result1 == PackageManager.PERMISSION_DENIED) {
                askForPermission(READ_EXTERNAL_STORAGE, READ_EXST);
                askForPermission(WRITE_EXTERNAL_STORAGE, WRITE_EXST);
                return false;

            }else{
               return true;
           }
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private boolean hasPermissions() {
        // Both checks have side effects; because of the && short-circuit, the phone check and its
        // request run only when usage access is allowed.
        return (hasPermissionToReadNetworkHistory()) && (hasPermissionToReadPhoneStats());
    }

    private boolean hasPermissionToReadPhoneStats(){
        // Denied: requests the permission and sets phoneState; granted: updates the button and
        // session flag.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
            requestPhoneStateStats();
            Log.e("tidak", "TIDAK READ PHONE");
                phoneState = "phone";
                return false;
        }else {
            btn_phone.setText(getString(R.string.granted));
            session.setKeyCall("true");
            return true;
        }

    }

    private void askForPermission(String permission, Integer requestCode) {

        // Requests only when the permission is not yet granted; both branches below issue the same
        // request.
        if (ContextCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission)) {
                //This is called if user has denied the permission before
                //In this case I am just asking the permission again
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, requestCode);

            } else {

                ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, requestCode);
            }
        }
    }

    private void requestPhoneStateStats() {
        ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.READ_PHONE_STATE},
                READ_PHONE_STATE_REQUEST);
    }

    // untuk menentukan apakah user memberikan izin penggunaan data
    private boolean hasPermissionToReadNetworkHistory() {
            // Usage access is an app op checked here only from API 23; older versions report it as
            // granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                return true;
            }
            final AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            final int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), getPackageName());
            // Records the grant in all three places so onStart, onResume and the session agree.
            if (mode == AppOpsManager.MODE_ALLOWED) {
                btn_data.setText(getString(R.string.granted));
                dataUsageStatus = "data";
                bDataUsage = true;
                session.setKeyDataUsage("true");
                Log.e("MODE_ALLOWED1", getString(R.string.granted)+String.valueOf(bDataUsage));
                return true;
            }

            // The callback fires on mode changes, so it re-reads the mode and ignores changes that
            // are not a grant.
            appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, getApplicationContext().getPackageName(),
                    new AppOpsManager.OnOpChangedListener() {
                        @Override
                        public void onOpChanged(String op, String packageName) {

                            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                    android.os.Process.myUid(), getPackageName());
                            if (mode != AppOpsManager.MODE_ALLOWED) {
                                return;
                            }
                            // The callback may arrive off the UI thread, so the button update is
                            // posted to it.
                            runOnUiThread(() -> btn_data.setText(getString(R.string.granted)));
                            bDataUsage = true;
                            session.setKeyDataUsage("true");
                            Log.e("MODE_ALLOWED2", getString(R.string.granted)+String.valueOf(bDataUsage));
                            // Stops watching after the first grant, so the relaunch below happens
                            // once per watcher.
                            appOps.stopWatchingMode(this);
                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            if (getIntent().getExtras() != null) {
                                intent.putExtras(getIntent().getExtras());
                            }
                            // Starting from the application context needs NEW_TASK; CLEAR_TASK
                            // removes the current instances so the new one rebuilds from the
                            // session with the original extras.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getApplicationContext().startActivity(intent);
                        }
                    });

            requestReadNetworkHistoryAccess();
            return false;

    }

    private void requestReadNetworkHistoryAccess() {
        // Set before leaving, so the onResume that runs on return enables the phone button.
        dataUsageStatus = "data";
        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }
}
