/*
 * Arms one exit-only geofence of 100 m around the device's position, so that leaving it is
 * delivered to GeofenceExitBroadcastReceiver. Both activate() and activateGeofence() first clear
 * any pending GPS listener and timeout, then try the GPS last known location. If that fix is null,
 * has no accuracy, is less accurate than 100 m or is more than five minutes old, activate()
 * schedules a retry job, while activateGeofence() subscribes to live GPS updates guarded by a
 * 40-second timeout. The listener callbacks, the timeout runnable and onCurrentLocation share the
 * stored completion handler and the hasCurrentLocationResult flag. Adding the geofence is
 * asynchronous: success calls activated(), and failure schedules the geofence job.
 */
package io.telematics.lib.monitoring;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import io.telematics.lib.TelematicsCompletionHandler;
import io.telematics.lib.collaboration.TelematicsEventBroadcaster;
import io.telematics.lib.exceptionHandling.GeofenceCreationException;
import io.telematics.lib.job.TelematicsJobScheduler;
import io.telematics.lib.job.TelematicsJobSchedulerFactory;
import io.telematics.lib.synchronisation.TelematicsEventPoster;
import io.telematics.lib.utility.DateTimeUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Recording trigger that sets a geofence around the current location of the device. Leaving the
 * geofence is delivered to {@link GeofenceExitBroadcastReceiver}.
 * <p>
 * If no suitable current location can be established, an {@link TelematicsJobScheduler} job is
 * scheduled to try at a later time.
 *
 * @see GeofenceExitBroadcastReceiver
 */
public class GeoFenceTelematicsRecordingTrigger extends TelematicsRecordingTrigger implements LocationListener, TelematicsGeofenceRecordingTrigger {
    /**
     * Passed to the superclass as both of its name arguments, and reused as the log tag.
     */
    static final String TRIGGER_NAME = "GeoFenceTelematicsRecordingTrigger";
    private static final String TAG = TRIGGER_NAME;
    /**
     * Radius of the circular region; the exit transition is reported once the device is estimated
     * to be beyond it.
     */
    private static final float GEOFENCE_RADIUS_IN_METERS = 100f;
    /**
     * 40 * 1000 = 40,000 ms, how long startGPSTimeoutMonitoring waits for a live GPS fix before it
     * reports a time-out.
     */
    private static final int CURRENT_LOCATION_TIMEOUT_MILLISECONDS = 40 * 1000;

    // 1000 * 60 * 5 = 5 min.
    private static final int GEOFENCE_RESPONSIVENESS_IN_MILLISECONDS = 5 * 60 * 1000;
    /**
     * Fixed request id, so this trigger owns at most one geofence; adding another fence with the
     * same id replaces the earlier one in Play services.
     */
    private static final String GEOFENCE_REQUEST_NAME = "TELEMATICS_GEOFENCE_REQUEST";
    /**
     * A location is rejected when its reported accuracy radius exceeds this value, while exactly
     * 100 m passes. The same value is also passed as the minimum-distance argument of
     * requestLocationUpdates.
     */
    private static final float GEOFENCE_CURRENT_LOCATION_MINIMUM_ACCURACY_METERS = 100f;
    // Maximum age in minutes of a location that may be used to set the geofence.
    private static final int GEOFENCE_CURRENT_LOCATION_MAXIMUM_AGE_IN_MINUTES = 5;
    /**
     * Request code of the traversal PendingIntent. Adding and removing must build the same intent
     * with this same code, so that removeGeofences matches what addGeofences registered.
     */
    private static final int GEOFENCE_TRAVERSAL_DETECTED = 1;
    /**
     * These two messages also act as keys: handleGeofenceSetupException compares against them for
     * equality to choose which event to send.
     */
    private static final String GPS_DISABLED_EXCEPTION_MESSAGE = "Location may be on but GPS is not enabled. Cannot get location for geofence.";
    private static final String PERMISSION_FOR_GPS_USE_DENIED_EXCEPTION_MESSAGE = "Permission for GPS use denied.";

