/*
 * Runs when the app is created: it keeps the Application in a static field that HttsModule._init
 * uses as the engine context, and prepares the speech engine environment. Sub-process creation
 * does nothing.
 */
package com.fentero.hs;

import android.app.Application;

import com.fentero.hs.utils.LogUtils;
import com.bytedance.speech.speechengine.SpeechEngineGenerator;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class HttsProxy implements UniAppHookProxy {

    public static Application context;

    @Override
    public void onCreate(Application application) {
        LogUtils.e("application onCreate>>");
        context = application;
        SpeechEngineGenerator.PrepareEnvironment(application.getApplicationContext(),
                application);
    }
    @Override
    public void onSubProcessCreate(Application application) {}
}
