/*
 * Lazily creates one factory object and hands it out from getInstance; the factory keeps no state,
 * so every synchroniser it builds is an AWSTelematicsSettingsSynchroniser wired only to the four
 * collaborators passed in.
 */
package io.telematics.lib.synchronisation;

import io.telematics.lib.configuration.TelematicsConfigurationManager;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.job.TelematicsJobScheduler;

/**
 * This is the default factory of Telematics settings synchronisers.
 */
public final class TelematicsSettingsSynchroniserFactory {

    /**
     * Set on the first getInstance call and never cleared afterwards.
     */
    private static TelematicsSettingsSynchroniserFactory sInstance;

    /**
     * Private, so getInstance is the only way to obtain a factory.
     */
    private TelematicsSettingsSynchroniserFactory() {
    }

    public static TelematicsSettingsSynchroniserFactory getInstance() {
        if (sInstance == null) {
            sInstance = new TelematicsSettingsSynchroniserFactory();
        }
        return sInstance;
    }

    /**
     * Builds a new synchroniser on every call, bound to the given collaborators.
     */
    public TelematicsSettingsSynchroniser getTelematicsSynchroniserInstance(TelematicsLogger logger,
                                                                           TelematicsConfigurationManager configurationManager,
                                                                           TelematicsCloudProxy proxy,
                                                                           TelematicsJobScheduler jobScheduler) {
        // Nothing is cached here, so callers that need one shared synchroniser must keep the
        // returned object themselves.
        return new AWSTelematicsSettingsSynchroniser(logger, configurationManager, proxy, jobScheduler);
    }
}
