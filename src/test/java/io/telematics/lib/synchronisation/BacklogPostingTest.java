/*
 * Checks that TelematicsBacklogWorker posts the stored backlog. storeEventAndRecordedPost stores
 * an event and one packaged location post, so the backlog holds two items. Running the worker
 * should post both in that order to /v2/metrics, or to /v1/metrics when the settings turn
 * compression off, and empty the backlog. A refused post stays in the backlog and no upload date
 * is recorded.
 */
package io.telematics.lib.synchronisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import androidx.work.ListenableWorker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import io.telematics.lib.StandInCloud;
import io.telematics.lib.TelematicsServiceManager;
import io.telematics.lib.data.TelematicsRepository;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import io.telematics.lib.entity.LocationSample;
import io.telematics.lib.utility.AppUtil;

@RunWith(RobolectricTestRunner.class)
public class BacklogPostingTest {
    @Rule
    public final StandInCloud cloud = new StandInCloud();

    /** Stores an event as the service does and a post as recording does. */
    private TelematicsRepository storeEventAndRecordedPost() {
        // SVC_START with empty notes becomes the first backlog item, whose text the first posted
        // metric must carry.
        TelematicsEventPoster.scheduleEventUpload(cloud.context, "SVC_START", "");
        TelematicsPostPackager packager = new TelematicsPostPackager(null, AppUtil.getCurrentPostHeading(cloud.context));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.25);
        location.setLongitude(-0.5);
        // A single sample at 51.25; flush returns the packaged post, which insertTelematicsPost
        // stores as the second backlog item.
        packager.add(LocationSample.fromLocationReceivedNow(location));
        TelematicsRepository repository = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(cloud.context);
        repository.insertTelematicsPost(packager.flush());
        return repository;
    }

    @Test
    public void backlogWorkerPostsTheBacklogCompressedAndEmptiesIt() throws Exception {
        cloud.register();
        TelematicsRepository repository = storeEventAndRecordedPost();
        // Taken before the worker runs, so the recorded last upload date must be at or after it.
        long start = System.currentTimeMillis();

        assertEquals(ListenableWorker.Result.success(), cloud.runWorker(TelematicsBacklogWorker.class));

        List<String> metrics = cloud.server.metrics();
        // Two posts, one for each backlog item.
        assertEquals(2, cloud.server.received("/v2/metrics").size());
        assertTrue(metrics.get(0).contains("SVC_START"));
        assertTrue(metrics.get(1).contains("51.25"));
        // Null once every item has been posted and removed.
        assertNull(repository.getNextPostBacklogItem());
        assertTrue(TelematicsServiceManager.getLastPacketUploadDate(cloud.context).getTimeInMillis() >= start);
    }

    @Test
    public void withoutCompressionTheBacklogGoesToTheV1Form() throws Exception {
        // Set before register so that these settings, with compress_metrics false, are in place
        // when it runs.
        cloud.settings = "{\"compress_metrics\":false}";
        cloud.register();
        TelematicsRepository repository = storeEventAndRecordedPost();

        cloud.runWorker(TelematicsBacklogWorker.class);

        assertEquals(2, cloud.server.received("/v1/metrics").size());
        assertTrue(cloud.server.metrics().get(0).contains("SVC_START"));
        assertNull(repository.getNextPostBacklogItem());
    }

    @Test
    public void aRefusedPostStaysInTheBacklog() throws Exception {
        cloud.register();
        TelematicsRepository repository = storeEventAndRecordedPost();
        // Refused only after storing, so just the worker's posts get the 500.
        cloud.server.refuse("/v2/metrics", 500);

        cloud.runWorker(TelematicsBacklogWorker.class);

        // The refused item is still there to post later.
        assertNotNull(repository.getNextPostBacklogItem());
        // No upload succeeded, so no last upload date was ever stored.
        assertNull(TelematicsServiceManager.getLastPacketUploadDate(cloud.context));
    }
}
