/*
 * Turns activity-recognition broadcasts into journey starts. onReceive accepts only
 * ACTIVITY_RECOGNISED_ACTION and passes the intent to isJourneyStarted. That method rejects
 * missing results and results more than five minutes old, then looks for an in-vehicle activity
 * whose confidence meets the configured minimum. It checks the most probable activity first and
 * then the full probable list. On a match, buildRecordingStartReason stores a reason string in a
 * field, and triggerRecording reads it back. triggerRecording may show a notification and always
 * enqueues a record request to TelematicsService; the logger and reason fields are reassigned on
 * each broadcast.
 */
package io.telematics.lib.monitoring;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import io.telematics.lib.TelematicsService;
import io.telematics.lib.configuration.NotificationConfiguration;
import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.synchronisation.TelematicsEventPoster;
import io.telematics.lib.utility.NotificationActions;
import io.telematics.lib.utility.NotificationUtility;

import java.util.List;
import java.util.Locale;

public class RecognisedAcivityBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "RecognisedActivityService";

    /**
     * 300000 ms is five minutes; a result is rejected only when its age is strictly greater than
     * this.
     */
    private static final long THRESHOLD_MILLISECONDS_DETECTION_VALID = 300000L;
    /**
     * Only this activity type counts as a journey start; every other type is ignored whatever its
     * confidence.
     */
    private static final int RECOGNISED_ACTIVITY_TYPE = DetectedActivity.IN_VEHICLE;

    /**
     * The recording trigger sets this action on the PendingIntent it registers; onReceive logs any
     * other action and does nothing with it.
     */
    public static final String ACTIVITY_RECOGNISED_ACTION =
            "io.telematics.lib.monitoring.ACTIVITY_RECOGNISED_ACTION";

    /**
     * Reassigned at the start of every onReceive, so the private methods depend on onReceive
     * having run first.
     */
    private TelematicsLogger logger;
    /**
     * Written by isJourneyStarted and buildRecordingStartReason, then read by
     * evaluateRecognisedActivity; it stays null when no match is found.
     */
    private String reasonWhyJourneyStartDetected;

    public RecognisedAcivityBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);

        if (intent == null) {
            logger.logWarn(TAG, "Received null intent. Ignoring detected activity.");
            return;
        }

        logger.logDebug(TAG, "Received intent: %s", intent);
        String action = intent.getAction();
        if (action == null) {
            logger.logWarn(TAG, "Received null action. Ignoring detected activity.");
            return;
        }

        if (action.equals(ACTIVITY_RECOGNISED_ACTION)) {
            evaluateRecognisedActivity(intent, context);
        }
        else {
            logger.logWarn(TAG,"Received unrecognised action: %s", action);
        }
    }

    private void evaluateRecognisedActivity(Intent intent, Context context) {
        if (isJourneyStarted(intent, context)) {
            logger.logDebug(TAG, "Detected journey start.");
            triggerRecording(reasonWhyJourneyStartDetected, context);
        }
    }

    private boolean isJourneyStarted(Intent intent, Context context) {

        logger.logDebug(TAG, "Evaluating if detected activity is journey");
        // Cleared first so a reason left over from an earlier broadcast on the same instance
        // cannot leak into this evaluation.
        reasonWhyJourneyStartDetected = null;

        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result == null) {
            logger.logWarn(TAG, "No recognition result. Can not be indication of journey.");
            return false;
        }

        // Example: a result stamped 400000 ms ago gives 400000 > 300000, so it is rejected; one
        // stamped exactly 300000 ms ago is still used.
        if (System.currentTimeMillis() - result.getTime() > THRESHOLD_MILLISECONDS_DETECTION_VALID) {
            logger.logInfo(TAG, "Detected activity has timestamp of %d current timestamp is %d " +
                            "this makes it older than %d so it can not be used", result.getTime(),
                    System.currentTimeMillis(), THRESHOLD_MILLISECONDS_DETECTION_VALID);
            return false;
        }

        DetectedActivity activity = result.getMostProbableActivity();
        int activityType = activity.getType();
        // The event is posted before the threshold test, so every fresh most-probable activity is
        // recorded, even one that starts no journey.
        TelematicsEventPoster.logDetectedActivityEvent(context, activityType,
                activity.getConfidence(), logger);
        logger.logDebug(TAG, "Detected activity is of type %d with a confidence of %d",
                activityType, activity.getConfidence());

        int measuredConfidence = activity.getConfidence();
        // The minimum confidence is read from the configuration on every evaluation, so a change
        // takes effect on the next broadcast.
        int thresholdConfidence = TelematicsConfigurationManagerFactory.getInstance()
                .createConfigurationManager(logger, context).getConfiguration()
                .getDetectedActivityMinimumConfidence();

        // Both conditions must hold: with a threshold of 75, an in-vehicle confidence of 75
        // matches, while 74 does not.
        boolean journeyStarted = (activityType == RECOGNISED_ACTIVITY_TYPE &&
                measuredConfidence >= thresholdConfidence);

        if (journeyStarted) {
            logger.logDebug(TAG, "Detected Activity indicates start of journey");
            buildRecordingStartReason(activityType, RECOGNISED_ACTIVITY_TYPE,
                    measuredConfidence, thresholdConfidence);
        }
        else {
            // Fallback path: a less probable in-vehicle entry can still start a journey if its own
            // confidence reaches the threshold.
            List<DetectedActivity> activities = result.getProbableActivities();
            for (DetectedActivity a : activities) {
                activityType = a.getType();
                measuredConfidence = a.getConfidence();

                journeyStarted = (activityType == RECOGNISED_ACTIVITY_TYPE &&
                        measuredConfidence >= thresholdConfidence);
                if (journeyStarted) {
                    logger.logDebug(TAG, "Detected monitoring start in less probable detected activities.");
                    buildRecordingStartReason(activityType, RECOGNISED_ACTIVITY_TYPE,
                            measuredConfidence, thresholdConfidence);
                    // Stops at the first match, so the reason describes that entry and
                    // journeyStarted stays true.
                    break;
                }
            }
        }

        return journeyStarted;
    }

    private void buildRecordingStartReason(int detectedActivityType, int monitoringTriggerType,
                                           int confidenceMeasured, int thresholdConfidence) {

        // A fixed locale keeps the formatted numbers the same whatever the device language.
        reasonWhyJourneyStartDetected = String.format(Locale.UK,
                "The detected activity type is %d which matches the monitoring trigger type of %d " +
                        "and the measured confidence is %d which is equal or greater than the " +
                        "threshold confidence of %d.",
                detectedActivityType, monitoringTriggerType, confidenceMeasured, thresholdConfidence);
    }

    private void triggerRecording(String reasonWhyJourneyStartDetected, Context context) {

        logger.logDebug(TAG, "Triggering recording from Detected Activity.");
        TelematicsConfiguration configuration = TelematicsConfigurationManagerFactory.getInstance()
                .createConfigurationManager(logger, context).getConfiguration();

        // Any exception from the notification is caught and logged, so a notification failure
        // never prevents the recording request below.
        if (configuration.getShowDvPNotifications()) {
            try {
                NotificationConfiguration notificationDescription =
                        configuration.getDvPRecordingNotificationConfiguration();

                PendingIntent op = NotificationUtility.makeOpenAppPendingIntent(context);

                NotificationUtility.makeAndDisplayNotification(context, logger, TAG,
                        notificationDescription, op,
                        NotificationActions.getDvPNotificationActions(context, logger));
            }
            catch(Exception e){
                logger.logError(TAG, e, "Could not show DvP notification due to error");
            }
        }

        Intent tService = new Intent(context, TelematicsService.class);
        tService.setAction("io.telematics.lib.RECORD_ACTION");
        // The reason built during evaluation travels as an extra, so the service can see why
        // recording began.
        tService.putExtra("io.telematics.lib.RECORDING_REASON_EXTRA", reasonWhyJourneyStartDetected);
        // The same job id is used for every request sent to TelematicsService.
        JobIntentService.enqueueWork(context, TelematicsService.class,
                TelematicsService.TELEMATICS_JOB_ID, tService);
    }
}
