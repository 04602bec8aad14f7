package io.telematics.lib.utility;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import io.telematics.lib.R;
import io.telematics.lib.configuration.NotificationCloseButtonReceiver;
import io.telematics.lib.configuration.NotificationIsPassengerButtonReceiver;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the action buttons shown on notifications.
 */
public final class NotificationActions {

    private static final String TAG = "NotificationActions";
    /**
     * The extra both button receivers read to know which notification to cancel.
     */
    private static final String NOTIFICATION_ID_EXTRA = "notificationId";
    private static final int IS_PASSENGER_REQUEST_CODE = 1;
    private static final int CLOSE_REQUEST_CODE = 2;

    private NotificationActions() { /* only static members */ }

    /**
     * The two buttons of the driver vs passenger ("Are you a passenger on this trip?")
     * notification, in display order: the passenger button, handled by
     * NotificationIsPassengerButtonReceiver, then the close button, handled by
     * NotificationCloseButtonReceiver. Both broadcasts carry the id of the configured DvP
     * recording notification, so either button cancels it.
     */
    public static List<NotificationCompat.Action> getDvPNotificationActions(Context context, TelematicsLogger logger) {
        int notificationId = TelematicsConfigurationManagerFactory.getInstance()
                .createConfigurationManager(logger, context)
                .getConfiguration()
                .getDvPRecordingNotificationConfiguration()
                .getId();
        logger.logDebug(TAG, "Creating DvP notification actions for notification %d", notificationId);

        List<NotificationCompat.Action> actions = new ArrayList<>();
        actions.add(new NotificationCompat.Action(R.drawable.ic_vehicle, "I'm a passenger",
                makeBroadcastIntent(context, NotificationIsPassengerButtonReceiver.class, IS_PASSENGER_REQUEST_CODE, notificationId)));
        actions.add(new NotificationCompat.Action(0, "Close",
                makeBroadcastIntent(context, NotificationCloseButtonReceiver.class, CLOSE_REQUEST_CODE, notificationId)));
        return actions;
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extra of an existing intent, so a changed notification id is
     * picked up; FLAG_IMMUTABLE is required from Android 12.
     */
    private static PendingIntent makeBroadcastIntent(Context context, Class<?> receiverClass, int requestCode, int notificationId) {
        Intent intent = new Intent(context, receiverClass);
        intent.putExtra(NOTIFICATION_ID_EXTRA, notificationId);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
