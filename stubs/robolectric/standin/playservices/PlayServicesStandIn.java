/*
 * A plain stand-in for the Google Play services app under Robolectric, which is not here: the
 * activity recognition and geofencing clients accept and remove requests, complete their Tasks, and
 * keep the PendingIntents, so that a run can deliver what Play services would send.
 */
package standin.playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayServicesStandIn {

    /** Activity update requests: PendingIntent to interval in milliseconds. */
    public static final Map<PendingIntent, Long> activityUpdates = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Geofence requests by the PendingIntent that an exit is sent to. */
    public static final Map<PendingIntent, GeofencingRequest> geofences = Collections.synchronizedMap(new LinkedHashMap<>());
    /** When set, geofence adds fail with it, as Play services rejects a request. */
    public static volatile Exception geofenceAddFailure;

    private PlayServicesStandIn() {
    }

    public static void reset() {
        activityUpdates.clear();
        geofences.clear();
        geofenceAddFailure = null;
    }

    static ActivityRecognitionClient activityRecognitionClient() {
        return (ActivityRecognitionClient) Proxy.newProxyInstance(PlayServicesStandIn.class.getClassLoader(),
                new Class<?>[]{ActivityRecognitionClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "requestActivityUpdates":
                            activityUpdates.put((PendingIntent) args[1], (Long) args[0]);
                            return Tasks.forResult(null);
                        case "removeActivityUpdates":
                            activityUpdates.remove((PendingIntent) args[0]);
                            return Tasks.forResult(null);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    static GeofencingClient geofencingClient() {
        return (GeofencingClient) Proxy.newProxyInstance(PlayServicesStandIn.class.getClassLoader(),
                new Class<?>[]{GeofencingClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addGeofences":
                            if (geofenceAddFailure != null) {
                                return Tasks.forException(geofenceAddFailure);
                            }
                            geofences.put((PendingIntent) args[1], (GeofencingRequest) args[0]);
                            return Tasks.forResult(null);
                        case "removeGeofences":
                            if (args[0] instanceof PendingIntent) {
                                geofences.remove((PendingIntent) args[0]);
                            } else {
                                geofences.values().forEach(request -> request.getGeofences().removeIf(
                                        geofence -> ((List<?>) args[0]).contains(geofence.getRequestId())));
                            }
                            return Tasks.forResult(null);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** Sends an exit of every registered geofence, triggered at the given location, as Play services would. */
    public static void sendGeofenceExit(Context context, Location triggeringLocation) throws PendingIntent.CanceledException {
        for (Map.Entry<PendingIntent, GeofencingRequest> entry : new ArrayList<>(geofences.entrySet())) {
            ArrayList<byte[]> geofenceList = new ArrayList<>();
            for (Geofence geofence : entry.getValue().getGeofences()) {
                Parcel parcel = Parcel.obtain();
                ((Parcelable) geofence).writeToParcel(parcel, 0);
                geofenceList.add(parcel.marshall());
                parcel.recycle();
            }
            Intent fillIn = new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", geofenceList)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", triggeringLocation);
            entry.getKey().send(context, 0, fillIn);
        }
    }

    /** Sends a recognised activity to every activity update request, as Play services would. */
    public static void sendRecognisedActivity(Context context, int activityType, int confidence, long timeMillis)
            throws PendingIntent.CanceledException {
        ActivityRecognitionResult result = new ActivityRecognitionResult(
                new DetectedActivity(activityType, confidence), timeMillis, android.os.SystemClock.elapsedRealtime());
        for (PendingIntent pendingIntent : new ArrayList<>(activityUpdates.keySet())) {
            Intent fillIn = new Intent();
            SafeParcelableSerializer.serializeToIntentExtra(result, fillIn,
                    "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
            pendingIntent.send(context, 0, fillIn);
        }
    }
}
