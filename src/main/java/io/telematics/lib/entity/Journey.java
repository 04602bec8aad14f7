/*
 * Holds one trip: device and user details, start and end dates, and separate lists of motion,
 * heading, location and battery samples, with @Expose fields named for Gson JSON output. A new
 * trip starts with empty lists and both dates set to now, and samples are appended as they arrive.
 * The longer constructor rebuilds a stored trip by reusing that setup and then overwriting the id,
 * sync flag and dates. A third constructor fills only the location samples from a client-model
 * journey, and setIsSyncedWithServer pushes the sync flag down to the location samples.
 */
package io.telematics.lib.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.telematics.lib.utility.DateTimeUtility;
import io.telematics.telematicsClient.model.JourneyLocationsItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Journey implements Serializable {

    private static final String DEFAULT_ERROR_NOTES = "NO ERRORS RECORDED";

    @Expose
    @SerializedName("journeyId")
    private int journeyId;

    @Expose
    @SerializedName("journeyTriggerTypeId")
    private int journeyTriggerTypeId;
        
    @Expose
    @SerializedName("userId")
    private String userId;

    @Expose
    @SerializedName("startSuburb")
    private String startSuburb;
    
    @Expose
    @SerializedName("endSuburb")
    private String endSuburb;
    
    @Expose
    @SerializedName("phoneId")
    private String phoneId;
    
    @Expose
    @SerializedName("phoneModel")
    private String phoneModel;
    
    @Expose
    @SerializedName("phoneOS")
    private String phoneOS;
    
    @Expose
    @SerializedName("telematicsVersion")
    private String telematicsVersion;
    
    @Expose
    @SerializedName("startReason")
    private String startReason;
    
    /**
     * The date strings are what reach JSON, and the Calendar fields below are not exposed. Only
     * the longer constructor sets these strings, so they are null for trips made any other way.
     */
    @Expose
    @SerializedName("startDate")
    private String startDateString;
    
    @Expose
    @SerializedName("endDate")
    private String endDateString;
    
    private Calendar startDate;
    
    private Calendar endDate;
    
    @Expose
    @SerializedName("isGPSEnabled")
    private boolean isGPSEnabled;
    
    @Expose
    @SerializedName("errorNotes")
    private String errorNotes;
    
    @Expose
    @SerializedName("isSynchedWithServer")
    private boolean isSynchedWithServer;
 
    @Expose
    @SerializedName("motionSamples")
    private List<MotionSample> motionSamples;
    
    @Expose
    @SerializedName("headingSamples")
    private List<HeadingSample> headingSamples;
    
    @Expose
    @SerializedName("locationSamples")
    private List<LocationSample> locationSamples;

    @Expose
    @SerializedName("batteryLevelSamples")
    private List<BatteryLevelSample> batteryLevelSamples;

    /**
     * The JSON key is used exactly as spelled here, so changing it changes the output field name.
     */
    @Expose
    @SerializedName("batterySateSamples")
    private List<BatteryStateSample> batteryStateSamples;

    public Journey(
            int journeyId,
            int journeyTriggerTypeId,
            String userId,
            String startSuburb,
            String phoneId,
            String phoneModel,
            String phoneOS,
            String telematicsVersion,
            String startReason,
            boolean isGPSEnabled,
            boolean isSynchedWithServer,
            String startDate,
            String endDate
    ) {
        // Runs the nine-argument setup first for the lists, error notes and default dates, then
        // replaces the id, sync flag and dates with the stored values.
        this(
                journeyTriggerTypeId,
                userId,
                startSuburb,
                phoneId,
                phoneModel,
                phoneOS,
                telematicsVersion,
                startReason,
                isGPSEnabled
        );

        this.journeyId = journeyId;
        this.isSynchedWithServer = isSynchedWithServer;
        this.startDateString = startDate;
        this.endDateString = endDate;

        // If the string is invalid, these will be null
        try {
            // On a bad string, the current-time date set by the delegated constructor is dropped
            // rather than kept.
            this.startDate = DateTimeUtility.fromDateString(startDate);
        } catch (Exception ex) {
            this.startDate = null;
        }

        try {
            this.endDate = DateTimeUtility.fromDateString(endDate);
        } catch (Exception ex) {
            this.endDate = null;
        }

    }

    public  Journey (io.telematics.telematicsClient.model.Journey journey)
    {
        // Only the locations are copied. Every other field keeps its Java default: the strings and
        // dates are null, the ids are 0, and the motion, heading and battery lists are null, so
        // their add methods throw NullPointerException on such an instance.
        this.setLocations(journey.getLocations());
    }

    public Journey(
            int triggerTypeId,
            String userId,
            String startSuburb,
            String phoneId,
            String phoneModel,
            String phoneOS,
            String telematicsVersion,
            String startReason,
            boolean isGPSEnabled
    ) {
        // A new trip has id 0 and is not synced, since that field keeps its default. It has no end
        // suburb until setEndSuburb is called, and both dates start at the current time.
        this.journeyId = 0;
        this.userId = userId;
        this.phoneId = phoneId;
        this.phoneOS = phoneOS;
        this.phoneModel = phoneModel;
        this.startSuburb = startSuburb;
        this.startReason = startReason;
        this.isGPSEnabled = isGPSEnabled;
        this.endDate = Calendar.getInstance();
        this.errorNotes = Journey.DEFAULT_ERROR_NOTES;
        this.motionSamples = new ArrayList<MotionSample>();
        this.headingSamples = new ArrayList<HeadingSample>();
        this.startDate = Calendar.getInstance();
        this.locationSamples = new ArrayList<LocationSample>();
        this.telematicsVersion = telematicsVersion;
        this.batteryLevelSamples = new ArrayList<BatteryLevelSample>();
        this.batteryStateSamples = new ArrayList<BatteryStateSample>();
        this.journeyTriggerTypeId = triggerTypeId;
    }

    public int getJourneyId() {
        return this.journeyId;
    }

    public void setJourneyId(int id) {
        this.journeyId = id;
    }

    public int getJourneyTriggerTypeId() {
        return this.journeyTriggerTypeId;
    }
    
    public String getUserId() {
        return this.userId;
    }
    
    public String getStartSuburb() {
        return this.startSuburb;
    }
    
    public String getEndSuburb() {
        return endSuburb;
    }

    public void setEndSuburb(String endSuburb) {
        // Null is stored as the text UNKNOWN, so getEndSuburb returns null only before this setter
        // is first called.
        if(endSuburb == null) {
            this.endSuburb = "UNKNOWN";
        }
        else {
            this.endSuburb = endSuburb;
        }
    }
    
    public String getPhoneId() {
        return this.phoneId;
    }
    
    public String getPhoneModel() {
        return this.phoneModel;
    }
    
    public String getPhoneOS() {
        return this.phoneOS;
    }

    public String getTelematicsVersion() {
        return telematicsVersion;
    }

    public String getStartReason() {
        return startReason;
    }
    
    /**
     * The stored Calendar itself is returned, so changes made by the caller alter this trip's
     * date.
     */
    public Calendar getStartDate() {
        return startDate;
    }
    
    public Calendar getEndDate() {
        return endDate;
    }
    
    public boolean getIsGPSEnabled() {
        return isGPSEnabled;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }
    
    /**
     * The list getters return the live lists, so callers can add to or clear them directly.
     */
    public List<MotionSample> getMotionSamples() {
        return this.motionSamples;
    }
    
    public List<LocationSample> getLocationSamples() {
        return locationSamples;
    }

    public List<BatteryLevelSample> getBatteryLevelSamples() {
        return batteryLevelSamples;
    }

    public List<BatteryStateSample> getBatteryStateSamples() {
        return batteryStateSamples;
    }

    public List<HeadingSample> getHeadingSamples() {
        return headingSamples;
    }
    
    
    public boolean isSyncedWithServer() {
        return isSynchedWithServer;
    }

    /**
     * The flag is stored as given, and every location sample is marked with the same value. Other
     * sample types are left untouched.
     */
    public void setIsSyncedWithServer(boolean value) {
        this.isSynchedWithServer = value;

        if (this.locationSamples != null && !this.locationSamples.isEmpty()) {
            for(LocationSample sample : this.locationSamples) {
                sample.setSynchronisedWithServer(value);
            }
        }
    }
    
    public String getErrorNotes() {
        return errorNotes;
    }

    public void addMotionSample(MotionSample sample) {
        // Unlike the other add methods, there is no null check here, so a null motion sample is
        // stored in the list.
        motionSamples.add(sample);
    }
    
    public void addLocationSample(LocationSample sample) {
        // A null location sample is skipped rather than stored; the heading and battery add
        // methods below follow the same rule.
        if(sample == null) {
            return;
        }
        locationSamples.add(sample);
    }

    public void addHeadingSample(HeadingSample sample) {
        if(sample == null) {
            return;
        }
        headingSamples.add(sample);
    }

    public void addBatteryStateSample(BatteryStateSample sample) {
        if(sample == null) {
            return;
        }
        batteryStateSamples.add(sample);
    }

    public void addBatteryLevelSample(BatteryLevelSample sample) {
        if(sample == null) {
            return;
        }
        batteryLevelSamples.add(sample);
    }

    @Override
    public String toString(){
        // Locale.UK fixes number and text formatting regardless of the device locale; the user id
        // is printed under the AppInstanceID label.
        return String.format(
                Locale.UK,
                "AppInstanceID = [%s], StartDate = [%s], EndDate = [%s], " +
                "GPSEnabled = [%b] \n ",
                this.userId,
                DateTimeUtility.calendarToFormattedSampleDateString(this.startDate),
                DateTimeUtility.calendarToFormattedSampleDateString(this.endDate),
                this.isGPSEnabled
        );
}

    private void setLocations(List<JourneyLocationsItem> locations) {
        // Any previous location list is replaced by a fresh one. A null input leaves the list
        // empty, and each item is converted through LocationSample.fromCloudLocationsItem in the
        // given order.
        this.locationSamples = new ArrayList<>();

        if(locations == null)
            return;

        for(JourneyLocationsItem item : locations) {
            LocationSample sample = LocationSample.fromCloudLocationsItem(item);
            locationSamples.add(sample);
        }
    }
}
