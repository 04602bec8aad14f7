package io.telematics.telematicsClient.model;

import com.google.gson.annotations.SerializedName;

public class JourneyEventsItemEstimatedLocation {

  /**
   * Wrapper types, so a key absent from the JSON leaves null. Check for null before unboxing.
   */
  @SerializedName("Latitude")
  private Double latitude = null;

  @SerializedName("Longitude")
  private Double longitude = null;

  public Double getLatitude() {
    return latitude;
  }

  public Double getLongitude() {
    return longitude;
  }
}
