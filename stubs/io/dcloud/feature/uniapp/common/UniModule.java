// Stand-in for the uni-app host API (io.dcloud): the base class of a native module. The host sets mUniSDKInstance,
// whose context is the page's Activity, and forwards the page's activity and permission results to the module.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
