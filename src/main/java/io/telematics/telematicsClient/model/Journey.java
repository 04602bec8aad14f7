/*
 * Holds one journey as two lists that Gson fills from the JSON arrays named Locations and Events.
 * Either list stays null when its key is missing, and the setters store the caller's list itself
 * rather than a copy.
 */
package io.telematics.telematicsClient.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Journey {

  @SerializedName("Locations")
  private List<JourneyLocationsItem> locations = null;

  @SerializedName("Events")
  private List<JourneyEventsItem> events = null;

  public List<JourneyLocationsItem> getLocations() {
    return locations;
  }

  public void setLocations(List<JourneyLocationsItem> locations) {
    this.locations = locations;
  }

  public List<JourneyEventsItem> getEvents() {
    return events;
  }

  public void setEvents(List<JourneyEventsItem> events) {
    this.events = events;
  }
}
