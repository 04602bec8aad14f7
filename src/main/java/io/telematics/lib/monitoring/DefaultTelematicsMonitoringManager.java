/*
 * Drives the recording triggers supplied by TelematicsRecordingTriggerFactory: start activates
 * those not yet active, and stop either fully stops or only deactivates every trigger. Both paths
 * first cancel the geofence establishment job. The trigger list is fetched on the first start or
 * stop and then kept for this object's lifetime. After each start or stop, every registered
 * non-null subscriber gets onComplete(null, true), or onComplete with a wrapped exception and
 * false when the job cancel or the trigger lookup throws. A failure in a single trigger is only
 * logged and still counts as success.
 */
package io.telematics.lib.monitoring;

import android.content.Context;

import io.telematics.lib.TelematicsCompletionHandler;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.job.TelematicsJobSchedulerFactory;

import java.util.ArrayList;
import java.util.List;

/*
 * The default manager for recording journeys. Activates and deactivates the recording triggers
 * supplied by {@link TelematicsRecordingTriggerFactory}.
 */
public final class DefaultTelematicsMonitoringManager implements TelematicsMonitoringManager{

    private static final String TAG = "DefaultMonitoringManager";

    private final Context context;
    private final TelematicsLogger logger;

    /**
     * This is a plain ArrayList, so a handler registered twice is notified twice, and remove drops
     * only one occurrence.
     */
    private List<TelematicsCompletionHandler<Boolean>> subscribers;
    /**
     * Stays null until the first activate or deactivate, then is reused; triggers added to the
     * factory later are not picked up.
     */
    private List<TelematicsRecordingTrigger> triggers;

    public DefaultTelematicsMonitoringManager(Context context) {
        this.logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        this.context = context;
        this.subscribers = new ArrayList<>();
        logger.logDebug(TAG,"Created");
    }


    @Override
    public void register(TelematicsCompletionHandler<Boolean> subscriber){
        subscribers.add(subscriber);
    }

    @Override
    public void remove(TelematicsCompletionHandler<Boolean> subscriber){
        subscribers.remove(subscriber);
    }

    /**
     * Starts the provided recording triggers.
     */
    @Override
    public void start(){
        logger.logInfo(TAG,"Starting");
        try{
            activateTriggers();
            if(subscribers != null && !subscribers.isEmpty()){
                for(TelematicsCompletionHandler<Boolean> subscriber : subscribers){
                    if(subscriber != null){
                        // Success is reported even if individual triggers failed, because
                        // activateTriggers catches per-trigger exceptions.
                        subscriber.onComplete(null,true);
                    }
                }
            }
        } catch (Exception e) {
            // This is reached when cancelling the job or fetching triggers throws, for example
            // when the factory returns an empty list, or when isActive throws.
            logger.logError(TAG,e,"Exception activating recording triggers.");
            if(subscribers != null && !subscribers.isEmpty()){
                for(TelematicsCompletionHandler<Boolean> subscriber : subscribers){
                    if(subscriber != null){
                        subscriber.onComplete(new Exception("Exception activating recording triggers.",e),false);
                    }
                }
            }
        }
    }

    /**
     * Stops all triggers, or only deactivates them when not forced.
     */
    @Override
    public void stop(boolean forceStopAllTriggers) {
        // The flag selects stop() or deactivate() for every trigger in deactivateTriggers; the
        // difference between them lies in the trigger implementations.
        if(forceStopAllTriggers){
            logger.logInfo(TAG,"Stopping all triggers.");
        }
        else{
            logger.logInfo(TAG,"Stopping only triggers configured to stop");
        }
        try{
            deactivateTriggers(forceStopAllTriggers);
            if(subscribers != null && !subscribers.isEmpty()){
                for(TelematicsCompletionHandler<Boolean> subscriber : subscribers){
                    if(subscriber != null){
                        subscriber.onComplete(null,true);
                    }
                }
            }
        } catch (Exception e) {
            logger.logError(TAG,e,"Error deactivating triggers");
            if(subscribers != null && !subscribers.isEmpty()){
                for(TelematicsCompletionHandler<Boolean> subscriber : subscribers){
                    if(subscriber != null){
                        subscriber.onComplete(new Exception("Error deactivating triggers",e),false);
                    }
                }
            }
        }
    }

    private List<TelematicsRecordingTrigger> getTriggers() throws Exception {
        List<TelematicsRecordingTrigger> recordingTriggers = TelematicsRecordingTriggerFactory.getInstance().getRecordingTriggers(context);
        // An empty list becomes an exception, so start or stop reports failure to subscribers
        // instead of silently doing nothing.
        if(recordingTriggers.size() == 0){
            throw new Exception("None of the recording triggers could be set.");
        }
        return recordingTriggers;
    }

    private void activateTriggers() throws Exception {
        cancelGeofenceJob();
        if(triggers == null){
            triggers = getTriggers();
        }
        // This is only a warning: with one trigger it logs "only 1" and activation still goes
        // ahead.
        if(triggers.size() < 2){
            logger.logWarn(TAG,"Expected at least 2 triggers but only %s This is not ideal and may result in missing journey recordings.",triggers.size()+"");
        }
        for(TelematicsRecordingTrigger trigger : triggers){
            // Skipping active triggers keeps repeated start calls from activating the same trigger
            // twice.
            if(trigger.isActive()){
                //Already active, skip
                continue;
            }
            try{
                trigger.activate();
                logger.logInfo(TAG,"Activated trigger %s", trigger.getTriggerName());
            }
            catch(Exception exception){
                logger.logError(TAG,exception,"Exception activating trigger %s. ",trigger.getTriggerName());
            }
        }
    }

    private void cancelGeofenceJob() {
        TelematicsJobSchedulerFactory.getInstance().createJobSchedulerInstanceForSchedlulingSpecifiedJobs(context).cancelGeofenceEstablishmentJob();
    }

    private void deactivateTriggers(boolean fullStop) throws Exception {
        cancelGeofenceJob();
        // A stop before any start still fetches the triggers, so each trigger the factory supplies
        // receives stop or deactivate.
        if(triggers == null){
            triggers = getTriggers();
        }
        // Unlike activation, there is no isActive check, so every trigger is stopped or
        // deactivated whatever its current state.
        for(TelematicsRecordingTrigger trigger : triggers){
            try{
                if(fullStop){
                    trigger.stop();
                }
                else{
                    trigger.deactivate();
                }
                logger.logInfo(TAG,"Deactivated trigger %s ",trigger.getTriggerName());
            }
            catch(Exception exception){
                logger.logError(TAG,"Error deactivating trigger %s ", trigger.getTriggerName());
            }
        }
    }
}
