/*
 * Callbacks for location updates and for monitoring starting, or stopping with a reason.
 */
package io.telematics.lib.utility;

import android.location.Location;

public interface TelematicsLocationSensorListener {

    void onLocationChange(Location lastLocation);

    void onLocationMonitoringStarted();

    void onLocationMonitoringStopped(String reason);
}
