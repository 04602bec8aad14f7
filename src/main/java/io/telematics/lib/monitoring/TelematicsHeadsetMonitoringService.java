/*
 * Records changes in audio output during a journey as event samples, batches them in a
 * TelematicsPostPackager and stores finished posts in the repository. onCreate builds the logger,
 * the packager (with this service as its TelematicsPostHandler) and the repository. onStartCommand
 * subscribes once and, on API 26 and above, enters the foreground with the recording notification.
 * On API 23 and above a TelematicsAudioDeviceCallback reports samples back through onComplete,
 * which adds them to the packager; below that a WiredHeadsetBroadcastReceiver adds them to the
 * same packager directly. onDestroy unsubscribes and flushes leftover samples into
 * onTelematicsPost, which inserts them into the repository.
 */
package io.telematics.lib.monitoring;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import io.telematics.lib.BuildConfig;
import io.telematics.lib.TelematicsCompletionHandler;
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
 * Monitoring interaction with the audio output while the journey is in progress. This Service
 * monitors audio output events - headphone/headset interaction - and reports the relevant events.
 */
public class TelematicsHeadsetMonitoringService extends Service implements TelematicsCompletionHandler<TelematicsEventSample>, TelematicsPostHandler {
    private static final String TAG = "HeadsetMonitoringService";
    private TelematicsLogger logger;
    /**
     * At most one of this and wiredHeadsetBroadcastReceiver is set: the callback on API 23 and
     * above, the receiver below. onStartCommand treats both being null as "not yet subscribed".
     */
    private TelematicsAudioDeviceCallback audioCallback;
    private WiredHeadsetBroadcastReceiver wiredHeadsetBroadcastReceiver;
    /**
     * Shared by both listener paths: the receiver adds samples to it directly, while the audio
     * callback's samples reach it through onComplete and logEvent.
     */
    private TelematicsPostPackager postPackager;
    private TelematicsRepository repository;

    @RequiresApi
    @Override
    public void onCreate() {
        super.onCreate();

        // Created first because every later method, including the error paths, logs through it.
        logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(getApplicationContext());
        logger.logInfo(TAG, "Creating");
        // The heading current when the service is created is handed to the packager, so posts from
        // this instance start from that heading.
        TelematicsPostHeading header = AppUtil.getCurrentPostHeading(getApplicationContext());
        postPackager = new TelematicsPostPackager(this, header);

        repository = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.logInfo(TAG, "Started by " + startId);
        int apiVersion = Build.VERSION.SDK_INT;

        // Subscribes on the first start command of each instance, including a sticky restart's, so
        // a later start adds no second listener. The intent is never read, so a null intent is
        // harmless.
        if(audioCallback == null && wiredHeadsetBroadcastReceiver == null)
            subscribeToWiredHeadsetEvents(getApplicationContext());

        // A failure while entering the foreground is only logged; the subscription made above
        // stays in place and the service keeps running.
        if(apiVersion >= Build.VERSION_CODES.O) {
            TelematicsConfiguration configuration = TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(logger, getApplicationContext()).getConfiguration();
            try {
                Notification notification = NotificationUtility.makeNotification(getApplicationContext(), logger, TAG, configuration.getRecordingNotificationConfiguration(), NotificationUtility.makeOpenAppPendingIntent(getApplicationContext()), null);
                startForeground(BuildConfig.RECORDING_NOTIFICATION_ID, notification);
            } catch(Exception exception) {
                logger.logError(TAG, exception, "Could not start due to exception when starting in foreground");
            }
        }

        // Asks the system to recreate the service if it is killed, which reruns onCreate and this
        // method and therefore subscribes again.
        return START_STICKY;
    }

    @RequiresApi
    private void subscribeToWiredHeadsetEvents(Context context) {
        logger.logInfo(TAG, "Subscribing to wired headset activities");
        int apiVersion = Build.VERSION.SDK_INT;
        // registerAudioDeviceCallback exists only from API 23; passing a null handler makes
        // AudioManager deliver callbacks on the main looper.
        if(apiVersion >= Build.VERSION_CODES.M) {
            AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // The service is passed as the completion handler, so samples from the callback come
            // back through onComplete.
            audioCallback = new TelematicsAudioDeviceCallback(context, this);
            manager.registerAudioDeviceCallback(audioCallback, null);
        } else {
            wiredHeadsetBroadcastReceiver = new WiredHeadsetBroadcastReceiver(postPackager);
            IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // Registered on the application context, the same context that unsubscribe later
            // unregisters from.
            context.registerReceiver(this.wiredHeadsetBroadcastReceiver, headsetFilter);
        }
    }

    private void unsubscribeFromWiredHeadsetEvents() {
        int apiVersion = Build.VERSION.SDK_INT;
        logger.logInfo(TAG, "Unsubscribing from wired headset events");
        // Checking audioCallback sends API 23+ devices with no callback into the else branch,
        // where the receiver is also null, so nothing is unregistered.
        if(apiVersion >= Build.VERSION_CODES.M && audioCallback != null) {
            Object manager = this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            ((AudioManager)manager).unregisterAudioDeviceCallback(audioCallback);
        } else {
            if(wiredHeadsetBroadcastReceiver != null) {
                getApplicationContext().unregisterReceiver(wiredHeadsetBroadcastReceiver);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.logInfo(TAG, "Destroying");
        // Unsubscribing before the flush means no new samples reach the packager while its last
        // post is being built.
        unsubscribeFromWiredHeadsetEvents();
        repository = null;
        // flush may return null, in which case nothing is stored. Because repository was just
        // cleared, onTelematicsPost fetches it again from the factory.
        TelematicsPost post = postPackager.flush();
        if(post != null) {
            onTelematicsPost(post);
        }
    }

    private void logEvent(TelematicsEventSample audioEventOccurence) {
        // Failures in the packager are logged and swallowed, so they never propagate back into the
        // audio callback or the receiver.
        try {
            postPackager.add(audioEventOccurence);
        } catch (Exception exception) {
            logger.logError(TAG, "Could not log event due to error " + exception.getMessage());
        }
    }

    /**
     * Audio event has finished. Log it.
     * @param e Exception
     * @param event Event
     */
    @Override
    public void onComplete(Exception e, TelematicsEventSample event) {
        // The exception argument is ignored; only a non-null event is recorded.
        if(event != null) {
            logEvent(event);
        }
    }

    @Override
    public void onTelematicsPost(TelematicsPost post) {
        try {
            // Fetched lazily because onDestroy clears the field before flushing.
            if(repository == null) {
                repository = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(getApplicationContext());
            }

            repository.insertTelematicsPost(post);
        } catch(Exception e) {
            if(logger == null) {
                logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(getApplicationContext());
            }
            logger.logError(TAG, "Error posting headset event: " + e.getMessage());
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }
}
