package com.quarerex.mapsafe.api;

/**
 * This enumeration contains list of available server environments for MapSafe SDK
 */
public enum ServerType {
  /**
   * Staging server, used for testing purposes
   */
  Staging("https://auth.staging.vendor.example:443/token/", "https://api.staging.vendor.example:443/"),
  /**
   * Production server
   */
  Production("https://auth.vendor.example:443/token/", "https://api.vendor.example:443/"),
  /**
   * Staging server, used for QA only
   */
  QAStaging("https://auth.staging.vendor.example:443/token/", "https://api.staging.vendor.example:443/"),
  /**
   * Local server, used for QA only
   */
  QALocal("http://203.0.113.10:80/token/", "http://safes.services.qa.example:8080/");

  /**
   * Both addresses are fixed per constant. Staging and QAStaging hold identical values.
   */
  private String haasURL;
  private String mapsafeURL;
  
  /**
   * Token endpoint for this environment. Visible only inside the package.
   */
  String getHaasURL() {
    return this.haasURL;
  }

  /**
   * Base URL for MapSafe API calls.
   */
  String getMapsafeURL() {
    return this.mapsafeURL;
  }

  private ServerType(String haasURL, String mapsafeURL) {
    this.haasURL = haasURL;
    this.mapsafeURL = mapsafeURL;
  }
}
