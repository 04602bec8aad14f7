/*
 * Shared base for recording triggers: it holds a trigger's name, log tag and active flag, records
 * trigger on and off events, and asks the telematics service to record. activate and stop only
 * flip isActive, and subclasses supply deactivate. activated and deactivated each store a post
 * that holds one sample, coded TRIG_ON or TRIG_OFF and described by the trigger name, directly in
 * the repository. triggerRecording shows an optional notification and then enqueues a
 * RECORD_ACTION work item carrying the reason and length for TelematicsService.
 */
package io.telematics.lib.monitoring;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import io.telematics.lib.TelematicsService;
import io.telematics.lib.configuration.NotificationConfiguration;
import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.data.TelematicsRepository;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.TelematicsEventSample;
import io.telematics.lib.entity.TelematicsPost;
import io.telematics.lib.utility.AppUtil;
import io.telematics.lib.utility.NotificationActions;
import io.telematics.lib.utility.NotificationUtility;

/**
 * The base class from which all sources of recording trigger must be built
 *
 */
abstract class TelematicsRecordingTrigger {
    private final String tag;
    private final String name;
    /**
     * Protected so that subclasses can read and set the flag directly; it starts false.
     */
    protected boolean isActive;
    private Context context;
    protected final TelematicsLogger logger;

    /**
     * The logger is built here, so a subclass can log in its own constructor once super has
     * returned.
     */
    TelematicsRecordingTrigger(@NonNull Context context, String tag, String name) {
        this.tag = tag;
        this.name = name;

        this.isActive = false;
        this.context = context;
        logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
    }

    /**
     * This name is the key TelematicsRecordingTriggerFactory matches lookups against.
     */
    public String getTriggerName() {
        return this.name;
    }

    /**
     * Sets only the flag; it does not call activated(), so the TRIG_ON upload has to be requested
     * separately.
     */
    public void activate() throws Exception {
        isActive = true;
    }

    public void stop() throws Exception {
        isActive = false;
    }

    public abstract void deactivate() throws Exception;

    boolean isActive() {
        return isActive;
    }

    void activated() {
        scheduleEventUpload("TRIG_ON", name);
    }

    void deactivated() {
        scheduleEventUpload("TRIG_OFF", name);
    }

    /**
     * The repository is fetched on each call, and the post is built with the current heading and a
     * single sample stamped with the present time.
     */
    private void scheduleEventUpload(String eventCode, String eventDescription) {
        TelematicsRepository repository = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(context);
        TelematicsPost post = TelematicsPost.forSampleSetWithHeader(AppUtil.getCurrentPostHeading(context), new TelematicsEventSample[] {
            TelematicsEventSample.forEventThatOccurredNow(eventCode, eventDescription)
        });
        repository.insertTelematicsPost(post);
    }

    void triggerRecording(@NonNull Context context, String recordingReason, int recordingLength) {
        logger.logInfo(tag, "%s triggering recording. reason %s, length %d", this.getTriggerName(), recordingReason, recordingLength);
        TelematicsConfigurationManagerFactory factory = TelematicsConfigurationManagerFactory.getInstance();
        TelematicsConfiguration configuration = factory.createConfigurationManager(logger, context).getConfiguration();
        // A failure while showing the notification is logged and does not stop the recording
        // request below.
        if(configuration.getShowDvPNotifications()) {
            try {

                //Create and post notification in status bar that a recording is occurring.
                NotificationConfiguration notificationConfiguration = configuration.getDvPRecordingNotificationConfiguration();
                NotificationUtility.makeAndDisplayNotification(context, logger, tag, notificationConfiguration, NotificationUtility.makeOpenAppPendingIntent(context), NotificationActions.getDvPNotificationActions(context, logger));
            } catch(Exception e) {
                logger.logError(tag, e, "Could not show DvP notification due to error");
            }
        }

        //Ask the telematics service to record for the given reason and length.
        Intent intent = new Intent(context, TelematicsService.class);
        intent.setAction("io.telematics.lib.RECORD_ACTION");
        intent.putExtra("io.telematics.lib.RECORDING_REASON_EXTRA", recordingReason);
        intent.putExtra("io.telematics.lib.RECORDING_TIME_EXTRA", recordingLength);
        // recordingLength is forwarded unchanged; for example, TelematicsTestRecordingTrigger
        // turns a request for 30 seconds into 30000 before calling here.
        JobIntentService.enqueueWork(context, TelematicsService.class, TelematicsService.TELEMATICS_JOB_ID, intent);
    }
}
