/*
 * Declares the storage contract for telematics data: registering and removing journey update
 * listeners, direct database access, a backlog of Web Service posts, scorecard and journey
 * queries, and a stored timestamp of the last packet upload.
 */
package io.telematics.lib.data;

import android.database.sqlite.SQLiteDatabase;

import io.telematics.lib.entity.DrivingScorecard;
import io.telematics.lib.entity.Journey;
import io.telematics.lib.entity.JourneySummary;
import io.telematics.lib.entity.TelematicsPost;
import io.telematics.lib.synchronisation.TelematicsPostBacklogItem;

import java.util.List;

public interface TelematicsRepository {
    void requestUpdates(JourneyRepositoryListener journeyUpdatesListener);

    void removeUpdates(JourneyRepositoryListener journeyUpdatesListener);

    SQLiteDatabase openDatabase();

    long insertTelematicsPost(TelematicsPost post);
    /**
     * deleteTelematicsPost takes a backlog item id rather than a post, and like the insert it
     * returns a long.
     */
    TelematicsPostBacklogItem getNextPostBacklogItem();
    long deleteTelematicsPost(long backlogItemId);

    DrivingScorecard getDrivingScorecard() throws Exception;

    List<JourneySummary> getStoredJourneys();

    Journey getJourney(long journeyId) throws Exception;

    void updateTimestampOfLastPacketUpload(long timestamp);
    long getTimestampOfLastPacketUpload();
}
