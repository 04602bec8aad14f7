/*
 * Runs a recording as an Android started service: onCreate starts a background HandlerThread and a
 * TelematicsRecordingServiceHandler on its looper, and onStartCommand enters the foreground,
 * checks the intent and posts a start message to that handler. Stops arrive either as a
 * RECORDING_STOP_ACTION intent or as a report from the handler that LocalHandler receives. Both
 * end in stop, which leaves the foreground, may send a stop message back to the handler, tells
 * TelematicsService through JobIntentService and stops the service. The isRecording flag is shared
 * by both paths and decides whether a start is sent and whether a stop does more than end the
 * service.
 */
package io.telematics.lib.recording;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import io.telematics.lib.BuildConfig;
import io.telematics.lib.TelematicsService;
import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.utility.NotificationUtility;

import java.lang.ref.WeakReference;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

/**
 * The Service that manages Recording start and stops.
 * The recording itself is driven on a background thread.
 */

public class TelematicsRecordingService extends Service {

    public static final String TAG = "RecordingService";
    public static final String RECORDING_STOP_ACTION = "io.telematics.lib.recording.RECORDING_STOP_ACTION";
    public static final String RECORDING_TYPE_EXTRA = "io.telematics.lib.recording.RECORDING_TYPE_EXTRA";
    public static final String RECORDING_DEVICE_ID_EXTRA = "io.telematics.lib.recording.RECORDING_DEVICE_ID_EXTRA";
    public static final String RECORDING_STOP_EXTRA = "io.telematics.lib.recording.RECORDING_STOP_EXTRA";
    public static final String RECORDING_CLOUD_ID_EXTRA = "io.telematics.lib.recording.RECORDING_CLOUD_ID_EXTRA";
    public static final String RECORDING_CLOUD_POOL_ID_EXTRA = "io.telematics.lib.recording.RECORDING_CLOUD_POOL_ID_EXTRA";
    public static final String RECORDING_USER_ID_EXTRA = "io.telematics.lib.recording.RECORDING_USER_ID_EXTRA";
    public static final String RECORDING_INSTALLATION_ID_EXTRA = "io.telematics.lib.recording.RECORDING_INSTALLATION_ID_EXTRA";


    public static final String STOP_REASON_TELEMATICS_SERVICE_STOPPING = "Telematics Service is stopping";

    public static final String RECORDING_ERROR_NO_LOCATION_SERVICE = "io.telematics.lib.recording.RECORDING_ERROR_NO_LOCATION_SERVICE";


    public static final String RECORDING_ERROR_INSUFFICIENT_RECORDING_INFO = "io.telematics.lib.recording.RECORDING_ERROR_INSUFFICIENT_RECORDING_INFO";


    private boolean isRecording;
    private Looper serviceLooper;
    private TelematicsRecordingServiceHandler serviceHandler;
    private boolean isVisibleNotificationsRequested;
    private TelematicsLogger logger;
    /**
     * Receives the background handler's stop reports. It is built with no looper argument, so it
     * runs on the thread that constructs the service, the main thread.
     */
    private final Handler mRecordingThreadMessageHandler = new LocalHandler(this);

    private static class LocalHandler extends Handler {
        /**
         * Held weakly so that a report still queued after the service is gone does not keep the
         * service reachable; handleMessage then drops it.
         */
        private final WeakReference<TelematicsRecordingService> serviceReference;

