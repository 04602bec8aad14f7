/*
 * Runs on the recording HandlerThread and turns start and stop messages into a recording session,
 * reporting each end back to the service's main-thread handler. A start builds a new stop
 * evaluator, data handler thread and recorders, checks the ids, starts both threads and gives them
 * to a TelematicsRecorder, whose completion callback ends the session. Each way of ending, whether
 * invalid input, a stop message, completion or a failed start, goes through stopRecording. That
 * method stops the recorder, quits both threads and then posts the reason, start id and exception
 * flag. The fields are replaced on each start and read by later messages, which relies on messages
 * being handled one at a time.
 */
package io.telematics.lib.recording;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.RequiresApi;

import io.telematics.lib.TelematicsCompletionHandler;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsAppEventType;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.TelematicsPostHeading;
import io.telematics.lib.utility.AppUtil;
import io.telematics.lib.utility.TelematicsLocationSensor;
import io.telematics.lib.utility.TelematicsLocationSensorFactory;

/**
 * Handles start and stop commands one at a time on the looper it is given. The logger and location
 * sensor built in the constructor are reused across starts; the threads, and the recorders that feed
 * the data handler thread, are built anew for each start.
 */
class TelematicsRecordingServiceHandler extends Handler {

    static final String DEVICE_ID_EXTRA = "io.telematics.lib.recording,DEVICE_ID_EXTRA";
    /**
     * handleMessage treats any what other than START_RECORDING as a stop, including 0.
     */
    static final int STOP_RECORDING = -1;
    static final int START_RECORDING = 1;

    /**
     * 120 * 1000 = 120000 ms, passed to each new stop evaluator.
     */
    private static final int RECORDING_STOP_LATENCY = 120 * 1000;
    /**
     * 60 * 60 * 1000 = 3600000 ms, or one hour, passed to each new TelematicsRecorder.
     */
    private static final int MILLISECONDS_TO_CONTINUE_HIGH_RES_RECORDING = 60 * 60 * 1000;
    private static final String TAG = "RecordingServiceHandler";

    private TelematicsLogger logger;
    /**
     * The service's main-thread LocalHandler, which receives the stop reports.
     */
    private Handler recordingServiceHandler;
    private TelematicsRecordingStopEvaluator telematicsRecordingStopEvaluator;
    private TelematicsBatteryRecorder batteryRecorder;
    private TelematicsMotionRecorder motionRecorder;
    private TelematicsLocationSensor locationSensor;
    private TelematicsRecordingDataHandler recordingDataHandler;
    private TelematicsRecorder recorder;
    private Context context;

    /**
     * Builds a data handler and recorders that each START_RECORDING replaces. The logger and
     * location sensor are kept for every start.
     */
    TelematicsRecordingServiceHandler(Looper looper, final Handler recordingServiceHandler, Context context) {
        super(looper);
        this.recordingServiceHandler = recordingServiceHandler;
        this.context = context;
        logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        TelematicsPostHeading telematicsPostHeading = AppUtil.getCurrentPostHeading(context);
        recordingDataHandler = new TelematicsRecordingDataHandlerThread(
                context,
                telematicsPostHeading,
                TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(context));
        motionRecorder = MotionRecorder.createInstance(context, recordingDataHandler);
        batteryRecorder = DefaultTelematicsBatteryRecorder.getInstance(context, logger, recordingDataHandler);
        this.locationSensor = TelematicsLocationSensorFactory.getInstance().getLocationSensorForJourneyRecording(context);
        logger.logInfo(TAG, "Created");
    }

