/*
 * Lazily creates one process-wide factory that gives out a single shared job scheduler. If a
 * custom scheduler was set first, that one is returned in place of the WorkManager-based one.
 */
package io.telematics.lib.job;

import android.content.Context;

import androidx.annotation.RequiresApi;

public final class TelematicsJobSchedulerFactory {

    private static TelematicsJobSchedulerFactory instance;
    private TelematicsJobScheduler mTelematicsJobSchedulerInstance;

    private TelematicsJobSchedulerFactory(){

    }

    public static TelematicsJobSchedulerFactory getInstance(){
        if(instance == null){
            instance = new TelematicsJobSchedulerFactory();
        }
        return instance;
    }

    /**
     * Replaces the cached scheduler at any time; setting null makes the next create call build the
     * Android scheduler.
     */
    public void setTelematicsJobScheduler(TelematicsJobScheduler customTelematicsJobSchedulerInstance){
        mTelematicsJobSchedulerInstance = customTelematicsJobSchedulerInstance;
    }

    @RequiresApi
    public TelematicsJobScheduler createJobSchedulerInstanceForSchedlulingSpecifiedJobs(Context context) {
        // Only the first call's context is used; later calls return the cached scheduler.
        if(mTelematicsJobSchedulerInstance == null)
        {
            mTelematicsJobSchedulerInstance = AndroidTelematicsJobScheduler.forSchedulingSpecifiedJobs(context);
        }
        return mTelematicsJobSchedulerInstance;
    }
}
