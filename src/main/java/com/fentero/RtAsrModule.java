/*
 * Lets uni-app JavaScript start and stop speech recognition by passing each call to the shared
 * WsIatClient instance, with startIat also handing over the host context, the socket URL and the
 * JS callback. After a permission request finishes, it restarts recording only if RECORD_AUDIO is
 * granted.
 */
package com.fentero;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.fentero.uils.LogUtils;
import com.fentero.ws.WsIatClient;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class RtAsrModule extends UniModule {

    @UniJSMethod
    public void startIat(String wsUrl, UniJSCallback callback) {
        LogUtils.e("wsUrl>>" + wsUrl);
        WsIatClient.getInstance().start(mUniSDKInstance.getContext(), wsUrl, callback);
    }

    @UniJSMethod
    public void stopIat() {
        WsIatClient.getInstance().stop();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only request code 1001 restarts recording, through the no-argument start; the check
        // above has already returned if microphone permission is missing.
        if (requestCode == 1001) {
            // 启动录音
            WsIatClient.getInstance().start();
        }
    }

}
