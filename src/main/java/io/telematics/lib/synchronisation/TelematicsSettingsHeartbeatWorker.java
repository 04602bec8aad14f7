/*
 * Background worker that reports the app's permission and power state to the server. It builds
 * comma-separated "label: true/false" pairs and queues them as a "SETTINGS_HEARTBEAT" event
 * through TelematicsEventPoster. The event is stored for later upload rather than sent here, and
 * the worker reports success on every run.
 */
package io.telematics.lib.synchronisation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;

public class TelematicsSettingsHeartbeatWorker extends Worker {
    private static final String TAG = "TelematicsSettingsHeartbeatWorker";

    private Context context;
    private TelematicsLogger logger;


    public TelematicsSettingsHeartbeatWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        this.context = context;
        logger.logDebug(TAG, "Instanced.");
    }

    @NonNull
    @Override
    public Result doWork() {
        logger.logDebug(TAG, "Doing settings heartbeat work.");
        String fineLocationPermissionStatus = "Fine location enabled: " + hasFineLocationPermissions();
        String coarsePermission = "Course location enabled: " + hasCoarseLocationPermissions();
        String backgroundLocationPermission = "Background location enabled: " + hasBackgroundLocationPermissions();
        String activityRecognitionPermission = "Activity recognition enabled: " + hasActivityRecognitionPermission();
        String batteryOptimization = "Battery optimization enabled: " + isIgnoringBatteryOptimizations();
        // Example payload: "Fine location enabled: true, Course location enabled: true, Background
        // location enabled: false, Activity recognition enabled: true, Battery optimization
        // enabled: false". The last value is the result of isIgnoringBatteryOptimizations.
        String fullPayload = fineLocationPermissionStatus + ", " + coarsePermission + ", " + backgroundLocationPermission + ", " + activityRecognitionPermission + ", " + batteryOptimization;

        TelematicsEventPoster.scheduleEventUpload(context, "SETTINGS_HEARTBEAT", fullPayload);

        return Result.success();
    }

    private boolean hasFineLocationPermissions() {
        int isGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return isGranted == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCoarseLocationPermissions() {
        int isGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return isGranted == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 29 this reports false, since the check short-circuits before the permission
     * lookup.
     */
    private boolean hasBackgroundLocationPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Every term reduces to the same result. Below API 29 the first term is already true; from API
     * 29 on, each term is true only when the permission is granted.
     */
    private boolean hasActivityRecognitionPermission() {
        // APIs below 29 do not have this permission and operate fine without it.
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Below API 23 this returns false. A missing PowerManager counts as true.
     */
    private boolean isIgnoringBatteryOptimizations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return false;
    }
}
