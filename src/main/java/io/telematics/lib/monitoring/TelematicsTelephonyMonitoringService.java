package io.telematics.lib.monitoring;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;

import io.telematics.lib.BuildConfig;
import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.data.TelematicsRepository;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.TelematicsEventSample;
import io.telematics.lib.entity.TelematicsPost;
import io.telematics.lib.entity.TelematicsPostHeading;
import io.telematics.lib.synchronisation.TelematicsPostHandler;
import io.telematics.lib.synchronisation.TelematicsPostPackager;
import io.telematics.lib.utility.AppUtil;
import io.telematics.lib.utility.NotificationUtility;

/**
 * Monitoring telephony use while the journey is in progress. This Service monitors telephone use and stores the resulting events for upload.
 *
 */
public class TelematicsTelephonyMonitoringService extends Service implements TelematicsPostHandler {
    private static final String TAG = "TelephonyMonitoringService";
    private PhoneListener    phoneStateListener;
    private TelephonyManager  telephonyManager;
    private TelematicsLogger logger;
    private TelematicsPostPackager postPackager;
    private TelematicsRepository repository;

    @Override
    public void onCreate() {
        super.onCreate();

        logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(getApplicationContext());
        logger.logDebug(TAG, "Created");
        repository = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(getApplicationContext());
        TelematicsPostHeading header = AppUtil.getCurrentPostHeading(getApplicationContext());
        postPackager = new TelematicsPostPackager(this, header);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.logInfo(TAG, "Started");
        try {
            // On API 26+ the service must enter the foreground. Any failure here or in starting
            // monitoring stops the service rather than leaving it half-started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TelematicsConfiguration configuration = TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(logger, getApplicationContext()).getConfiguration();
                Notification notification = NotificationUtility.makeNotification(getApplicationContext(), logger, TAG, configuration.getRecordingNotificationConfiguration(), NotificationUtility.makeOpenAppPendingIntent(getApplicationContext()), null);
                startForeground(BuildConfig.RECORDING_NOTIFICATION_ID, notification);
            }
            startMonitoringTelephony();
        } catch(Exception e) {
            logger.logWarn(TAG, "Can not detect in-journey telephone use due to error: " + e.getMessage());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Starts monitoring device events associated with telephony functionality. This tracks whether the user is answering and making calls.
     */
    private void startMonitoringTelephony() {
        // A non-null manager means the listener is already registered, so repeated start commands
        // do not add a second listener.
        if(telephonyManager != null) {
            return;
        }
        logger.logDebug(TAG, "Starting to monitor telephone state.");
        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneListener(getApplicationContext(), this.postPackager);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Stops monitoring device events associated with telephony functionality and leaves the foreground.
     */
    private void stopMonitoringTelephony() {
        if(telephonyManager == null) {
            return;
        }
        logger.logDebug(TAG, "Stopping telephone state monitoring.");
        /*
        * The PhoneListener must be unregistered (it may not be unregistered automatically). The
        * member references to the manager and the listener are then cleared.
        */
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // The manager reference is the registration flag checked by both start and stop, so it is
        // cleared last.
        phoneStateListener = null;
        telephonyManager = null;
        // Leaving the foreground removes the notification posted in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    /**
     * Called when the service is stopped. Stops monitoring telephony.
     */
    @Override
    public void onDestroy() {
        logger.logInfo(TAG, "Destroyed");
        super.onDestroy();
        // Monitoring is stopped before the flush, so no call event is added after the final post
        // is taken.
        stopMonitoringTelephony();
        TelematicsPost post = this.postPackager.flush();
        if(post != null) {
            onTelematicsPost(post);
        }
    }

    /*
    * PhoneListener class is the custom subclass of PhoneStateListener, registered to receive
    * updates on telephone use.
    * If the device starts to ring then we are receiving a call. If the device returns to idle
    * then the user has ended a call, or declined a call. If the device has gone off hook then
    * the user has answered a call or is placing one.
    */
    private static class PhoneListener extends PhoneStateListener {

        private TelematicsLogger mLogger;
        private static final String TAG = "PhoneListener";
        /**
         * The call flags are static, so they are shared by every listener instance and persist
         * across service restarts within the process.
         */
        private static boolean sIsIncomingCall;
        private static boolean sIsOutgoingCall;
        private TelematicsPostPackager mPostPackager;

        PhoneListener(Context context, TelematicsPostPackager postPackager) {
            mLogger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
            mLogger.logInfo(TAG, "Created");
            mPostPackager = postPackager;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                // Sequence RINGING -> OFFHOOK is an answered call; OFFHOOK without RINGING is an
                // outgoing call. IDLE ends whichever was flagged.
                case TelephonyManager.CALL_STATE_RINGING:
                    mLogger.logInfo(TAG, "Incoming call. Ringing.");
                    sIsIncomingCall = true;
                    logEvent(TelematicsEventSample.forEventThatOccurredNow("CALL_INCOMING", "Phone ringing."));
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // If the phone was not ringing, then this must be an outgoing call.
                    if (sIsIncomingCall) {
                        mLogger.logInfo(TAG, "Incoming call answered.");
                        logEvent(TelematicsEventSample.forEventThatOccurredNow("CALL_INCOMING_CONNECTED", "Incoming phone call answered."));
                    } else {
                        mLogger.logInfo(TAG, "Making outgoing call.");
                        sIsOutgoingCall = true;
                        logEvent(TelematicsEventSample.forEventThatOccurredNow("CALL_OUTGOING", "Placement of outgoing phone call."));
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // An IDLE with no flagged call records nothing. A ringing call that is
                    // declined still records CALL_ENDED here.
                    if(sIsOutgoingCall || sIsIncomingCall) {
                        mLogger.logInfo(TAG, "Ended call.");
                        sIsIncomingCall = false;
                        sIsOutgoingCall = false;
                        logEvent(TelematicsEventSample.forEventThatOccurredNow("CALL_ENDED", "End of phone call."));
                    }
                    break;
            }
        }

        private void logEvent(TelematicsEventSample event) {
            try {
                this.mPostPackager.add(event);
            } catch(Exception exception) {
                mLogger.logError(TAG, "Could not log event due to error " + exception.getMessage());
            }
        }
    }

    @Override
    public void onTelematicsPost(TelematicsPost post) {
        // Errors are logged and swallowed, so a failed insert drops the post. The repository and
        // logger are re-fetched if they are missing.
        try {
            if(this.repository == null) {
                this.repository = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(getApplicationContext());
            }

            repository.insertTelematicsPost(post);
        } catch(Exception e) {
            if(logger == null) {
                logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(getApplicationContext());
            }
            logger.logError(TAG, "Error posting in-journey telephony event: " + e.getMessage());
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
