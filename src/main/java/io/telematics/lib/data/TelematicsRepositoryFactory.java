/*
 * Keeps one process-wide factory, created lazily by getInstance. That factory hands out a single
 * TelematicsRepository, either one injected through the setter or a DefaultTelematicsRepository
 * built on first request.
 */
package io.telematics.lib.data;

import android.content.Context;

public class TelematicsRepositoryFactory {

    private static TelematicsRepositoryFactory sInstance;

    public static TelematicsRepositoryFactory getInstance() {
        if(sInstance == null)
            sInstance = new TelematicsRepositoryFactory();

        return sInstance;
    }

    private TelematicsRepository mTelematicsRepositoryInstance;

    /**
     * Passing null clears the held repository, so the next get builds a new default one from its
     * context.
     */
    public void setTelematicsRepositoryInstance(TelematicsRepository telematicsRepositoryInstance) {
        this.mTelematicsRepositoryInstance = telematicsRepositoryInstance;
    }

    /**
     * The context is used only when no repository is held yet; later calls return the held
     * instance and ignore the context passed in.
     */
    public TelematicsRepository getTelematicsRepositoryInstance(Context context){

        if(mTelematicsRepositoryInstance == null)
            mTelematicsRepositoryInstance = new DefaultTelematicsRepository(context);

        return mTelematicsRepositoryInstance;
    }
}
