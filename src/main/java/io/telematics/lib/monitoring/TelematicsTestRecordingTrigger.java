package io.telematics.lib.monitoring;

import android.content.Context;

import io.telematics.lib.TestRecordingTrigger;

/**
 * A class for starting a recording trigger on demand. Used for testing. To be triggered on demand
 * externally.
 *
 */
public class TelematicsTestRecordingTrigger extends TelematicsRecordingTrigger implements TestRecordingTrigger {
    private static final String TAG = "TestRecordingTrigger";
    private Context context;

    /**
     * Construct a test recording trigger.
     * @param context A Context, used when triggering the recording.
     */
    public TelematicsTestRecordingTrigger(Context context) {
        super(context, TAG, TAG);
        this.context = context;
        logger.logDebug(TAG, "Created");
    }

    @Override
    public void deactivate() throws Exception {
        logger.logInfo(TAG, "Deactivating and stopping");
        super.stop();
    }

    /**
     * Start trip recording on demand for testing.
     */
    @Override
    public void startRecording(int recordingLength) {
        logger.logDebug(TAG, "Starting test recording recording for %d seconds.", recordingLength);
        super.triggerRecording(context, "TEST", recordingLength * 1000);
    }
}
