package io.telematics.lib.monitoring;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import io.telematics.lib.BuildConfig;
import io.telematics.lib.TelematicsCompletionHandler;
import io.telematics.lib.TelematicsService;
import io.telematics.lib.configuration.NotificationConfiguration;
import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsAppEventType;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.utility.NotificationUtility;
import io.telematics.lib.utility.TelematicsLocationSensor;
import io.telematics.lib.utility.TelematicsLocationSensorFactory;
import io.telematics.lib.utility.TelematicsLocationSensorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This monitors location at the end of a journey whose recording was stopped due to excessive recording length, to identify the journey end.
 * If no location change is seen within 30 seconds the user is deemed to have arrived.
 */
public class JourneyEndMonitoringService extends Service
{
    //region variables - private
    private static final String TAG = "JourneyEndMonitoringService";

    /**
     * Non-null only between a successful sensor start and stopMonitoringJourneyEnd().
     */
    private HandlerThread serviceHandler;
    private TelematicsLogger logger;
    private TelematicsLocationSensor locationSensor;

    private List<JourneyEndMonitoringServiceListener> listeners;
    /**
     * Starts not yet matched by a stop. start() refuses to run again while it is 1. subscribe()
     * replays onStart() this many times.
     */
    private int startCount;

    /**
     * Makes stopMonitoringJourneyEnd() run once per cycle. It is reset only when the monitoring
     * thread starts.
     */
    private boolean isJourneyEndMonitoringStopped;

    private boolean isVisibleNotificationsRequested;
    //endregion

    //region constants
    static final String STOP_EXTRA = "JourneyEndMonitoringServic.STOP";

    /**
     * The "what" value of the delayed timeout message. evaluateJourney() ignores other messages.
     */
    private static final int TIME_OUT_FLAG = 1010;
    //endregion

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        logger.logDebug(TAG, "Bind request received");
        return new JourneyEndMonitoringServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Logger and notification preference are refreshed on every start command, before the STOP
        // check uses the preference.
        logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(getApplicationContext());
        logger.log(TAG, TelematicsAppEventType.Information,String.format(Locale.UK, "Start command received with flags %d and Start Id %d.", flags, startId));

        TelematicsConfiguration telematicsConfiguration = TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(logger, getApplicationContext()).getConfiguration();
        isVisibleNotificationsRequested = telematicsConfiguration.isVisibleNotificationsEnabled();

        // The STOP path only ends the service. onDestroy() then runs stopMonitoringJourneyEnd(),
        // which requests the TelematicsService start. A sticky restart brings a null intent and
        // starts monitoring again.
        if(intent != null && intent.hasExtra(STOP_EXTRA))
        {
            logger.logInfo(TAG, "Received STOP. Stopping.");

            // Same condition as the startForeground() call in start(), so the notification is
            // removed only when one was shown.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || isVisibleNotificationsRequested)
                stopForeground(true);

            stopSelf();
            return Service.START_NOT_STICKY;
        }