    @Override
    public void handleMessage(final Message msg) {
        final int command = msg.what;
        final int startId = msg.arg1;

        if (command == START_RECORDING) {
            logger.logInfo(TAG, "Got instruction to start recording");
            // Bundle.getString with a default turns a missing or null value into "", which then
            // fails the check below.
            String deviceId = msg.getData().getString(DEVICE_ID_EXTRA, "");
            // -1 when the start intent carried no recording time.
            int recordingTime = msg.getData().getInt("io.telematics.lib.RECORDING_TIME_EXTRA", -1);
            // A new evaluator is needed for each start because it is started as a HandlerThread,
            // and a thread can be started only once.
            telematicsRecordingStopEvaluator = new DefaultTelematicsRecordingStopEvaluator(RECORDING_STOP_LATENCY,
                    this, recordingTime, logger);
            // The data handler thread is rebuilt for the same reason, with the recorders that feed it.
            recordingDataHandler = new TelematicsRecordingDataHandlerThread(context, AppUtil.getCurrentPostHeading(context),
                    TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(context));
            motionRecorder = MotionRecorder.createInstance(context, recordingDataHandler);
            batteryRecorder = DefaultTelematicsBatteryRecorder.getInstance(context, logger, recordingDataHandler);
            String cloudId = msg.getData().getString(TelematicsRecordingService.RECORDING_CLOUD_ID_EXTRA, "");
            String cloudPoolId = msg.getData().getString(TelematicsRecordingService.RECORDING_CLOUD_POOL_ID_EXTRA, "");
            String telematicsInstallationId = msg.getData().getString(TelematicsRecordingService.RECORDING_INSTALLATION_ID_EXTRA, "");
            TelematicsRecordingType recordingType = (TelematicsRecordingType) msg.getData().getSerializable(TelematicsRecordingService.RECORDING_TYPE_EXTRA);
            // A start needs a non-empty device, cloud pool, cloud and installation id and a
            // recording type. The user id travels in the bundle but is not checked.
            if ((deviceId != null && !deviceId.isEmpty())
                    && (cloudPoolId != null && !cloudPoolId.isEmpty())
                    && (cloudId != null && !cloudId.isEmpty())
                    && (recordingType != null)
                    && (telematicsInstallationId != null && !telematicsInstallationId.isEmpty())) {
                startRecording(startId, recordingType);
            } else {
                logger.logWarn(TAG, "Insufficient recording information. Aborting.");
                // Reports with the exception flag, so the service does not send a stop message
                // back.
                stopRecording(TelematicsRecordingService.RECORDING_ERROR_INSUFFICIENT_RECORDING_INFO, startId, true);
            }
        } else {
            logger.logInfo(TAG, "Instructed to stop recording");
            BaseBundle bundle = msg.getData();
            if (bundle != null) {
                final String reason = bundle.getString(TelematicsRecordingService.RECORDING_STOP_EXTRA);
                // A stop without a reason, or with an empty one, falls through and is reported as
                // insufficient information with the exception flag.
                if (reason != null && !reason.isEmpty()) {
                    logger.logInfo(TAG, "Stopping due to %s .", reason);
                    stopRecording(reason, startId, false);
                    return;
                }
                logger.logInfo(TAG, "No Stop Reason supplied.");
            }
            stopRecording(TelematicsRecordingService.RECORDING_ERROR_INSUFFICIENT_RECORDING_INFO, startId, true);
        }
    }

    /**
     * Starts the evaluator thread before the recorder is created. HandlerThread.getLooper blocks
     * until that thread's looper exists.
     */
    private void startRecording(int startId, TelematicsRecordingType recordingType) {
        logger.logInfo(TAG, "Starting telemetry recording");
        ((HandlerThread) telematicsRecordingStopEvaluator).start();
        ((HandlerThread) telematicsRecordingStopEvaluator).getLooper();
        recorder = TelematicsRecorder.createInstance(locationSensor, motionRecorder, batteryRecorder, logger, recordingDataHandler, telematicsRecordingStopEvaluator, MILLISECONDS_TO_CONTINUE_HIGH_RES_RECORDING);
        try {
            // The data handler thread is started before the recorder begins, so the recorder has a
            // running thread to feed.
            startRecordingDataHandlerThread();
            logger.logInfo(TAG, "Instructing Telematics Recorder to record.");
            recorder.startRecording(recordingType, startId, new TelematicsCompletionHandler<TelematicsRecordingStopInstruction>() {
                @Override
                public void onComplete(Exception e, TelematicsRecordingStopInstruction instruction) {
                    // Cleared first so that stopRecorder skips onStop for a recorder that has
                    // already finished.
                    recorder = null;
                    if (e != null) {
                        // The stop uses the start id and reason carried by the instruction, not
                        // this call's startId.
                        stopRecording(instruction.getReason(), instruction.getStartId(), true);
                    } else {
                        stopRecording(instruction.getReason(), instruction.getStartId(), false);
                    }
                }
            });
        } catch (Exception e) {
            logger.logError(TAG, "Error starting recording " + e.getMessage());
            // Any exception from starting the data thread or the recorder ends the session and is
            // reported with the exception flag.
            stopRecording("Error starting recording ", startId, true);
        }
    }

