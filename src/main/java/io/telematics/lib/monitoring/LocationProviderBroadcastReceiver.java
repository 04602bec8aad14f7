package io.telematics.lib.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.JobIntentService;

import io.telematics.lib.TelematicsService;
import io.telematics.lib.TelematicsStatusType;
import io.telematics.lib.collaboration.TelematicsEventBroadcaster;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;

/**
 * Responds to location provider availability broadcast messages.
 */
public class LocationProviderBroadcastReceiver extends BroadcastReceiver
{
    //region variable - private
    private static String TAG = "LocationProviderReceiver";
    /**
     * Static so the last state survives across receiver instances within the process. It stays
     * false until the first broadcast is handled, so that broadcast is never skipped.
     */
    private static boolean hasLastKnownGpsStatus;
    /**
     * Meaningful only once hasLastKnownGpsStatus is true.
     */
    private static boolean isLastKnownGpsStatusOn;
    private TelematicsLogger logger;
    //endregion

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (logger == null)
        {
            logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        }

        if (intent.getAction().equals("android.location.PROVIDERS_CHANGED"))
        {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSNowEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // PROVIDERS_CHANGED can be delivered several times for one change. Repeats with an
            // unchanged GPS state are dropped.
            if (hasLastKnownGpsStatus && isGPSNowEnabled == isLastKnownGpsStatusOn)
            {
                //Check if the GPS status has actually changed. Otherwise, this broadcast has been called more than once.
                return;
            }

            // The user-facing event is sent only while telematics is active, but TelematicsService
            // is told of the change in every case.
            if (isTelematicsActive(context))
            {
                broadcastLocationUpdateEvent(locationManager, isGPSNowEnabled, context, logger);
            }
            else
                logger.logDebug(TAG, "Telematics is not active. Not broadcasting Location Service Change.");

            adjustTelematicsService(context, isGPSNowEnabled);
            // Stored only after dispatch, so a broadcast is never dropped before it is acted on.
            isLastKnownGpsStatusOn = isGPSNowEnabled;
            hasLastKnownGpsStatus = true;
        }
    }

    /**
     * Creates and sends intent to the Telematics service to let it know that GPS has been turned on or off.
     * @param context The context of the calling activity.
     * @param isGPSEnabled  Whether or not the GPS is enabled according to the location manager associated with the service.
     */
    private void adjustTelematicsService(Context context, boolean isGPSEnabled)
    {
        String telematicsServiceAction = isGPSEnabled ? "io.telematics.lib.ACTION_GPS_SWITCHED_ON" : "io.telematics.lib.ACTION_GPS_SWITCHED_OFF";

        Intent intent = new Intent(context, TelematicsService.class);
        intent.setAction(telematicsServiceAction);

        JobIntentService.enqueueWork(context,
                TelematicsService.class,
                TelematicsService.TELEMATICS_JOB_ID,
                intent);
    }

    /**
     * Broadcasts a change in the location sensor state as this is of useful information to the user. It allows them to see whether or not the GPS is on or off.
     * @param locationManager the location manager associated with the calling service.
     * @param isGPSEnabled Whether or not the GPS is enabled according to the location manager associated with the service.
     * @param context The context of the calling activity.
     * @param logger the logger used to log events for analysis.
     */
    private void broadcastLocationUpdateEvent(LocationManager locationManager, boolean isGPSEnabled, Context context, TelematicsLogger logger)
    {
        // From Android P, isLocationEnabled() separates "location off" from "only GPS off". Before
        // P, GPS off is always reported as location service off.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isGPSEnabled)
        {
            if (!locationManager.isLocationEnabled())
            {
                TelematicsEventBroadcaster.sendLocationServiceOffEvent(context, logger);
            }
            else
            {
                TelematicsEventBroadcaster.sendGPSOffEvent(context, logger);
            }
        }
        else
        {
            if(isGPSEnabled)
            {
                TelematicsEventBroadcaster.sendLocationServiceOnEvent(context, logger);
            }
            else
            {
                TelematicsEventBroadcaster.sendLocationServiceOffEvent(context, logger);
            }
        }
    }

    /**
     * Gets the current status of the Telematics Service and determines if it is active or not.
     * @param context The caller context.
     * @return True if the Telematics Service is active, false otherwise.
     */
    private boolean isTelematicsActive(Context context)
    {
        TelematicsStatusType status = TelematicsService.getStatus(context);
        // An unknown status counts as inactive.
        if (status == null)
        {
            logger.logWarn(TAG, "Can not determine Telematics status. Assuming inactive.");
            return false;
        }
        else
            return (status != TelematicsStatusType.Installed && status != TelematicsStatusType.Setup && status != TelematicsStatusType.Unauthenticated);
    }
}
