package io.telematics.lib.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.TelematicsEventSample;
import io.telematics.lib.synchronisation.TelematicsPostPackager;

/**
 * Receiver for the Broadcast that is sent upon plugging in, or unplugging, a wired headset.
 *
 */
public class WiredHeadsetBroadcastReceiver extends BroadcastReceiver {
    private TelematicsLogger logger;
    private static final String TAG = "WiredHeadsetMonitor";
    private TelematicsPostPackager postPackager;

    /**
     * No context is available here, so the logger is created on the first broadcast.
     */
    public WiredHeadsetBroadcastReceiver(TelematicsPostPackager postPackager) {
        super();
        this.postPackager = postPackager;
    }

    /**
     * Receipt of wired headset change event. This Broadcast receiver listens for events from the platform
     * for plugging-in, or unplugging, a wired headset.
     * @param context A Context. Required by {@link android.content.BroadcastReceiver} method
     * @param intent The intent. Must be {@link Intent#ACTION_HEADSET_PLUG}, with corresponding extras.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(logger == null) {
            logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        }
        // Per the headset plug broadcast, state 0 means unplugged and 1 means plugged. A missing
        // extra (-1) or any other value records nothing.
        int state = intent.getIntExtra("state", -1);
        switch (state) {
            case (0):
                logger.logInfo(TAG, "Headset unplugged");
                logEvent(TelematicsEventSample.forEventThatOccurredNow("AUDIO_OUTPUT","Headset unplugged"));
                break;
            case (1):
                logger.logInfo(TAG, "Headset plugged in.");
                logEvent(TelematicsEventSample.forEventThatOccurredNow("AUDIO_OUTPUT","Headset plugged in"));
                break;
        }
    }

    /**
     * Packager errors are logged and swallowed. The logger is always set by onReceive before this
     * runs.
     */
    private void logEvent(TelematicsEventSample event) {
        try {
            this.postPackager.add(event);
        } catch(Exception exception) {
            logger.logError(TAG, "Could not log event due to error " + exception.getMessage());
        }
    }
}
