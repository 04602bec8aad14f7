package io.telematics.lib;

/**
 * Interface used by the library to determine the current battery level. See
 * {@link DefaultTelematicsBatteryMonitor} for the default implementation.
 */
public interface TelematicsBatteryMonitor {
    /**
     * The implementation of this method should return the current battery level ranging 0-1 (0 to 100%).
     * @return The current battery level ranging 0-1 (0 to 100%).
     */
    double getCurrentBatteryLevel();
}