    private final Context context;
    /**
     * Obtained in the constructor; getCurrentLocationFromGPS fetches it again if it is null.
     */
    private LocationManager locationManager;
    /**
     * Main-looper handler that holds the timeout runnable. cleanUpLocationTools drops it, so each
     * GPS attempt creates a new one.
     */
    private Handler currentLocationHandler;
    private Runnable currentLocationRunnable;
    private Runnable currentLocationTimeoutRunnable;
    /**
     * Reset to false whenever a last known location is fetched, and set to true by
     * onCurrentLocation. The timeout runnable acts only while it is still false, so a result that
     * arrives first suppresses the time-out report.
     */
    private boolean hasCurrentLocationResult;
    /**
     * True on the activate() path, where permission and GPS problems are broadcast as events.
     * False on the activateGeofence() path, where they are queued for upload instead.
     */
    private boolean broadcastPermissionExceptions;
    /**
     * Handler of the latest activateGeofence() call that reached the live GPS stage. It is read by
     * the listener callbacks, the timeout runnable and onCurrentLocationException.
     */
    private TelematicsCompletionHandler<Boolean> completionHandler;

    public GeoFenceTelematicsRecordingTrigger(@NonNull Context context) {
        super(context, TRIGGER_NAME, TRIGGER_NAME);
        this.context = context;
        // The system LocationManager is fetched once here and reused by every location call.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        logger.logInfo(TAG, "Created");
    }

    @Override
    public void activate() throws Exception {
        logger.logDebug(TAG, "Activating 1.1");
        // Set before any lookup, so that permission or GPS problems found on this path are
        // broadcast to the app.
        this.broadcastPermissionExceptions = true;
        // Marks the trigger active before setGeofence runs, because setGeofence does nothing while
        // the trigger is inactive.
        super.activate();
        try {
            // Cancels any GPS subscription and timeout left over from an earlier attempt, so that
            // attempt cannot report later.
            cleanUpLocationTools();
            Location currentLocation = getCurrentLocationFromLastKnownLocation();
            LocationEvaluation locationEvaluation = evaluateCurrentLocation(currentLocation);
            if (locationEvaluation.isValid) {
                logger.logInfo(TAG, "Setting geofence from Last Known Location.");

                setGeofence(currentLocation);
            } else {
                // The location doesn't fit the requirements regarding e.g. accuracy, age.
                logger.logInfo(TAG, "Last known location is not suitable. Scheduling setting of geofence at a later time.");
                // Unlike activateGeofence(), this path never starts live GPS. Every failure here,
                // including the permission denial thrown by
                // getCurrentLocationFromLastKnownLocation, ends in a retry job.
                scheduleGeofenceJob();
            }
        } catch (Exception e) {
            logger.logInfo(TAG, e, "Exception activating. Scheduling geofence setup at a later time.");
            this.scheduleGeofenceJob();
        }
    }

    /**
     * Implements {@link TelematicsGeofenceRecordingTrigger#activateGeofence}.
     */
    @Override
    public void activateGeofence(TelematicsCompletionHandler<Boolean> completionHandler) {
        // Reports each outcome to completionHandler. It receives TRUE straight after a usable last
        // known location, otherwise the result of a live GPS attempt, or FALSE with the exception.
        // A permission denial reaches the handler only once, through the catch, because
        // getCurrentLocationFromLastKnownLocation passes no handler to
        // handleGeofenceSetupException.
        logger.logDebug(TAG, "Trying to activate geofence.");
        // Problems found on this path are queued as uploaded events rather than broadcast.
        this.broadcastPermissionExceptions = false;
        try {
            cleanUpLocationTools();
            Location currentLocation = getCurrentLocationFromLastKnownLocation();
            LocationEvaluation locationEvaluation = evaluateCurrentLocation(currentLocation);
            if (locationEvaluation.isValid) {
                logger.logInfo(TAG, "Setting geofence from Last Known Location.");

                setGeofence(currentLocation);
                // TRUE is reported once setGeofence returns, before Play services confirms the
                // geofence; a rejection then schedules the geofence job (see createGeofence).
                if (null != completionHandler) completionHandler.onComplete(null, Boolean.TRUE);
            } else {
                // The location doesn't fit the requirements regarding e.g. accuracy, age.
                getCurrentLocationFromGPS(completionHandler);
            }
        } catch (Exception e) {
            logger.logError(TAG, e, "Trying to activate geofence resulted in exception.");
            if (null != completionHandler) completionHandler.onComplete(e, Boolean.FALSE);
        }
    }


