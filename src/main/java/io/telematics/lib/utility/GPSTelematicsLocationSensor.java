package io.telematics.lib.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.telematics.lib.TelematicsCompletionHandler;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Location sensor backed by the GPS provider of the LocationManager. Every fix is passed to every
 * registered listener.
 * <p>
 * Updates and the start result are delivered on the looper of the thread that calls start (the
 * main looper when that thread has none), so the recording handler thread and the main thread of
 * the journey end monitoring service each receive them on their own thread.
 */
public class GPSTelematicsLocationSensor implements TelematicsLocationSensor, LocationListener {

    private static final String TAG = "GPSLocationSensor";

    /**
     * Journey recording asks for a fix every second, however little the device has moved.
     */
    private static final int RECORDING_CADENCE_IN_MILLISECONDS = 1000;
    private static final float RECORDING_DISPLACEMENT_IN_METRES = 0f;

    private static GPSTelematicsLocationSensor instance;

    private final Context context;
    private final TelematicsLogger logger;
    private final float minimumDisplacementInMetres;
    private final int cadenceInMilliseconds;
    /**
     * Keyed by requester. Listeners are added and removed from several threads, and removed while
     * being notified.
     */
    private final Map<String, TelematicsLocationSensorListener> listeners = new ConcurrentHashMap<>();
    private LocationManager locationManager;
    private boolean isStarted;

    private GPSTelematicsLocationSensor(Context context, float minimumDisplacementInMetres, int cadenceInMilliseconds) {
        this.context = context.getApplicationContext();
        this.logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        this.minimumDisplacementInMetres = minimumDisplacementInMetres;
        this.cadenceInMilliseconds = cadenceInMilliseconds;
    }

    /**
     * The shared journey recording sensor (1 Hz, no minimum displacement), created on the first
     * call and reused afterwards.
     */
    public static synchronized GPSTelematicsLocationSensor getInstance(Context context) {
        if (instance == null) {
            instance = new GPSTelematicsLocationSensor(context, RECORDING_DISPLACEMENT_IN_METRES, RECORDING_CADENCE_IN_MILLISECONDS);
        }
        return instance;
    }

    /**
     * A new, unshared sensor that asks for fixes no more often than every cadenceInMilliseconds
     * and only after a move of at least displacementInMetres.
     */
    public static GPSTelematicsLocationSensor forASpecificDisplacementAndCadence(Context context, float displacementInMetres, int cadenceInMilliseconds) {
        return new GPSTelematicsLocationSensor(context, displacementInMetres, cadenceInMilliseconds);
    }

    /**
     * Subscribes to GPS updates. The result reaches the completion handler after this call returns,
     * posted to the calling thread's looper: an error when the subscription was refused (for
     * example for missing location permission), otherwise TRUE. Starting a started sensor only
     * reports TRUE again. Throws when there is no LocationManager.
     */
    @SuppressLint("MissingPermission")
    @Override
    public synchronized void start(TelematicsCompletionHandler<Boolean> completionHandler) throws Exception {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();

        if (isStarted) {
            logger.logWarn(TAG, "Request to start when already started. Ignoring.");
            reportStartResult(looper, completionHandler, null);
            return;
        }

        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager == null) {
            throw new Exception("Can not start location sensing as a reference to the LocationManager could not be obtained.");
        }

        try {
            logger.logInfo(TAG, "Requesting GPS updates every %d ms and %.1f m.", cadenceInMilliseconds, minimumDisplacementInMetres);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, cadenceInMilliseconds, minimumDisplacementInMetres, this, looper);
        } catch (Exception e) {
            logger.logError(TAG, e, "Could not request GPS updates.");
            reportStartResult(looper, completionHandler, e);
            return;
        }

        isStarted = true;
        for (TelematicsLocationSensorListener listener : listeners.values()) {
            listener.onLocationMonitoringStarted();
        }
        reportStartResult(looper, completionHandler, null);
    }

    /**
     * Unsubscribes from GPS updates and tells the listeners still registered that monitoring
     * stopped, giving the requester's text as the reason. Listeners stay registered. The handler,
     * when given, receives TRUE at once.
     */
    @Override
    public synchronized void stop(String requester, TelematicsCompletionHandler<Boolean> completionHandler) {
        logger.logInfo(TAG, "Stop requested: %s", requester);
        if (isStarted) {
            locationManager.removeUpdates(this);
            isStarted = false;
            for (TelematicsLocationSensorListener listener : listeners.values()) {
                listener.onLocationMonitoringStopped(requester);
            }
        }
        if (completionHandler != null) {
            completionHandler.onComplete(null, Boolean.TRUE);
        }
    }

    /**
     * A second listener for the same requester replaces the first.
     */
    @Override
    public void addListener(String requester, TelematicsLocationSensorListener telematicsLocationSensorListener) {
        logger.logDebug(TAG, "Adding listener for %s", requester);
        listeners.put(requester, telematicsLocationSensorListener);
    }

    @Override
    public void removeListener(String requester) {
        logger.logDebug(TAG, "Removing listener for %s", requester);
        listeners.remove(requester);
    }

    //region LocationListener

    @Override
    public void onLocationChanged(Location location) {
        for (TelematicsLocationSensorListener listener : listeners.values()) {
            listener.onLocationChange(location);
        }
    }

    /**
     * Needed below Android 10, where LocationListener has no default for it.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        logger.logInfo(TAG, "Provider %s enabled.", provider);
    }

    /**
     * The subscription stays in place, so fixes resume if GPS comes back, but the listeners are
     * told that location monitoring has stopped.
     */
    @Override
    public void onProviderDisabled(String provider) {
        logger.logWarn(TAG, "Provider %s disabled.", provider);
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            for (TelematicsLocationSensorListener listener : listeners.values()) {
                listener.onLocationMonitoringStopped("GPS provider disabled.");
            }
        }
    }

    //endregion

    /**
     * Posted rather than called directly, so the caller has finished its own start bookkeeping
     * before it hears the result.
     */
    private void reportStartResult(Looper looper, final TelematicsCompletionHandler<Boolean> completionHandler, final Exception error) {
        if (completionHandler == null) {
            return;
        }
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                completionHandler.onComplete(error, error == null ? Boolean.TRUE : Boolean.FALSE);
            }
        });
    }
}
