/*
 * Checks three behaviours of the sample entities. A journey's synchronised flag passes down to its
 * location samples. Heading samples compare equal whatever the last argument to
 * fromDatabaseRecord. Event notes made only of the field delimiter split into an empty first field
 * and no second.
 */
package io.telematics.lib.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SamplesTest {

    @Test
    public void aJourneyMarkedForUploadAgainMarksItsLocationSamplesSo() {
        Journey journey = new Journey(0, "user-1", "suburb", "phone-1", "model", "os", "1.0", "TEST", true);
        LocationSample sample = LocationSample.fromLocationReceivedNow(new Location(LocationManager.GPS_PROVIDER));
        journey.addLocationSample(sample);

        // Set true then false: the false must still reach a sample that was marked synchronised.
        journey.setIsSyncedWithServer(true);
        journey.setIsSyncedWithServer(false);

        assertFalse(sample.isSynchronisedWithServer());
    }

    @Test
    public void equalSamplesAreOneEntryOfASet() {
        Calendar time = Calendar.getInstance();
        Set<Sample> samples = new HashSet<>();
        // The two records differ only in their last argument, so equals and hashCode must not
        // depend on it for one set entry to result.
        samples.add(HeadingSample.fromDatabaseRecord(3, time, time, 90f, false));
        samples.add(HeadingSample.fromDatabaseRecord(3, time, time, 90f, true));

        assertEquals(1, samples.size());
    }

    @Test
    public void notesOfOnlyTheDelimiterGiveAnEmptyFirstField() {
        TelematicsEventSample event = TelematicsEventSample.forEventThatOccurredNow(TelematicsEventSample.AUDIO_OUTPUT, TelematicsEventSample.NOTE_FIELD_DELIMITER);

        assertEquals("", event.getF0());
        // Nothing follows the delimiter, so the second field is null rather than an empty string.
        assertNull(event.getF1());
    }
}
