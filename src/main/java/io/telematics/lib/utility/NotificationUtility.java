/*
 * Builds and shows the host app's silent, ongoing notification and manages the notification
 * channel it posts to. makeNotification makes sure the configured channel exists on API 26 and
 * above, creating it through makeNotificationChannel when loadNotificationChannel finds none, and
 * then assembles the notification. makeAndDisplayNotification builds the notification and then
 * posts it under the configuration's id. Each path that needs the system NotificationManager
 * throws a plain Exception when it cannot be obtained. Below API 26, channel creation is skipped
 * and channel deletion only logs a warning.
 */
package io.telematics.lib.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import io.telematics.lib.configuration.NotificationConfiguration;
import io.telematics.lib.diagnostics.TelematicsLogger;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NotificationUtility {

    public static Notification makeNotification(Context context, TelematicsLogger logger, @NotNull String tag, NotificationConfiguration notificationConfig, PendingIntent pendingIntentWhenPressed, @Nullable List<NotificationCompat.Action> actions) throws Exception{
        logger.logInfo(tag, "Creating notification");

        String channelId = notificationConfig.getNotificationChannelId();
        // Channels exist only from API 26. On older platforms the channel id is still passed to
        // the builder, but nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = notificationConfig.getNotificationChannelName();

            // A null or empty configured name falls back to the channel id, so the channel is
            // named after its id.
            if(channelName == null || channelName.isEmpty()) {
                channelName = channelId;
            }

            // Checking for the channel here first avoids the warning that makeNotificationChannel
            // logs when asked to create a channel that already exists.
            NotificationChannel notificationChannel = NotificationUtility.loadNotificationChannel(context, channelId);
            if(notificationChannel == null) {
                NotificationUtility.makeNotificationChannel(context, logger, tag, channelId, channelName, notificationConfig.isHighPriority());
            }
        }

        // The timeout is 15 * 60 * 1000 = 900,000 ms, so the system removes the notification after
        // 15 minutes. The notification is silent and alerts at most once. High priority maps to
        // PRIORITY_DEFAULT and otherwise to PRIORITY_MIN, which matches the channel importance
        // chosen on API 26 and above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationConfig.getNotificationChannelId())
                .setOngoing(true)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setChannelId(channelId)
                .setContentTitle(notificationConfig.getContentText())
                .setSmallIcon(notificationConfig.getSmallIconResourceId())
                .setTimeoutAfter(15 * 60 * 1000L)
                .setNotificationSilent()
                .setPriority(notificationConfig.isHighPriority() ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_MIN);
        // Actions are added in list order, and a null or empty list adds none.
        if(actions != null && !actions.isEmpty()){
            for(NotificationCompat.Action action:actions){
                builder.addAction(action);
            }
        }
        // Without a pending intent the notification gets no content intent, so tapping it opens
        // nothing.
        if(pendingIntentWhenPressed == null) {
            return builder.build();
        }
        else{
            builder.setContentIntent(pendingIntentWhenPressed);
        }
        return builder.build();
    }

    public static void makeAndDisplayNotification(Context context, TelematicsLogger logger, @NotNull String tag, NotificationConfiguration notificationConfig, PendingIntent pendingIntentWhenPressed, @Nullable List<NotificationCompat.Action> actions) throws Exception{
        Notification notification = makeNotification(context, logger, tag, notificationConfig, pendingIntentWhenPressed, actions);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        logger.logInfo(tag, "Displaying notification.");
        if (notificationManager == null) {
            throw new Exception("Could not display notification as a reference to the Notification Manager could not be obtained.");
        }

        // Posting with the configuration's id replaces any notification already shown under that
        // id rather than adding a second one.
        notificationManager.notify(notificationConfig.getId(), notification);
    }

    /**
     * The pending intent that brings the host app to the front when a notification is tapped: its
     * launch activity. Null when the app has none, so the notification has no content intent.
     */
    @Nullable
    public static PendingIntent makeOpenAppPendingIntent(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Every call uses request code 0, so for an equal launch intent the system hands back the
        // same PendingIntent.
        return launchIntent == null ? null : PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_MUTABLE);
    }

    public static void makeNotificationChannel(Context context, TelematicsLogger logger, @NotNull String tag,  @NotNull String channelId, @NotNull String channelName, boolean isHighPriority) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An existing channel is left untouched and only a warning is logged, so a changed
            // name or importance is not applied to it.
            NotificationChannel messageChannel = loadNotificationChannel(context, channelId);

            if(messageChannel != null) {
                logger.logWarn(tag, "Request to create notification channel with id %s and name %s ignored as it already exists.", channelId, channelName);
                return;
            }

            logger.logInfo(tag, "Creating notification channel with id %s and name %s", channelId, channelName);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // isHighPriority selects IMPORTANCE_DEFAULT, not IMPORTANCE_HIGH. Otherwise the channel
            // gets IMPORTANCE_MIN.
            int importance = isHighPriority ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

            if (notificationManager == null) {
                throw new Exception("Could make notification as a reference to the Notification Manager could not be obtained.");
            }
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns null when no channel has this id, and makeNotification treats that null as the
     * signal to create the channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel loadNotificationChannel(Context context, @NotNull String channelId) throws Exception {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            throw new Exception("Can not load notification channel as a reference to the NotificationManager instance could not be obtained.");
        }
        return notificationManager.getNotificationChannel(channelId);
    }

    public static void deleteChannel(Context context, TelematicsLogger logger, @NotNull String tag, @NotNull String id) throws Exception {
        // Below API 26 this only logs a warning and returns without throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                throw new Exception("Could not delete channel with id " + id + " as a reference to the notificationManager could not be established");
            }

            logger.logInfo(tag, "Deleting notification channel with id %s", id);
            notificationManager.deleteNotificationChannel(id);
        }
        else{
            logger.logWarn(tag, "Did not delete channel with id %s as channels are not supported on the platform", id);
        }
    }
}
