/*
 * Holds summary figures for one journey, filled by Gson from the capitalised JSON key on each
 * field. Every field is a boxed type that starts at null. A key missing from the JSON therefore
 * leaves null rather than zero or false, and callers must check before unboxing.
 */
package io.telematics.telematicsClient.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class JourneyMetadataItem {

  @SerializedName("DistanceInMetres")
  private Integer distanceInMetres = null;

  @SerializedName("Corners")
  private Integer corners = null;

  /**
   * BigDecimal keeps the decimal value exactly as written in the JSON, with no float rounding.
   */
  @SerializedName("DayPerc")
  private BigDecimal dayPerc = null;

  @SerializedName("NightPerc")
  private BigDecimal nightPerc = null;

  /**
   * Boolean rather than boolean, so a missing key reads as null, which is distinct from false.
   */
  @SerializedName("Paired")
  private Boolean paired = null;

  @SerializedName("Accelerations")
  private Integer accelerations = null;

  /**
   * Kept as the raw JSON string, like startTime; no format is checked or parsed here.
   */
  @SerializedName("EndTime")
  private String endTime = null;

  @SerializedName("NumEvents")
  private Integer numEvents = null;

  @SerializedName("Brakes")
  private Integer brakes = null;

  /**
   * A bare integer; nothing in this class gives its values any meaning.
   */
  @SerializedName("Classification")
  private Integer classification = null;

  @SerializedName("StartingSuburb")
  private String startingSuburb = null;

  @SerializedName("StartTime")
  private String startTime = null;

  @SerializedName("EndingSuburb")
  private String endingSuburb = null;

  /**
   * Long rather than long, so a missing Id reads as null instead of 0.
   */
  @SerializedName("Id")
  private Long id = null;

  public Integer getDistanceInMetres() {
    return distanceInMetres;
  }

  public void setDistanceInMetres(Integer distanceInMetres) {
    this.distanceInMetres = distanceInMetres;
  }

  public Integer getCorners() {
    return corners;
  }

  public void setCorners(Integer corners) {
    this.corners = corners;
  }

  public BigDecimal getDayPerc() {
    return dayPerc;
  }

  public void setDayPerc(BigDecimal dayPerc) {
    this.dayPerc = dayPerc;
  }

  public BigDecimal getNightPerc() {
    return nightPerc;
  }

  public void setNightPerc(BigDecimal nightPerc) {
    this.nightPerc = nightPerc;
  }

  public Boolean getPaired() {
    return paired;
  }

  public void setPaired(Boolean paired) {
    this.paired = paired;
  }

  public Integer getAccelerations() {
    return accelerations;
  }

  public void setAccelerations(Integer accelerations) {
    this.accelerations = accelerations;
  }

  public String getEndTime() {
    return endTime;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  public Integer getNumEvents() {
    return numEvents;
  }

  public void setNumEvents(Integer numEvents) {
    this.numEvents = numEvents;
  }

  public Integer getBrakes() {
    return brakes;
  }

  public void setBrakes(Integer brakes) {
    this.brakes = brakes;
  }

  public Integer getClassification() {
    return classification;
  }

  public void setClassification(Integer classification) {
    this.classification = classification;
  }

  public String getStartingSuburb() {
    return startingSuburb;
  }

  public void setStartingSuburb(String startingSuburb) {
    this.startingSuburb = startingSuburb;
  }

  public String getStartTime() {
    return startTime;
  }

  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  public String getEndingSuburb() {
    return endingSuburb;
  }

  public void setEndingSuburb(String endingSuburb) {
    this.endingSuburb = endingSuburb;
  }

  /**
   * Null when the JSON carried no Id.
   */
  public Long getId() {
    return id;
  }

  /**
   * Takes a primitive long, so this setter cannot put the id back to null; passing a null Long
   * unboxes it and throws NullPointerException.
   */
  public void setId(long id) {
    this.id = id;
  }
}
