/*
 * Plain holder for one certification query: a status code, an optional message, and the
 * certificated and adult flags from the server.
 */
package com.kwai.opensdk.certification;

public class CertificationResult {
  public int code;
  public String message;
  //实名情况， true已实名
  public boolean certificated;
  //是否成年， true是成年人
  public boolean adult;

  public void setCode(int code) {
    this.code = code;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setCertificated(boolean certificated) {
    this.certificated = certificated;
  }

  public boolean isCertificated() {
    return certificated;
  }

  public void setAdult(boolean adult) {
    this.adult = adult;
  }

  /**
   * Returns the same value as isCertificated.
   */
  public boolean isVerified()
  {
    return certificated;
  }
  public boolean isAdult() {
    return adult;
  }
}
