/*
 * Starts and stops activity-recognition updates that feed RecognisedAcivityBroadcastReceiver.
 * activate refuses to start when the activity-recognition permission is missing on Android 10 or
 * later, and broadcasts a permission-denied event instead. Otherwise it calls the base activate
 * and requests updates at a one-minute interval. The base class is told activated() or
 * deactivated() only when the asynchronous Play services task succeeds; failures are only logged.
 * Start and stop build an identical PendingIntent, which lets removeActivityUpdates find the
 * registration made by requestActivityUpdates.
 */
package io.telematics.lib.monitoring;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.telematics.lib.collaboration.TelematicsEventBroadcaster;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;

class RecognisedActivityTelematicsRecordingTrigger  extends TelematicsRecordingTrigger {

    /**
     * Detection interval in milliseconds, one minute, passed to requestActivityUpdates.
     */
    private static final int CADENCE_ACTIVITY_RECOGNITION_EVALUATING = 60000;
    private static final String TRIGGER_NAME = "RecognisedActivityTelematicsRecordingTrigger";
    /**
     * Must stay the same for start and stop; a different code would create a PendingIntent that
     * does not match the registered one.
     */
    private static final int REQUEST_CODE_ACTION_RECOGNISED = 1;

    private static final String TAG = "RecognisedActTrigger";

    private final Context context;

    RecognisedActivityTelematicsRecordingTrigger(@NonNull Context context) {
        super(context, TAG, TRIGGER_NAME);
        this.context = context;

        logger.logDebug(TAG, "Created");
    }

    @Override
    public void activate() throws Exception {

        // The runtime permission is only checked from Android 10; on older versions the trigger
        // always proceeds to activate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                        != PackageManager.PERMISSION_GRANTED) {

            logger.logWarn(TAG, "Detected Activity Recognition Permission denied. Can not activate " +
                    "Detected Activity Trigger.");
            // The base activate is not called on this path, so the trigger does not activate.
            TelematicsEventBroadcaster.sendDetectedActivityPermissionDeniedEvent(context, logger);
        }
        else {
            super.activate();
            startListeningForActivityRecognitions();
        }
    }

    @Override
    public void deactivate() throws Exception {

        logger.logInfo(TAG, "Deactivating");
        // Read at each call; when the setting is false, deactivate does nothing and updates keep
        // arriving during recording.
        if (TelematicsConfigurationManagerFactory.getInstance()
                .createConfigurationManager(logger, context)
                .getConfiguration()
                .isDetectedActivityTriggerDeactivatedOnRecordStart()) {

            stop();
        }
    }

    @Override
    public void stop() throws Exception {
        logger.logInfo(TAG, "stopping");
        // The base stop runs before unregistering, and deactivated() is reported later from the
        // task's success callback.
        super.stop();
        stopListeningForActivityRecognitions();
    }

    private PendingIntent getActivityDetectionPendingIntent() {
        Intent intent = new Intent(context, RecognisedAcivityBroadcastReceiver.class);
        intent.setAction(RecognisedAcivityBroadcastReceiver.ACTIVITY_RECOGNISED_ACTION);

        // FLAG_MUTABLE lets Play services add the recognition result to the delivered intent;
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent.
        return PendingIntent.getBroadcast(context, REQUEST_CODE_ACTION_RECOGNISED,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private void startListeningForActivityRecognitions() {
        logger.logInfo(TAG, "Requesting activity updates");
        Task<Void> task = ActivityRecognition.getClient(context).
                requestActivityUpdates(CADENCE_ACTIVITY_RECOGNITION_EVALUATING,
                        getActivityDetectionPendingIntent());
                // On failure the listener only logs, so activated() is never called and the base
                // class is not told the trigger is active.
                task.addOnFailureListener(new OnFailureListener(){
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        logger.logError(TAG, e, "Exception requesting Detected Activity Updates.");
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>(){
                    @Override
                    public void onSuccess(Void unused) {
                        logger.logInfo(TAG, "Started activity updates");
                        // activated() is called only after Play services confirms the
                        // registration.
                        activated();
                    }
                });
    }

    private void stopListeningForActivityRecognitions() {
        logger.logInfo(TAG, "Stopping activity updates");
        Task<Void> task = ActivityRecognition.getClient(context).
                removeActivityUpdates(getActivityDetectionPendingIntent());
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                logger.logInfo(TAG, "Stopped activity updates");
                // deactivated() is reported only once unregistering succeeds.
                deactivated();
            }
        })
        .addOnFailureListener(new OnFailureListener(){
            @Override
            public void onFailure(@NonNull Exception e) {
                logger.logError(TAG, e, "Exception trying to unregister from Detected " +
                        "Activity updates.");
            }
        });
    }
}
