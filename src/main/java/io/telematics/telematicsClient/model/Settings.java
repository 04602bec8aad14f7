/*
 * Pairs a settings string with a signature string, both filled by Gson and null when absent;
 * nothing here parses or checks either one.
 */
package io.telematics.telematicsClient.model;

import com.google.gson.annotations.SerializedName;

public class Settings {

  @SerializedName("settings")
  private String settings = null;

  @SerializedName("signature")
  private String signature = null;

  public String getSettings() {
    return settings;
  }

  public void setSettings(String settings) {
    this.settings = settings;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }
}