        LocalHandler(TelematicsRecordingService service) {
            serviceReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            TelematicsRecordingService theService = serviceReference.get();
            if (null != theService) {
                // The message layout matches notifyRecordingService in the handler: arg1 is the
                // start id, arg2 is 1 for an exception and 0 otherwise, and obj is the reason
                // string.
                final int startId = msg.arg1;
                final boolean exceptionOccurred = msg.arg2 > 0;
                final String reason = (String) msg.obj;
                if (exceptionOccurred) {
                    theService.logger.logWarn(TAG, reason, "TelematicsRecordingServiceHandler reported exception");
                } else {
                    theService.logger.logInfo(TAG, "TelematicsRecordingServiceHandler requesting stop due to '%s'", reason);
                }
                // An exception flag of true makes stop skip the stop message to the handler, which
                // has already torn itself down. With false, the handler is sent a stop, and its
                // next report finds isRecording false and only stops the service.
                theService.stop(false, reason, startId, true);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupStrictMode();

        logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(this);
        logger.logDebug(TAG, "onCreate");

        // Messages to the handler are processed one at a time on this background-priority thread,
        // off the main thread.
        HandlerThread thread = new HandlerThread("RecordingThread", THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        // The handler gets the main-thread LocalHandler so it can report stops back here.
        serviceHandler = new TelematicsRecordingServiceHandler(serviceLooper, mRecordingThreadMessageHandler, this);
    }

    private void setupStrictMode() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.logInfo(TAG, "Start command received");

        // The configuration is read again on every start command, so a change to the notification
        // setting takes effect on the next command.
        isVisibleNotificationsRequested = TelematicsConfigurationManagerFactory.getInstance()
                .createConfigurationManager(logger, getApplicationContext()).getConfiguration()
                .isVisibleNotificationsEnabled();
        // This runs before the intent is validated, so even a start command that gets rejected
        // enters the foreground; a command that ends with nothing recording leaves it again and
        // stops the service. On O and later, a service started with startForegroundService
        // must call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || isVisibleNotificationsRequested) {
            logger.logInfo(TAG, "Starting in foreground");
            TelematicsConfiguration configuration = TelematicsConfigurationManagerFactory.getInstance()
                    .createConfigurationManager(logger, getApplicationContext()).getConfiguration();
            try {
                // A failure to enter the foreground is only logged, and the command goes on to be
                // checked and handled.
                startForeground(BuildConfig.RECORDING_NOTIFICATION_ID,
                        NotificationUtility.makeNotification(
                                getApplicationContext(),
                                logger,
                                TAG,
                                configuration.getRecordingNotificationConfiguration(),
                                NotificationUtility.makeOpenAppPendingIntent(getApplicationContext()),
                                null));
            } catch (Exception ex) {
                logger.logError(TAG, ex, "Could not start in foreground due to error");
            }
        }


        // With a null intent the service leaves the foreground and returns, but it neither calls
        // stopSelf nor changes isRecording.
        if (intent == null) {
            logger.logWarn(TAG, "Got a start command that had a null intent. Doing nothing.");
            stopForeground(true);
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (action != null) {
            // A stop action is handled whatever other extras are present, and when no reason is
            // given it falls back to a fixed text.
            if (action.equals(RECORDING_STOP_ACTION)) {
                if (intent.hasExtra(RECORDING_STOP_EXTRA)) {
                    logger.logInfo(TAG, "Action is to stop recording");
                    // normalExit false makes the handler receive STOP_RECORDING, and
                    // exceptionOccurred false lets stop send that message.
                    stop(false, intent.getStringExtra(RECORDING_STOP_EXTRA), startId, false);
                } else {
                    logger.logInfo(TAG, "Action is to stop recording. No reason supplied");
                    stop(false, "No reason supplied.", startId, false);
                }
                return START_NOT_STICKY;
            }
        }

        // This only checks that the extra is present; the handler checks for empty values and for
        // the other ids. If a recording is already running, a bad start leaves it running and
        // keeps the foreground.
        if (!intent.hasExtra(RECORDING_TYPE_EXTRA)) {
            logger.logWarn(TAG, "Action to start with no recording type supplied. Doing nothing.");
            if (!isRecording) {
                stopForeground(true);
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        if (!intent.hasExtra(RECORDING_DEVICE_ID_EXTRA)) {
            logger.logWarn(TAG, "Action to start but no deviceId supplied. Doing nothing.");
            if (!isRecording) {
                stopForeground(true);
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        logger.logInfo(TAG, "Are visual notifications requested: " + isVisibleNotificationsRequested);
        // Only the first valid start while idle reaches the handler; a start while recording
        // returns false here.
        boolean isRecordingStarted = startRecordingThread(intent, startId);
        // With START_REDELIVER_INTENT a newly started recording is redelivered if the process
        // dies. Repeated and rejected starts use START_NOT_STICKY.
        return isRecordingStarted ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    /**
     * Copies the intent extras into the bundle of a START_RECORDING message and sets isRecording.
     * The device id is stored under the handler's DEVICE_ID_EXTRA key, and the other values under
     * this class's keys, which the handler reads back. A missing string extra is stored as null,
     * and a missing time as -1.
     */
    private boolean startRecordingThread(Intent intent, int startId) {
        if (isRecording) {
            logger.logInfo(TAG, "Action is to start recording. Already recording so nothing to do.");
            return false;
        }
        logger.logInfo(TAG, "Sending message to Recording Handler to start recording");
        final Message startMessage = serviceHandler.obtainMessage();
        startMessage.what = TelematicsRecordingServiceHandler.START_RECORDING;
        startMessage.arg1 = startId;
        Bundle b = new Bundle();
        b.putString(TelematicsRecordingServiceHandler.DEVICE_ID_EXTRA, intent.getStringExtra(RECORDING_DEVICE_ID_EXTRA));
        b.putString(RECORDING_USER_ID_EXTRA, intent.getStringExtra(RECORDING_USER_ID_EXTRA));
        b.putString(RECORDING_CLOUD_POOL_ID_EXTRA, intent.getStringExtra(RECORDING_CLOUD_POOL_ID_EXTRA));
        b.putString(RECORDING_CLOUD_ID_EXTRA, intent.getStringExtra(RECORDING_CLOUD_ID_EXTRA));
        b.putString(RECORDING_INSTALLATION_ID_EXTRA, intent.getStringExtra(RECORDING_INSTALLATION_ID_EXTRA));
        b.putSerializable(RECORDING_TYPE_EXTRA, intent.getSerializableExtra(RECORDING_TYPE_EXTRA));
        b.putInt("io.telematics.lib.RECORDING_TIME_EXTRA", intent.getIntExtra("io.telematics.lib.RECORDING_TIME_EXTRA", -1));

        startMessage.setData(b);
        serviceHandler.sendMessage(startMessage);
        // Set as soon as the message is sent, before the handler validates the ids. A rejected
        // start comes back through LocalHandler with the exception flag and clears the flag in
        // stop.
        isRecording = true;
        return true;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started.
        return null;
    }


    @Override
    public void onDestroy() {
        logger.logInfo(TAG, "Destroyed");
        // Quitting the looper ends the background thread, and messages still queued there are
        // dropped.
        serviceLooper.quit();
        // With the handler null, notifyRecordingThreadOfStop sends nothing after the service is
        // destroyed.
        serviceHandler = null;
        super.onDestroy();
    }

    /**
     * TelematicsService receives this as JobIntentService work under TELEMATICS_JOB_ID, with the
     * reason under a fixed extra key.
     */
    private void notifyTelematicsService(String reason) {
        logger.logInfo(TAG, "Notifying Telematics Service that Recording has stopped for reason: %s.", reason);
        final Intent serviceIntent = new Intent(this, TelematicsService.class);
        serviceIntent.setAction("io.telematics.lib.RECORDING_STOPPED_ACTION");
        serviceIntent.putExtra("io.telematics.lib.RECORDING_STOP_REASON_EXTRA", reason);
        JobIntentService.enqueueWork(getApplicationContext(), TelematicsService.class, TelematicsService.TELEMATICS_JOB_ID, serviceIntent);
    }

    /**
     * Ends a recording. With nothing recording, the guard below only leaves the foreground that
     * onStartCommand entered and stops the service, so a second stop, e.g. a user stop followed by
     * the recording thread's own report, repeats no more than that.
     */
    private void stop(boolean normalExit, String reason, int startId, boolean exceptionOccurred) {
        if (!isRecording) {
            logger.logInfo(TAG, "Call to stop but not recording. Stopping the service.");
            stopForeground(true);
            stopSelf();
            return;
        }

        // Uses the same condition as the foreground start in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || isVisibleNotificationsRequested) {
            logger.logInfo(TAG, "Stopping in foreground");
            stopForeground(true);
        }

        if (!exceptionOccurred) {
            notifyRecordingThreadOfStop(normalExit, reason, startId);
        }
        // Cleared before the service notice, so any later stop report from the handler takes the
        // early-return path.
        isRecording = false;
        notifyTelematicsService(reason);
        stopSelf();
    }

    /**
     * Sends a stop message to the handler with the start id in arg1 and the reason in the bundle.
     * The handler treats every what other than START_RECORDING as a stop, so with normalExit true
     * the what left at 0 by obtainMessage still stops it.
     */
    private void notifyRecordingThreadOfStop(boolean normalExit, String reason, int startId) {
        // Returns when onDestroy has already cleared the handler.
        if (this.serviceHandler == null) return;
        logger.logInfo(TAG, "Sending Stop message to service handler");
        final Message stopMessage = serviceHandler.obtainMessage();
        if (!normalExit) {
            stopMessage.what = TelematicsRecordingServiceHandler.STOP_RECORDING;
        }
        stopMessage.arg1 = startId;
        Bundle b = new Bundle();
        b.putString(RECORDING_STOP_EXTRA, reason);
        stopMessage.setData(b);
        if (this.serviceHandler != null) this.serviceHandler.sendMessage(stopMessage);
    }
}
