package io.telematics.lib.monitoring;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import io.telematics.lib.TelematicsService;
import io.telematics.lib.configuration.NotificationConfiguration;
import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.job.TelematicsJobScheduler;
import io.telematics.lib.job.TelematicsJobSchedulerFactory;
import io.telematics.lib.utility.DateTimeUtility;
import io.telematics.lib.utility.NotificationActions;
import io.telematics.lib.utility.NotificationUtility;

import java.util.Calendar;

/**
 * Responds to an intent invoked by the pending intent associated with a set up geo fence.
 */
public class GeofenceExitBroadcastReceiver extends BroadcastReceiver
{
    //region variables - private
    private static final String TAG = "GeofenceExitReceiver";
    private final static String REQUIRED_LOCATION_PROVIDER_NAME = LocationManager.GPS_PROVIDER.toLowerCase();
    /**
     * Fixes from the fused provider are accepted as well as GPS fixes.
     */
    private static final String FUSED_LOCATION_PROVIDER_NAME = "fused";

    private static final String RECORDING_TRIGGERED_BY_GEOFENCE = "TRIGGERED_BY_GEOFENCE";

    //we will not use old locations to re establish after wake due to exit from the geofence
    //We will accept a location that is up to five minutes old.
    private final static int GEOFENCE_TRAVERSAL_MAXIMUM_AGE_IN_MINUTES = 5;

    /**
     * Location that exists the geo-fence will only be acted on (to start recording) if the
     * location's accuracy is 50m or less. Locations with worse accuracy will not be acted on
     * (recording will not be triggered). The geo-fence is re-established with the location
     * provider so that nothing is missed.
     */
    private final static float GEOFENCE_TRAVERSAL_LOCATION_MINIMUM_ACCURACY_METERS = 50.0f;
    //endregion

    /**
     * Api action that identifies a geofence exit.
     */
    static final String GEOFENCE_EXIT_ACTION = "io.telematics.lib.GEOFENCE_EXIT_ACTION";

    /**
     * The Telematics logger used.
     */
    private TelematicsLogger logger;

    /**
     * The checks run from cheapest to most specific. Null intent, empty action, missing event,
     * event error and an unrecognised transition return without scheduling anything. Every
     * rejection of a usable triggering location schedules the geofence establishment job again, so
     * monitoring continues.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Assigned before any check because every path, including the early returns, logs.
        logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);

        if(intent == null)
        {
            logger.logWarn(TAG, "Called without any intent.");
            return;
        }

        logger.logDebug(TAG, "onHandleIntent() called with: intent = [%s]", intent);
        String action = intent.getAction();
        if (action == null || action.isEmpty())
        {
            logger.logWarn(TAG, "Called without any intent.");
            return;
        }

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null)
        {
            logger.logWarn(TAG, "No geofencing event in intent. Doing nothing");
            return;
        }

        logger.logInfo(TAG, "event %s", event);
        if (event.hasError())
        {
            logger.logError(TAG, "Geofence experienced error code: %d - resetting geofence.", event.getErrorCode());
            return;
        }

        // A geofence event can arrive with no location. Without a fix nothing can be validated, so
        // the geofence is re-established instead.
        Location triggeringLocation = event.getTriggeringLocation();
        if(triggeringLocation == null)
        {
            logger.logWarn(TAG, "Triggered due to GPS loss - resetting geofence");
            scheduleGeofenceJob(context);
            return;
        }

        logger.logInfo(TAG, "Triggering location: %s", triggeringLocation);

        //check time of the triggering fix in case it is an old fix we should not use
        long locationTime = triggeringLocation.getTime();
        long currentTime = System.currentTimeMillis();
        long systemUpTime = SystemClock.uptimeMillis();

        logger.logInfo(TAG, "The location triggering the geofence has time %d, the current time is %d and the System Uptime is %d.", locationTime, currentTime, systemUpTime);

       // Any mock location is rejected, whatever the build type.
       if(triggeringLocation.isFromMockProvider())
       {
           logger.logWarn(TAG, "Location that traversed geofence is from a mock provider but this is not a Debug build so recording will not start.");
           scheduleGeofenceJob(context);
           return;
       }

        String providerName = triggeringLocation.getProvider();
        // A null provider is rejected. Otherwise only "gps" or "fused" pass after trimming and
        // lower-casing; for example " GPS " is accepted.
        if(providerName == null || (!REQUIRED_LOCATION_PROVIDER_NAME.equals(providerName.trim().toLowerCase()) && !FUSED_LOCATION_PROVIDER_NAME.equals(providerName.trim().toLowerCase())))
        {
            providerName = (providerName == null) ? "NULL" : providerName;
            logger.logWarn(TAG, "Triggered from provider [%s] which is not the desired provider which is [%s]. Resetting Geofence", providerName, REQUIRED_LOCATION_PROVIDER_NAME);
            scheduleGeofenceJob(context);
            return;
        }

        // Must come before the threshold test. getAccuracy() returns 0.0 when there is no
        // accuracy, and 0.0 would pass the 50 m limit.
        if (!triggeringLocation.hasAccuracy())
        {
            logger.logWarn(TAG, "Triggered due to location with no accuracy claim- resetting geofence");
            scheduleGeofenceJob(context);
            return;
        }

        // Uses >=, so exactly 50.0 m is rejected and 49.9 m is accepted.
        if (triggeringLocation.getAccuracy() >= GEOFENCE_TRAVERSAL_LOCATION_MINIMUM_ACCURACY_METERS)
        {
            logger.logWarn(TAG, "Triggered due to location with %.2f m accuracy, " +
                            "but an accuracy of %.2f m or less is needed - resetting geofence",
                    triggeringLocation.getAccuracy(),
                    GEOFENCE_TRAVERSAL_LOCATION_MINIMUM_ACCURACY_METERS);
            scheduleGeofenceJob(context);
            return;
        }

        if (isTooOld(triggeringLocation))
        {
            logger.logWarn(TAG, "Triggered due to location with %d time, at system time %d. This is more than %d minutes old and can not be used."
            ,triggeringLocation.getTime(), System.currentTimeMillis(), GEOFENCE_TRAVERSAL_MAXIMUM_AGE_IN_MINUTES);
            scheduleGeofenceJob(context);
            return;
        }

        // Recording needs both an EXIT transition and the library's exit action. Any other
        // combination is ignored without re-establishing the geofence.
        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT
                && action.equals(GEOFENCE_EXIT_ACTION))
        {
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager == null)
            {
                logger.logError(TAG, new Exception("Location Manager could not be instanced to check if GPS enabled. Will schedule setting of Geofence again."));
                scheduleGeofenceJob(context);
                return;
            }

            //We should actually check if GPS location provider is enabled. If it is not we can't start recording
            //so can't do anything anyway.
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Recording starts only with the GPS provider enabled. Only this branch skips
            // rescheduling the geofence.
            if(isGPSEnabled)
            {
                logger.logInfo(TAG, "Geofence triggered. Trying to start recording.");
                triggerRecording(RECORDING_TRIGGERED_BY_GEOFENCE, context);
            }
            else
            {   //Nothing to do ATM.
                //We need to request the GEOFENCE again.
                logger.logWarn(TAG, "GPS turned off - resetting geofence");
                scheduleGeofenceJob(context);
            }
        }
        else
        {
            logger.logWarn(TAG, "Received unrecognised action %s. Ignoring.", action);
            return;
        }
    }

    /**
     * Determines if the location is too old (based on the LOCATION_TIME) to be used in this scenario
     * where it will be used to request a new geofence (e.g. when it is received after waking up from doze mode).
     * @param location the Location to test for age.
     * @return True if the provided location is too old to be used, false otherwise.
     */
    private boolean isTooOld(Location location)
    {
        // The age test uses wall-clock time, which matches Location.getTime(), not uptime.
        Calendar triggeringLocationTime = DateTimeUtility.fromEpochMilliseconds(location.getTime());
        Calendar currentTime = DateTimeUtility.fromEpochMilliseconds(System.currentTimeMillis());
        // The absolute value also rejects fixes stamped too far in the future. A fix 6 minutes old
        // or 6 minutes ahead is too old. One exactly 5 minutes away is accepted because the test
        // is strictly greater.
        long ageInMinutes = Math.abs(DateTimeUtility.minutesDifference(currentTime, triggeringLocationTime));
        return ageInMinutes > GEOFENCE_TRAVERSAL_MAXIMUM_AGE_IN_MINUTES;
    }

