// Stand-in for the ByteDance speech engine SDK (not served; an engine): prepares the environment and hands out engines.
package com.bytedance.speech.speechengine;

import android.app.Application;
import android.content.Context;

public class SpeechEngineGenerator {
    static Context environment;

    public static boolean PrepareEnvironment(Context context, Application application) {
        environment = context;
        return true;
    }

    /** A new engine each call. */
    public static SpeechEngine getInstance() {
        return new SpeechEngine();
    }
}
