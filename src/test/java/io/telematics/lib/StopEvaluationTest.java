/*
 * Tests how a running recording is ended by its stop evaluation, and how journey-end monitoring
 * brings the library back to Active. ActiveTelematicsTestBase starts each test Active with an
 * empty work queue. The library's clock reads follow Robolectric's clock, so
 * ShadowSystemClock.advanceBy moves the library's time. startRecording brings a test recording to
 * the point where it has asked GPS for fixes. assertStoppedAndMonitoringAgain expects
 * RecordingStopped then Active, and a stored REC_OFF event with the given reason.
 */
package io.telematics.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.telematics.lib.configuration.ActiveTelematicsTestBase;
import io.telematics.lib.monitoring.JourneyEndMonitoringService;
import io.telematics.lib.recording.TelematicsRecordingService;
import standin.jobs.ShadowWorkKeepingJobScheduler;

public class StopEvaluationTest extends ActiveTelematicsTestBase {

    private final List<TelematicsStatusType> statuses = new ArrayList<>();
    /**
     * Collects every status reported while it is registered; it is registered only once the
     * recording runs, so earlier statuses are not seen.
     */
    private final TelematicsCompletionHandler<TelematicsStatusType> statusListener = (error, status) -> statuses.add(status);

    private ShadowLocationManager startRecording() throws InterruptedException {
        // 600 seconds sets the test recording's maximum length, so the stops below come from the
        // evaluation and not from that limit.
        requestTestRecording(600);
        startRequestedService(TelematicsRecordingService.class);
        ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // The recording asks for GPS updates on the library's own threads, so the test must wait
        // for the request to appear.
        await(() -> !gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        settle();
        TelematicsServiceManager.requestStatusUpdates(statusListener);
        return gps;
    }

    private void assertStoppedAndMonitoringAgain(String reason) throws InterruptedException {
        // The stop is reported to TelematicsService as RECORDING_STOPPED_ACTION work, and
        // delivering it produces the two statuses checked next.
        awaitAndDeliverWork(TelematicsService.RECORDING_STOPPED_ACTION);
        TelematicsServiceManager.removeStatusUpdates(statusListener);
        assertEquals(Arrays.asList(TelematicsStatusType.RecordingStopped, TelematicsStatusType.Active), statuses);
        // The reason is compared with the stored JSON as text, so it must match the f_0 value
        // character for character.
        assertTrue(storedPosts().stream().anyMatch(post -> post.contains("\"event_code\":\"REC_OFF\",\"f_0\":\"" + reason + "\"")));
    }

    @Test
    public void noFixWithinTheFirstFixTimeoutStopsTheRecording() throws Exception {
        startRecording();
        // Thirty seconds with no fix runs past the limit for the first fix.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertStoppedAndMonitoringAgain("No sample recorded within minimum time");
    }

    @Test
    public void noSpeedAboveTheThresholdForTheEvaluationTimeStopsTheRecording() throws Exception {
        // A fix arrives, so the first-fix limit is met, but the reason expected below says no
        // sample had speed above 3.333 m/s.
        startRecording().simulateLocation(RecordingTest.fix(3f));
        settle();
        // The evaluation time runs on a plain sleeping thread, which Robolectric's clock does not
        // reach; waking it early stands for that time having passed.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // Picks threads running code from a nested or anonymous class of
            // DefaultTelematicsRecordingStopEvaluator, the classes whose names carry the "$".
            if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().contains("DefaultTelematicsRecordingStopEvaluator$"))) {
                thread.interrupt();
            }
        });
        assertStoppedAndMonitoringAgain("No sample recorded with speed above 3.333 m/s in the last minute");
    }

    @Test
    public void journeyEndMonitoringEndsTheJourneyWhenNoFixArrivesWithinItsWindow() throws Exception {
        // Only the request is delivered; the recording service is never started here.
        requestTestRecording(600);
        // What TelematicsRecordingService reports at the maximum recording time (see RecordingTest).
        TelematicsServiceTestAccess.deliver(service, new Intent(context, TelematicsService.class)
                .setAction(TelematicsService.RECORDING_STOPPED_ACTION)
                .putExtra(TelematicsService.RECORDING_STOP_REASON_EXTRA, "The maximum time specified for recording has been exceeded."));
        // After a stop for exceeding the maximum time, the library waits for the journey's end
        // instead of returning to Active.
        assertEquals(TelematicsStatusType.AwaitingJourneyEnd, TelematicsService.getStatus(context));
        startRequestedService(JourneyEndMonitoringService.class);
        settle();

        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(RecordingTest.fix(10f));
        settle();
        // Thirty seconds after the fix nothing is enqueued yet; another thirty seconds with no fix
        // must then enqueue START_ACTION.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        settle();
        assertTrue(ShadowWorkKeepingJobScheduler.enqueuedWork.isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        awaitAndDeliverWork(TelematicsService.START_ACTION);
        assertEquals(TelematicsStatusType.Active, TelematicsService.getStatus(context));
    }

    /** The system recreates the sticky service after killing it with no intent; it monitors again. */
    @Test
    public void journeyEndMonitoringRecreatedWithoutAnIntentMonitorsAgain() throws Exception {
        // Built with no start intent, as the system recreates a sticky service it killed.
        JourneyEndMonitoringService recreated = Robolectric.buildService(JourneyEndMonitoringService.class).create().get();
        // A null intent with START_FLAG_RETRY must still give START_STICKY, and monitoring must
        // start again.
        assertEquals(Service.START_STICKY, recreated.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        settle();
        // Thirty seconds with no fix then ends the journey and enqueues a start, as in the test
        // above.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        awaitAndDeliverWork(TelematicsService.START_ACTION);
    }
}
