/*
 * Background job that registers this installation with the cloud when it receives REGISTER_ACTION,
 * then reports the outcome by enqueuing a registration result job to the main telematics service.
 * Registration goes through a cloud proxy built with a fresh configuration manager. On failure the
 * exception message goes in an error extra, while success sends the intent with no extra. Null
 * intents, null actions and any other action are logged and ignored.
 */
package io.telematics.lib.security;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import io.telematics.lib.TelematicsService;
import io.telematics.lib.configuration.TelematicsConfigurationManager;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsAppEventType;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.synchronisation.TelematicsCloudProxyFactory;

public class TelematicsAuthorizationService extends SafeJobIntentService {

    private static final String TAG = "TelematicsAuthService";

    /**
     * Job id for enqueuing work to this service, since JobIntentService expects one consistent id
     * per service class.
     */
    public static final int AUTH_JOB_ID = 2;

    public static final String REGISTER_ACTION = "io.telematics.lib.security.REGISTER_ACTION";
    private TelematicsLogger logger;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // Fetched for each work item because register and the notify helper read the logger from
        // this field.
        logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(getApplicationContext());

        // Kept despite @NonNull, and a null intent only logs an error.
        if (intent == null) {
            logger.log(TAG, TelematicsAppEventType.Error, "Go request with no intent");
            return;
        }

        if (intent.getAction() == null) {
            logger.log(TAG, TelematicsAppEventType.Warning, "Go request with null action");
            return;
        }

        if (intent.getAction().equals(REGISTER_ACTION)) {
            register(getApplicationContext());
            return;
        }

        logger.log(TAG, TelematicsAppEventType.Warning, "Go request with unsupported action: " + intent.getAction());
    }

    private void register(Context context) {

        try {
            TelematicsConfigurationManager configurationManager =
                    TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(logger, getApplicationContext());

            // Register with the cloud.
            TelematicsCloudProxyFactory.getInstance().getProxy(getApplicationContext(), configurationManager).registerInstallation();

            // Notify caller of registration result
            notifyCallerOfAuthenticationResult(context, null);

        } catch (Exception ex) {

            // Every exception is caught here, so a failed registration still produces a result
            // intent for TelematicsService.
            logger.logError(TAG, "Error while registering " + ex.getMessage());

            // Notify caller of registration result
            notifyCallerOfAuthenticationResult(context, ex);
        }
    }

    /**
     * A null exception means success. On failure the exception's message, which may itself be
     * null, goes in the error extra. The result is enqueued as work on TelematicsService, so that
     * service handles it in its own job queue.
     */
    private void notifyCallerOfAuthenticationResult(Context context, Exception ex) {
        Intent telematicsIntent = new Intent(context, TelematicsService.class);
        telematicsIntent.setAction("io.telematics.lib.REGISTRATION_RESULT_ACTION");

        if (ex != null)
            telematicsIntent.putExtra("io.telematics.lib.ERROR_MESSAGE_EXTRA", ex.getMessage());

        JobIntentService.enqueueWork(context, TelematicsService.class, TelematicsService.TELEMATICS_JOB_ID, telematicsIntent);

    }

}