        try
        {
            start();
            // Sticky, so the system may recreate the service after killing it.
            return Service.START_STICKY;
        }
        catch(Exception ex)
        {
            logger.logError(TAG, "Error starting journey end monitor " + ex.getMessage());
            // A failed start still goes through the stop path. That decrements startCount and asks
            // TelematicsService to start.
            stopMonitoringJourneyEnd();
            return Service.START_NOT_STICKY;
        }
    }

    void subscribe(JourneyEndMonitoringServiceListener listener)
    {
        if(listeners == null)
            listeners = new ArrayList<>();

        // Late subscribers get one onStart() per outstanding start before being added, so they see
        // the same calls as earlier ones.
        for(int i = 0; i < startCount; i++)
        {
            listener.onStart();
        }

        listeners.add(listener);
    }

    void remove(JourneyEndMonitoringServiceListener listener)
    {
        if(listeners == null)
            return;

        listeners.remove(listener);
    }

    @Override
    public void onDestroy()
    {
        logger.logInfo(TAG, "Destroyed");
        // Does nothing if monitoring already stopped, because of the isJourneyEndMonitoringStopped
        // guard.
        stopMonitoringJourneyEnd();
        listeners = null;
        super.onDestroy();
    }

    public void start() throws Exception
    {
        if(startCount == 1)
        {
            logger.logWarn(TAG, "Received a request to start when already started.");
            return;
        }

        logger.logInfo(TAG, "Starting in foreground");

        // On Android O and later, or when visible notifications are configured, the service runs
        // in the foreground with the recording notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || isVisibleNotificationsRequested)
        {
            TelematicsConfiguration configuration = TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(logger, getApplicationContext()).getConfiguration();
            NotificationConfiguration notificationConfig = configuration.getRecordingNotificationConfiguration();

            // Make a pending intent so that our app will come to the top when the Notification is tapped
            PendingIntent contentIntent = NotificationUtility.makeOpenAppPendingIntent(getApplicationContext());
            Notification notification = NotificationUtility.makeNotification(getApplicationContext(), logger, TAG, notificationConfig, contentIntent, null);

            // Notification id 1992. stopForeground(true) removes it.
            startForeground(BuildConfig.RECORDING_NOTIFICATION_ID, notification);
        }

        // Incremented before the sensor starts so that the decrement in stopMonitoringJourneyEnd()
        // balances it on both the success and failure paths.
        startCount++;

        if(listeners != null)
        {
            for(JourneyEndMonitoringServiceListener listener : listeners)
            {
                listener.onStart();
            }
        }

        locationSensor = TelematicsLocationSensorFactory.getInstance().getLocationSensorForJourneyEndMonitoring(getApplicationContext());

        // The monitoring thread starts only once the sensor reports success. On error the stop
        // path runs at once.
        locationSensor.start(new TelematicsCompletionHandler<Boolean>()
        {
            @Override
            public void onComplete(Exception error, Boolean result)
            {
                if(error == null)
                {
                    startMonitoringJourneyEnd();
                }
                else
                {
                    logger.logError(TAG, String.format("Fusion Location Sensor failed to start. Resuming monitoring. %s ", error.getMessage()));
                    JourneyEndMonitoringService.this.stopMonitoringJourneyEnd();
                }
            }
        });
    }

    interface JourneyEndMonitoringServiceListener
    {
        void onStart();
    }

    /**
     * Starts this service monitoring - this will start a handler thread listening to the location sensor.
     * If there is motion in each consecutive 30 seconds it is assumed user is still travelling.
     */
    private void startMonitoringJourneyEnd()
    {
        logger.logInfo(TAG, "Monitoring journey end of journey that exceeded maximum recording length.");
        isJourneyEndMonitoringStopped = false;
        serviceHandler = new JourneyEndMonitoringServiceHandler();
        serviceHandler.start();
        // The return value is unused. The call only blocks until the thread's looper is prepared.
        serviceHandler.getLooper();
    }

    /**
     * Stops this service monitoring for silent journey end detection and destroy surrounding resources
     */
    private synchronized void stopMonitoringJourneyEnd()
    {
        if(isJourneyEndMonitoringStopped) return;

        // Balances the increment in start().
        startCount--;

        logger.logInfo(TAG, "Journey End Monitoring Stopped.");
        if (serviceHandler != null)
        {
            // quit() is overridden to remove the sensor listener, so it must run while
            // locationSensor is still set. That is why the thread is stopped before the sensor.
            serviceHandler.interrupt();
            serviceHandler.quit();
            serviceHandler = null;
        }

        if (locationSensor != null)
        {
            locationSensor.stop("Journey End Monitoring Stopped.", null);
            locationSensor = null;
        }

        logger.logInfo(TAG, "Requesting Journey Monitoring start after journey end detection completed.");

        // Every end of monitoring, including failures and timeouts, asks TelematicsService to
        // start journey monitoring again.
        Intent intent = new Intent(getApplicationContext(), TelematicsService.class);
        intent.setAction("io.telematics.lib.START_ACTION");
        JobIntentService.enqueueWork(getApplicationContext(),
                TelematicsService.class,
                TelematicsService.TELEMATICS_JOB_ID,
                intent);

        // Set after cleanup. stopSelf() leads to onDestroy(), whose second call then returns at
        // once.
        isJourneyEndMonitoringStopped = true;
        stopSelf();
    }

    /**
     * Binder allowing service to be bound to.
     */
    class JourneyEndMonitoringServiceBinder extends Binder
    {
        JourneyEndMonitoringService getService()
        {
            //Return the current service instance
            return JourneyEndMonitoringService.this;
        }
    }

    /**
     * HandlerThread which allows the service thread to wait on a background handler thread which
     * is processing GPS locations to determine if the user has arrived or not.
     */
    private class JourneyEndMonitoringServiceHandler extends HandlerThread implements TelematicsLocationSensorListener
    {
        private Handler mTimeOutHandler;

        private boolean mLocationChanged;

        JourneyEndMonitoringServiceHandler()
        {
            super("JourneyEndMonitoringService");
        }

        /**
         * Called once the handler thread has been created. This is the place to initialise any resources such as class members.
         */
        @Override
        protected void onLooperPrepared()
        {
            super.onLooperPrepared();
            // Without a sensor there is nothing to wait on, so the journey is treated as ended
            // straight away.
            if (locationSensor == null)
            {
                if (logger != null)
                {
                    logger.logWarn(TAG,  "Location Sensor was null when trying to determine journey end. Having to assume journey end.");
                }
                stopMonitoringJourneyEnd();
            }
            else
            {
                locationSensor.addListener(TAG, this);
                // Bound to this thread's looper, so timeouts are evaluated on the monitoring
                // thread.
                mTimeOutHandler = new Handler(getLooper())
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        evaluateJourney(msg);
                    }
                };

                startWaitingForJourneyEnd();
            }
        }

        /**
         * Starts sending a message to this thread (via a message to the handler thread) to see if journey has ended i.e. no signal has been received.
         */
        private void startWaitingForJourneyEnd()
        {
            // The flag is cleared at the start of each 30 s window. For example, a last fix at 12
            // s sets the flag, the 30 s check restarts the wait, and the 60 s check ends the
            // journey. The end is therefore declared 30 to 60 s after the last fix.
            mLocationChanged = false;
            Message message = mTimeOutHandler.obtainMessage();
            message.what = TIME_OUT_FLAG;
            // Wait for no motion
            mTimeOutHandler.sendMessageDelayed(message, 30000);
        }

        private void evaluateJourney(Message msg)
        {
            if (msg.what == TIME_OUT_FLAG)
            {
                // If location hasn't changed, probably stationary, stop monitoring otherwise wait for more
                if (mLocationChanged)
                {
                    // still moving in the last 30 seconds - just keep listening
                    startWaitingForJourneyEnd();
                }
                else
                {
                    // the motion has stopped - end the journey
                    if (locationSensor != null)
                    {
                        // Removed again in quit(), which the stop path calls.
                        locationSensor.removeListener(TAG);
                    }
                    stopMonitoringJourneyEnd();
                }
            }
        }

        @Override
        public boolean quit()
        {
            logger.logInfo(TAG, "quit");
            locationSensor.removeListener(TAG);
            return super.quit();
        }

        @Override
        public void onLocationMonitoringStopped(String reason)
        {
            logger.logError(TAG, "Location sensor stopped due to " + reason);
            // A stopped sensor ends monitoring just as a timeout does.
            stopMonitoringJourneyEnd();
        }

        @Override
        public void onLocationChange(Location location)
        {
            // Only the fact that a fix arrived matters. Its contents are not used.
            mLocationChanged = true;
        }

        @Override
        public void onLocationMonitoringStarted()
        {

        }
    }
}