    @RequiresApi
    private void startRecordingDataHandlerThread() {
        logger.logInfo(TAG, "Journey Recording Data Handler Thread starting.");
        // getLooper below blocks until the thread's looper is ready.
        recordingDataHandler.start();
        ((HandlerThread) recordingDataHandler).getLooper();
    }

    /**
     * The recorder is stopped first, then the data and evaluator threads, and only after that is
     * the service told, so the report follows the teardown.
     */
    private void stopRecording(String reason, int startId, boolean exceptionOccurred) {
        logger.logInfo(TAG, "Trying to Stop recording (reason: %s, startId: %d, error: %s)", reason, startId, exceptionOccurred);
        stopRecorder(reason, startId);
        stopRecordingDataHandlerThread();
        stopRecordingStopEvaluationThread();
        notifyRecordingService(reason, startId, exceptionOccurred);
    }

    private void notifyRecordingService(String reason, int startId, boolean exceptionOccurred) {
        if (recordingServiceHandler == null) {
            logger.logWarn(TAG, "Recording service handler is null");
            return;
        }
        logger.logInfo(TAG, "Letting recording service know about recording stop.");
        // The what is 1, arg1 is the start id, arg2 is 1 or 0 for the exception flag, and obj is
        // the reason, which is the layout LocalHandler reads.
        Message messageToSend = Message.obtain(recordingServiceHandler, 1, startId, exceptionOccurred ? 1 : 0, reason);
        messageToSend.sendToTarget();
    }

    /**
     * Quits and interrupts the evaluator thread, then sleeps 5 ms. If that sleep is interrupted,
     * the interrupt flag is set again for the caller.
     */
    private void stopRecordingStopEvaluationThread() {
        if (telematicsRecordingStopEvaluator == null) {
            logger.logInfo(TAG, "Stop Evaluator quit and destroyed");
            return;
        }
        try {
            logger.logInfo(TAG, "Quitting Stop Evaluator");
            ((HandlerThread) telematicsRecordingStopEvaluator).quit();
            ((HandlerThread) telematicsRecordingStopEvaluator).interrupt();
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * If onStop throws, the error is only logged and the recorder field stays set, because the
     * line that clears it is skipped.
     */
    private void stopRecorder(String reason, int startId) {
        if (recorder == null) {
            logger.logInfo(TAG, "Recorder stopped and destroyed");
            return;
        }
        try {
            recorder.onStop(startId, reason);
            recorder = null;
            logger.logInfo(TAG, "Recorder stopped");
        } catch (Exception e) {
            logger.log(TAG, TelematicsAppEventType.Error, "Error stopping recording " + e.getMessage());
        }
    }

    /**
     * An exception from quitting the data handler thread is logged, and stopRecording continues to
     * the evaluator and the report.
     */
    private void stopRecordingDataHandlerThread() {
        logger.log(TAG, TelematicsAppEventType.Information, "Journey Recording Data Handler Thread stopping.");
        try {
            ((HandlerThread) recordingDataHandler).quit();
        } catch (Exception e) {
            logger.log(TAG, TelematicsAppEventType.Error,
                    "Exception while stopping recording data handling thread" + e.getMessage());
        }
    }
}
