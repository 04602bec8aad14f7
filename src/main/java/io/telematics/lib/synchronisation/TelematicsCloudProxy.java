package io.telematics.lib.synchronisation;

import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.entity.DrivingScorecard;
import io.telematics.lib.entity.Journey;
import io.telematics.telematicsClient.model.JourneyMetadata;

import java.io.File;

/**
 * An interface describing the API of a proxy to access the Telematics Cloud
 */
public interface TelematicsCloudProxy {

    /**
     * This is for ensuring the device is registered with telematics.
     *
     * @throws Exception
     */
    void registerInstallation() throws Exception;

    /**
     * Used to get all journeys
     *
     * @return JourneyMetadata of all journeys
     * @throws Exception
     */
    JourneyMetadata getStoredJourneys() throws Exception;

    /**
     * Used to get the metadata and overview of a journey
     *
     * @param journeyId
     * @return Journey of the journey with the id specified
     * @throws Exception
     */
    Journey getJourneyDetails(long journeyId) throws Exception;

    /**
     * Used to get the current driving scorecard
     *
     * @return DrivingScorecard of the current scorecard
     * @throws Exception
     */
    DrivingScorecard getDrivingScorecard() throws Exception;

    /**
     * Used to ping for the settings for the device
     *
     * @return TelematicsConfiguration of the current Configuration
     * @throws Exception
     */
    TelematicsConfiguration getSettings() throws Exception;

    /**
     * Uploads a post onto the telematics cloud to be used for metrics of a journey, events or
     * diagnostics data.
     *
     * @param postJson the post body as JSON
     * @throws Exception
     */
    void post(String postJson) throws Exception;

    /**
     * Uploads a post onto the telematics cloud to be used for metrics of a journey, events or
     * diagnostics data.
     *
     * @param postGZippedEncoded the post body as compressed data
     * @throws Exception
     */
    void postCompressedData(byte[] postGZippedEncoded) throws Exception;

    /**
     * Uploads the log archive to telematics cloud.
     *
     * @throws Exception
     */
    void postLogArchive(File zippedLogFile) throws Exception;
}
