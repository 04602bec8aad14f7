package io.telematics.telematicsClient.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of the metrics post: the payload travels as a single JSON string property.
 */
public class Jsonstring {

  @SerializedName("body")
  private String body = null;

  public void setBody(String body) {
    this.body = body;
  }
}
