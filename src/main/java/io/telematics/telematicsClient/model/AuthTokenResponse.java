package io.telematics.telematicsClient.model;

import com.google.gson.annotations.SerializedName;

public class AuthTokenResponse {

  /**
   * The token arrives signed and encoded, exactly as received from the JSON; the caller verifies
   * and decodes it.
   */
  @SerializedName("token")
  private String token = null;

  public String getToken() {
    return token;
  }
}
