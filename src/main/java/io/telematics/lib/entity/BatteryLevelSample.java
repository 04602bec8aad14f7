/*
 * Holds one battery reading as a raw level and the scale it is measured against. Each sample is
 * built either from a fresh reading stamped with the current time or from a stored record whose
 * Calendar dates are converted to epoch milliseconds. Only the level is annotated for Gson output,
 * and getPercent derives a fraction from the level and the scale.
 */
package io.telematics.lib.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.telematics.lib.utility.DateTimeUtility;

import java.util.Calendar;

/**
 * Represents a battery level sample
 */
public final class BatteryLevelSample extends Sample {

    public static final String SAMPLE_TYPE = "batterylevel";

    @Expose
    @SerializedName(SAMPLE_TYPE)
    private float level;

    private float scale;

    private BatteryLevelSample(
            int dbId,
            long startDateEpochMilliseconds,
            long endDateEpochMilliseconds,
            float level,
            float scale,
            boolean isSyncedWithServer
    ) {
        super(SAMPLE_TYPE, startDateEpochMilliseconds, endDateEpochMilliseconds, dbId, isSyncedWithServer);
        this.level = level;
        this.scale = scale;
    }

    public static BatteryLevelSample receivedNow(float rawLevel, float rawScale) {
        long epochNow = System.currentTimeMillis();
        // Start and end are the same instant, with id 0 and the sample not yet synced.
        return new BatteryLevelSample(0, epochNow, epochNow, rawLevel, rawScale, false);
    }

    public static BatteryLevelSample receivedNowAsPercent(float percent) {
        long epochNow = System.currentTimeMillis();
        // The input is a fraction, stored against a scale of 100: 0.42 becomes level 42 and scale
        // 100, so getPercent gives back 0.42.
        return new BatteryLevelSample(0, epochNow, epochNow, 100F * percent, 100F, false);
    }

    public static BatteryLevelSample fromDatabaseRecord(
            int id,
            Calendar startDate,
            Calendar endDate,
            float level,
            float scale,
            boolean isSyncedWithServer
    ) {
        return new BatteryLevelSample(
                id,
                DateTimeUtility.calendarToEpochMilliseconds(startDate),
                DateTimeUtility.calendarToEpochMilliseconds(endDate),
                level,
                scale,
                isSyncedWithServer
        );
    }

    public float getLevel() {
        return level;
    }

    public float getScale() {
        return scale;
    }

    public float getPercent() {
        // A zero scale returns 0 rather than dividing; otherwise a level of 50 over a scale of 200
        // gives 0.25, a fraction rather than a value out of 100.
        if(scale == 0)
            return 0;
        return level/scale;
    }
}
