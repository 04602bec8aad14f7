/*
 * Lets WorkManager retry geofence activation. startWork looks up the trigger named
 * "GeoFenceTelematicsRecordingTrigger" from the recording-trigger factory and calls
 * activateGeofence on it. A completion handler turns the asynchronous outcome into the worker
 * result: an error or false outcome gives retry, and true gives success. If no trigger is found,
 * the handler receives an error and false, which also maps to retry.
 */
package io.telematics.lib.monitoring;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import io.telematics.lib.TelematicsCompletionHandler;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;

public class TelematicsGeofenceCreationWorker extends ListenableWorker {

    private static final String TAG = "GeofenceCreationWorker";
    private TelematicsLogger mLogger;

    /**
     * Held in a field; assigned inside startWork each time the worker runs.
     */
    private TelematicsGeofenceRecordingTrigger mGeoFenceTelematicsRecordingTrigger;

    public TelematicsGeofenceCreationWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        mLogger = DefaultTelematicsLoggerFactory.getInstance().getLogger(getApplicationContext());
        mLogger.logDebug(TAG, "Instanced");
    }

    @Override
    public @NonNull
        ListenableFuture<Result> startWork() {

        mLogger.logInfo(TAG, "Worker placing request for geofence.");
        // The worker's future completes only when the handler calls completer.set, so
        // activateGeofence must eventually invoke the handler.
        return CallbackToFutureAdapter.getFuture(completer -> {

            TelematicsCompletionHandler<Boolean> completionHandler = new TelematicsCompletionHandler<Boolean>() {
                @Override
                public void onComplete(Exception error, Boolean outcome) {
                    if (error != null) {
                        mLogger.logError(TAG, error, "Encountered requesting geofence.");
                        // An error always maps to retry, including the error raised when the named
                        // trigger is missing.
                        completer.set(Result.retry());
                    }
                    else if (outcome) {
                        mLogger.logInfo(TAG, "Geofence requested and set.");
                        completer.set(Result.success());
                    }
                    else {
                        mLogger.logWarn(TAG, "Geofence requested but not set. Will try again " +
                                "later.");
                        completer.set(Result.retry());
                    }
                }
            };

            // The trigger is looked up by name and cast to the geofence interface; this relies on
            // the factory returning that type for this name.
            mGeoFenceTelematicsRecordingTrigger = (TelematicsGeofenceRecordingTrigger)
                    TelematicsRecordingTriggerFactory.getInstance().getRecordingTrigger(
                            getApplicationContext(), "GeoFenceTelematicsRecordingTrigger");
            requestGeofenceAsync(mGeoFenceTelematicsRecordingTrigger, completionHandler);

            // This value is used only for debug purposes
            return completionHandler;
        });

    }

    private void requestGeofenceAsync(TelematicsGeofenceRecordingTrigger geofenceRecordingTrigger,
                                      TelematicsCompletionHandler<Boolean> completionHandler) {
        // With no trigger, the handler is still called so the future completes instead of waiting
        // forever.
        if (geofenceRecordingTrigger == null) {
            Exception error = new Exception("No Telematics Recording Trigger named " +
                    "GeoFenceTelematicsRecordingTrigger found.");
            mLogger.logError(TAG, error, "Can not re-attempt activation of Geofence trigger. " +
                    "Will not retry.");
            if (completionHandler != null) {
                completionHandler.onComplete(error, false);
            }
            return;
        }

        geofenceRecordingTrigger.activateGeofence(completionHandler);
    }
}
