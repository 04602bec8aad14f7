/*
 * Process-wide, lazily created singleton that holds the list of recording triggers and finds a
 * trigger by name. The list is built on first use by loadRecordingTriggers unless
 * setRecordingTriggers supplied one earlier, and it is kept afterwards. getRecordingTrigger and
 * getRecordingTriggers share that list, so repeated calls return the same trigger objects.
 */
package io.telematics.lib.monitoring;

import android.content.Context;

import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The factory used for constructing all recording trigger types. Used to obtain a recording trigger by string name.
 *
 */
public final class TelematicsRecordingTriggerFactory {
    private static final String TAG = "RecordingTriggerFactory";
    private List<TelematicsRecordingTrigger> mRecordingTriggers;
    private static TelematicsRecordingTriggerFactory sInstance;

    private TelematicsRecordingTriggerFactory() {

    }

    /**
     * The instance is created on the first call and reused by every later call.
     */
    public static TelematicsRecordingTriggerFactory getInstance() {
        if(sInstance == null) {
            sInstance = new TelematicsRecordingTriggerFactory();
        }
        return sInstance;
    }

    /**
     * Replaces the cached list; passing null makes the next lookup build the default list again.
     */
    public void setRecordingTriggers(List<TelematicsRecordingTrigger> recordingTriggers) {
        mRecordingTriggers = recordingTriggers;
    }

    /**
     * The context is used only when the list has not been built yet. The search is linear and
     * returns the first trigger whose name equals triggerName, or null if none does.
     */
    public TelematicsRecordingTrigger getRecordingTrigger(Context context, String triggerName) {
        if(mRecordingTriggers == null) {
            mRecordingTriggers = loadRecordingTriggers(context);
        }

        // The list can be empty when both trigger constructors failed, and the method then returns
        // null.
        if(mRecordingTriggers != null && mRecordingTriggers.size() > 0) {
            for(TelematicsRecordingTrigger trigger : mRecordingTriggers) {
                String thisTriggerName = trigger.getTriggerName();
                // The comparison is case-sensitive, and a null triggerName matches nothing.
                if(thisTriggerName.equals(triggerName)) {
                    return trigger;
                }
            }
        }
        return null;
    }

    public List<TelematicsRecordingTrigger> getRecordingTriggers(Context context) {
        if(mRecordingTriggers == null) {
            mRecordingTriggers = loadRecordingTriggers(context);
        }
        return (mRecordingTriggers);
    }

    /**
     * Each constructor has its own try block, so one trigger failing to build does not prevent the
     * other; the result holds zero, one or two triggers.
     */
    private List<TelematicsRecordingTrigger> loadRecordingTriggers(Context context ) {
        List<TelematicsRecordingTrigger> triggers = new ArrayList<>();
        TelematicsLogger logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        try {
            triggers.add(new GeoFenceTelematicsRecordingTrigger(context));
        } catch(Exception exception) {
            logger.logError(TAG, exception, "Exception instantiating Geofence trigger.");
        }
        try {
            triggers.add(new RecognisedActivityTelematicsRecordingTrigger(context));
        } catch(Exception exception) {
            logger.logError(TAG, exception, "Exception instantiating Recognised Activity trigger.");
        }
        return triggers;
    }


}
