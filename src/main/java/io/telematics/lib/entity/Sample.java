package io.telematics.lib.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.telematics.lib.utility.DateTimeUtility;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Objects;

/**
 * Base class that represents a sample that has a sample timestamp represented in milliseconds (epoch)
 */
public abstract class Sample
    implements Serializable
{
    /**
     * The sample timestamp in milliseconds. Uses the formatted string from DateTimeUtility for serialisation.
     */
    private long sampleTimestamp;
    @Expose
    @SerializedName("sampleTimestamp")
    private final String sampleTimestampString;

    /**
     * The timestamp in milliseconds. Uses the formatted string from DateTimeUtility for serialisation.
     */
    private long timestamp;
    @Expose
    @SerializedName("timestamp")
    private final String timestampString;

    /**
     * Sync status indicating whether the data has been sent to the server or not.
     */
    private boolean isSynchronisedWithServer;

    /**
     * SQLite database ID
     */
    private int databaseId;

    /**
     * The sample type given by the subclass
     */
    @Expose
    @SerializedName("sampleType")
    private String sampleType;

    /**
     * Constructs a Sample
     * @param sampleType the type of the sample
     * @param timestamp the time the instance was sampled at
     * @param sampleTimestamp the time the event associated with this sample occurred at.
     * @param id the identifier in the database.
     * @param sentToServer true if the sample has been submitted to the server. false otherwise.
     */
    protected Sample(String sampleType,
                     long timestamp,
                     long sampleTimestamp,
                     int id,
                     boolean sentToServer)
    {
        this.sampleType = sampleType;
        this.databaseId = id;
        this.timestamp = timestamp;
        this.isSynchronisedWithServer = sentToServer;
        this.sampleTimestamp = sampleTimestamp;
        this.timestampString = DateTimeUtility.calendarToFormattedSampleDateString(DateTimeUtility.fromEpochMilliseconds(timestamp));
        this.sampleTimestampString = DateTimeUtility.calendarToFormattedSampleDateString(DateTimeUtility.fromEpochMilliseconds(sampleTimestamp));
    }

    /**
     * @return the timestamp in milliseconds.
     */
    public long getTimestampInEpochMilliseconds()
    {
        return this.timestamp;
    }

    /**
     * @return the timestamp in a Calendar object.
     */
    public Calendar getTimestampAsCalendar()
    {
        return DateTimeUtility.fromEpochMilliseconds(this.timestamp);
    }

    /**
     * @return the long in milliseconds of the timestamp the data was collected on the device.
     */
    public long getSampleTimestampInEpochMilliseconds()
    {
        return this.sampleTimestamp;
    }

    /**
     * @return true if the sample is marked as synchronised with the server, false if it is not.
     */
    public boolean isSynchronisedWithServer()
    {
        return this.isSynchronisedWithServer;
    }

    /**
     * Sets the sample as synchronised with the server.
     * @param isSynchronisedWithServer true to mark the sample as synchronised, false to mark it
     *                                 as unsynchronised.
     */
    void setSynchronisedWithServer(boolean isSynchronisedWithServer)
    {
        // Package-private, so only classes in this package change the sync flag. The flag takes no
        // part in equals.
        this.isSynchronisedWithServer = isSynchronisedWithServer;
    }

    /**
     * @return the database ID of this sample
     */
    public int getDatabaseId()
    {
        return this.databaseId;
    }

    /**
     * @return the sample type
     */
    public String getSampleType()
    {
        return this.sampleType;
    }

    /**
     * @return the sample timestamp as a String to be used by the sample serialiser
     */
    public String getSampleTimeStamp()
    {
        return this.sampleTimestampString;
    }

    /**
     * @return the timestamp as a String to be used by the sample serialiser
     */
    public String getTimeStamp()
    {
        return this.timestampString;
    }

    /**
     * @return a string describing the sample type, followed by the time stamp.
     */
    @Override
    public String toString()
    {
        return this.getSampleType() + ", " + this.timestampString;
    }

    /**
     * @return true if object is a Sample and its timestamps, sample type and database id match this object.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Sync status is ignored, so a sample still equals itself after being marked synchronised.
        // Two unsaved samples both have database id 0 and are equal whenever their type and both
        // timestamps match.
        return (obj instanceof Sample)
                && (((Sample) obj).getSampleType().equals(
                this.getSampleType()))
                && (((Sample) obj).getSampleTimestampInEpochMilliseconds() == this.getSampleTimestampInEpochMilliseconds())
                && ((Sample) obj).getDatabaseId() == this.getDatabaseId()
                && ((Sample) obj).getTimestampAsCalendar().equals(this.getTimestampAsCalendar());
    }

    /**
     * @return a hash of the fields that equals compares, so equal samples hash alike.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(this.getSampleType(), this.getSampleTimestampInEpochMilliseconds(), this.getDatabaseId(), this.getTimestampInEpochMilliseconds());
    }
}
