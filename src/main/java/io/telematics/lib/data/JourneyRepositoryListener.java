/*
 * Callbacks for observers of a journey repository; DefaultTelematicsRepository here calls only
 * onNewJourney and onException.
 */
package io.telematics.lib.data;

import io.telematics.lib.entity.JourneySummary;

public interface JourneyRepositoryListener {
    void onException(Exception ex);
    void onJourneyUpdate(JourneySummary item);
    void onNewJourney(JourneySummary item);
    void onNewJourneyYetToBePostedRecord(JourneySummary item);
    void onJourneyYetToBePostedUpdate(JourneySummary item);
    void onJourneyYetToBePostedDelete(int postId);
}
