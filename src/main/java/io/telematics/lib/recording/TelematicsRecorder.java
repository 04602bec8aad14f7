/*
 * Records journey samples: each location from the sensor becomes a location sample, plus a heading
 * sample when it carries a bearing, which is queued on the recording data handler and passed to
 * the stop evaluator. startRecording registers as a sensor listener and then starts the sensor;
 * only when the sensor's completion reports success does commenceRecording notify the stop
 * evaluator and, for high resolution, start motion and battery recording and schedule a timed drop
 * to low resolution. That drop, or a battery reading at or below the threshold, stops motion and
 * battery recording, and changeRecordingType refuses to go back up. When onStop runs, the
 * completion handler gets a stop instruction first, then stopRecording tears everything down and
 * clears isStarted.
 */
package io.telematics.lib.recording;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import io.telematics.lib.TelematicsCompletionHandler;
import io.telematics.lib.diagnostics.TelematicsAppEventType;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.HeadingSample;
import io.telematics.lib.entity.LocationSample;
import io.telematics.lib.utility.TelematicsLocationSensor;
import io.telematics.lib.utility.TelematicsLocationSensorListener;

class TelematicsRecorder implements TelematicsLocationSensorListener, TelematicsRecordingStopEvaluatorListener, TelematicsBatteryLevelListener {

    private static final String TAG = "TelematicsRecorder";
    /**
     * Compared with <= in onBatteryLevelRead, so a reading of exactly 25.0 already triggers the
     * switch to low resolution while 25.1 does not.
     */
    private static final float MINIMUM_BATTERY_LEVEL_TO_CONTINUE_HIGH_RES_RECORDING = 25.0f;

    /**
     * Set by startRecording and given to the stop evaluator at commencement; it is also the id in
     * the stop instruction sent when the sensor fails to start.
     */
    private int startId;

    /**
     * Delay before the posted RecordingResolutionEvaluator forces low resolution, counted from
     * commenceRecording rather than from startRecording.
     */
    private int millisecondsToContinueHighResRecording;

    private TelematicsLogger logger;

    // Listen for location change
    private TelematicsLocationSensor locationSensor;

    // Will receive user motion data
    private TelematicsMotionRecorder motionRecorder;

    // Will receive battery levels
    private TelematicsBatteryRecorder batteryRecorder;

    // Receives the recorded samples
    private TelematicsRecordingDataHandler recordingDataHandler;

    private TelematicsRecordingStopEvaluator recordingStopEvaluator;

    /**
     * Set by startRecording before the sensor starts and cleared at the end of stopRecording; it
     * makes a second start or a second stop a logged no-op.
     */
    private boolean isStarted;

    /**
     * Within one session this only moves from HighResolution to LowResolution; startRecording is
     * the only place that can set it to high.
     */
    private TelematicsRecordingType currentRecordingType;

    // Used for completion call back.
    private TelematicsCompletionHandler<TelematicsRecordingStopInstruction> recordingCompletionHandler;

    /**
     * Both are created only when a high resolution recording commences, so they stay null for low
     * resolution sessions and stopRecording checks them before cancelling.
     */
    private Handler recordingResolutionChangeHandler;
    private Runnable recordingResolutionChanger;

    /**
     * The logger is used immediately, so a null logger fails here; createInstance is the way
     * callers reach this constructor.
     */
    private TelematicsRecorder(TelematicsLocationSensor locationSensor,
                               TelematicsMotionRecorder motionRecorder,
                               TelematicsBatteryRecorder batteryRecorder,
                               TelematicsLogger logger,
                               TelematicsRecordingDataHandler recordingDataHandler,
                               TelematicsRecordingStopEvaluator recordingStopEvaluator,
                               int millisecondsToContinueHighResRecording) {
        this.logger = logger;
        this.locationSensor = locationSensor;
        this.motionRecorder = motionRecorder;
        this.batteryRecorder = batteryRecorder;
        this.recordingDataHandler = recordingDataHandler;
        this.recordingStopEvaluator = recordingStopEvaluator;
        this.millisecondsToContinueHighResRecording = millisecondsToContinueHighResRecording;
        logger.log(TAG, TelematicsAppEventType.Information, "Instantiated");
    }


