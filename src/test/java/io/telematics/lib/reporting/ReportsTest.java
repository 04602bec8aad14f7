/*
 * Checks the report calls of TelematicsServiceManager against the StandInCloud rule's server:
 * stored journeys, one journey's details and the driving scorecard. Each call enqueues a request,
 * and deliverReportRequest hands what was queued to a newly created TelematicsService. Each
 * handler appends its result or error to the shared results list in arrival order. Further tests
 * cover an unregistered device, whose calls fail at once with nothing queued, signature-expired
 * refusals with one retry per request, and throttling.
 */
package io.telematics.lib.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.telematics.lib.StandInCloud;
import io.telematics.lib.TelematicsService;
import io.telematics.lib.TelematicsServiceManager;
import io.telematics.lib.TelematicsServiceTestAccess;
import io.telematics.lib.data.JourneyRepositoryListener;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import io.telematics.lib.entity.DrivingScoreType;
import io.telematics.lib.entity.DrivingScorecard;
import io.telematics.lib.entity.Journey;
import io.telematics.lib.entity.JourneySummary;
import io.telematics.lib.exceptionHandling.TelematicsDeviceRegistrationException;
import standin.jobs.ShadowWorkKeepingJobScheduler;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    @Rule
    public final StandInCloud cloud = new StandInCloud();

    /**
     * Handlers append in the order their results arrive; tests cast each entry by its index.
     */
    private final List<Object> results = new ArrayList<>();

    /** As the cloud answers a request signed by a device clock 25 minutes behind. */
    private static final String SIGNATURE_EXPIRED = "Signature expired: 20260102T080000Z is now earlier than 20260102T081000Z (20260102T082500Z - 15 min.)";

    /** Delivers the report request that TelematicsServiceManager enqueued. */
    private void deliverReportRequest() {
        // A new service each time; the intent comes from ShadowWorkKeepingJobScheduler because
        // Robolectric's JobScheduler doesn't run jobs.
        TelematicsService service = Robolectric.buildService(TelematicsService.class).create().get();
        TelematicsServiceTestAccess.deliver(service, ShadowWorkKeepingJobScheduler.take(TelematicsService.class));
    }

    @Test
    public void reportsAreWhatTheCloudServesConverted() throws Exception {
        cloud.register();
        // The journey runs from 08:00 to 08:30, which the duration check below turns into 30
        // minutes.
        cloud.server.serve("/v1/journeys", "[{\"Id\":42,\"Classification\":1,\"StartTime\":\"2026-01-02T08:00:00Z\","
                + "\"EndTime\":\"2026-01-02T08:30:00Z\",\"StartingSuburb\":\"Richmond\",\"EndingSuburb\":\"Kew\","
                + "\"DistanceInMetres\":12000,\"NumEvents\":3}]");
        cloud.server.serve("/v1/journeys/42", "{\"Locations\":[{\"Coordinate\":{\"Latitude\":51.25,\"Longitude\":-0.5},\"Speed\":12.5}],\"Events\":[]}");
        cloud.server.serve("/v1/score", "{\"notes\":\"Steady\",\"speed\":70,\"speednotes\":\"A little fast\",\"distance\":80}");
        List<JourneySummary> heard = new ArrayList<>();
        // Registered before loading, so that storing the fetched journeys is heard through
        // onNewJourney.
        TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(cloud.context).requestUpdates(new JourneyRepositoryListener() {
            public void onException(Exception ex) { }
            public void onJourneyUpdate(JourneySummary item) { }
            public void onNewJourney(JourneySummary item) { heard.add(item); }
            public void onNewJourneyYetToBePostedRecord(JourneySummary item) { }
            public void onJourneyYetToBePostedUpdate(JourneySummary item) { }
            public void onJourneyYetToBePostedDelete(int postId) { }
        });

        TelematicsServiceManager.loadStoredJourneys(cloud.context, (error, journeys) -> results.add(journeys));
        // This delivery serves the journey list; the details and scorecard requests queue up and
        // are delivered together below.
        deliverReportRequest();
        TelematicsServiceManager.getJourneyDetails(cloud.context, 42, (error, journey) -> results.add(journey));
        TelematicsServiceManager.loadDrivingScorecard(cloud.context, (error, scorecard) -> results.add(scorecard));
        deliverReportRequest();

        // Results arrive in call order: index 0 is the journey list, 1 the journey details, 2 the
        // scorecard.
        JourneySummary summary = ((List<JourneySummary>) results.get(0)).get(0);
        assertEquals(42, summary.getJourneyId());
        assertEquals("Richmond", summary.getStartSuburb());
        assertEquals(12000, summary.getDistanceInMeters());
        // 30 * 60 * 1000 = 1,800,000 ms, the gap between StartTime and EndTime.
        assertEquals(30 * 60 * 1000, summary.getEndDate().getTimeInMillis() - summary.getStartDate().getTimeInMillis());
        assertEquals(42, heard.get(0).getJourneyId());
        assertEquals(51.25, ((Journey) results.get(1)).getLocationSamples().get(0).getLatitude(), 0);
        DrivingScorecard scorecard = (DrivingScorecard) results.get(2);
        assertEquals("Steady", scorecard.getNotes());
        // The JSON speed field maps to DrivingScoreType.Speed, and speednotes becomes that score's
        // notes.
        assertEquals(70, scorecard.getScore(DrivingScoreType.Speed).getScore(), 0);
        assertEquals("A little fast", scorecard.getScore(DrivingScoreType.Speed).getNotes());
    }

    @Test
    public void anUnregisteredDeviceGetsNoReports() throws Exception {
        // Registration is refused, so the device stays unregistered for the calls below.
        cloud.server.refuse("/v1/auth/register", 403);
        cloud.register();

        // Each handler keeps only the error; these calls fail before anything is queued, so there
        // is nothing to deliver.
        TelematicsServiceManager.loadStoredJourneys(cloud.context, (error, journeys) -> results.add(error));
        TelematicsServiceManager.getJourneyDetails(cloud.context, 42, (error, journey) -> results.add(error));
        TelematicsServiceManager.loadDrivingScorecard(cloud.context, (error, scorecard) -> results.add(error));

        assertEquals(3, results.size());
        for (Object error : results) {
            assertTrue(error instanceof TelematicsDeviceRegistrationException);
        }
        // Nothing was queued for the service.
        assertNull(ShadowWorkKeepingJobScheduler.take(TelematicsService.class));
    }

    @Test
    public void eachReportRequestGetsItsOwnRetryAfterTheClockIsAdjusted() throws Exception {
        cloud.register();
        cloud.server.serve("/v1/score", "{\"notes\":\"Steady\"}");
        // Both attempts of the first request, and the first attempt of the second.
        for (int i = 0; i < 3; i++) {
            // After these three refusals the served scorecard applies again, so the fourth request
            // to /v1/score, the second request's retry, succeeds.
            cloud.server.answerNext("/v1/score", 403, SIGNATURE_EXPIRED);
        }

        TelematicsServiceManager.loadDrivingScorecard(cloud.context, (error, scorecard) -> results.add(error));
        deliverReportRequest();
        TelematicsServiceManager.loadDrivingScorecard(cloud.context, (error, scorecard) -> results.add(scorecard));
        deliverReportRequest();

        // The first request spent its one retry, so its handler gets an error.
        assertTrue(results.get(0) instanceof Exception);
        // The retry belongs to each request, not to the client: the second request still retries
        // and succeeds.
        assertEquals("Steady", ((DrivingScorecard) results.get(1)).getNotes());
    }

    @Test
    public void aThrottledReportRequestLeavesTheDeviceRegistered() throws Exception {
        cloud.register();
        // 429 signals throttling, not a rejection of the device's credentials.
        cloud.server.refuse("/v1/score", 429);

        TelematicsServiceManager.loadDrivingScorecard(cloud.context, (error, scorecard) -> results.add(error));
        deliverReportRequest();

        assertTrue(results.get(0) instanceof Exception);
        // Throttling must not leave the device needing authorisation again.
        assertFalse(TelematicsServiceManager.requiresAuthorization(cloud.context));
    }
}
