/*
 * Pairs each SDK error with a numeric code and a user-facing message, both fixed per constant.
 * getCode() and getDescription() read the two final fields, and toString() joins them. Codes are
 * not unique: 16 and 17 each belong to two constants, so a code alone does not identify one error.
 */
package com.privito.icryptokit.iCryptoError;

public enum iCryptoError {


  noBiometricsHardwareError(2, "Biometrics Hardware not available"),


  biometricScanFailed(3, "Biometrics scan failed"),


  biometricExecutionError(4, "Error using biometrics"),


  /**
   * From here on the codes 400, 401, 403, 404, 408, 409 and 500 equal the HTTP status numbers
   * quoted in their own messages, while 100 and 101 cover server failures that have no status.
   */
  unknownServerError( 100, "Server Error - Unknown Server Error"),


  cannotReachServerError(101, "Connection issue please try again in few minutes"),


  internalServerError(500, "Server Error: 500 - Internal Server Error"),


  forbiddedServerError(403, "Server Error: 403 - Forbidden Server Error"),


  badRequestServerError(400, "Server Error: 400 - Bad request Server Error"),


  unauthorized(401, "Server Error: 401 - Unauthorized Server Error"),


  requestTimedOutServerError(408, "Server Error: 408 - Request timed out"),


  userAlreadyRegistered(409, "User already registered. Please get a new link"),


  userNotFound(404, "User not found"),
  
  userNotFoundLocally(26, "User not found in local db"),


  unknownError(7, "Unknown Error"),


  userCancelledOperation(8, "User Cancelled the operation"),


  storeReadError(9, "Error reading data from local store"),


  /**
   * The message for this store write error speaks of missing or changed biometrics rather than of
   * storage, and getDescription() returns that text.
   */
  storeWriteError(
    10, "Either no biometric is registered in the phone or biometrics were changed. " +
        "Kindly register your biometrics (preferably fingerprint) in the settings and try again!"),


  sdkNotInitialized(11, "Init must be called first successfully"),


  noBiometricsRegistered(12, "No biometric registered"),


  permissionError(13, "Required permission is not granted"),


  biometricCancelled(14, "Verification cancelled by User"),
  
  /**
   * Code 16 is also used by invalidLicenceFile, and code 17 by noInternetConnection and
   * cameraPermissionError, so any lookup by getCode() can match more than one constant.
   */
  invalidLicense (16, "Invalid SDK License"),
  
  noInternetConnection (17, "No internet connection! Please make sure you have the connection available and try again!"),
  
  contextNull(18, "Context cannot be null"),
  
  deviceRooted(19, "Device is rooted"),

  locationPermissionNotGranted(20, "Location Permission not granted." ),

  invalidCard(21, "Invalid card looks like"),

  invalidIdScannerLicense(22, "Invalid ID Scanner License"),

  connectionTurnedOff(23, "Looks like the Mobile Data is turned off! Please turn it on and try again!"),

  invalidServerName(24, "Invalid server name"),
  
  noBiometricsOrPINRegistered(25, "No biometrics or System PIN registered"),

  biometricsChange(15, "Biometrics were changed. Please re-register first."),
	
  invalidLicenceFile(16, "Invalid ID Scanner License or License not set"),
  
  cameraPermissionError(17, "App requires the Camera permission to work correctly and looks like its not granted. "
  		+ "Please go the settings of your phone and provide the Camera Permissions to the App." );

  public String getDescription() {
    return description;
  }

  public int getCode() {
    return code;
  }

  private final int code;

  private final String description;

  iCryptoError(int code, String description) {
    this.code = code;
    this.description = description;
  }


  /**
   * Renders the code, a colon and the description; for example userNotFound prints "404: User not
   * found". name() still returns the constant's identifier.
   */
  public String toString() {
    return this.code + ": " + this.description;
  }

  private int paramCode;


}
