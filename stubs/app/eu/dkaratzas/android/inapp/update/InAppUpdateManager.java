// Stand-in for the unserved eu.dkaratzas:android-inapp-update library: only the members this app
// calls, handing the check on to Play Core's AppUpdateManager.
package eu.dkaratzas.android.inapp.update;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class InAppUpdateManager {
    private final Activity activity;
    private final int requestCode;
    private final AppUpdateManager appUpdateManager;
    private boolean resumeUpdates;
    private int updateType = AppUpdateType.FLEXIBLE;

    private InAppUpdateManager(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.appUpdateManager = AppUpdateManagerFactory.create(activity);
    }

    public static InAppUpdateManager Builder(Activity activity, int requestCode) {
        return new InAppUpdateManager(activity, requestCode);
    }

    public InAppUpdateManager resumeUpdates(boolean resumeUpdates) {
        this.resumeUpdates = resumeUpdates;
        return this;
    }

    public InAppUpdateManager mode(Constants.UpdateMode mode) {
        if (mode == Constants.UpdateMode.IMMEDIATE) {
            updateType = AppUpdateType.IMMEDIATE;
        }
        return this;
    }

    /** Starts the update flow when Play offers an update, or resumes one already under way. */
    public void checkForAppUpdate() {
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    int availability = info.updateAvailability();
                    if ((availability == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(updateType))
                            || (resumeUpdates && availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)) {
                        startUpdate(info);
                    }
                })
                .addOnFailureListener(e -> Log.e("InAppUpdateManager", "update check failed: " + e));
    }

    private void startUpdate(AppUpdateInfo info) {
        try {
            // In FLEXIBLE mode nothing follows the download here, while the library watches for
            // DOWNLOADED and offers a restart that calls completeUpdate.
            appUpdateManager.startUpdateFlowForResult(info, updateType, activity, requestCode);
        } catch (IntentSender.SendIntentException e) {
            // Only logged here; the library passes this error to the handler set through
            // handler().
            Log.e("InAppUpdateManager", "update flow failed: " + e);
        }
    }
}
