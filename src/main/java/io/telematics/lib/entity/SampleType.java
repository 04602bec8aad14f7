package io.telematics.lib.entity;

/**
 * An enumeration of the different sample types a Sample may be.
 */
public class SampleType
{
    /**
     * The name of the sample type field for persisting to the data store
     */
    public static final String NAME = "SampleType";

    /**
     * For samples of type MotionSample.
     */
    public static final String MOTION = "Motion";

    /**
     * For samples of type LocationSample.
     */
    public static final String LOCATION = "Location";

    /**
     * For samples of type Heading.
     */
    public static final String HEADING = "Heading";

    /**
     * For samples of type Orientation.
     */
    public static final String ORIENTATION = "Orientation";

    /**
     * For samples of type BatteryState.
     */
    public static final String BATTERY_STATE = "BatteryState";

    /**
     * For samples of type BatteryLevel.
     */
    public static final String BATTERY_LEVEL = "BatteryLevel";

    /**
     * For samples of type Event
     */
    public static final String EVENT = "Event";
}
