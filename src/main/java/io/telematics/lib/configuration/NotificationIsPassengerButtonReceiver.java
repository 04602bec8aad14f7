/*
 * Handles the passenger button on a notification: it finds which notification to act on, schedules
 * an "IS_PASSENGER" event upload with an empty third argument, then cancels that notification.
 */
package io.telematics.lib.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.synchronisation.TelematicsEventPoster;

/**
 * The {@link BroadcastReceiver} for the "is passenger" button of a notification.
 * <p>
 * Receives the broadcast message, schedules the upload of an
 * "IS_PASSENGER" event and cancels the notification.
 */
public class NotificationIsPassengerButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TelematicsLogger logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        TelematicsConfiguration configuration = TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(logger, context)
                .getConfiguration();

        // The configured driver vs passenger recording notification id is the fallback, used when
        // the intent carries no id of its own.
        int defaultNotificationId = configuration.getDvPRecordingNotificationConfiguration().getId();
        // An intent without a "notificationId" extra resolves to the configured id, so the
        // recording notification is the one cancelled.
        int notificationId = intent.getIntExtra("notificationId", defaultNotificationId);

        Context applicationContext = context.getApplicationContext();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(applicationContext);
        // The event upload is scheduled before the cancel.
        TelematicsEventPoster.scheduleEventUpload(context, "IS_PASSENGER", "");
        notificationManager.cancel(notificationId);
    }
}
