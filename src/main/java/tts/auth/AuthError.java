/*
 * Snapshots an AuthStatus code and message into a plain error object for results.
 */
package tts.auth;

public class AuthError {
	public int code;
	public String message;

	public AuthError(AuthStatus err){
		code = err.code;
		message = err.message;
	}

	public int getCode(){
		return code;
	}

	public String getMessage(){
		return message;
	}
}
