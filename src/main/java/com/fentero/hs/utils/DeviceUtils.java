/*
 * Reads the device's ANDROID_ID from secure settings through the given context's content resolver.
 */
package com.fentero.hs.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {
    /**
     * 本设备的 ID（ANDROID_ID）。
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
