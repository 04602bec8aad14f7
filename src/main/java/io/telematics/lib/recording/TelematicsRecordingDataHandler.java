/*
 * Sink for recorded samples; queueSamplePost throws when a sample cannot be queued.
 */
package io.telematics.lib.recording;

import io.telematics.lib.entity.Sample;

interface TelematicsRecordingDataHandler {
    void start();

    void queueSamplePost(Sample sample) throws Exception;
}
