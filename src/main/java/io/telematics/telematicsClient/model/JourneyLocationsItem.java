package io.telematics.telematicsClient.model;

import com.google.gson.annotations.SerializedName;

public class JourneyLocationsItem {

  /**
   * Null when the payload omits Coordinate.
   */
  @SerializedName("Coordinate")
  private JourneyLocationsItemCoordinate coordinate = null;

  /**
   * Primitive, so a missing Speed leaves 0.
   */
  @SerializedName("Speed")
  private double speed;

  public JourneyLocationsItemCoordinate getCoordinate() {
    return coordinate;
  }

  public double getSpeed() {
    return speed;
  }
}
