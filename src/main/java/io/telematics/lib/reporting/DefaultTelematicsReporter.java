/*
 * Serves journey details, the driving scorecard and stored journey summaries by reading them from
 * the repository given at construction. Journey details are delivered through a completion
 * handler, and any exception goes to that handler instead of being thrown. The scorecard and
 * summaries are returned directly, and repository exceptions reach the caller.
 */
package io.telematics.lib.reporting;

import io.telematics.lib.TelematicsCompletionHandler;
import io.telematics.lib.data.TelematicsRepository;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.DrivingScorecard;
import io.telematics.lib.entity.Journey;
import io.telematics.lib.entity.JourneySummary;

import java.util.List;

/**
 * Default implementation of a Telematics Reporter
 */

class DefaultTelematicsReporter implements TelematicsReporter {

    private static String TAG = "TelematicsReporter";
    private TelematicsLogger logger;
    private TelematicsRepository repository;

    /**
     * The constructor logs, so a null logger fails here with a NullPointerException.
     */
    DefaultTelematicsReporter(TelematicsLogger logger, TelematicsRepository repository) {
        this.logger = logger;
        this.repository = repository;
        this.logger.logDebug(TAG, "Created");
    }

    /**
     * Runs synchronously on the caller's thread. The handler gets (null, journey) on success or
     * (exception, null) on failure, and a null handler only causes a warning log.
     */
    @Override
    public void getJourneyDetails(long journeyId, TelematicsCompletionHandler<Journey> completionHandler) {
        logger.logInfo(TAG, "Getting journey details");
        try {
            Journey journey = repository.getJourney(journeyId);
            logger.logInfo(TAG, "Got journey details");
            if(completionHandler != null) {
                completionHandler.onComplete(null, journey);
            } else {
                logger.logWarn(TAG, "Completion handler missing so result not passed-on");
            }
        } catch (Exception ex) {
            logger.logError(TAG, "Error getting journey", ex);
            if(completionHandler != null) {
                completionHandler.onComplete(ex, null);
            } else {
                logger.logWarn(TAG, "Completion handler missing so exception not passed-on");
            }
        }
    }

    /**
     * Unlike getJourneyDetails, exceptions from the repository propagate to the caller unlogged.
     */
    @Override
    public DrivingScorecard getDrivingScorecard() throws Exception {
        return repository.getDrivingScorecard();
    }

    @Override
    public List<JourneySummary> getJourneySummaries() throws Exception {
        return repository.getStoredJourneys();
    }
}
