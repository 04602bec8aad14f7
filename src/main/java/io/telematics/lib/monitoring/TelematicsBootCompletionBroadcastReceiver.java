/*
 * Asks TelematicsService to respond to a device boot by enqueuing RESPOND_TO_BOOT_ACTION work for
 * any non-null broadcast it receives.
 */
package io.telematics.lib.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import io.telematics.lib.TelematicsService;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;

public class TelematicsBootCompletionBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "TelematicsBootCompletionBroadcastReceiver";
    private TelematicsLogger logger;

    public TelematicsBootCompletionBroadcastReceiver(){
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The logger is created once per receiver instance and reused on later calls.
        if (logger == null) {
            logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        }

        logger.logInfo(TAG, "Handling intent");
        if (intent == null) {
            logger.logWarn(TAG,"Intent null. Not able to do anything about boot.");
            return;
        }

        // The intent's action is not checked, so any non-null intent delivered here enqueues the
        // boot response.
        notifyTelematicsServiceOfBootUp(context);
    }

    private void notifyTelematicsServiceOfBootUp(Context context) {
        Intent i = new Intent(context, TelematicsService.class);
        i.setAction("io.telematics.lib.RESPOND_TO_BOOT_ACTION");
        try {
            JobIntentService.enqueueWork(context, TelematicsService.class,
                    TelematicsService.TELEMATICS_JOB_ID, i);
        }

        catch (Exception ex) {
            // Enqueue failures are caught and logged without the exception, so onReceive always
            // returns normally.
            logger.logError(TAG, "Error trying to start Telematics after reboot.");
        }
    }
}
