/*
 * Turns single events into stored posts. scheduleEventUpload wraps one event sample, stamped with
 * the current time, under the app's current post heading and inserts it into the repository.
 * logDetectedActivityEvent feeds Play Services activity detections through the same path as "MACT"
 * events, but only while recording. It converts the numeric activity type to a name through the
 * static SparseArray.
 */
package io.telematics.lib.synchronisation;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.location.DetectedActivity;

import io.telematics.lib.TelematicsService;
import io.telematics.lib.TelematicsStatusType;
import io.telematics.lib.data.TelematicsRepository;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.TelematicsEventSample;
import io.telematics.lib.entity.TelematicsPost;
import io.telematics.lib.utility.AppUtil;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class TelematicsEventPoster {
    private static final String TAG = "TelematicsEventPoster";

    /**
     * The data may be null; the event name and data are passed unchanged to the sample factory.
     */
    public static void scheduleEventUpload(Context context, String event, @Nullable String data) {
        TelematicsRepository repository = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(context);
        repository.insertTelematicsPost(TelematicsPost.forSampleSetWithHeader(
                AppUtil.getCurrentPostHeading(context),
                new TelematicsEventSample [] { TelematicsEventSample.forEventThatOccurredNow(event, data)}
        ));
    }

    public static void logDetectedActivityEvent(Context context, int activityType, int confidence, TelematicsLogger logger) {
        // Both status lookups are checked, and either one reporting Recording is enough to record
        // the event.
        if ((TelematicsService.getStatus(context) == TelematicsStatusType.Recording) || (TelematicsService.getStatus() == TelematicsStatusType.Recording)) {
            logger.logDebug(TAG, "Recording. Will upload Detected Activity Event");
            String telematicsActivity = mapToTelematicsActivityName(activityType);
            // Example: IN_VEHICLE with confidence 85 gives "VEHICLE|85". Locale.ENGLISH keeps the
            // digits ASCII whatever the device locale.
            scheduleEventUpload(context, "MACT", String.format(Locale.ENGLISH, "%s|%d", telematicsActivity, confidence));
        } else {
            logger.logDebug(TAG, "Not Recording. Will not upload Detected Activity Event");
        }
    }

    /**
     * SparseArray.get returns null for a key it lacks, so any type not in the table, such as an
     * unmapped constant, becomes "UNKNOWN".
     */
    private static String mapToTelematicsActivityName(int activityType) {
        // falls back to the UNKNOWN entry for unmapped activity types
        return detectedActivityTelematicsActivityMap.get(activityType) != null ? detectedActivityTelematicsActivityMap.get(activityType) : detectedActivityTelematicsActivityMap.get(DetectedActivity.UNKNOWN);
    }

    /**
     * Filled by the static block below, which runs when the class is initialised and so before any
     * call to the mapping method.
     */
    private static final SparseArray<String> detectedActivityTelematicsActivityMap = new SparseArray<>();

    static {
        detectedActivityTelematicsActivityMap.put(DetectedActivity.IN_VEHICLE, "VEHICLE");
        detectedActivityTelematicsActivityMap.put(DetectedActivity.ON_BICYCLE, "CYCLING");
        // ON_FOOT maps to a combined name, separated by a semicolon, rather than to one activity.
        detectedActivityTelematicsActivityMap.put(DetectedActivity.ON_FOOT, "WALKING;RUNNING");
        detectedActivityTelematicsActivityMap.put(DetectedActivity.RUNNING, "RUNNING");
        detectedActivityTelematicsActivityMap.put(DetectedActivity.WALKING, "WALKING");
        detectedActivityTelematicsActivityMap.put(DetectedActivity.STILL, "STILL");
        detectedActivityTelematicsActivityMap.put(DetectedActivity.TILTING, "TILTING");
        detectedActivityTelematicsActivityMap.put(DetectedActivity.UNKNOWN, "UNKNOWN");
    }
}
