// Stand-in for the offline-TTS licence library (a native licence check that is not served). It refuses every
// licence: both checks answer a nonzero code, no voice is licensed and nothing expires. It gives this device's id.
package com.tencent.cloud.libqcloudtts.engine.offlineModule;

import android.content.Context;
import android.provider.Settings;

public class QCloudOflineTtsNative {
    /** The library's code 10: an authorization error it cannot name more closely. */
    static final int REFUSED = 10;

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAuthVoiceList() {
        return "";
    }

    public int doAuthJson(Context context, String licence, String publicKey) {
        return REFUSED;
    }

    public int doAuthLic(Context context, String licence, String signature, String publicKey) {
        return REFUSED;
    }

    public long getExpireTime() {
        return 0;
    }
}
