/*
 * Contract for ending a recording: it is told of the start with a listener and start id, given
 * locations, and told of the stop.
 */
package io.telematics.lib.recording;

import io.telematics.lib.entity.LocationSample;

interface TelematicsRecordingStopEvaluator {

    void noteRecordingStart(TelematicsRecordingStopEvaluatorListener listener, int startId);

    void evaluateIfRecordingShouldStop(LocationSample lastLocation);

    void noteRecordingStopped();
}
