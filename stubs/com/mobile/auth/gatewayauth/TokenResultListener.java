// Stand-in for the number sign-in SDK (a sign-in service): told each result as JSON {code, msg, token}.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
