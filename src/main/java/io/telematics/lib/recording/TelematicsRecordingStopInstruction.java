/*
 * Holds the reason and start id that a finished recorder hands to the completion callback, which
 * passes both to stopRecording.
 */
package io.telematics.lib.recording;

class TelematicsRecordingStopInstruction {
    private String reason;
    private int startId;

    TelematicsRecordingStopInstruction(String reason, int startId) {
        this.reason = reason;
        this.startId = startId;
    }

    String getReason() {
        return reason;
    }

    int getStartId() {
        return startId;
    }
}
