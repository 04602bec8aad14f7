package io.telematics.lib;

/**
 * Base type for classes capable of triggering test recordings.
 */

public interface TestRecordingTrigger {

    /**
     * Upper limit, in seconds, for the length of the test recording.
     */
    void startRecording(int maxRecordingDurationInSeconds);

}
