/*
 * Contract for starting and stopping monitoring, and for registering or removing handlers of
 * Boolean completion results.
 */
package io.telematics.lib.monitoring;

import io.telematics.lib.TelematicsCompletionHandler;

interface TelematicsMonitoringManager {
    void start();

    void stop(boolean forceStopAllTriggers);

    void register(TelematicsCompletionHandler<Boolean> handler);

    void remove(TelematicsCompletionHandler<Boolean> handler);
}
