/*
 * Holds one battery state code with a text label derived from it. Each sample is built either from
 * a fresh code stamped with the current time or from a stored record whose Calendar dates become
 * epoch milliseconds. The label is the field written to JSON, while the numeric code is kept for
 * local use only.
 */
package io.telematics.lib.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.telematics.lib.utility.DateTimeUtility;

import java.util.Calendar;

/**
 * Represents a battery state sample
 */
public final class BatteryStateSample extends Sample {

    public static final String SAMPLE_TYPE = "batterystate";

    @Expose
    @SerializedName(SAMPLE_TYPE)
    private String stateDescription;

    private int state;

    private BatteryStateSample(
            int dbId,
            long startDateEpochMilliseconds,
            long endDateEpochMilliseconds,
            int state,
            boolean isSyncedWithServer
    ) {
        super(SAMPLE_TYPE, startDateEpochMilliseconds, endDateEpochMilliseconds, dbId, isSyncedWithServer);
        this.state = state;
        // The label is computed once here, and the code has no setter, so the label always matches
        // the code passed at construction.
        this.stateDescription = getDescription(state);
    }

    public static BatteryStateSample receivedNow(int state) {
        long epochNow = System.currentTimeMillis();
        // Start and end are the same instant, with id 0 and the sample not yet synced.
        return new BatteryStateSample(0, epochNow, epochNow, state, false);
    }

    public static BatteryStateSample fromDatabase(
            int id,
            Calendar startDate,
            Calendar endDate,
            int state,
            boolean isSyncedWithServer
    ) {
        return new BatteryStateSample(
                id,
                DateTimeUtility.calendarToEpochMilliseconds(startDate),
                DateTimeUtility.calendarToEpochMilliseconds(endDate),
                state,
                isSyncedWithServer
        );
    }

    public int getState() {
        return state;
    }

    public String getStateDescription() {
        return stateDescription;
    }

    /**
     * Codes 1 and 2 both map to Charging, 3 and 4 to Discharging, and 5 to Full; any other value,
     * including 0 and negatives, falls through to UNKNOWN.
     */
    private String getDescription(int state)
    {
        String charging = "Charging";
        String discharging = "Discharging";

        String result = "UNKNOWN";
        switch (state) {
            case 1:
                result = charging;
                break;
            case 2:
                result = charging;
                break;
            case 3:
                result = discharging;
                break;
            case 4:
                result = discharging;
                break;
            case 5:
                result = "Full";
                break;
            default:
                break;
        }
        return result;
    }

}