    static TelematicsRecorder createInstance(TelematicsLocationSensor locationSensor,
                                             TelematicsMotionRecorder motionRecorder,
                                             TelematicsBatteryRecorder batteryRecorder,
                                             TelematicsLogger logger,
                                             TelematicsRecordingDataHandler recordingDataHandler,
                                             TelematicsRecordingStopEvaluator recordingStopEvaluator,
                                             int millisecondsToContinueHighResRecording) {

        return new TelematicsRecorder(locationSensor,
                motionRecorder,
                batteryRecorder,
                logger,
                recordingDataHandler,
                recordingStopEvaluator,
                millisecondsToContinueHighResRecording);
    }



    //region TelematicsLocationSensor Event Handlers

    @Override
    public void onLocationMonitoringStarted() {
        logger.logDebug(TAG, "Location monitoring started");
    }

    @Override
    public void onLocationMonitoringStopped(String reason) {
        logger.logDebug(TAG, "Location monitoring stopped");
    }

    @Override
    public void onLocationChange(Location location) {
        // Every sensor location goes through the synchronized recordLocation, so samples from
        // overlapping callbacks are queued and evaluated one at a time.
        recordLocation(location);
    }

    //endregion

    //region Recording Stop Event Handler

    @Override
    public void onStop(int stopStartId, String reason) {
        // Receive notification from the recordingStopEvaluator that that the recording should be stopped.
        // First call back to the caller with the instruction to send completion events to the caller.
        logger.logInfo(TAG, "Stopping due to: %s", reason);

        // The handler is set only by startRecording, so a stop without one skips the callback but
        // still tears recording down.
        if (recordingCompletionHandler != null) {
            // A stop is reported as content with a null error, including the sensor start failure
            // path, where the error text is carried in the reason instead.
            recordingCompletionHandler.onComplete(null, new TelematicsRecordingStopInstruction(reason, stopStartId));
        }
        // Teardown comes after the callback, so the caller receives the instruction while the
        // sensor and recorders are still running.
        stopRecording();
    }

    //endregion

    //region Public Methods

    /*
        Start recording. This will request location sensing from the location sensor.
        Once location sensing has started, high resolution recording also requests user motion recording
        from the motion recorder. Samples are reported to the recording data handler.
     */
    void startRecording(TelematicsRecordingType recordingType,
                        int startId,
                        TelematicsCompletionHandler<TelematicsRecordingStopInstruction> completionHandler) throws Exception {

        // A repeat start keeps the first call's recording type, startId and completion handler;
        // the new ones are dropped.
        if (isStarted) {
            logger.log(TAG, TelematicsAppEventType.Warning, "Attempt to start journey recorder when already started. Ignoring");
            return;
        }

        logger.logInfo(TAG, "Staring to record journey samples.");
        // The listener is registered before locationSensor.start is called.
        this.startListeningForLocationData();

        this.currentRecordingType = recordingType;
        this.startId = startId;

        this.recordingCompletionHandler = completionHandler;

        // Set before the sensor is started, so that stopRecording removes the location listener
        // added above even when locationSensor.start throws.
        isStarted = true;

        // On error the recorder stops itself through onStop with the stored startId, so the caller
        // gets a stop instruction and the listener added above is removed; on success recording
        // commences.
        locationSensor.start(new TelematicsCompletionHandler<Boolean>() {
            @Override
            public void onComplete(Exception error, Boolean content) {
                if (error != null) {
                    onStop(TelematicsRecorder.this.startId, "Error starting recording: " + error.getMessage());
                } else {
                    commenceRecording();
                }
            }
        });
    }
    //endregion

    //region Private Methods

    private void commenceRecording() {

        logger.logDebug(TAG, "Commenced recording.");

        // The evaluator learns of the start only after the sensor succeeded, and gets this
        // recorder as the listener it later calls onStop on.
        recordingStopEvaluator.noteRecordingStart(this, this.startId);

        // Low resolution sessions record location and heading samples only, with no motion,
        // battery or timer.
        if (currentRecordingType == TelematicsRecordingType.HighResolution) {
            startRecordingMotion();
            startRecordingBatteryData();
            this.startMonitoringSwitchToLowResRecording();
        }
    }

