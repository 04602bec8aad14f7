/*
 * Robolectric tests of starting and stopping the library from a registered device whose status is
 * Setup. Each test gets a fresh process from TelematicsTestHost and builds one TelematicsService.
 * The test hands that service the enqueued work itself, and request drives each start or stop
 * through TelematicsServiceManager. The tests check the status, the completion handler and
 * listener results, the periodic WorkManager work, and the geofence and activity requests
 * PlayServicesStandIn records. They also check the stored events, how GeofenceWork takes over the
 * geofence when there is no fix or it is rejected, and how a stop interacts with a running
 * recording.
 */
package io.telematics.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static io.telematics.lib.configuration.TelematicsTestHost.gpsFix;
import static io.telematics.lib.configuration.TelematicsTestHost.isStored;
import static io.telematics.lib.configuration.TelematicsTestHost.simulateFix;
import static io.telematics.lib.configuration.TelematicsTestHost.workState;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.telematics.lib.configuration.DefaultTelematicsConfiguration;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.configuration.TelematicsTestHost;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.recording.TelematicsRecordingService;
import standin.playservices.PlayServicesStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartStopTest {

    /**
     * Unique work names that a start must leave ENQUEUED and a stop CANCELLED; both checks loop
     * over this list, so a name added here is asserted by both tests.
     */
    private static final List<String> PERIODIC_WORK = Arrays.asList("LogArchive", "BacklogPost", "SettingSynch", "SettingHeartbeat");

    private Application application;
    private TelematicsService service;
    /**
     * Each result that request's handler receives, in order; an error is recorded as null, so
     * comparing the last element with a status fails when the call reported an error.
     */
    private final List<TelematicsStatusType> handled = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        application = TelematicsTestHost.setUpRegistered();
        // The same instance receives every delivery in a test, because work the library enqueues
        // for it is only run when deliverEnqueued or TelematicsServiceTestAccess hands it over.
        service = Robolectric.buildService(TelematicsService.class).create().get();
    }

    private void request(String action) {
        TelematicsCompletionHandler<TelematicsStatusType> handler = (e, status) -> handled.add(e == null ? status : null);
        if (action.equals(TelematicsService.START_ACTION)) {
            TelematicsServiceManager.start(application, handler);
        } else {
            TelematicsServiceManager.stop(application, handler);
        }
        // Exactly one piece of work, with the requested action, must have been enqueued; any extra
        // work would make the list differ and fail here.
        assertEquals(Arrays.asList(action), TelematicsTestHost.deliverEnqueued(service));
        // Runs what the service posted to the main looper, such as handler and listener callbacks,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startFromSetupMonitorsForJourneys() throws Exception {
        // A fresh fix before the start lets the start place the geofence at once; the centre is
        // checked against 51.5, -0.1 below.
        simulateFix(application, gpsFix(51.5, -0.1, 20f, System.currentTimeMillis()));
        List<TelematicsStatusType> listened = new ArrayList<>();
        TelematicsCompletionHandler<TelematicsStatusType> listener = (e, status) -> listened.add(status);
        // A listener registered and then removed before the start; if removal failed, its null
        // would show up in listened and break the check on listened.
        TelematicsCompletionHandler<TelematicsStatusType> removed = (e, status) -> listened.add(null);
        TelematicsServiceManager.requestStatusUpdates(listener);
        TelematicsServiceManager.requestStatusUpdates(removed);
        TelematicsServiceManager.removeStatusUpdates(removed);
        assertEquals(TelematicsStatusType.Setup, TelematicsService.getStatus(application));

        request(TelematicsService.START_ACTION);
        // Removing the listener right after the start limits listened to what the start reported,
        // which must be Active and nothing else.
        TelematicsServiceManager.removeStatusUpdates(listener);

        assertEquals(TelematicsStatusType.Active, TelematicsService.getStatus(application));
        assertEquals(TelematicsStatusType.Active, handled.get(handled.size() - 1));
        assertEquals(Arrays.asList(TelematicsStatusType.Active), listened);
        for (String work : PERIODIC_WORK) {
            assertEquals(work, WorkInfo.State.ENQUEUED, workState(application, work));
        }
        // The start must make one activity recognition request.
        assertEquals(1, PlayServicesStandIn.activityUpdates.size());
        // Reads the first geofence of the first recorded geofence request, which with one fix
        // should be centred on that fix.
        Geofence geofence = PlayServicesStandIn.geofences.values().iterator().next().getGeofences().get(0);
        assertEquals(51.5, geofence.getLatitude(), 1e-9);
        assertEquals(-0.1, geofence.getLongitude(), 1e-9);
        // isStored matches the quoted event code in the stored post JSON.
        assertTrue(isStored(application, "SVC_START"));
    }

    /** With no fresh fix the geofence is left to GeofenceWork, whose worker sets it once a fix is there. */
    @Test
    public void startWithoutFixLeavesTheGeofenceToTheWorker() throws Exception {
        // No fix was simulated, so the start cannot place the geofence and must enqueue
        // GeofenceWork instead.
        request(TelematicsService.START_ACTION);
        assertEquals(WorkInfo.State.ENQUEUED, workState(application, "GeofenceWork"));
        assertTrue(PlayServicesStandIn.geofences.isEmpty());

        // The fix only exists after the start, so it is the worker that finds it.
        simulateFix(application, gpsFix(51.5, -0.1, 20f, System.currentTimeMillis()));
        // Once the work's delay has passed, the system's job service hands it to WorkManager.
        WorkManagerImpl.getInstance(application).startWork(
                WorkManager.getInstance(application).getWorkInfosForUniqueWork("GeofenceWork").get().get(0).getId().toString());
        // Lets anything the worker posted to the main looper run before its state is read.
        shadowOf(Looper.getMainLooper()).idle();

        // SUCCEEDED because the fix was there when the worker ran, and the geofence it added is
        // centred on that fix.
        assertEquals(WorkInfo.State.SUCCEEDED, workState(application, "GeofenceWork"));
        assertEquals(51.5, PlayServicesStandIn.geofences.values().iterator().next().getGeofences().get(0).getLatitude(), 1e-9);
    }

    /** A geofence that Play services rejects is left to GeofenceWork, as when there is no fix. */
    @Test
    public void rejectedGeofenceIsLeftToTheWorker() throws Exception {
        simulateFix(application, gpsFix(51.5, -0.1, 20f, System.currentTimeMillis()));
        // Makes PlayServicesStandIn fail the next geofence add with GEOFENCE_NOT_AVAILABLE,
        // although a fresh fix is present.
        PlayServicesStandIn.geofenceAddFailure = new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        request(TelematicsService.START_ACTION);
        assertEquals(WorkInfo.State.ENQUEUED, workState(application, "GeofenceWork"));
    }

    /** While the worker waits on GPS for a fix, GPS reported available keeps it waiting; out of service ends the try. */
    @Test
    public void workerWaitingOnGpsFailsWhenGpsIsOutOfServiceNotWhenAvailable() throws Exception {
        // No fix is simulated, so once started the worker has to wait for GPS.
        request(TelematicsService.START_ACTION);
        WorkManagerImpl.getInstance(application).startWork(
                WorkManager.getInstance(application).getWorkInfosForUniqueWork("GeofenceWork").get().get(0).getId().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow gives access to the listeners the worker registered, so provider status
        // changes can be fed to them as LocationManager would.
        ShadowLocationManager gps = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));

        for (LocationListener listener : gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER)) {
            listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        }
        // Still RUNNING: an AVAILABLE report does not end the wait.
        assertEquals(WorkInfo.State.RUNNING, workState(application, "GeofenceWork"));
        for (LocationListener listener : gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER)) {
            listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        }
        // Back to ENQUEUED rather than FAILED or SUCCEEDED, so OUT_OF_SERVICE ended this try and
        // WorkManager queued the work again.
        assertEquals(WorkInfo.State.ENQUEUED, workState(application, "GeofenceWork"));
    }

    @Test
    public void stopReturnsToSetupAndEndsMonitoring() throws Exception {
        // Starting with a fix places a geofence, so the empty geofence map checked after the stop
        // shows the stop removed it.
        simulateFix(application, gpsFix(51.5, -0.1, 20f, System.currentTimeMillis()));
        request(TelematicsService.START_ACTION);

        request(TelematicsService.STOP_ACTION);

        assertEquals(TelematicsStatusType.Setup, TelematicsService.getStatus(application));
        assertEquals(TelematicsStatusType.Setup, handled.get(handled.size() - 1));
        for (String work : PERIODIC_WORK) {
            // Every periodic work item the start enqueued must be cancelled.
            assertEquals(work, WorkInfo.State.CANCELLED, workState(application, work));
        }
        assertTrue(PlayServicesStandIn.geofences.isEmpty());
        assertTrue(isStored(application, "SVC_STOP"));
    }

    /** A stop while recording also stops the recording, and the recording's end leaves the service stopped. */
    @Test
    public void stopWhileRecordingStopsTheRecording() throws Exception {
        request(TelematicsService.START_ACTION);
        // Confidence 90 is above the minimum of 75 in the stored settings, so this activity
        // triggers a recording.
        PlayServicesStandIn.sendRecognisedActivity(application, DetectedActivity.IN_VEHICLE, 90, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers the work the recognised activity enqueued, which moves the status to Recording.
        TelematicsTestHost.deliverEnqueued(service);
        assertEquals(TelematicsStatusType.Recording, TelematicsService.getStatus(application));
        // Clears earlier service starts so the next started service read after the stop is the one
        // the stop caused.
        shadowOf(application).clearStartedServices();

        request(TelematicsService.STOP_ACTION);

        // The status is Setup straight away, before the recording has reported its end.
        assertEquals(TelematicsStatusType.Setup, TelematicsService.getStatus(application));
        Intent recordingStop = shadowOf(application).getNextStartedService();
        assertNotNull("the recording is told to stop", recordingStop);
        assertEquals(TelematicsRecordingService.class.getName(), recordingStop.getComponent().getClassName());
        assertEquals(TelematicsRecordingService.RECORDING_STOP_ACTION, recordingStop.getAction());

        // What TelematicsRecordingService sends back once the recording has ended.
        TelematicsServiceTestAccess.deliver(service, new Intent(application, TelematicsService.class)
                .setAction(TelematicsService.RECORDING_STOPPED_ACTION).putExtra(TelematicsService.RECORDING_STOP_REASON_EXTRA,
                        recordingStop.getStringExtra(TelematicsRecordingService.RECORDING_STOP_EXTRA)));
        shadowOf(Looper.getMainLooper()).idle();
        // Still Setup: the recording's end report must not restart monitoring after a stop.
        assertEquals(TelematicsStatusType.Setup, TelematicsService.getStatus(application));
    }

    /** The handler that restarted monitoring after a recording is gone once it has answered: a later stop and start end Active. */
    @Test
    public void startAfterARecordingHasEndedIsActive() throws Exception {
        // Start and recording as in the test above, but no stop comes before the recording ends.
        request(TelematicsService.START_ACTION);
        PlayServicesStandIn.sendRecognisedActivity(application, DetectedActivity.IN_VEHICLE, 90, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        TelematicsTestHost.deliverEnqueued(service);
        TelematicsServiceTestAccess.deliver(service, new Intent(application, TelematicsService.class)
                .setAction(TelematicsService.RECORDING_STOPPED_ACTION).putExtra(TelematicsService.RECORDING_STOP_REASON_EXTRA, "Journey ended"));
        // A recording that ends by itself hands back to monitoring, so the status returns to
        // Active.
        assertEquals(TelematicsStatusType.Active, TelematicsService.getStatus(application));

        // Stop and start again; a handler left from the recording's end could otherwise answer the
        // new start with a status other than Active.
        request(TelematicsService.STOP_ACTION);
        request(TelematicsService.START_ACTION);

        assertEquals(TelematicsStatusType.Active, TelematicsService.getStatus(application));
        assertEquals(TelematicsStatusType.Active, handled.get(handled.size() - 1));
    }

    /** A configuration set with no handler waiting still moves a registered device to Setup, from which it starts. */
    @Test
    public void configurationWithoutAHandlerReturnsARegisteredDeviceToSetup() throws Exception {
        // No handler is passed, so no one waits for the result of this start or of the
        // configuration below.
        TelematicsServiceManager.start(application, null);
        TelematicsTestHost.deliverEnqueued(service);
        // Reporting GPS switched off puts the started library into InError.
        TelematicsServiceTestAccess.deliver(service, new Intent(application, TelematicsService.class).setAction(TelematicsService.ACTION_GPS_SWITCHED_OFF));
        assertEquals(TelematicsStatusType.InError, TelematicsService.getStatus(application));

        // Re-sends the configuration the manager already holds, built through the same factories
        // the library uses.
        TelematicsServiceTestAccess.deliver(service, new Intent(application, TelematicsService.class).setAction(TelematicsService.CONFIGURATION_ACTION)
                .putExtra(TelematicsService.CONFIGURATION_EXTRA, (DefaultTelematicsConfiguration) TelematicsConfigurationManagerFactory.getInstance()
                        .createConfigurationManager(DefaultTelematicsLoggerFactory.getInstance().getLogger(application), application).getConfiguration()));

        // Setup rather than Active: the new configuration returns the registered device to Setup,
        // and leaves it ready for a fresh start.
        assertEquals(TelematicsStatusType.Setup, TelematicsService.getStatus(application));
    }
}