    /**
     * Requests the resetting of the geofence establishment job.
     * @param context thet context of the calling service.
     */
    private void scheduleGeofenceJob(Context context)
    {
        logger.logInfo(TAG, "Scheduling Geofence Retry Job.");
        TelematicsJobScheduler jobScheduler =
                TelematicsJobSchedulerFactory
                        .getInstance()
                        .createJobSchedulerInstanceForSchedlulingSpecifiedJobs(context);

        // Always uses the scheduler's default initial delay and backoff.
        jobScheduler.scheduleGeofenceEstablishmentJob(TelematicsJobScheduler.DEFAULT_GEOFENCE_INTITIAL_DELAY_INTERVAL, TelematicsJobScheduler.DEFAULT_GEOFENCE_BACKOFF_INTERVAL);
    }

    /**
     * Tells the service to start recording current journey.
     *
     * @param recordingReason the reason the record is being requested.
     * @param context the context of the calling activity.
     */
    private void triggerRecording(String recordingReason, Context context)
    {
        // Retrieve configuration
        TelematicsConfiguration telematicsConfiguration =
                TelematicsConfigurationManagerFactory
                        .getInstance()
                        .createConfigurationManager(logger, context)
                        .getConfiguration();

        // Show DvP notification to the user before starting
        if (telematicsConfiguration.getShowDvPNotifications())
        {
            // A failure to show the notification is logged only. Recording is still requested
            // below.
            try
            {
                NotificationConfiguration notificationConfig = telematicsConfiguration.getDvPRecordingNotificationConfiguration();

                // Make a pending intent so that our app will come to the top when the Notification is tapped
                PendingIntent contentIntent = NotificationUtility.makeOpenAppPendingIntent(context);
                NotificationUtility.makeAndDisplayNotification(context, logger, TAG, notificationConfig, contentIntent, NotificationActions.getDvPNotificationActions(context, logger));
            }
            catch (Exception ex)
            {
                logger.logError(TAG, ex, "Could not show DvP notification due to error");
            }
        }

        // The recording request is the action string plus the reason extra, queued to
        // TelematicsService.
        Intent intent = new Intent(context, TelematicsService.class);
        intent.setAction("io.telematics.lib.RECORD_ACTION");
        intent.putExtra("io.telematics.lib.RECORDING_REASON_EXTRA", recordingReason);

        // Job id 1 is used for every piece of work queued to TelematicsService in these receivers
        // and services. JobIntentService needs one consistent id per service class.
        JobIntentService.enqueueWork(context,
                TelematicsService.class,
                TelematicsService.TELEMATICS_JOB_ID,
                intent);
    }
}
