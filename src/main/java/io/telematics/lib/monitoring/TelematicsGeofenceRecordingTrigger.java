/*
 * Declares an asynchronous call that reports, through a Boolean handler, whether a geofence was
 * set.
 */
package io.telematics.lib.monitoring;

import io.telematics.lib.TelematicsCompletionHandler;

public interface TelematicsGeofenceRecordingTrigger {

    void activateGeofence(
            TelematicsCompletionHandler<Boolean> completionHandler);
}
