/*
 * Sorts summaries in place with the newest start date first and those without a start date last; a
 * null list is left alone.
 */
package io.telematics.lib.entity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A utility class for sorting journey summaries
 */
public final class JourneySummarySorter {

    public static void sortReverseChronological(List<JourneySummary> summaries) {
        if(summaries == null)
            return;

        Collections.sort(summaries, new Comparator<JourneySummary>() {
            @Override
            public int compare(JourneySummary lhs, JourneySummary rhs) {
                // Null start dates rank after any real date and equal to each other: starts at
                // 10:00, none and 12:00 sort to 12:00, 10:00, none.
                if(lhs.getStartDate() == null && rhs.getStartDate() != null)
                    return 1;

                if(lhs.getStartDate() != null && rhs.getStartDate() == null)
                    return -1;

                if(lhs.getStartDate() == null)
                    return 0;

                // An earlier start returns 1 so it moves later in the list. Equal starts keep
                // their input order, since Collections.sort is stable.
                if(lhs.getStartDate().before(rhs.getStartDate()))
                    return 1;
                else if(lhs.getStartDate().after(rhs.getStartDate()))
                    return -1;
                else
                    return 0;
            }
        });
    }
}
