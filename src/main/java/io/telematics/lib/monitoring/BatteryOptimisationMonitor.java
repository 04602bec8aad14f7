/*
 * Reports whether the host app is exempt from Android battery optimisation, logging each step and
 * scheduling event uploads tagged "BO_CHK", "BO_ON" or "BO_OFF". The single static method takes a
 * reason string, normally one of the CHECK_REASON constants, and sends it as the payload of the
 * check event. Below API level 23 (M) no query is made, only an info log, and the method returns
 * true.
 */
package io.telematics.lib.monitoring;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.synchronisation.TelematicsEventPoster;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BatteryOptimisationMonitor {

    private static final String TAG = "BatteryOptimisationMonitor";

    private static final String CHECK_MESSAGE = "Checking if optimised for battery use.";
    private static final String BATTERY_OPTIMISATION_NOT_APPLICABLE_MESSAGE = "Battery Optimisation not applicable to this version of Android.";
    private static final String OPTIMISED_MESSAGE = "Currently optimised for battery use.";
    private static final String NOT_OPTIMISED_MESSAGE = "Not being optimised for battery use.";

    /**
     * Source retention means CheckReason only marks the reason parameter for readers and tools;
     * nothing at runtime ties the argument to the CHECK_REASON constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CheckReason{}

    public static final String CHECK_REASON_START = "Checking if optimised for battery use due to Telematics Service Start";
    public static final String CHECK_REASON_UPDATE = "Checking if optimised for battery use due to update to new Telematics Version";
    public static final String CHECK_REASON_RECORDING = "Checking if optimised for battery use due to recording";
    public static final String CHECK_REASON_HOST_REQUEST = "Checking if optimised for battery use due to request from host application.";


    /**
     * Check if app is being battery optimised.
     *
     * @param context {@link Context}
     * @param logger {@link TelematicsLogger}
     * @param reason for checking for battery optimisation.
     * @return True if not being optimised for battery use (which is preferable) or if device OS does not require optimisation check. False if being optimised for battery use.
     */
    public static boolean isBatteryOptimisationStateOptimalForTelemetry(Context context,TelematicsLogger logger,@CheckReason String reason){
        // Starting at false means that pre-M devices and a null PowerManager both count as not
        // optimised, so the method returns true for them.
        boolean isOptimised = false;
        boolean isOptimisationCheckApplicable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if(isOptimisationCheckApplicable){
            logger.logInfo(TAG,CHECK_MESSAGE);
            // The check event is scheduled before the PowerManager query, so it is sent even when
            // the service lookup returns null.
            TelematicsEventPoster.scheduleEventUpload(context,"BO_CHK",reason);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if(powerManager != null){
                // Optimised means the package is not on the exemption list; an exempt app gives
                // false here.
                isOptimised = !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            }

            if(isOptimised){
                logger.logWarn(TAG,OPTIMISED_MESSAGE);
                TelematicsEventPoster.scheduleEventUpload(context,"BO_ON",OPTIMISED_MESSAGE);
            }
            else{
                logger.logInfo(TAG,NOT_OPTIMISED_MESSAGE);
                TelematicsEventPoster.scheduleEventUpload(context,"BO_OFF",NOT_OPTIMISED_MESSAGE);
            }
        }
        else{
            logger.logInfo(TAG, BATTERY_OPTIMISATION_NOT_APPLICABLE_MESSAGE);
        }
        // Inverted result: an exempt app gives isOptimised false and a return of true, while a
        // restricted app returns false.
        return !isOptimised;
    }
}
