/*
 * Converts the cloud service's journey metadata into JourneySummary objects one item at a time, so
 * a bad item is recorded as an exception while the others are still added. Start and end times are
 * parsed and moved to the device time zone before the duration text is computed from them.
 */
package io.telematics.lib.data;

import io.telematics.lib.entity.JourneySummary;
import io.telematics.lib.utility.DateTimeUtility;
import io.telematics.telematicsClient.model.JourneyMetadata;
import io.telematics.telematicsClient.model.JourneyMetadataItem;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

final class JourneyMetaDataReader {
    static void readJourneyMetaDataIntoSummaryList(JourneyMetadata model,
                                                   List<JourneySummary> summaryList,
                                                   List<Exception> exceptionsList) throws InvalidParameterException {

        // Both lists are checked before the model, so null lists fail even when there is no
        // metadata to read.
        if (exceptionsList == null) {
            throw new InvalidParameterException("Null exception list passed");
        }

        if (summaryList == null) {
            throw new InvalidParameterException("Null summary list passed");
        }

        // A null model returns before summaryList is cleared, leaving whatever it held.
        if (model == null) {
            return; //models can be null
        }

        summaryList.clear();

        // id lives outside the loop so the catch block can name the item; if getId itself throws,
        // the message carries the previous item's id, or 0 for the first item.
        long id = 0;
        for (JourneyMetadataItem item : model) {
            try {
                id = item.getId();

                Calendar startDate = readDate(item.getStartTime());
                Calendar endDate = readDate(item.getEndTime());

                // A null classification makes intValue throw, which skips only this item.
                JourneySummary summary = new JourneySummary(id, item.getClassification().intValue(), startDate, endDate,
                        item.getStartingSuburb(), item.getEndingSuburb(), "",
                        DateTimeUtility.formattedTimeDifference(startDate, endDate), true);
                summary.setDistanceInMeters(item.getDistanceInMetres());
                summary.setEventCount(item.getNumEvents());
                summaryList.add(summary);
            } catch (Exception ex) {
                exceptionsList.add(new Exception("Exception reading Journey with id: " + id, ex));
            }
        }
    }

    private static Calendar readDate(String value) throws Exception {
        // Parse failures propagate to the caller's per-item catch; setTimeZone keeps the same
        // instant and only recomputes the fields in the device zone.
        Calendar calendar = DateTimeUtility.fromDateString(value);
        // convert to the device's time zone
        calendar.setTimeZone(TimeZone.getDefault());
        return calendar;
    }
}
