/*
 * Turns telematics status changes (battery optimisation, location services on, off or denied, GPS
 * off, detected-activity permission denied) into three side effects in a fixed order: a log entry,
 * an event upload scheduled through TelematicsEventPoster under a short code, and an Intent
 * broadcast delivered only inside the calling app. The public constants are the contract with
 * receivers: the action strings decide which Intent filter matches, and
 * TELEMATICS_EVENT_MESSAGE_EXTRA carries the human-readable message. All members are static, and
 * the class keeps no mutable state between calls.
 */
package io.telematics.lib.collaboration;

import android.content.Context;
import android.content.Intent;

import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.synchronisation.TelematicsEventPoster;

/**
 * Every member is static, and each send method needs a Context, because both the upload scheduling
 * and the broadcast go through it.
 */
public final class TelematicsEventBroadcaster {

    /**
     * sendGPSOffEvent uses this one string three ways: as the logged error text, as the uploaded
     * event message and as the broadcast extra.
     */
    public static final String TELEMATICS_GPS_OFF_MESSAGE =
            "Location services may be on but are not in High Accuracy Mode " +
                    "or the GPS is not enabled. No journey data can be " +
                    "recorded until GPS is enabled.";

    public static final String LOCATION_SERVICE_OFF_MESSAGE =
            "Location services switched off";

    public static final String LOCATION_SERVICE_ON_MESSAGE =
            "Location services switched on";

    public static final String LOCATION_SERVICE_PERMISSION_DENIED_MESSAGE =
            "Permission to Location Services has been denied for this application";

    public static final String TELEMATICS_DETECTED_ACTIVITY_PERMISSION_MESSAGE =
            "The user has not granted permission to use Detected Activity. Telematics can not monitor for journeys.";

    public static final String TAG = "TelematicsEventBroadcaster";

    /**
     * The location-on, location-off and location-permission-denied events all share this action,
     * so a receiver tells them apart only by the TELEMATICS_EVENT_MESSAGE_EXTRA string, for
     * example by comparing it with LOCATION_SERVICE_OFF_MESSAGE.
     */
    public static final String LOCATION_SERVICE_NOTIFICATION_ACTION =
            "io.telematics.action.TELEMATICS_LOCATION_SERVICE_NOTIFICATION_ACTION";

    public static final String TELEMATICS_GPS_OFF_ACTION =
            "io.telematics.action.TELEMATICS_GPS_OFF_ACTION";

    /**
     * broadcast() stores the event message under this key, and receivers read it back with
     * getStringExtra on the Intent they receive.
     */
    public static final String TELEMATICS_EVENT_MESSAGE_EXTRA =
            "io.telematics.action.TELEMATICS_EVENT_MESSAGE_EXTRA";

    public static final String TELEMATICS_DETECTED_ACTIVITY_PERMISSION_ACTION =
            "io.telematics.action.TELEMATICS_DETECTED_ACTIVITY_PERMISSION_ACTION";

    public static final String BATTERY_OPTIMISATION_NOTIFICATION_ACTION =
            "io.telematics.action.TELEMATICS_BATTERY_OPTIMISATION_NOTIFICATION_ACTION";

    public static final String BATTERY_OPTIMISATION_IN_EFFECT_MESSAGE =
            "This application is being restricted to optimise its use of the battery.";

    /**
     * This text is only logged; the upload and the broadcast carry
     * BATTERY_OPTIMISATION_IN_EFFECT_MESSAGE instead.
     */
    public static final String SENDING_BATTERY_OPTIMISATION_IN_EFFECT_MESSAGE =
            "Sending Battery Optimisation In Effect Broadcast";

    public static void sendBatteryOptimisationInEffectEvent(final Context context,
                                                            final TelematicsLogger telematicsLogger) {
        // The Exception is built only to carry the message into logError and is never thrown, so
        // the upload and the broadcast that follow still run.
        telematicsLogger.logError(
                TAG,
                new Exception(SENDING_BATTERY_OPTIMISATION_IN_EFFECT_MESSAGE));
        TelematicsEventPoster.scheduleEventUpload(context,
                "BO_ON",
                BATTERY_OPTIMISATION_IN_EFFECT_MESSAGE);
        broadcast(context, BATTERY_OPTIMISATION_NOTIFICATION_ACTION,
                BATTERY_OPTIMISATION_IN_EFFECT_MESSAGE,
                telematicsLogger);
    }

