package io.telematics.lib.recording;

/**
 * Type of recording to be done by the Telematics Service.
 */
public enum TelematicsRecordingType {
    /**
     * Sent as a Serializable extra. Enum constants serialize by name, so renaming one breaks
     * intents already in flight.
     */
    None("Nothing is to be recorded."),
    HighResolution("All sensors and location are recorded at 1Hz."),
    LowResolution("Only location is recorded at 1Hz");

    private String description;

    TelematicsRecordingType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
