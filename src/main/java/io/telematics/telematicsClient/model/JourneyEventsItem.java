/*
 * Holds one event within a journey, which Gson fills from the JSON keys Timestamp,
 * EstimatedLocation and EventCode; each field stays null when its key is missing.
 */
package io.telematics.telematicsClient.model;

import com.google.gson.annotations.SerializedName;

public class JourneyEventsItem {

  /**
   * Kept as the raw JSON string; nothing here parses or checks its format.
   */
  @SerializedName("Timestamp")
  private String timestamp = null;

  @SerializedName("EstimatedLocation")
  private JourneyEventsItemEstimatedLocation estimatedLocation = null;

  @SerializedName("EventCode")
  private String eventCode = null;

  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public JourneyEventsItemEstimatedLocation getEstimatedLocation() {
    return estimatedLocation;
  }

  public void setEstimatedLocation(JourneyEventsItemEstimatedLocation estimatedLocation) {
    this.estimatedLocation = estimatedLocation;
  }

  public String getEventCode() {
    return eventCode;
  }

  public void setEventCode(String eventCode) {
    this.eventCode = eventCode;
  }
}
