/*
 * Holds one true-heading reading, built either from a live reading or from a stored record whose
 * Calendar dates become epoch milliseconds. The heading is the only field annotated for JSON
 * output.
 */
package io.telematics.lib.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.telematics.lib.utility.DateTimeUtility;

import java.util.Calendar;

/**
 * Represents a heading sample
 */
public final class HeadingSample extends Sample {

    public static final String SAMPLE_TYPE = "heading";

    @Expose
    @SerializedName("trueHeading")
    private float trueHeading;

    private HeadingSample(
            int dbId,
            long startDateEpochMilliseconds,
            long endDateEpochMilliseconds,
            float trueHeading,
            boolean isSyncedWithServer
    ) {
        super(SAMPLE_TYPE, startDateEpochMilliseconds, endDateEpochMilliseconds, dbId, isSyncedWithServer);
        this.trueHeading = trueHeading;
    }

    public static HeadingSample receivedNow(long startMilliseconds, float trueHeading) {
        // Unlike the battery samples, the start time comes from the caller and the end is the
        // moment of this call, so the sample spans from the given start to now; the id is 0 and
        // the sample is not yet synced.
        return new HeadingSample(0, startMilliseconds, System.currentTimeMillis(), trueHeading, false);
    }

    public static HeadingSample fromDatabaseRecord(
            int id,
            Calendar startDate,
            Calendar endDate,
            float trueHeading,
            boolean isSyncedWithServer
    ) {
        return new HeadingSample(
                id,
                DateTimeUtility.calendarToEpochMilliseconds(startDate),
                DateTimeUtility.calendarToEpochMilliseconds(endDate),
                trueHeading,
                isSyncedWithServer
        );
    }

    public float getTrueHeading() {
        return trueHeading;
    }
}