    @Override
    public void deactivate() throws Exception {
        logger.logInfo(TAG, "Deactivating");
        // Removing the geofence is asynchronous. stop() runs as soon as the removal is requested,
        // and deactivated() follows later from the removal's completion listener.
        deactivateGeofence();
        stop();
    }

    @Override
    public void stop() throws Exception {
        logger.logInfo(TAG, "stopping");
        super.stop();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the age is checked here; accuracy is judged later in onCurrentLocation. For
        // example, a fix 3 minutes old is taken and the listener unsubscribed, while a fix 7
        // minutes old is ignored and updates continue until a fresher fix or the 40-second
        // timeout.
        logger.logInfo(TAG, "onLocationChanged() called with: location = [" + location + "]");
        final long locationTime = location.getTime();
        final long currentTime = System.currentTimeMillis();
        final long systemUptime = SystemClock.uptimeMillis();

        logger.logInfo(TAG,
                "The location received as a candidate for setting the geofence has time %d, the current " +
                        "time is %d and the System Uptime is %d.",
                locationTime, currentTime, systemUptime);

        long minutesAge = DateTimeUtility.minutesDifference(DateTimeUtility.fromEpochMilliseconds(location.getTime()), Calendar.getInstance());
        if (minutesAge <= GEOFENCE_CURRENT_LOCATION_MAXIMUM_AGE_IN_MINUTES) {
            logger.logInfo(TAG, "Location is fresh enough and is going to be used to set the geofence.");
            // Unsubscribes before handing the fix over, so no further fix re-enters
            // onCurrentLocation.
            this.locationManager.removeUpdates(this);
            onCurrentLocation(null, location, completionHandler);
        } else {
            logger.logWarn(TAG, "Location too old to use to set geofence. Waiting on a fresher location.");
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only GPS going out of service or becoming temporarily unavailable ends the attempt;
        // AVAILABLE and other providers are ignored. Both cases share one body by falling through,
        // and the failure reaches the stored handler through onCurrentLocation.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    // We don't know for sure if we've been registered for just the GPS, or for all providers, so let's be defensive:
                    this.locationManager.removeUpdates(this);

                    Exception e = new Exception("GPS stopped can not determine current location with sufficient accuracy.");
                    this.onCurrentLocation(e, null, completionHandler);
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling GPS in the middle of an attempt ends it with a failure reported to the stored
        // handler; other providers are ignored.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            // We don't know for sure if we've been registered for just the GPS, or for all providers, so let's be defensive:
            this.locationManager.removeUpdates(this);

            Exception e = new Exception("GPS disabled can not determine current location with sufficient accuracy.");
            this.onCurrentLocation(e, null, completionHandler);
        }
    }

    /**
     * Teardown shared by both entry points and by onCurrentLocation, and safe to repeat. It
     * unsubscribes this listener, cancels pending runnables and drops the handler, so a later
     * startGPSTimeoutMonitoring builds a new handler and runnable.
     */
    private void cleanUpLocationTools() {
        logger.logDebug(TAG, "Cleaning-up current location tools.");
        if (null != this.locationManager) {
            logger.logDebug(TAG, "removing location updates.");
            this.locationManager.removeUpdates(this);
        }
        if (null != this.currentLocationHandler) {
            if (null != this.currentLocationRunnable) {
                this.currentLocationHandler.removeCallbacks(this.currentLocationRunnable);
                this.currentLocationRunnable = null;
            }

            if (null != this.currentLocationTimeoutRunnable) {
                this.currentLocationHandler.removeCallbacks(this.currentLocationTimeoutRunnable);
                this.currentLocationTimeoutRunnable = null;
            }

            this.currentLocationHandler = null;
        }
    }