    private void startRecordingMotion() {
        logger.logDebug(TAG, "Staring motion recorder.");
        // A missing motion recorder only skips motion; battery recording and the low resolution
        // timer still start.
        if (motionRecorder == null) {
            logger.logError(TAG, "Can not record motion as motion recorder is null");
            return;
        }
        motionRecorder.startRecording();
    }

    private void stopRecordingMotion() {
        logger.logDebug(TAG, "Stopping motion recorder.");
        if (motionRecorder != null) {
            motionRecorder.stopRecording();
        }
    }

    private void startMonitoringSwitchToLowResRecording() {

        logger.logInfo(TAG, "Starting to monitor the need to switch to low resolution recording.");
        // The timer runs on the main looper, so the switch to low resolution happens on the main
        // thread whichever thread commenced recording.
        this.recordingResolutionChangeHandler = new Handler(Looper.getMainLooper());
        this.recordingResolutionChanger = new RecordingResolutionEvaluator();
        this.recordingResolutionChangeHandler.postDelayed(this.recordingResolutionChanger, this.millisecondsToContinueHighResRecording);
    }

    private void stopRecording() {

        if (!this.isStarted) {
            logger.log(TAG, TelematicsAppEventType.Warning, "Attempt to stop journey recorder when not started. Ignoring");
            return;
        }

        logger.logInfo(TAG, "Stopping recording.");

        // Removing the pending runnable stops a finished recording from being switched to low
        // resolution after it has stopped.
        if (this.recordingResolutionChangeHandler != null) {
            if (this.recordingResolutionChanger != null) {
                logger.logInfo(TAG, "Cancelling scheduled change to Low Resolution Recording.");
                this.recordingResolutionChangeHandler.removeCallbacks(this.recordingResolutionChanger);
            }
            this.recordingCompletionHandler = null;
        }

        // Stop receiving battery updates.
        this.stopRecordingBatteryData();

        // Stop receiving motion recording.
        this.stopRecordingMotion();

        // Stop receiving location changes.
        this.stopListeningForLocationData();

        // Cleared only after battery, motion and location teardown, so a stop arriving during
        // teardown still passes the started check.
        this.isStarted = false;

        // The evaluator is told last, once no more samples can reach it from this recorder.
        if (this.recordingStopEvaluator != null) {
            this.recordingStopEvaluator.noteRecordingStopped();
        }
    }

    /*
        Start to receive location change events
     */
    private void startListeningForLocationData() {
        if (this.locationSensor == null) {
            logger.logError(TAG, "Started with null Location Sensor.");
            return;
        }
        // The "Recorder" key must match the one stopListeningForLocationData removes.
        this.locationSensor.addListener("Recorder", this);
    }

    private void stopListeningForLocationData() {
        logger.logDebug(TAG, "Stopping location listening.");
        if (this.locationSensor == null) {
            return;
        }
        this.locationSensor.removeListener("Recorder");
        // The sensor is stopped with no completion handler, so its stop result is not observed
        // here.
        this.locationSensor.stop("Stopping recording", null);
    }

    private void startRecordingBatteryData() {
        logger.logDebug(TAG, "Starting battery recorder.");
        // We have to register the TelematicsRecorder as a listener for battery events from the BatteryRecorder
        batteryRecorder.registerListener(this);
        // Start to receive battery updates
        batteryRecorder.start();
    }

    /**
     * Also called when switching to low resolution, so in such sessions the battery recorder is
     * stopped twice.
     */
    private void stopRecordingBatteryData() {
        logger.logDebug(TAG, "Stopping battery recorder.");
        this.batteryRecorder.removeListener(this);
        this.batteryRecorder.stop();
    }

