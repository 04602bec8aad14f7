/*
 * Process-wide singleton that hands out one TelematicsConfigurationManager, by default a
 * DefaultTelematicsConfigurationManager backed by the SharedPreferences store.
 * createConfigurationManager builds the manager on its first call and returns the cached one
 * afterwards. setConfigurationManagerInstance replaces the cached manager, so calling it before
 * the first create decides which manager every caller receives.
 */
package io.telematics.lib.configuration;

import android.content.Context;

import io.telematics.lib.diagnostics.TelematicsLogger;

public final class TelematicsConfigurationManagerFactory {

    private static TelematicsConfigurationManagerFactory sInstance;
    private TelematicsConfigurationManagerFactory(){ }

    public static TelematicsConfigurationManagerFactory getInstance() {
        if(sInstance == null) {
            sInstance = new TelematicsConfigurationManagerFactory();
        }

        return sInstance;
    }

    private TelematicsConfigurationStore createConfigurationStore(Context context) {
        return new SharedPreferenceTelematicsConfigurationStore(context);
    }

    private TelematicsConfigurationManager mConfigurationManagerInstance;

    public void setConfigurationManagerInstance(TelematicsConfigurationManager configurationManagerInstance) {
        mConfigurationManagerInstance = configurationManagerInstance;
    }

    public TelematicsConfigurationManager createConfigurationManager(TelematicsLogger logger,
                                                                     Context context) {
        // Only the first call's logger and context are used; later calls ignore their arguments.
        // Passing null to setConfigurationManagerInstance makes the next call build a fresh
        // manager.
        if(mConfigurationManagerInstance == null) {
            TelematicsConfigurationStore store = createConfigurationStore(context);
            mConfigurationManagerInstance = new DefaultTelematicsConfigurationManager(logger, store);
        }

        return mConfigurationManagerInstance;
    }
}
