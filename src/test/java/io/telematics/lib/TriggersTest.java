/*
 * Tests that a geofence exit or a recognised activity reported by PlayServicesStandIn reaches the
 * library's receivers and starts a recording. It also tests that a mock or stale exit fix, or too
 * low a confidence, starts none. setUp starts the library with a fresh fix, so each test begins
 * Active with a geofence in place. assertRecordingStarted checks four things: the one
 * RECORD_ACTION work item, the Recording status, a start request for TelematicsRecordingService,
 * and a stored REC_ON event.
 */
package io.telematics.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static io.telematics.lib.configuration.TelematicsTestHost.gpsFix;
import static io.telematics.lib.configuration.TelematicsTestHost.isStored;
import static io.telematics.lib.configuration.TelematicsTestHost.workState;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import androidx.work.WorkInfo;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import io.telematics.lib.configuration.TelematicsTestHost;
import io.telematics.lib.recording.TelematicsRecordingService;
import standin.playservices.PlayServicesStandIn;

/** Play services' geofence exits and recognised activities, through the receivers to a recording. */
@RunWith(RobolectricTestRunner.class)
public class TriggersTest {

    private Application application;
    private TelematicsService service;

    @Before
    public void setUp() throws Exception {
        application = TelematicsTestHost.setUpRegistered();
        service = Robolectric.buildService(TelematicsService.class).create().get();
        // A fix before the start lets the geofence be placed at once.
        TelematicsTestHost.startWithFix(application, service);
        assertEquals(TelematicsStatusType.Active, TelematicsService.getStatus(application));
    }

    private void assertRecordingStarted() {
        // Runs what the receivers posted to the main looper before the enqueued work is taken.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(TelematicsService.RECORD_ACTION), TelematicsTestHost.deliverEnqueued(service));

        assertEquals(TelematicsStatusType.Recording, TelematicsService.getStatus(application));
        boolean recordingServiceStarted = false;
        // Drains every started service, since others may be started too, and passes if any one is
        // the recording service.
        for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
            recordingServiceStarted |= TelematicsRecordingService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(recordingServiceStarted);
        assertTrue(isStored(application, "REC_ON"));
    }

    @Test
    public void geofenceExitStartsARecording() throws Exception {
        // The exit fix lies at 51.51, off the geofence centre at 51.5, and is timestamped now, so
        // it is neither mock nor stale.
        PlayServicesStandIn.sendGeofenceExit(application, gpsFix(51.51, -0.1, 10f, System.currentTimeMillis()));
        assertRecordingStarted();
    }

    /** The configured minimum confidence (75) is enough. */
    @Test
    public void inVehicleActivityStartsARecording() throws Exception {
        // 75 equals the detected_activity_minimum_confidence in the stored settings, so a value
        // equal to the minimum is enough.
        PlayServicesStandIn.sendRecognisedActivity(application, DetectedActivity.IN_VEHICLE, 75, System.currentTimeMillis());
        assertRecordingStarted();
    }

    /** A mock or stale exit fix only has the geofence set again, and too low a confidence is ignored. */
    @Test
    public void mockOrStaleFixOrLowConfidenceStartsNothing() throws Exception {
        Location mock = gpsFix(51.51, -0.1, 10f, System.currentTimeMillis());
        mock.setMock(true);
        PlayServicesStandIn.sendGeofenceExit(application, mock);
        // A fix six minutes old counts as stale and starts no recording.
        PlayServicesStandIn.sendGeofenceExit(application, gpsFix(51.51, -0.1, 10f, System.currentTimeMillis() - 6 * 60 * 1000));
        // 74 is one below the minimum of 75.
        PlayServicesStandIn.sendRecognisedActivity(application, DetectedActivity.IN_VEHICLE, 74, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();

        // None of the three events enqueued any work for TelematicsService.
        assertEquals(Collections.emptyList(), TelematicsTestHost.deliverEnqueued(service));
        assertEquals(TelematicsStatusType.Active, TelematicsService.getStatus(application));
        // GeofenceWork is ENQUEUED again, meaning the exits led only to the geofence being set
        // again.
        assertEquals(WorkInfo.State.ENQUEUED, workState(application, "GeofenceWork"));
        assertFalse(isStored(application, "REC_ON"));
    }
}
