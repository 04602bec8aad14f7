package io.telematics.lib.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;

/**
 * The {@link BroadcastReceiver} for the close button of a notification.
 * <p>
 * Receives the broadcast message and uses this to cancel the
 * notification, falling back to the id of the driver vs passenger
 * recording notification when the intent carries none.
 */
public class NotificationCloseButtonReceiver extends BroadcastReceiver {

    /**
     * Cancels one notification per broadcast; the configuration is read only to supply a fallback
     * id.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        TelematicsLogger logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        NotificationConfiguration notificationConfiguration = TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(logger, context)
                .getConfiguration().getDvPRecordingNotificationConfiguration();

        int defaultNotificationId = notificationConfiguration.getId();
        // Without a "notificationId" extra, the DvP recording notification's id is used, so a
        // close intent built without the extra still cancels that notification.
        int notificationId = intent.getIntExtra("notificationId", defaultNotificationId);

        Context applicationContext = context.getApplicationContext();
        NotificationManagerCompat.from(applicationContext)
                .cancel(notificationId);
    }
}
