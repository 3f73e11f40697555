/*
 * Lists the authorization outcomes, each with a numeric code and an English message: 0 for success
 * and -10 to -21 for failures. LicenseAuth raises -10, -11 and -19 directly. errorFromCode maps
 * native engine codes 1 to 10 onto -12 to -21 in declaration order.
 */
package tts.auth;

public enum AuthStatus {
	OFFLINE_AUTH_SUCCESS(0, "Auth Success"),
	OFFLINE_AUTH_NETWORK_CONNECT_FAILED(-10, "network connect failed."),
	OFFLINE_AUTH_NETWORK_SERVER_AUTH_FAILED(-11, "Server Authorization Error ！See Response Message."),
	OFFLINE_AUTH_PARAMETERS_ERROR(-12, "parameter cannot be empty."),
	OFFLINE_AUTH_PACKAGENAME_ERROR(-13, "Authorization package name error."),
	OFFLINE_AUTH_DEVICE_ID_ERROR(-14, "Authorization device ID error."),
	OFFLINE_AUTH_GET_DEVICE_ID_FAILED(-15, "The device is abnormal and the device ID cannot be obtained."),
	OFFLINE_AUTH_PLATFORM_ERROR(-16, "The platform is not authorized."),
	OFFLINE_AUTH_BIZCODE_ERROR(-17, "License business does not match."),
	OFFLINE_AUTH_EXPIRED(-18, "Authorization has expired."),
	OFFLINE_AUTH_JSON_PARSE_FAILED(-19, "JSON Parsing Error."),
	OFFLINE_AUTH_DECODE_ERROR(-20, "Could not decode license, please check input parameters."),
	OFFLINE_AUTH_UNKNOWN_ERROR(-21, "Unknown authorization error.");

	/**
	 * code and message are public and non-final, so any write changes that constant for the whole
	 * process.
	 */
	public int code;
	public String message;

	AuthStatus(int code, String message){
		this.code = code;
		this.message = message;
	}

	public int getCode(){
		return code;
	}
}