    /**
     * There may be a more recent or accurate last known location available, so we try that first.
     */
    @SuppressLint("MissingPermission")
    private Location getCurrentLocationFromLastKnownLocation()  throws Exception {
        // Resets hasCurrentLocationResult for the new attempt. On insufficient permission it
        // raises the denial event without a handler and throws, leaving the caller's catch to
        // schedule a retry or report failure. The returned fix may be null, which
        // evaluateCurrentLocation rejects.
        logger.logDebug(TAG, "Getting current location");
        this.hasCurrentLocationResult = false;
        if (isLocationPermissionInsufficient()) {
            handleGeofenceSetupException( PERMISSION_FOR_GPS_USE_DENIED_EXCEPTION_MESSAGE, null);
            throw new Exception(PERMISSION_FOR_GPS_USE_DENIED_EXCEPTION_MESSAGE);
        }
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * No suitable recent or accurate location available so we try the GPS.
     */
    @SuppressLint("MissingPermission")
    private void getCurrentLocationFromGPS(TelematicsCompletionHandler<Boolean> completionHandler) {
        // A disabled GPS provider or insufficient permission reports FALSE through
        // handleGeofenceSetupException and subscribes to nothing. Only when both checks pass is
        // the handler stored and the timeout armed, so listener callbacks and the timeout can find
        // it.
        logger.logInfo(TAG, "Trying to get current location for geofence from GPS.");
        if (null == this.locationManager) {
            this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        }  else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            handleGeofenceSetupException(GPS_DISABLED_EXCEPTION_MESSAGE, completionHandler);
        } else if (isLocationPermissionInsufficient()){
                handleGeofenceSetupException(PERMISSION_FOR_GPS_USE_DENIED_EXCEPTION_MESSAGE, completionHandler);
        }

        else {
            // Keep track of the completion handler to be able to use it from the registered listener.
            this.completionHandler = completionHandler;
            // Posted before the subscription, so the 40-second limit covers the whole wait for a
            // fix.
            startGPSTimeoutMonitoring();
            logger.logDebug(TAG,"Subscribing to GPS updates.");
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, GEOFENCE_CURRENT_LOCATION_MINIMUM_ACCURACY_METERS, this);
        }
    }

    /**
     * Requires both fine and coarse location. From API 29 (Q) it also requires background
     * location, which the platform needs for geofencing. Operator precedence groups the last two
     * checks as (SDK >= Q && background denied).
     */
    private boolean isLocationPermissionInsufficient() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Maps the two known messages to an event: a broadcast on the activate() path, and a queued
     * upload with a fixed code otherwise. Any other message sends no event. In every case the
     * error is logged, and a given handler receives FALSE with a new exception carrying the
     * message.
     */
    private void handleGeofenceSetupException(@NonNull String exceptionMessage, @Nullable TelematicsCompletionHandler<Boolean> completionHandler) {
        if (exceptionMessage.equals(PERMISSION_FOR_GPS_USE_DENIED_EXCEPTION_MESSAGE)) {
            if (this.broadcastPermissionExceptions) {
                TelematicsEventBroadcaster.sendLocationServicePermissionDeniedEvent(this.context, this.logger);
            } else {
                TelematicsEventPoster.scheduleEventUpload(this.context,
                        "LS_DENIED",
                        "Permission to Location Services has been denied for this application");
            }
        } else if (exceptionMessage.equals(GPS_DISABLED_EXCEPTION_MESSAGE)) {
            if (this.broadcastPermissionExceptions) {
                TelematicsEventBroadcaster.sendGPSOffEvent(this.context, this.logger);
            } else {
                TelematicsEventPoster.scheduleEventUpload(this.context,
                        "LSOFF",
                        "Location services may be on but are not in High Accuracy Mode or the GPS is not enabled. No journey data can be recorded until GPS is enabled.");
            }
        }

        Exception exception = new Exception(exceptionMessage);
        logger.logError(TAG, exception, "Cannot setup geofence.");
        if (null != completionHandler) completionHandler.onComplete(exception, Boolean.FALSE);
    }

    /**
     * Reuses an existing handler and runnable if present, so a repeated call without clean-up
     * posts the same runnable again. The runnable reads the completionHandler field when it fires,
     * not when it is created.
     */
    private void startGPSTimeoutMonitoring() {
        // Set an overall timeout to the effort for location determination.
        if (null == this.currentLocationHandler) {
            logger.logDebug(TAG, "Creating location handler");
            this.currentLocationHandler = new Handler(Looper.getMainLooper());
        }

        if (null == this.currentLocationTimeoutRunnable) {
            logger.logDebug(TAG, "Creating location timeout runnable");
            this.currentLocationTimeoutRunnable = () -> {
                // A result already delivered through onCurrentLocation sets the flag and makes
                // this a no-op.
                if (!GeoFenceTelematicsRecordingTrigger.this.hasCurrentLocationResult) {
                    logger.logWarn(TAG, "Getting current location timed-out");
                    Exception exception = new Exception("Getting current location timed-out");
                    GeoFenceTelematicsRecordingTrigger.this.onCurrentLocation(exception, null, completionHandler);
                }
            };
        }

        logger.logInfo(TAG, "Posting timeout runnable");
        this.currentLocationHandler.postDelayed(this.currentLocationTimeoutRunnable, CURRENT_LOCATION_TIMEOUT_MILLISECONDS);
    }

    private void setGeofence(Location currentLocation) throws Exception {
        // No geofence is added while the trigger is inactive, and the method returns normally.
        if (!super.isActive()) {
            return;
        }
        logger.logDebug(TAG, "Setting Geofence");

        // A null location marks the trigger inactive and throws; each caller turns that into a
        // retry job or a FALSE result.
        if (null == currentLocation) {
            logger.logError(TAG, "No current location. Can not set geofence");
            this.isActive = false;
            throw new GeofenceCreationException("Could not determine location.Can not set geofence.");
        } else {
            createGeofence(currentLocation);
        }
    }

    /**
     * Returns the pending intent delivered to {@link GeofenceExitBroadcastReceiver} when the geofence is traversed.
     */
    private PendingIntent getGeoTraversalPendingIntent() {
        // Explicit intent with a fixed action and request code. FLAG_UPDATE_CURRENT reuses any
        // matching PendingIntent, so adding and removing refer to the same one. FLAG_MUTABLE lets
        // Play services add the geofencing event data to it.
        logger.logDebug(TAG, "Creating Geofence Traversal Pending Intent");
        Intent onExitIntent = new Intent(context, GeofenceExitBroadcastReceiver.class);
        onExitIntent.setAction("io.telematics.lib.GEOFENCE_EXIT_ACTION");

        return PendingIntent.getBroadcast(context, GEOFENCE_TRAVERSAL_DETECTED,
                onExitIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Builds a never-expiring, exit-only fence centred on the location, allowing up to 300,000 ms
     * (five minutes) of notification delay. It then checks permission and submits the fence.
     * Builder errors are rethrown with their message.
     */
    @SuppressLint("MissingPermission")
    private void createGeofence(final Location location) throws Exception {
        logger.logDebug(TAG, "Creating Geofence for %s", location);
        final List<Geofence> geoFenceList = new ArrayList<>();
        try {
            final Geofence geofenceItem = new Geofence.Builder()
                    .setRequestId(GEOFENCE_REQUEST_NAME)
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), GEOFENCE_RADIUS_IN_METERS)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setNotificationResponsiveness(GEOFENCE_RESPONSIVENESS_IN_MILLISECONDS)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();
            geoFenceList.add(geofenceItem);
        } catch (Exception e) {
            logger.logError(TAG, e, "Error Creating Geofence");
            throw new Exception("Could not set geofence due to " + e.getMessage());
        }

        logger.logDebug(TAG, "Building Geofence");
        // INITIAL_TRIGGER_EXIT makes Play services report an exit at once if the device is already
        // outside the region when the fence is added, for example after moving more than 100 m
        // since the fix.
        final GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .addGeofences(geoFenceList)
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                .build();
        // addGeofences needs the location permissions. On this path a denial always queues an
        // LS_DENIED upload, whatever broadcastPermissionExceptions holds.
        if (isLocationPermissionInsufficient()) {
            TelematicsEventPoster.scheduleEventUpload(this.context,
                    "LS_DENIED",
                    "Permission to Location Services has been denied for this application");
            logger.logDebug(TAG, "Could not build geofence location permissions not granted.");
            throw new Exception("Permissions for location detection not agreed. Can not activate geofence.");
        }
        logger.logDebug(TAG, "Adding Geofence");
        // addGeofences is asynchronous and this method returns before its outcome is known.
        // activated() runs only from the success listener; a failure is logged and, as a failed
        // activation does, schedules the geofence job to try again later.
        LocationServices.getGeofencingClient(context)
                .addGeofences(geofencingRequest, getGeoTraversalPendingIntent())
                .addOnFailureListener( (exception) -> {
                    // Three known status codes get a specific log message; every failure, known or
                    // not, ends in scheduleGeofenceJob.
                    if (exception instanceof ApiException) {
                        ApiException apiException = (ApiException) exception;
                        switch (apiException.getStatusCode()) {
                            case GeofenceStatusCodes
                                    .GEOFENCE_NOT_AVAILABLE:
                                logger.logError(TAG, new Exception("Geofence not available", apiException.getCause()), "Exception caused failure to set geofence for %s ", location.toString());
                                break;
                            case GeofenceStatusCodes
                                    .GEOFENCE_TOO_MANY_GEOFENCES:
                                logger.logError(TAG, new Exception("Too many geofences", apiException.getCause()), "Exception caused failure to set geofence for %s ", location.toString());
                                break;
                            case GeofenceStatusCodes
                                    .GEOFENCE_TOO_MANY_PENDING_INTENTS:
                                logger.logError(TAG, new Exception("Too many penidng intents", apiException.getCause()), "Exception caused failure to set geofence for %s ", location.toString());
                                break;
                            // Other status codes are not logged; they are retried like the rest.
                            default:
                                break;
                        }
                    } else {
                        logger.logError(TAG, exception, "Unkown Exception caused failure to set geofence for %s ", location.toString());
                    }
                    scheduleGeofenceJob();
                })
                .addOnSuccessListener((result) -> {
                    logger.logInfo(TAG, "Geofence set for %s", location);
                    activated();
                });
    }

    private void deactivateGeofence() {
        // Cancels any location attempt first, then asks Play services to remove the fences
        // registered with the same PendingIntent. deactivated() runs from the completion listener
        // after either success or failure.
        cleanUpLocationTools();
        LocationServices.getGeofencingClient(context)
                .removeGeofences(getGeoTraversalPendingIntent())
                .addOnSuccessListener((result) -> {
                    logger.logInfo(TAG, "Geofence removed.");
                })
                .addOnFailureListener((exception) -> {
                    logger.logError(TAG, exception, "Error removing geofence.");
                }).addOnCompleteListener((result) -> {
                    logger.logInfo(TAG, "Geofence trigger deactivated.");
                    deactivated();
        });
    }

    /**
     * Used only for failures after a valid fix. With no stored handler, such as when
     * activateGeofence was given null, the job is rescheduled. Otherwise the handler gets FALSE
     * and no retry is scheduled.
     */
    private void onCurrentLocationException(Exception e) {
        if (null == this.completionHandler) {
            this.scheduleGeofenceJob();
        } else {
            this.completionHandler.onComplete(e, Boolean.FALSE);
        }
    }

    /**
     * Single sink for fixes, GPS failures and time-outs. It sets hasCurrentLocationResult first,
     * so a pending timeout becomes a no-op, and cleans up before anything else so no further
     * callback can re-enter. A live fix is evaluated again here, so an inaccurate one (say 250 m)
     * yields FALSE with the evaluation's reason instead of a geofence.
     */
    private void onCurrentLocation(Exception exception, Location currentLocation, TelematicsCompletionHandler<Boolean> completionHandler) {
        logger.logInfo(TAG, "onCurrentLocation() called with: exception = [%s], currentLocation = [%s]", exception, currentLocation);
        this.hasCurrentLocationResult = true;

        cleanUpLocationTools();
        if (null == exception) {
            LocationEvaluation locationEvaluation = evaluateCurrentLocation(currentLocation);
            if (locationEvaluation.isValid) {
                try {
                    logger.logInfo(TAG, "currentLocation = [%s], timestamp = [%s]", currentLocation, DateTimeUtility.calendarToFormattedString(DateTimeUtility.fromEpochMilliseconds(currentLocation.getTime())));

                    setGeofence(currentLocation);
                    // TRUE is sent once the add request is made; the Play services outcome arrives
                    // later through the listeners in createGeofence.
                    if (null != completionHandler) completionHandler.onComplete(null, Boolean.TRUE);
                } catch (Exception e) {
                    // Related to creation and initial setup of geofence from valid location data.
                    exception = new Exception("Exception setting geofence after current location established.", e);
                    logger.logError(TAG, e, exception.getMessage());
                    onCurrentLocationException(exception);
                }
            } else {
                if (null != completionHandler)
                    completionHandler.onComplete(new Exception(locationEvaluation.reasonForBeingInvalid), Boolean.FALSE);
            }
        } else {
            // Establishing the current location failed.
            String msg = null != exception.getMessage() ? exception.getMessage() : "No error message supplied.";
            logger.logError(TAG, "Exception establishing current location to set geofence: %s", msg);
            if (null != completionHandler) completionHandler.onComplete(exception, Boolean.FALSE);
        }
    }

    /**
     * Checks, in order, for null, missing accuracy, accuracy above 100 m and age above five
     * minutes, returning the first failure with its reason. Boundary values pass: accuracy 100.0
     * and an age of 5 are accepted. An accuracy of 120.5 is rejected with a message showing 120.50
     * and 100.00, with Locale.UK fixing the decimal point.
     */
    private LocationEvaluation evaluateCurrentLocation(Location currentLocation) {
        LocationEvaluation locationEvaluation = null;
            if (null == currentLocation) {
                logger.logInfo(TAG, "Received NULL location");
                locationEvaluation = new LocationEvaluation(false, "Could not determine current location so GeoFence could not be set.");
            } else {
                // See if we can use the current location
                if (!currentLocation.hasAccuracy()) {
                    logger.logInfo(TAG, "Current location received has no accuracy.");
                    locationEvaluation = new LocationEvaluation(false, "Could not determine current location accuracy so GeoFence could not be set.");
                } else if (currentLocation.getAccuracy() > GEOFENCE_CURRENT_LOCATION_MINIMUM_ACCURACY_METERS) {
                    // Less accurate than one-hundred metres
                    final String message = String.format(Locale.UK, "The current location has an accuracy of %.2f meters which is greater than the required %.2f meters. This is not accurate enough to set a geofence.",
                            currentLocation.getAccuracy(), GEOFENCE_CURRENT_LOCATION_MINIMUM_ACCURACY_METERS);
                    logger.logInfo(TAG, message);
                    locationEvaluation = new LocationEvaluation(false, message);
                } else if (DateTimeUtility.minutesDifference(DateTimeUtility.fromEpochMilliseconds(currentLocation.getTime()),
                        Calendar.getInstance()) > GEOFENCE_CURRENT_LOCATION_MAXIMUM_AGE_IN_MINUTES) {
                    // The age is computed again for the message, so it can differ from the tested
                    // value if a minute boundary passes between the two calls.
                    final long minutesAgeOfLocation = DateTimeUtility.minutesDifference(DateTimeUtility.fromEpochMilliseconds(currentLocation.getTime()), Calendar.getInstance());
                    final String message = String.format(Locale.UK, "The location was sampled at %d which is %d minutes ago. This is more than the maximum age of %d minutes for a location to be used as a geofence.",
                            currentLocation.getTime(),
                            minutesAgeOfLocation,
                            GEOFENCE_CURRENT_LOCATION_MAXIMUM_AGE_IN_MINUTES);
                    logger.logInfo(TAG, message);
                    locationEvaluation = new LocationEvaluation(false, message);
                } else {
                    logger.logInfo(TAG, "Acceptable location found.");
                    locationEvaluation = new LocationEvaluation(true, null);
                }
            }

        return locationEvaluation;
    }

    /**
     * Hands retrying to the job scheduler with its default initial delay and backoff. It is
     * reached from failed activation, unsuitable last known fixes on the activate() path, rejected
     * adds, and failures after a fix when no handler is stored.
     */
    private void scheduleGeofenceJob() {
        logger.logInfo(TAG, "Scheduling Geofence activation job.");
        TelematicsJobSchedulerFactory.getInstance()
                .createJobSchedulerInstanceForSchedlulingSpecifiedJobs(this.context)
                .scheduleGeofenceEstablishmentJob(
                        TelematicsJobScheduler.DEFAULT_GEOFENCE_INTITIAL_DELAY_INTERVAL,
                        TelematicsJobScheduler.DEFAULT_GEOFENCE_BACKOFF_INTERVAL);
    }

    /**
     * reasonForBeingInvalid is null when isValid is true.
     */
    private static final class LocationEvaluation {
        /**
         * Immutable result of evaluateCurrentLocation. Callers read isValid, and use the reason as
         * the message of a FALSE result.
         */
        final boolean isValid;
        final String reasonForBeingInvalid;

        private LocationEvaluation(boolean isValid, String reasonForBeingInvalid) {
            this.isValid = isValid;
            this.reasonForBeingInvalid = reasonForBeingInvalid;
        }
    }

}
