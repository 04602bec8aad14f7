package io.telematics.lib.entity;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.telematics.lib.utility.DateTimeUtility;
import io.telematics.telematicsClient.model.JourneyEventsItemEstimatedLocation;
import io.telematics.telematicsClient.model.JourneyLocationsItem;

import java.util.Calendar;

/**
 * A single position fix stored as a sample. Its timestamp is the fix time taken from the Location,
 * while the sample timestamp is supplied separately by the caller.
 */
public class LocationSample
    extends Sample
{
    /**
     * The sample type
     */
    public static final String SAMPLE_TYPE = "location";

    /**
     * The location provider
     */
    private String provider;

    /**
     * Latitude
     */
    @Expose
    @SerializedName("latitude")
    private double latitude;

    /**
     * Longitude
     */
    @Expose
    @SerializedName("longitude")
    private double longitude;

    /**
     * Altitude
     */
    @Expose
    @SerializedName("altitude")
    private double altitude;

    /**
     * Speed of the device from the Location object. This is in meters per second.
     */
    @Expose
    @SerializedName("speedMetersPerSecond")
    private float speed;

    /**
     * Bearing represents the horizontal direction of travel of the device, and is not related to the
     * device orientation. If the location does not have a bearing then this is 0.0.
     */
    @Expose
    @SerializedName("course")
    private float bearingToTrueNorth;

    /**
     * Horizontal accuracy of the Location object, in meters.
     */
    @Expose
    @SerializedName("horizontalAccuracyInMeters")
    private float horizontalAccuracy;

    private LocationSample(int id, Location location, long sampleTimestamp, boolean sentToServer)
    {
        // The Location's fix time becomes the base timestamp and sampleTimestamp is kept apart, so
        // the two values may differ.
        super(SAMPLE_TYPE, location.getTime(), sampleTimestamp, id, sentToServer);
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.provider = location.getProvider();

        // Each optional reading below falls back to 0 when the Location lacks it. A stored 0
        // therefore cannot be told apart from a measured 0, such as a stationary speed of 0 m/s.
        if (location.hasAltitude())
        {
            this.altitude = location.getAltitude();
        }
        else
        {
            // The default value in case the location has no altitude
            this.altitude = 0.0;
        }

        if (location.hasBearing())
        {
            this.bearingToTrueNorth = location.getBearing();
        }
        else
        {
            this.bearingToTrueNorth = 0.0f;
        }

        if (location.hasSpeed())
        {
            this.speed = location.getSpeed();
        }
        else
        {
            this.speed = 0.0f;
        }

        if (location.hasAccuracy())
        {
            this.horizontalAccuracy = location.getAccuracy();
        }
        else
        {
            this.horizontalAccuracy = 0.0f;
        }
    }

    /**
     * Builds from raw values without a Location, always with database id 0 and unsynchronised.
     * Altitude arrives as a float and is widened into the double field.
     */
    private LocationSample(long timeReceived,
                           long sampleTimestamp,
                           String provider,
                           float horizontalAccuracy,
                           float speed,
                           float altitude,
                           float bearingToTrueNorth,
                           double latitude,
                           double longitude)
    {
        super(SAMPLE_TYPE, timeReceived, sampleTimestamp,0, false);
        this.speed = speed;
        this.latitude = latitude;
        this.altitude = altitude;
        this.longitude = longitude;
        this.provider = provider;
        this.bearingToTrueNorth = bearingToTrueNorth;
        this.horizontalAccuracy = horizontalAccuracy;
    }

    /**
     * Creates a Location Sample from the provided location values, specifying the timestamp at which it
     * was recorded by the device.
     *
     * @param timeReceived the timestamp at which the location was recorded by the device.
     * @param sampleTimestamp the timestamp of the sample.
     * @return a Location Sample with the provided timestamps and location values.
     */
    public static LocationSample fromLocationReceivedAtPointInTime(long timeReceived,
                                                                   long sampleTimestamp,
                                                                   String provider,
                                                                   float horizontalAccuracy,
                                                                   float speed,
                                                                   float altitude,
                                                                   float bearingToTrueNorth,
                                                                   double latitude,
                                                                   double longitude)
    {
        return new LocationSample(timeReceived,
                sampleTimestamp,
                provider,
                horizontalAccuracy,
                speed,
                altitude,
                bearingToTrueNorth,
                latitude,
                longitude);
    }

    /**
     * Creates an unsynchronised Location Sample with the provided location. The current timestamp
     * is taken for use as the sample timestamp.
     *
     * @param location the location object
     * @return a Location Sample with the location object and current time as the sample timestamp.
     */
    public static LocationSample fromLocationReceivedNow(Location location)
    {
        // Id 0 and false together mark a sample not yet saved or sent.
        return new LocationSample(0, location, System.currentTimeMillis(), false);
    }

    static LocationSample fromCloudLocationsItem(JourneyLocationsItem locationsItem)
    {
        // Cloud items carry no provider, so "UNKNOWN" is used.
        Location cloudLocation = new Location("UNKNOWN");
        // Both timestamps become the time of conversion, not the time the point was recorded on
        // the journey.
        cloudLocation.setTime(System.currentTimeMillis());
        cloudLocation.setLongitude(locationsItem.getCoordinate().getLongitude());
        cloudLocation.setLatitude(locationsItem.getCoordinate().getLatitude());
        // Setting a speed makes hasSpeed true, so the constructor keeps it. Altitude, bearing and
        // accuracy are never set and become 0.
        cloudLocation.setSpeed((float) locationsItem.getSpeed());

        // Marked as sent because the data came from the server.
        return new LocationSample(0, cloudLocation, System.currentTimeMillis(), true);
    }

    static LocationSample fromCloudEstimate(JourneyEventsItemEstimatedLocation location)
    {
        // Only coordinates are set, so speed, altitude, bearing and accuracy all become 0.
        Location cloudLocation = new Location("UNKNOWN");
        cloudLocation.setTime(System.currentTimeMillis());
        cloudLocation.setLongitude(location.getLongitude());
        cloudLocation.setLatitude(location.getLatitude());

        return new LocationSample(0, cloudLocation, System.currentTimeMillis(), true);
    }

    /**
     * Returns a Location Sample that matches the specification of a LocationSample in the database.
     * @param id the record ID in the database.
     * @param sampleTime the timestamp of the sample.
     * @param location the location object.
     * @param sentToServer true if the sample was sent to the server. false otherwise.
     * @return a LocationSample that matches the one in the database.
     */
    public static LocationSample fromDatabaseRecord(int id,
                                                    Calendar sampleTime,
                                                    Location location,
                                                    boolean sentToServer)
    {
        // Only the sample timestamp comes from the stored Calendar. The base timestamp is read
        // from location.getTime(), so the Location must already carry the stored fix time.
        return new LocationSample(id,
                location,
                DateTimeUtility.calendarToEpochMilliseconds(sampleTime),
                sentToServer);
    }

    public String getProvider()
    {
        return provider;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public float getSpeed()
    {
        return speed;
    }

    public double getAltitude()
    {
        return altitude;
    }

    public float getHorizontalAccuracy()
    {
        return horizontalAccuracy;
    }

    public float getBearingToTrueNorth()
    {
        return bearingToTrueNorth;
    }
}
