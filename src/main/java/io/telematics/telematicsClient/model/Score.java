/*
 * Holds six float scores, each paired with a notes string, plus a general notes string and a
 * progress float, which Gson fills from lower-case JSON keys. The floats are primitives, so a key
 * missing from the JSON leaves 0.0 and cannot be told apart from a real zero, while missing notes
 * strings stay null.
 */
package io.telematics.telematicsClient.model;

import com.google.gson.annotations.SerializedName;

public class Score {

  @SerializedName("distance")
  private float distance;

  @SerializedName("notes")
  private String notes;

  @SerializedName("timeofday")
  private float timeofday;

  @SerializedName("speed")
  private float speed;

  @SerializedName("smoothness")
  private float smoothness;

  @SerializedName("distancenotes")
  private String distancenotes = null;

  @SerializedName("timeofdaynotes")
  private String timeofdaynotes = null;

  @SerializedName("speednotes")
  private String speednotes = null;

  /**
   * Has no explicit initialiser, but as a reference field it still defaults to null, the same as
   * the other notes.
   */
  @SerializedName("smoothnessnotes")
  private String smoothnessnotes;

  @SerializedName("distraction")
  private float distraction;

  /**
   * Unlike the six score floats, progress has no matching notes string.
   */
  @SerializedName("progress")
  private float progress;

  @SerializedName("distractionnotes")
  private String distractionnotes = null;

  @SerializedName("phoneusage")
  private float phoneusage;

  /**
   * The Java name phoneusageNotes differs in case from the JSON key phoneusagenotes; the
   * annotation, not the field name, decides what Gson reads and writes.
   */
  @SerializedName("phoneusagenotes")
  private String phoneusageNotes = null;

  /**
   * Returns the primitive, so a missing value reads as 0.0f rather than null; the other float
   * getters behave the same way.
   */
  public float getPhoneusage() { return phoneusage; }

  public void setPhoneusage(float phoneusage) { this.phoneusage = phoneusage; }

  public String getPhoneusageNotes() { return phoneusageNotes; }

  public void setPhoneusageNotes(String phoneusageNotes) { this.phoneusageNotes  = phoneusageNotes; }

  public float getDistraction() { return distraction; }

  public void setDistraction(float distraction) { this.distraction = distraction; }

  public String getDistractionnotes() { return distractionnotes; }

  public void setDistractionnotes(String distractionNotes){ this.distractionnotes = distractionNotes; }

  public float getDistance() {
    return distance;
  }

  public void setDistance(float distance) {
    this.distance = distance;
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public float getTimeofday() {
    return timeofday;
  }

  public void setTimeofday(float timeofday) {
    this.timeofday = timeofday;
  }

  public float getSpeed() {
    return speed;
  }

  public void setSpeed(float speed) {
    this.speed = speed;
  }

  public float getSmoothness() {
    return smoothness;
  }

  public void setSmoothness(float smoothness) {
    this.smoothness = smoothness;
  }

  public String getDistancenotes() {
    return distancenotes;
  }

  public void setDistancenotes(String distancenotes) {
    this.distancenotes = distancenotes;
  }

  public String getSmoothnessnotes() {
    return smoothnessnotes;
  }

  public void setSmoothnessnotes(String smoothnessnotes) {
    this.smoothnessnotes = smoothnessnotes;
  }

  public String getTimeofdaynotes() {
    return timeofdaynotes;
  }

  public void setTimeofdaynotes(String timeofdaynotes) {
    this.timeofdaynotes = timeofdaynotes;
  }

  public String getSpeednotes() {
    return speednotes;
  }

  public void setSpeednotes(String speednotes) {
    this.speednotes = speednotes;
  }

  public void setProgress(float progress) {this.progress = progress; }

  public float getProgress() { return progress; }
}
