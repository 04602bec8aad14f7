/*
 * Persistence contract for a configuration: save writes one and load rebuilds one.
 */
package io.telematics.lib.configuration;

public interface TelematicsConfigurationStore {
    void save(TelematicsConfiguration configuration);
    TelematicsConfiguration load();
}
