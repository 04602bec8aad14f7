/*
 * Process-wide lazy singleton that caches one TelematicsCloudProxy. getProxy creates an AWS-backed
 * proxy on first use unless setProxy has installed one already. Later calls return that same
 * instance whatever arguments they pass.
 */
package io.telematics.lib.synchronisation;

import android.content.Context;

import io.telematics.lib.configuration.TelematicsConfigurationManager;

/**
 * This is the default factory of Telematics Cloud proxies
 */
public class TelematicsCloudProxyFactory {

    private static TelematicsCloudProxyFactory sInstance;

    private TelematicsCloudProxy mCloudProxyInstance;

    private TelematicsCloudProxyFactory() {
    }

    public static TelematicsCloudProxyFactory getInstance() {
        if (sInstance == null) {
            sInstance = new TelematicsCloudProxyFactory();
        }
        return sInstance;
    }

    /**
     * Replaces the cached proxy. Passing null makes the next getProxy build a fresh AWS proxy.
     */
    public void setProxy(TelematicsCloudProxy cloudProxyInstance) {
        mCloudProxyInstance = cloudProxyInstance;
    }

    /**
     * The context and configuration manager are used only when no proxy is cached yet.
     */
    public TelematicsCloudProxy getProxy(Context context, TelematicsConfigurationManager telematicsConfigurationManager) {
        if (mCloudProxyInstance == null) {
            mCloudProxyInstance = new AWSTelematicsCloudProxy(context, telematicsConfigurationManager);
        }
        return mCloudProxyInstance;
    }
}
