// Stand-in for the iFlytek MSC speech SDK (not served): the utility that SRModule creates with the app's appid; the
// recognizer and the synthesizer initialize only after it.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;
    final String appId;

    private SpeechUtility(String appId) {
        this.appId = appId;
    }

    /** params is "appid=<id>"; an empty appid creates no utility. */
    public static SpeechUtility createUtility(Context context, String params) {
        String appId = params.startsWith("appid=") ? params.substring("appid=".length()) : "";
        utility = appId.isEmpty() ? null : new SpeechUtility(appId);
        return utility;
    }

    static boolean created() {
        return utility != null;
    }
}
