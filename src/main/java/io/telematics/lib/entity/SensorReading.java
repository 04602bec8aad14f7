package io.telematics.lib.entity;

/**
 * A wrapper object that stores information about the sensors in the device
 */
public class SensorReading
{
    /**
     * Sensor type ID and accuracy
     */
    private int sensorTypeId, accuracy;

    /**
     * Sensor readings
     */
    private float xReading, yReading, zReading;

    /**
     * Holds the sensor name
     */
    private String sensorName;

    /**
     * The id argument is stored as the sensor type id. MotionSample copies X, Y and Z into its
     * three target fields, so attitude readings must carry yaw, pitch and roll in that order.
     */
    public SensorReading(String sensorName,
                  int id,
                  int accuracy,
                  float xReading,
                  float yReading,
                  float zReading)
    {
        this.accuracy = accuracy;

        this.xReading = xReading;
        this.yReading = yReading;
        this.zReading = zReading;

        this.sensorName = sensorName;

        this.sensorTypeId = id;
    }

    public String getSensorName()
    {
        return sensorName;
    }

    public int getSensorTypeId()
    {
        return sensorTypeId;
    }

    public int getAccuracy()
    {
        return accuracy;
    }

    public float getXReading()
    {
        return xReading;
    }

    public float getYReading()
    {
        return yReading;
    }

    public float getZReading()
    {
        return zReading;
    }
}
