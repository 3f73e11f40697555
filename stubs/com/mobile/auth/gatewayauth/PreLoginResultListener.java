// Stand-in for the number sign-in SDK (a sign-in service): told the result of prefetching the number.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String msg);
}