    /**
     * A location without a bearing yields one queued location sample; one with a bearing yields
     * the location sample followed by a heading sample.
     */
    private synchronized void recordLocation(Location location) {
        if (location == null) {
            logger.log(TAG, TelematicsAppEventType.Warning, "NULL location received");
            return;
        }
        if (recordingDataHandler == null) {
            logger.logError(TAG, "Location received but no Recording Data Handler.");
            return;
        }
        logger.logDebug(TAG, "Recording location sample.");
        LocationSample locationSample = LocationSample.fromLocationReceivedNow(location);
        try {
            // A queuing failure, such as the thread-backed handler throwing because its looper is
            // not ready or it has quit, is only logged.
            recordingDataHandler.queueSamplePost(locationSample);
        } catch (Exception e) {
            logger.logError(TAG, "Could not record location sample: " + locationSample.toString() + " due to error: " + e.getMessage());
        }

        // The evaluator sees every non-null location, even one that could not be queued, so stop
        // decisions do not depend on queuing succeeding.
        recordingStopEvaluator.evaluateIfRecordingShouldStop(locationSample);

        // Not every location carries a heading.
        if (location.hasBearing()) {
            recordHeading(location);
        }
    }

    private void recordHeading(Location location) {
        logger.logDebug(TAG, "Recording Heading sample.");
        try {
            // The heading uses the fix time and bearing of the same location, so it lines up with
            // the location sample queued just before it.
            HeadingSample heading = HeadingSample.receivedNow(location.getTime(), location.getBearing());
            recordingDataHandler.queueSamplePost(heading);
        } catch (Exception e) {
            logger.log(TAG, TelematicsAppEventType.Error, String.format("Error recording heading sample {%s} : ", e.getMessage()));
        }
    }

    /**
     * A one-way switch: asking for the current type is a logged no-op, and asking for high
     * resolution is refused.
     */
    private void changeRecordingType(TelematicsRecordingType recordingType) {
        if (this.currentRecordingType == recordingType) {
            logger.logWarn(TAG, "Request to change to recording type " +  recordingType + " this is the current recording type. Doing nothing");
            return;
        }
        switch (recordingType) {
            case LowResolution:
                logger.logWarn(TAG, "Switching recording type to Low Resolution Recording");
                stopRecordingMotion();
                stopRecordingBatteryData();
                // The type is updated only after motion and battery recording have been stopped.
                this.currentRecordingType = recordingType;
                break;
            case HighResolution:
                logger.logWarn(TAG, "Request to change to High Resolution Recording from Low Resolution Recording. This is not allowed. Doing nothing");
                break;
        }
    }

    //endregion

    //region TelematicsBatteryLevelListener implementation

    @Override
    public void onBatteryLevelReadingStarted() {
        logger.logInfo(TAG, "Battery Level recording started.");
    }

    @Override
    public void onBatteryLevelRead(float batteryLevel) {
        // Switch to low resolution recording once the battery level is at or below the threshold.
        if (batteryLevel <= MINIMUM_BATTERY_LEVEL_TO_CONTINUE_HIGH_RES_RECORDING) {
            // This check keeps repeated low readings from calling changeRecordingType again once
            // the switch has happened.
            if (this.currentRecordingType != TelematicsRecordingType.LowResolution) {
                logger.logInfo(TAG, "Battery Level low. Changing to Low Resolution Recording.");
                changeRecordingType(TelematicsRecordingType.LowResolution);
            }
        }
    }

    @Override
    public void onBatteryLevelReadingStopped() {
        logger.logInfo(TAG, "Battery Level recording stopped");
    }

    //endregion

    //region Private Classes
    private class RecordingResolutionEvaluator implements Runnable {
        private RecordingResolutionEvaluator() {
            logger.logInfo(TAG, "Instantiated RecordingResolutionEvaluator");
        }
        @Override
        public void run() {
            logger.logInfo(TAG, "Switching to low power (low resolution recording) due to maximum High Power Resolution Recording period being exceeded.");
            // If the battery already caused the switch, the timer is still pending and this call
            // lands in changeRecordingType's same-type branch, which only logs a warning.
            TelematicsRecorder.this.changeRecordingType(TelematicsRecordingType.LowResolution);
        }
    }
   //endregion
}
