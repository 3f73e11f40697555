/*
 * Builds a package: uri from the activity's package name and starts the system app-details
 * settings screen with it.
 */
package com.welvafen.camera.utils.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionUtils {
    /**
     * 打开本应用的设置页，以便用户授权
     */
    public static void goPermissionSet(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