    public static void sendLocationServiceOffEvent(final Context context,
                                                   final TelematicsLogger telematicsLogger) {
        telematicsLogger.logError(
                TAG,
                new Exception(LOCATION_SERVICE_OFF_MESSAGE));
        // Here the upload text differs from the broadcast text: the poster gets its own literal,
        // while receivers get LOCATION_SERVICE_OFF_MESSAGE.
        TelematicsEventPoster.scheduleEventUpload(context,
                "LSOFF",
                "Location Services switched OFF.");
        broadcast(context,
                LOCATION_SERVICE_NOTIFICATION_ACTION,
                LOCATION_SERVICE_OFF_MESSAGE,
                telematicsLogger);
    }

    public static void sendLocationServiceOnEvent(final Context context,
                                                  final TelematicsLogger telematicsLogger) {
        // This is the only event logged through logInfo rather than logError; the upload and the
        // broadcast steps are the same as in the other methods.
        telematicsLogger.logInfo(TAG, LOCATION_SERVICE_ON_MESSAGE);
        TelematicsEventPoster.scheduleEventUpload(context,
                "LSON",
                "GPS switched ON");
        broadcast(context,
                LOCATION_SERVICE_NOTIFICATION_ACTION,
                LOCATION_SERVICE_ON_MESSAGE,
                telematicsLogger);
    }

    public static void sendLocationServicePermissionDeniedEvent(final Context context,
                                                                final TelematicsLogger telematicsLogger) {
        telematicsLogger.logError(
                TAG,
                new Exception(LOCATION_SERVICE_PERMISSION_DENIED_MESSAGE));
        TelematicsEventPoster.scheduleEventUpload(context,
                "LS_DENIED",
                LOCATION_SERVICE_PERMISSION_DENIED_MESSAGE);
        broadcast(context,
                LOCATION_SERVICE_NOTIFICATION_ACTION,
                LOCATION_SERVICE_PERMISSION_DENIED_MESSAGE,
                telematicsLogger);
    }

    public static void sendDetectedActivityPermissionDeniedEvent(final Context context,
                                                                 final TelematicsLogger telematicsLogger) {
        telematicsLogger.logError(
                TAG,
                new Exception(TELEMATICS_DETECTED_ACTIVITY_PERMISSION_MESSAGE));
        TelematicsEventPoster.scheduleEventUpload(context,
                "DA_DENIED",
                TELEMATICS_DETECTED_ACTIVITY_PERMISSION_MESSAGE);
        broadcast(context,
                TELEMATICS_DETECTED_ACTIVITY_PERMISSION_ACTION,
                TELEMATICS_DETECTED_ACTIVITY_PERMISSION_MESSAGE,
                telematicsLogger);
    }

    /**
     * The upload uses the same code as sendLocationServiceOffEvent, but the broadcast goes out on
     * TELEMATICS_GPS_OFF_ACTION, so receivers filtering only on
     * LOCATION_SERVICE_NOTIFICATION_ACTION do not see this event.
     */
    public static void sendGPSOffEvent(final Context context, final TelematicsLogger telematicsLogger) {
        telematicsLogger.logError(
                TAG,
                new Exception(TELEMATICS_GPS_OFF_MESSAGE));
        TelematicsEventPoster.scheduleEventUpload(context,
                "LSOFF",
                TELEMATICS_GPS_OFF_MESSAGE);
        broadcast(context,
                TELEMATICS_GPS_OFF_ACTION,
                TELEMATICS_GPS_OFF_MESSAGE,
                telematicsLogger);
    }

    /**
     * Send a broadcast restricted to this application's package.
     */
    private static void broadcast(final Context context,
                                  String action,
                                  String eventMessage,
                                  TelematicsLogger telematicsLogger) {
        // Create the Intent for the action
        final Intent intent = new Intent(action);
        // The package name comes from the Context passed in, so the broadcast stays within
        // whichever app hosts the library.
        final String appPackageName = context.getPackageName();
        telematicsLogger.logDebug(TAG,
                "Broadcasting message to app with package %s",
                appPackageName);
        // Setting the package makes the broadcast go only to receivers in this package; without
        // it, any app registered for the action string could receive the event message.
        intent.setPackage(appPackageName);
        // Add the event message for context
        intent.putExtra(TELEMATICS_EVENT_MESSAGE_EXTRA, eventMessage);
        // Broadcast the event
        context.sendBroadcast(intent);
        telematicsLogger.logDebug(
                TAG,
                "Broadcast sent");
    }

}
