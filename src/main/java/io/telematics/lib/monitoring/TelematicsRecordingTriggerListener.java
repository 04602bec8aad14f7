package io.telematics.lib.monitoring;

/**
 * Listener for whenever a recording trigger event has been triggered.
 */
public interface TelematicsRecordingTriggerListener {

    /**
     * Called whenever a recording trigger has been activated.
     * @param triggerType The trigger type associated with this trigger activation.
     * @param reason The reason for the trigger triggering.
     */
    void onRecordingTriggered(String triggerType, String reason);
}
