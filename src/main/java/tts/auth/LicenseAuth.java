/*
 * Authorizes the offline text-to-speech engine in one of two ways. authWithLicense takes a license
 * string and signature that the caller passes in. authWithKey first checks a cached license file
 * in the app's files directory and falls back to a signed HTTPS ActivateAuth request. The server
 * reply is handed to the native engine for verification and, once accepted, written over the cache
 * so later calls can stay local. Native and network outcomes become AuthError values, packed with
 * the device ID, formatted expiry and voice list into an AuthResult. The static useTestHost flag
 * is shared state read on each keyed call, and the hashing helpers build the request signature.
 */
package tts.auth;

import android.content.Context;
import android.util.Log;

import com.tencent.cloud.libqcloudtts.engine.offlineModule.QCloudOflineTtsNative;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseAuth {
	public static final String SERVICE_NAME = "tts";
	public static final String TEST_HOST = "tts.test.tencentcloudapi.com";
	public static final String HOST = "tts.tencentcloudapi.com";
	public static final String LICENSE_FILE_NAME = "qcloud_tts.lic";

	/**
	 * Read on each authWithKey call to choose between the test and production host; as a mutable
	 * static, changing it affects every later call in the process.
	 */
	public static Boolean useTestHost = false;

	/**
	 * Outcome of doAuthOnline. Code 0 means HTTP 200 with a non-empty body held in body. Code -1
	 * covers a non-200 status or a URL, encoding or I/O exception, and -2 an empty 200 reply; body
	 * is null in both failure cases.
	 */
	public static class HttpResponse{
		public String body;
		public int code;
		
		public HttpResponse(String body, int code){
			this.body = body;
			this.code = code;
		}
	}

	/**
	 * Writes the default-charset bytes of str over any existing file; on failure it prints the
	 * stack trace and returns false instead of throwing.
	 */
	public static boolean writeFile(String filePath, String str) {
		try{
			FileOutputStream out = new FileOutputStream(filePath);
			out.write(str.getBytes());
			out.close();
			return true;
		} catch (Exception e) {
            e.printStackTrace();
        }
        return false;
	}
	
	/**
	 * Returns two lowercase hex digits, high nibble first; masking after the shift discards sign
	 * extension, so byte 0xAB (-85) gives (-6 & 0xf)=10 → 'a' and 11 → 'b', i.e. "ab".
	 */
	public static String toHexChars(byte rawByte){
		char[] resultCharArr =new char[2];
        resultCharArr[0]= Character.forDigit((rawByte >>4) & 0xf, 16);
        resultCharArr[1]= Character.forDigit(rawByte & 0xf, 16);

        String result = new String(resultCharArr);
        return result;
	}

	/**
	 * Returns a cached-license success without network when the local file verifies and
	 * isExpiringSoon is false; otherwise it activates online. A null Context, secret ID, secret
	 * key, license key or public key fails at once with the parameters error, while token may be
	 * null. If the cache verified but is expiring soon, a later network failure, server Error or
	 * bad JSON still reports success with the device ID and earlier voice list but an empty
	 * expiry.
	 */
	public static AuthResult authWithKey(Context context, boolean forceOnlineAuth,
										 String secret_id, String secret_key,
										 String token, String lic_key, String lic_pk){
		if(context == null || secret_id == null || secret_key == null
				|| lic_key == null || lic_pk == null){
			AuthError err = new AuthError(AuthStatus.OFFLINE_AUTH_PARAMETERS_ERROR);
			return new AuthResult(err, "", "", "", "");
		}
		// Fetched before any check so failure results can still carry them; the voice list is read
		// again after every doAuthJson call rather than reused from here.
		String deviceId = new QCloudOflineTtsNative().getDeviceId(context);
		String voiceAuthList = new QCloudOflineTtsNative().getAuthVoiceList();

		// 本地path路径
		String licPath = context.getFilesDir().toString() + "/" + LICENSE_FILE_NAME;
		File licFile = new File(licPath);

		// Set only when the cached license verified locally but isExpiringSoon returned true; it
		// turns later online failures into a success result.
		boolean amostExpire = false;
		// An empty file is handled like a missing one and goes straight to online activation.
		if(licFile.exists() && licFile.length() != 0){
			String licStr = readFile(licFile);
			// 本地验证
			int localErr = 0;
			// With forceOnlineAuth, local verification is skipped; localErr stays 0, but the next
			// condition also requires !forceOnlineAuth, so control reaches the online path.
			if(licStr != null && !forceOnlineAuth){
				localErr =  new QCloudOflineTtsNative().doAuthJson(context, licStr, lic_pk);
				voiceAuthList = new QCloudOflineTtsNative().getAuthVoiceList();
			}
			if(localErr == 0 && !forceOnlineAuth){
				// 本地验证并且不是临近过期，不进行在线鉴权
				if(!isExpiringSoon()){
					long expire = 0;
					expire = new QCloudOflineTtsNative().getExpireTime();
					voiceAuthList = new QCloudOflineTtsNative().getAuthVoiceList();
					String expireTime = "";
					// expire is in seconds, so it is multiplied by 1000 for Date, e.g. 86400
					// becomes 86400000 ms. The formatter has no time zone set, so the text uses
					// the device default zone; zero or negative leaves expireTime empty.
					if(expire > 0){
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date = new Date(expire * 1000);
						expireTime = formatter.format(date);
					}
					AuthError err = new AuthError(AuthStatus.OFFLINE_AUTH_SUCCESS);
					return new AuthResult(err, "", deviceId, expireTime, voiceAuthList);
				}else{
					// 临近过期走在线逻辑
					amostExpire = true;
				}
			}
		}

		// 在线验证
		String responseBody = "";
		HttpResponse response;
		// DeviceInfo is sent as an empty string on both hosts.
		if(useTestHost){
			response = doAuthOnline(TEST_HOST, SERVICE_NAME, secret_id, secret_key, token, lic_key, deviceId, "");
		}else{
			response = doAuthOnline(HOST, SERVICE_NAME, secret_id, secret_key, token, lic_key, deviceId, "");
		}
		// Any nonzero code from doAuthOnline (-1 or -2) counts as a connection failure; outside
		// the grace path the result then carries no device ID.
		if(response.code != 0){
			if(amostExpire){
				AuthError err = new AuthError(AuthStatus.OFFLINE_AUTH_SUCCESS);
				return new AuthResult(err, "", deviceId, "", voiceAuthList);
			}else{
				AuthError err = new AuthError(AuthStatus.OFFLINE_AUTH_NETWORK_CONNECT_FAILED);
				return new AuthResult(err, "", "", "", voiceAuthList);
			}
		}

		responseBody = response.body;
		// 检查JSON
		try{
			JSONObject obj = new JSONObject(responseBody);
			if(obj.has("Response")){
				obj = obj.getJSONObject("Response");
				if(obj.has("Error")){
					if(amostExpire){
						AuthError err = new AuthError(AuthStatus.OFFLINE_AUTH_SUCCESS);
						return new AuthResult(err, "", deviceId, "", voiceAuthList);
					}else{
						AuthError err = new AuthError(AuthStatus.OFFLINE_AUTH_NETWORK_SERVER_AUTH_FAILED);
						return new AuthResult(err, response.body, deviceId, "", "");
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
			if(amostExpire){
				AuthError err = new AuthError(AuthStatus.OFFLINE_AUTH_SUCCESS);
				return new AuthResult(err, "", deviceId, "", voiceAuthList);
			}else{
				AuthError err = new AuthError(AuthStatus.OFFLINE_AUTH_JSON_PARSE_FAILED);
				return new AuthResult(err, response.body, deviceId, "", "");
			}
		}

		// The whole response body, not just its Response object, is verified natively with the
		// public key; expiry and voice list are then read whether or not verification succeeded.
		int err = new QCloudOflineTtsNative().doAuthJson(context, responseBody, lic_pk);
		long expire = 0;
		expire = new QCloudOflineTtsNative().getExpireTime();
		voiceAuthList = new QCloudOflineTtsNative().getAuthVoiceList();
		String expireTime = "";
		if(expire > 0){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date(expire * 1000);
			expireTime = formatter.format(date);
		}
		// On failure the native code is mapped through errorFromCode and the cache is left as it
		// was; only a body the native engine accepted replaces the license file.
		if(err != 0){
			AuthError errMsg = errorFromCode(err);
			return new AuthResult(errMsg, response.body, deviceId, expireTime, voiceAuthList);
		}else{
			// 写入本地文件
			writeFile(licFile.toString(), responseBody);
		}

		AuthError errMsg = new AuthError(AuthStatus.OFFLINE_AUTH_SUCCESS);
		return new AuthResult(errMsg, response.body, deviceId, expireTime, voiceAuthList);
	}

	/**
	 * Verifies a license string and its signature directly with the native engine, without
	 * touching the cache file or the network. Null arguments give the parameters error; device ID
	 * and response are always empty, and expiry and voice list are read after doAuthLic whatever
	 * its outcome.
	 */
	public static AuthResult authWithLicense(Context context, String lic,
											 String auth_sign, String lic_pk){
		if(context == null || lic == null
			|| auth_sign == null || lic_pk == null) {
			AuthError err = new AuthError(AuthStatus.OFFLINE_AUTH_PARAMETERS_ERROR);
			return new AuthResult(err, "", "", "", "");
		}
		int err = new QCloudOflineTtsNative().doAuthLic(context, lic,
				auth_sign, lic_pk);
		long expire = 0;
		expire = new QCloudOflineTtsNative().getExpireTime();
		String expireTime = "";
		if(expire > 0){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date(expire * 1000);
			expireTime = formatter.format(date);
		}
		String _voiceAuthList = new QCloudOflineTtsNative().getAuthVoiceList();
		if(err != 0){
			AuthError errMsg = errorFromCode(err);
			return new AuthResult(errMsg, "", "",
					expireTime, _voiceAuthList);
		}else{
			AuthError errMsg = new AuthError(AuthStatus.OFFLINE_AUTH_SUCCESS);
			return new AuthResult(errMsg, "", "", expireTime, _voiceAuthList);
		}
	}

	/**
	 * Appends toHexChars for each byte, so the output is twice the input length; an empty array
	 * gives an empty string.
	 */
	static public String bytesToHex(byte[] byteArray) {
	    StringBuffer result = new StringBuffer();
	        for(int i=0; i<byteArray.length; i++) {
	            result.append(toHexChars(byteArray[i]));
	        }
	    return result.toString();
	}

	/**
	 * Native codes 1 to 10 map in order onto statuses -12 to -21, so code n becomes -(n+11), e.g.
	 * 7 → expired (-18); 0 and any code outside 1 to 10 yield the success status.
	 */
	public static AuthError errorFromCode(int err){
		switch(err){
			case 0:
				return new AuthError(AuthStatus.OFFLINE_AUTH_SUCCESS);
			case 1:
				return new AuthError(AuthStatus.OFFLINE_AUTH_PARAMETERS_ERROR);
			case 2:
				return new AuthError(AuthStatus.OFFLINE_AUTH_PACKAGENAME_ERROR);
			case 3:
				return new AuthError(AuthStatus.OFFLINE_AUTH_DEVICE_ID_ERROR);
			case 4:
				return new AuthError(AuthStatus.OFFLINE_AUTH_GET_DEVICE_ID_FAILED);
			case 5:
				return new AuthError(AuthStatus.OFFLINE_AUTH_PLATFORM_ERROR);
			case 6:
				return new AuthError(AuthStatus.OFFLINE_AUTH_BIZCODE_ERROR);
			case 7:
				return new AuthError(AuthStatus.OFFLINE_AUTH_EXPIRED);
			case 8:
				return new AuthError(AuthStatus.OFFLINE_AUTH_JSON_PARSE_FAILED);
			case 9:
				return new AuthError(AuthStatus.OFFLINE_AUTH_DECODE_ERROR);
			case 10:
				return new AuthError(AuthStatus.OFFLINE_AUTH_UNKNOWN_ERROR);
		}
		return new AuthError(AuthStatus.OFFLINE_AUTH_SUCCESS);
	}

	/**
	 * Sends one signed POST to the given host and returns its body. Signing follows
	 * TC3-HMAC-SHA256: a canonical request is hashed, joined with the timestamp and scope into a
	 * string to sign, and signed with a key derived by chained HMACs from the secret key.
	 */
	public static HttpResponse doAuthOnline(String host, String service,
    		String secret_id, String secret_key,
    		String token, String lic_key, String device_id, String device_info){

		HttpURLConnection conn;
		URL url; 
	    try {
			String urlStr = "https://" + host;
			url = new URL(urlStr);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(3000); //设置连接超时时间(单位 ms)
			conn.setReadTimeout(8000); //设置读取超时时间(单位 ms)


		    long time = System.currentTimeMillis(); // 获取毫秒数
		    String algorithm = "TC3-HMAC-SHA256";
		    DateFormat dataFormatter = new SimpleDateFormat("yyyy-MM-dd");
		    dataFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		    // Dividing by 1000 and appending "000" truncates to whole seconds, e.g. 12345 ms
		    // becomes 12000; the UTC day string here and the seconds timestamp below come from the
		    // same time value, so the scope date and X-TC-Timestamp describe one instant.
		    Date date = new Date(Long.valueOf(String.valueOf(time / 1000) + "000"));
		    String requestTimestamp = dataFormatter.format(date);

		    // ************* 步骤 1：拼接规范请求串 *************
		    String httpRequestMethod = "POST";
		    String canonicalUri = "/";
		    String canonicalQueryString = "";
		    // Header names are lowercase and sorted, each line ends in a newline, and
		    // signedHeaders lists the same names. The Content-Type and Host request headers set
		    // later must carry exactly these values, or the signed text no longer describes the
		    // request sent.
		    String canonicalHeaders = "content-type:application/json; charset=utf-8\n"
		                + "host:" + host + "\n";
		    String signedHeaders = "content-type;host";

			// This exact string is hashed here and written as the body later, so it must not
			// change between the two.
			String payload = "{\"Key\":\"" + lic_key + "\",\"DeviceId\":\"" + device_id + "\",\"DeviceInfo\":\"" + device_info + "\"}";
		    String hashedRequestPayload = sha256Hex(payload);
		    String canonicalRequest = httpRequestMethod + "\n"
		                + canonicalUri + "\n"
		                + canonicalQueryString + "\n"
		                + canonicalHeaders + "\n"
		                + signedHeaders + "\n"
		                + hashedRequestPayload;

		    // ************* 步骤 2：拼接待签名字符串 *************
		    String credentialScope = requestTimestamp + "/" + service + "/" + "tc3_request";
		    String hashedCanonicalRequest = sha256Hex(canonicalRequest);
		    // Seconds since the epoch, used both in the string to sign and in the X-TC-Timestamp
		    // header.
		    int timestamp = (int) (time / 1000);
		    String stringToSign = algorithm + "\n"
		                + timestamp + "\n"
		                + credentialScope + "\n"
		                + hashedCanonicalRequest;

		    // ************* 步骤 3：计算签名 *************
		    byte[] secretDate = hmacSha256(("TC3" + secret_key).getBytes(UTF8), requestTimestamp);
		    byte[] secretService = hmacSha256(secretDate, service);
		    byte[] secretSigning = hmacSha256(secretService, "tc3_request");
		    String signature = bytesToHex(hmacSha256(secretSigning, stringToSign));

		    // ************* 步骤 4：拼接 Authorization *************
		    String authorization = algorithm + " "
		    			+ "Credential=" + secret_id + "/" + credentialScope + ", "
		                + "SignedHeaders=" + signedHeaders + ", "
		                + "Signature=" + signature;

			conn.setRequestProperty("Authorization", authorization);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("Host", host);
			conn.setRequestProperty("X-TC-Action", "ActivateAuth");
			conn.setRequestProperty("X-TC-Timestamp", String.valueOf(timestamp));
			conn.setRequestProperty("X-TC-Version", "2019-08-23");
			conn.setRequestProperty("X-TC-Region", "ap-guangzhou");
		    // A token is sent only if it is longer than one character, so null, empty or
		    // single-character tokens are omitted.
		    if(token != null && token.length() > 1){
		    	conn.setRequestProperty("X-TC-Token", token);
		    }
			// The body must be fully written and closed before getResponseCode, which reads the
			// reply.
			OutputStream out = conn.getOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			dos.write(payload.getBytes()); 
			dos.flush();
			dos.close();

		    if (conn.getResponseCode() == 200) {
		        InputStream input = conn.getInputStream();
				InputStreamReader isr = new InputStreamReader(input,"UTF-8");
				BufferedReader reader = new BufferedReader(isr);	
	
				String line = "";
				StringBuilder stringBuilder = new StringBuilder("");
				// readLine strips line breaks, so a multi-line reply is joined into one line
				// before parsing.
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
	
				if(stringBuilder.length() < 1){
					return new HttpResponse(null, -2);
				}
	
				String response_text = stringBuilder.toString();
	
				return new HttpResponse(response_text, 0);
		    } else {
		    	Log.e("ERROR", "ResponseCode: " + conn.getResponseCode());
				return new HttpResponse(null, -1);
		    }
		} catch (MalformedURLException e) {
		    Log.e("doAuthOnline:", "222");
			return new HttpResponse(null, -1);
		} catch (UnsupportedEncodingException e) {
		    Log.e("doAuthOnline:", " 333");
			return new HttpResponse(null, -1);
		} catch (IOException e) {
		    Log.e("doAuthOnline:", " 444");
			return new HttpResponse(null, -1);
		}
	}

	/**
	 * Used by hmacSha256, sha256Hex and the signing key so that hashed bytes are UTF-8 whatever
	 * the platform default.
	 */
	public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Returns the raw 32-byte HMAC-SHA256 of msg's UTF-8 bytes under key; doAuthOnline feeds each
     * output in as the next key.
     */
    public static byte[] hmacSha256(byte[] key, String msg) {
    	Mac mac = null;
    	try {
			mac = Mac.getInstance("HmacSHA256");
    		mac.init(new SecretKeySpec(key, mac.getAlgorithm()));	
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
        return mac.doFinal(msg.getBytes(UTF8));
    }

	/**
	 * Compares the native expiry (seconds) with now using truncating integer division, so anything
	 * under four whole days counts as soon. For example, 4 days 1 hour is 97 h, 4 days, false; 3
	 * days 23 hours is 95 h, 3, true. A zero or past expiry gives a day count of zero or less and
	 * also returns true.
	 */
	public static boolean isExpiringSoon(){
		// 获取有效期
		long expire = new QCloudOflineTtsNative().getExpireTime();
		long now = System.currentTimeMillis() / 1000;
		long diff = expire - now;
		long hour = diff / 3600;
		long diffDays = (hour) / 24;
		if(diffDays <= 3){
			return true;
		}
		return false;
	}
	
    /**
     * Reads in a single read call sized by available() and decodes with the default charset; any
     * IOException gives null.
     */
    public static String readFile(File file){
		try {
			FileInputStream in = new FileInputStream(file);
			int size = in.available();
			byte[] buffer = new byte[size];
			in.read(buffer);
			in.close();
			String content = new String(buffer);
			return content;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Lowercase hex of the SHA-256 of s's UTF-8 bytes, 64 characters long; doAuthOnline uses it
	 * for both the payload hash and the canonical request hash.
	 */
	public static String sha256Hex(String s) {
		MessageDigest md;
		byte[] d = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
			d = md.digest(s.getBytes(UTF8));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return bytesToHex(d).toLowerCase();
	}
}
