/*
 * Holds a trip's display summary, copied from a Journey with the duration text computed once, and
 * carries it between Android components as a Parcelable. writeToParcel flattens every field into
 * one eleven-element string array, with dates formatted by TelematicsService.TelematicsDateFormat.
 * The Parcel constructor reads the same positions back, so the two must change together. Distance
 * and event count are set only by their setters or by a parcel.
 */
package io.telematics.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import io.telematics.lib.TelematicsService;
import io.telematics.lib.utility.DateTimeUtility;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

/**
 * A simple wrapper for journey summary information
 */
public class JourneySummary implements Serializable, Parcelable {

    private long journeyId;
    private int journeyTriggerTypeId;
    private Calendar startDate, endDate;
    private String startSuburb;
    private String endSuburb;
    private String errorNotes;
    private boolean isSynchronisedWithServer;
    /**
     * This is computed from the dates when built from a Journey and is not recomputed, so
     * setStartDate and setEndDate leave it unchanged.
     */
    private String durationString;
    private int distanceInMeters;
    private int eventCount;

    public JourneySummary(Journey journey) {
        // The int journey id widens to long. Distance and event count stay 0 because neither
        // constructor sets them.
        this(
                journey.getJourneyId(),
                journey.getJourneyTriggerTypeId(),
                journey.getStartDate(),
                journey.getEndDate(),
                journey.getStartSuburb(),
                journey.getEndSuburb(),
                journey.getErrorNotes(),
                DateTimeUtility.formattedTimeDifference(journey.getStartDate(), journey.getEndDate()),
                journey.isSyncedWithServer()
        );
    }

    public JourneySummary(
            long journeyId,
            int journeyTriggerTypeId,
            Calendar startDate,
            Calendar endDate,
            String startSuburb,
            String endSuburb,
            String errorNotes,
            String durationString,
            boolean isSynchronisedWithServer
    ) {
        this.endDate = endDate;
        this.journeyId = journeyId;
        this.startDate = startDate;
        this.endSuburb = endSuburb;
        this.errorNotes = errorNotes;
        this.startSuburb = startSuburb;
        this.durationString = durationString;
        this.journeyTriggerTypeId = journeyTriggerTypeId;
        this.isSynchronisedWithServer = isSynchronisedWithServer;
    }

    //Constructor for Parcelable
    public JourneySummary(Parcel p) {
        // Must have the same length as the array written in writeToParcel, which is eleven
        // entries.
        String[] stringData = new String[11];

        p.readStringArray(stringData);
        // The id is parsed as an int and widened; any id copied from a Journey round-trips,
        // because that id is an int.
        journeyId = Integer.parseInt(stringData[0]);
        journeyTriggerTypeId = Integer.parseInt(stringData[1]);

        // A null or empty entry, as written for a null date, restores a null Calendar. An entry
        // that fails to parse falls back to the current time instead.
        if (stringData[2] == null || stringData[2].isEmpty()) {
            this.startDate = null;
        }
        else {
            try {
                this.startDate = Calendar.getInstance();
                this.startDate.setTime(TelematicsService.TelematicsDateFormat.parse(stringData[2]));
            }
            catch (ParseException e) {
                this.startDate = Calendar.getInstance();
            }
        }


        if (stringData[3] == null || stringData[3].isEmpty()) {
            this.endDate = null;
        }
        else {
            try {
                this.endDate = Calendar.getInstance();
                this.endDate.setTime(TelematicsService.TelematicsDateFormat.parse(stringData[3]));
            }
            catch (ParseException e) {
                this.endDate = Calendar.getInstance();
            }
        }

        startSuburb = stringData[4];
        endSuburb = stringData[5];
        errorNotes = stringData[6];
        durationString = stringData[7];
        // Boolean.parseBoolean returns true only for the text true, ignoring case, so any other
        // entry reads as false.
        isSynchronisedWithServer = Boolean.parseBoolean(stringData[8]);
        // Both counts are written as decimal strings, so parseInt reads them back; a missing entry
        // would throw NumberFormatException.
        distanceInMeters = Integer.parseInt(stringData[9]);
        eventCount = Integer.parseInt(stringData[10]);
    }

    public long getJourneyId() {
        return this.journeyId;
    }

    public int getJourneyTriggerTypeId() {
        return this.journeyTriggerTypeId;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public String getStartSuburb() {
        return startSuburb;
    }

    public void setStartSuburb(String suburb) {
        this.startSuburb = suburb;
    }

    public String getEndSuburb() {
        return endSuburb;
    }

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(int distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    /**
     * This setter is package-private, unlike the others, so only code in this package can change
     * the end suburb.
     */
    void setEndSuburb(String suburb) {
        this.endSuburb = suburb;
    }

    public String getErrorNotes() {
        return errorNotes;
    }

    public String getDurationString() {
        return durationString;
    }

    public boolean isSyncedWithServer() {
        return isSynchronisedWithServer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Null dates are written as null entries, which the Parcel constructor turns back into
        // null.
        String startDate = (this.startDate == null) ? null : TelematicsService.TelematicsDateFormat.format(this.startDate.getTime());
        String endDate = (this.endDate == null) ? null : TelematicsService.TelematicsDateFormat.format(this.endDate.getTime());

        // The order is id, trigger type, start, end, start suburb, end suburb, error notes,
        // duration, sync flag, distance and event count. The reading constructor depends on these
        // positions.
        p.writeStringArray(new String[] {
                "" + journeyId,
                "" + journeyTriggerTypeId,
                startDate,
                endDate,
                startSuburb,
                endSuburb,
                errorNotes,
                durationString,
                Boolean.toString(isSynchronisedWithServer),
                ""+distanceInMeters,
                ""+eventCount
        });

    }

    /**
     * Android calls this to rebuild summaries from a Parcel, and each one goes through the Parcel
     * constructor.
     */
    public static final Creator CREATOR = new Creator()
    {
        @Override
        public JourneySummary createFromParcel(Parcel p)
        {
            return new JourneySummary(p);
        }

        @Override
        public JourneySummary[] newArray(int size)
        {
            return new JourneySummary[size];
        }
    };
}
