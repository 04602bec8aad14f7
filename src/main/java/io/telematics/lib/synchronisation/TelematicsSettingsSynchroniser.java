/*
 * Contract for one settings refresh: failures are thrown, and the server configuration is
 * returned.
 */
package io.telematics.lib.synchronisation;

import io.telematics.lib.configuration.TelematicsConfiguration;

public interface TelematicsSettingsSynchroniser {
    TelematicsConfiguration synchronise() throws Exception;
}
