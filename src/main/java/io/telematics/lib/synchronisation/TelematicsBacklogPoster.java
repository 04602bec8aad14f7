/*
 * Drains the repository's post backlog one item at a time. Each item is uploaded either as raw
 * compressed bytes or as a compressed, encoded string inside a small JSON wrapper. After a
 * successful upload the item is deleted and the upload time is recorded, before the next item is
 * fetched. Processing stops at the first failure. Server, network and unexpected errors return
 * false, while other listed API and state errors throw a registration exception. In every failure
 * case, the failing item is deleted only if it is at least 7200 minutes old.
 */
package io.telematics.lib.synchronisation;

import android.os.Build;

import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;

import io.telematics.lib.data.TelematicsRepository;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.exceptionHandling.InvalidTelematicsStateException;
import io.telematics.lib.exceptionHandling.TelematicsDeviceRegistrationException;
import io.telematics.lib.exceptionHandling.TelematicsUnsupportedVersionException;
import io.telematics.lib.utility.DateTimeUtility;
import io.telematics.lib.utility.TelematicsDataCompressor;

import java.util.Calendar;

final class TelematicsBacklogPoster {

    private static final String TAG = "BacklogPoster";

    /**
     * In {"c":""} the characters are indexed { 0, " 1, c 2, " 3, : 4, " 5, " 6, } 7. Inserting at
     * index 6 therefore places the payload between the value's quotes.
     */
    private static final String CLOUD_POST_TEMPLATE = "{\"c\":\"\"}";

    /**
     * Returns true only when the repository runs out of items; any failure ends the loop early.
     */
    static boolean postAllBacklogItems(TelematicsCloudProxy cloudProxy, TelematicsLogger logger, TelematicsRepository repository, boolean compressMetrics) throws TelematicsDeviceRegistrationException {
        StringBuilder cloudPostSB = new StringBuilder();
        cloudPostSB.append(CLOUD_POST_TEMPLATE);

        boolean again;

        do {
            TelematicsPostBacklogItem item = repository.getNextPostBacklogItem();

            again = item != null;

            if (again) {

                String post = item.getPost();
                try {
                    // The raw-bytes path needs both the configuration flag and an API level above
                    // 22; every other case uses the JSON wrapper.
                    if (compressMetrics && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        logger.logInfo(TAG, "Posting with compression.");
                        byte[] output = TelematicsDataCompressor.compress(post);
                        cloudProxy.postCompressedData(output);
                    } else {
                        logger.logInfo(TAG, "Posting without compression.");
                        String gZippedAndEncoded = TelematicsDataCompressor.compressAndEncode(post);
                        // The builder is reused across items, so the inserted payload is deleted
                        // again after posting, restoring the bare template for the next item. If
                        // post throws, that delete is skipped, but every catch branch leaves the
                        // method, so the builder is never reused.
                        cloudPostSB.insert(6, gZippedAndEncoded);
                        cloudProxy.post(cloudPostSB.toString());
                        cloudPostSB.delete(6, 6 + gZippedAndEncoded.length());
                    }
                    logger.logDebug(TAG, "Posted journey backlog item: " + post);
                    deleteJourneyPostBacklogItem(repository, item.getDatabaseId());
                    repository.updateTimestampOfLastPacketUpload(System.currentTimeMillis());
                } catch (NotAuthorizedException | ApiClientException | TelematicsUnsupportedVersionException | InvalidTelematicsStateException e) {
                    if (isServerError(e)) {
                        logger.logError(TAG, e, "Could not post journey backlog item: " + post + " Due to error ");
                        deleteIfTooOld(item, logger, repository);
                        // ensuring no more calls here.
                        return false;
                    } else if (e instanceof ApiClientException && ((ApiClientException) e).getStatusCode() == 0){
                        logger.logError(TAG, e, "Could not post journey backlog item: " + post + " Due to network error ");
                        deleteIfTooOld(item, logger, repository);
                        // ensuring no more calls here.
                        return false;
                    } else {
                        logger.logError(TAG, e, "Could not post journey backlog item: " + post + " Due to authorization error. No more backlog items will be processed. ");
                        deleteIfTooOld(item, logger, repository);
                        throw new TelematicsDeviceRegistrationException(new Exception("Not authorized to post backlog item" + e.getMessage()));
                    }
                } catch (Exception e) {
                    logger.logError(TAG, e, "Could not post journey backlog item: " + post + " Due to error ");
                    deleteIfTooOld(item, logger, repository);
                    return false;
                }
            }
        } while (again);
        return true;
    }

    /**
     * Checks the HTTP status first, then falls back to the message text. For example, a 503 status
     * returns true, and a message ending "Status Code: 404" returns false.
     */
    private static boolean isServerError(Exception e) {
        if ((e instanceof ApiClientException)) {
            ApiClientException apie = (ApiClientException) e;
            if (apie.getStatusCode() >= 500 && apie.getStatusCode() <= 599) {
                return true;
            }
        }
        return e.getMessage().contains("Status Code: 5");
    }

    /**
     * 7200 minutes is five days. Younger items stay in the repository for a later attempt.
     */
    private static void deleteIfTooOld(TelematicsPostBacklogItem item, TelematicsLogger logger, TelematicsRepository repository) {
        if (DateTimeUtility.minutesDifference(item.getCreationDate(), Calendar.getInstance()) >= 7200) {
            logger.logWarn(TAG, "The journey backlog item is 7200 minutes old or older and will now be discarded and lost.");
            deleteJourneyPostBacklogItem(repository, item.getDatabaseId());
        }
    }

    private static void deleteJourneyPostBacklogItem(TelematicsRepository repository, long databaseId) {
        repository.deleteTelematicsPost(databaseId);
    }
}
