/*
 * Read-only reporting contract: journey details arrive through a completion handler, while the
 * scorecard and journey summaries are returned directly and may throw.
 */
package io.telematics.lib.reporting;

import io.telematics.lib.TelematicsCompletionHandler;
import io.telematics.lib.entity.DrivingScorecard;
import io.telematics.lib.entity.Journey;
import io.telematics.lib.entity.JourneySummary;

import java.util.List;

public interface TelematicsReporter {
    void getJourneyDetails(long journeyId, TelematicsCompletionHandler<Journey> completionHandler);

    DrivingScorecard getDrivingScorecard() throws Exception;

    List<JourneySummary> getJourneySummaries() throws Exception;
}
