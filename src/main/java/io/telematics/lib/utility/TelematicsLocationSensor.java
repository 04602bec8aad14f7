/*
 * Contract for a location source. start and stop report a Boolean result through a completion
 * handler, and stop and listener registration are keyed by a requester string.
 */
package io.telematics.lib.utility;

import io.telematics.lib.TelematicsCompletionHandler;

public interface TelematicsLocationSensor {

    void start(TelematicsCompletionHandler<Boolean> completionHandler) throws Exception;
    void stop(String requester, TelematicsCompletionHandler<Boolean> completionHandler);
    void addListener(String requester, TelematicsLocationSensorListener telematicsLocationSensorListener);
    void removeListener(String requester);
}
