package io.telematics.lib.diagnostics;

/**
 * Severity of an event passed to {@link TelematicsLogger#log}.
 */
public enum TelematicsAppEventType {
    Error,
    Warning,
    Information
}
