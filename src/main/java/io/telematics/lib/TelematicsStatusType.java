package io.telematics.lib;

/**
 * Definition of library states.
 */
@SuppressWarnings("unused")
public enum TelematicsStatusType {
    /**
     * Library is installed but has not yet been setup.
     */
    Installed("Installed but not setup."),
    /**
     * Library has been configured but not started to monitor telematics data.
     */
    Setup("Configured / setup but not active."),
    /**
     * Library has been configured but is waiting for authentication.
     */
    Unauthenticated("Configured / setup but waiting for authentication."),
    /**
     * Service is actively monitoring telematics data.
     */
    Active("Actively monitoring telemetry."),
    /**
     * Service is recording telematics data.
     */
    Recording("Recording telemetry data."),
    /**
     * Library attempting to monitor telemetry but experiencing an error.
     */
    InError("Attempting to monitor telemetry but experiencing error."),
    /**
     * Recording has stopped
     */
    RecordingStopped("The current recording has stopped."),

    /**
     * Used when a journey has run past the maximum recording time and the library waits for it to
     * end. The comma before the semicolon is legal Java.
     */
    AwaitingJourneyEnd("Waiting for journey that exceeded maximum recording time to end."),;

    /**
     * Set once by the constructor; every declared constant supplies a description.
     */
    private String mDescription;

    // Constructor to store human-readable string for status value.
    TelematicsStatusType(String description) {
        mDescription = description;
    }

    // Public accessor for description of a status type.
    public String getDescription() {
        return mDescription;
    }
}
