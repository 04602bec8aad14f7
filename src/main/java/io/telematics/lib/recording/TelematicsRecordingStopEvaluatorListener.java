/*
 * Callback given the start id of a recording and the reason it stops.
 */
package io.telematics.lib.recording;

public interface TelematicsRecordingStopEvaluatorListener {
    void onStop( int startId, String reason );
}
