/*
 * Holds one authorization outcome built by LicenseAuth: the error status, the raw server reply,
 * and the device ID, formatted expiry time and authorized voice list, with empty strings where the
 * path that produced it had nothing to report.
 */
package tts.auth;

public class AuthResult {
	public String response;
	public AuthError error;
	public String deviceId;
	public String expireTime;
	public String voiceAuthList;

	public AuthResult(AuthError err, String response, String deviceId, String expireTime, String voiceAuthList){
		this.response = response;
		this.error = err;
		this.deviceId = deviceId;
		this.expireTime = expireTime;
		this.voiceAuthList = voiceAuthList;
	}

	public String getDeviceId(){
		return deviceId;
	}
	
	public AuthError getError(){
		return error;
	}
	
	public String getExpireTime(){
		return expireTime;
	}
	
	public String getResponse(){
		return response;
	}
	
	public String getVoiceAuthList(){
		return voiceAuthList;
	}
}
