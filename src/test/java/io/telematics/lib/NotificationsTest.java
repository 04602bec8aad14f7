/*
 * Checks the notifications the library posts and the commands that change them: the channel of the
 * recording foreground notification, what the recording service does when a command leaves it
 * nothing to record, the passenger question notification with id 3 and its two actions, tap
 * intents that open the host's launcher activity, and the visual-notifications flag.
 * ActiveTelematicsTestBase supplies the active context and the helpers used here: deliverWork,
 * requestTestRecording, startRequestedService, settle and storedPosts. Settings that are set
 * through TelematicsServiceManager only take effect in the service once their enqueued action has
 * been delivered.
 */
package io.telematics.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import io.telematics.lib.configuration.ActiveTelematicsTestBase;
import io.telematics.lib.configuration.NotificationConfiguration;
import io.telematics.lib.recording.TelematicsRecordingService;
import io.telematics.lib.recording.TelematicsRecordingType;

public class NotificationsTest extends ActiveTelematicsTestBase {

    /**
     * The manager is looked up again on every call. Robolectric's shadow of it keeps the channels
     * and the notifications posted by id.
     */
    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The setter enqueues the configuration, and the channel is only created once
     * RECORDING_NOTIFICATION_CONFIGURATION_ACTION is delivered; without that delivery no channel
     * would exist to assert on.
     */
    private void configureRecordingNotificationChannel(String channelId, String channelName) {
        TelematicsServiceManager.setRecordingNotificationConfiguration(new NotificationConfiguration.Builder().setId(2)
                .setNotificationChannelId(channelId).setNotificationChannelName(channelName).setTitleText("Telematics")
                .setContentText("Recording").setTickerText("Recording").setHighPriority(true).build(), context);
        deliverWork(TelematicsService.RECORDING_NOTIFICATION_CONFIGURATION_ACTION);
    }

    @Test
    public void recordingNotificationUsesTheConfiguredChannelWhichReplacesTheOldOne() throws Exception {
        configureRecordingNotificationChannel("trips", "Trips");
        assertEquals("Trips", notifications().getNotificationChannel("trips").getName());
        configureRecordingNotificationChannel("journeys", "Journeys");
        // Configuring a second channel id deletes the channel created under the first one, so only
        // one recording channel exists at a time.
        assertNull(notifications().getNotificationChannel("trips"));
        // Even with setHighPriority(true), the channel is created with IMPORTANCE_DEFAULT.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications().getNotificationChannel("journeys").getImportance());

        requestTestRecording(600);
        TelematicsRecordingService recordingService = startRequestedService(TelematicsRecordingService.class).get();
        // The recording service's foreground notification is posted on the most recently
        // configured channel.
        assertEquals("journeys", shadowOf(recordingService).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void recordingNotificationGoesAndTheServiceStopsWhenACommandEndsWithNothingRecording() {
        Intent command = new Intent(context, TelematicsRecordingService.class);
        // Each command leaves the service nothing to record: an explicit stop, a device id with no
        // recording type, and a recording type with no device id.
        for (Intent nothingToRecord : new Intent[]{
                new Intent(command).setAction(TelematicsRecordingService.RECORDING_STOP_ACTION),
                new Intent(command).putExtra(TelematicsRecordingService.RECORDING_DEVICE_ID_EXTRA, "device"),
                new Intent(command).putExtra(TelematicsRecordingService.RECORDING_TYPE_EXTRA, TelematicsRecordingType.HighResolution)}) {
            // A separate service is built for each command, so that one command's stop cannot hide
            // another's.
            ServiceController<TelematicsRecordingService> recordingService =
                    Robolectric.buildService(TelematicsRecordingService.class, nothingToRecord).create().startCommand(0, 1);
            // Each command has to take the notification out of the foreground and stop the service
            // itself.
            assertTrue(shadowOf(recordingService.get()).isForegroundStopped());
            assertTrue(shadowOf(recordingService.get()).isStoppedBySelf());
            // Destroying the controller before the next pass keeps the service instances apart.
            recordingService.destroy();
        }
    }

    @Test
    public void passengerNotificationShowsWhenAllowedAndItsButtonsCancelIt() throws Exception {
        TelematicsServiceManager.createTestRecordingTrigger(context).startRecording(600);
        // Passenger notifications are off by default, so a test recording posts nothing under id
        // 3.
        assertNull(shadowOf(notifications()).getNotification(3));

        // The setter returns true when the change is accepted.
        assertTrue(TelematicsServiceManager.setShowDvPNotifications(context, true));
        TelematicsServiceManager.createTestRecordingTrigger(context).startRecording(600);
        Notification passengerQuestion = shadowOf(notifications()).getNotification(3);
        assertEquals(2, passengerQuestion.actions.length);
        // The first action sends an IS_PASSENGER event. settle() lets it run before the
        // notification is checked for removal and the stored posts are searched.
        passengerQuestion.actions[0].actionIntent.send();
        settle();
        assertNull(shadowOf(notifications()).getNotification(3));
        assertEquals(1, storedPosts().stream().filter(post -> post.contains("\"event_code\":\"IS_PASSENGER\"")).count());

        TelematicsServiceManager.createTestRecordingTrigger(context).startRecording(600);
        // The second action dismisses the question without sending anything, so the IS_PASSENGER
        // count stays at 1 from the first answer.
        shadowOf(notifications()).getNotification(3).actions[1].actionIntent.send();
        settle();
        assertNull(shadowOf(notifications()).getNotification(3));
        assertEquals(1, storedPosts().stream().filter(post -> post.contains("\"event_code\":\"IS_PASSENGER\"")).count());
    }

    @Test
    public void tappingThePassengerOrRecordingNotificationOpensTheHostApp() throws Exception {
        // Registers a launcher activity in the test package so that the library's tap intents have
        // an activity to resolve to.
        ComponentName hostActivity = new ComponentName(context, "host.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(hostActivity);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(hostActivity, launcher);
        TelematicsServiceManager.setShowDvPNotifications(context, true);

        requestTestRecording(600);
        Notification recording = shadowOf(startRequestedService(TelematicsRecordingService.class).get()).getLastForegroundNotification();
        // Both the passenger question and the recording foreground notification must start that
        // launcher activity when tapped.
        for (Notification notification : new Notification[] {shadowOf(notifications()).getNotification(3), recording}) {
            notification.contentIntent.send();
            assertEquals(hostActivity, shadowOf(context).getNextStartedActivity().getComponent());
        }
    }

    @Test
    public void toggleVisualNotificationsFlipsTheFlagThatIsVisualNotificationsEnabledReads() {
        // The flag is false by default. Each toggle returns the flag's new value.
        assertFalse(TelematicsServiceManager.isVisualNotificationsEnabled(context));
        assertTrue(TelematicsServiceManager.toggleVisualNotifications(context));
        // Delivers the toggle's enqueued work, so the service acts on the change as well.
        deliverWork(TelematicsService.TOGGLE_NOTIFICATIONS_ACTION);
        assertTrue(TelematicsServiceManager.isVisualNotificationsEnabled(context));
        assertFalse(TelematicsServiceManager.toggleVisualNotifications(context));
        // The second toggle is read back without any work being delivered, which shows that the
        // flag read here changes during the toggle call itself.
        assertFalse(TelematicsServiceManager.isVisualNotificationsEnabled(context));
    }
}
