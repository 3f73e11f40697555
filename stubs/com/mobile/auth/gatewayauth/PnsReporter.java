// Stand-in for the number sign-in SDK (a sign-in service): its log reporter.
package com.mobile.auth.gatewayauth;

public class PnsReporter {
    boolean loggerEnabled;

    public void setLoggerEnable(boolean enable) {
        loggerEnabled = enable;
    }
}
