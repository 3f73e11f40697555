/*
 * Drives an online text-to-speech engine from uni-app JavaScript. init and the setters only cache
 * settings, and start builds a fresh engine through _init, runs initEngine, installs a listener
 * that turns engine callbacks into numbered status messages for one kept-alive JS callback, and
 * posts startup directives. Text set before the engine reports callback 1001 is held until that
 * callback arrives. Directives are posted through mHandler to the main looper. HttsProxy.onCreate
 * must run first because _init reads its static context.
 */
package com.fentero.hs;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fentero.hs.utils.DeviceUtils;
import com.fentero.share.FileUtils;
import com.fentero.hs.utils.LogUtils;
import com.fentero.hs.utils.ResultUtils;
import com.bytedance.speech.speechengine.SpeechEngine;
import com.bytedance.speech.speechengine.SpeechEngineGenerator;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class HttsModule extends UniModule {

    /**
     * Read only when _init builds an engine, so values given to init take effect on the next
     * start.
     */
    String appId;
    String token;
    String cluster;

    /**
     * Null until start, and set to null again by stop and destroy; each setter caches its value
     * and writes to the engine only while this is non-null.
     */
    SpeechEngine engine;
    Handler mHandler;

    /**
     * Set true only by listener callback 1001 and cleared by start and stop; setText uses it to
     * choose between synthesizing now and deferring.
     */
    boolean isEngineStart = false;
    /**
     * Only its emptiness is checked later, because setText has already written the text itself
     * into the engine.
     */
    String firstText = "";

    /**
     * Each status message is sent with invokeAndKeepAlive, so this one callback receives every
     * event from a start.
     */
    UniJSCallback jsCallback;

    @UniJSMethod
    public void init(String appId, String token, String cluster, UniJSCallback jsCallback) {
        LogUtils.e(appId + "," + cluster);
        this.appId = appId;
        this.token = token;
        this.cluster = cluster;
        // No engine exists yet, so calling init after start leaves the running engine on the old
        // credentials until the next start.
        jsCallback.invoke(ResultUtils.toJson(0, "init success"));
    }

    /**
     * Creates a new engine and writes every option from the stored fields, so settings made while
     * no engine existed are applied here; start calls this before initEngine.
     */
    void _init() {
        engine = SpeechEngineGenerator.getInstance();
        int res = engine.createEngine();
        LogUtils.e("createEngine>>" + res);
        engine.setContext(HttsProxy.context);

        // The same cache directory serves as both the debug log path and the audio output path.
        String cache_dir = FileUtils.getCacheDirPath(mUniSDKInstance.getContext());

        // 设置引擎名称与调试日志
        engine.setOptionString("engine_name", "tts");
        engine.setOptionString("log_level", "WARN");
        engine.setOptionString("debug_path", cache_dir);
        // 设置用户身份 ID
        engine.setOptionString("uid", DeviceUtils.getDeviceId(mUniSDKInstance.getContext()));

        engine.setOptionString("device_id", DeviceUtils.getDeviceId(mUniSDKInstance.getContext()));

        engine.setOptionString("appid", appId);
        engine.setOptionString("token", "Bearer;" + token);

        // 设置 tts 模式
        engine.setOptionInt("tts_work_mode", 1024);
        // 设置在线引擎的合成服务连接超时
        engine.setOptionInt("tts_conn_timeout", 12000);
        // 设置在线引擎的合成服务接收超时
        engine.setOptionInt("tts_recv_timeout", 8000);
        // 设置合成服务地址
        engine.setOptionString("tts_address", "wss://openspeech.bytedance.com");
        // 设置合成服务的资源类型
        engine.setOptionString("tts_uri", "/api/v1/tts/ws_binary");
        engine.setOptionString("tts_cluster", cluster);
        engine.setOptionInt("tts_with_frontend", 1);
        engine.setOptionString("tts_audio_path", cache_dir); // Write to local file
        // Replays the cached scenario, which defaults to novel, now that engine is non-null so the
        // setter really writes it.
        setScenario(scenario);
        // With no voice type set, BV001_streaming is stored through the setter, so the default
        // also remains for later starts.
        if (TextUtils.isEmpty(voiceType)) {
            setVoiceType("BV001_streaming");
        }
        mHandler = new Handler(Looper.getMainLooper());

        LogUtils.e(speaker + "," + voiceType + "," + pitch + "," + volume + "," + speed);

        if (!TextUtils.isEmpty(speaker)) {
            engine.setOptionString("tts_voice_online", speaker);
        }
        if (!TextUtils.isEmpty(voiceType)) {
            engine.setOptionString("tts_voice_type_online", voiceType);
        }
        // Zero counts as unset here, so setPitchVolumeSpeed(1.2, 0, 1) followed by start sends
        // pitch 1.2 and speed 1 but no volume option.
        if (pitch != 0) {
            engine.setOptionDouble("tts_pitch_ratio", pitch);
        }
        if (volume != 0) {
            engine.setOptionDouble("tts_volume_ratio", volume);
        }
        if (speed != 0) {
            engine.setOptionDouble("tts_speed_ratio", speed);
        }


        // 配置音色clone(音色的voice type、集群)
        if (!TextUtils.isEmpty(voice_type) && !TextUtils.isEmpty(cluster_id)) {
            engine.setOptionString("tts_cluster", cluster_id);
            engine.setOptionString("tts_voice_online", "other");
            engine.setOptionString("tts_voice_type_online", voice_type);
            engine.setOptionBoolean("tts_use_voiceclone",true);
        }


    }


    // 设置合成音频内容的使用场景
    String scenario = "novel";

    @UniJSMethod
    public void setScenario(String scenario) {
        this.scenario = scenario;
        LogUtils.e("setScenario>>" + scenario);
        if (engine == null) return;
        engine.setOptionString("tts_scenario", scenario);
    }

    /// 设置合成音频的时候使用的发音人
    String speaker;

    @UniJSMethod
    public void setVoice(String speaker) {
        this.speaker = speaker;
        LogUtils.e("setVoice>>" + speaker);
        if (engine == null) return;
        engine.setOptionString("tts_voice_online", speaker);
    }

    ///设置合成音频时所使用的音色类型
    String voiceType;

    @UniJSMethod
    public void setVoiceType(String voiceType) {
        this.voiceType = voiceType;
        LogUtils.e("setVoiceType>>" + voiceType);
        if (engine == null) return;
        engine.setOptionString("tts_voice_type_online", voiceType);
    }


    double pitch;
    double volume;
    double speed;

    @UniJSMethod
    public void setPitchVolumeSpeed(double pitch, double volume, double speed) {
        this.pitch = pitch;
        this.volume = volume;
        this.speed = speed;
        LogUtils.e("setPitchVolumeSpeed>>" + pitch);
        if (engine == null) return;
        engine.setOptionDouble("tts_pitch_ratio", pitch);
        engine.setOptionDouble("tts_volume_ratio", volume);
        engine.setOptionDouble("tts_speed_ratio", speed);
    }


    String voice_type;
    String cluster_id;

    //用于clone音色时的设置
    @UniJSMethod
    public void setVoiceCloneOptions(String voice_type, String cluster_id) {
        this.voice_type = voice_type;
        this.cluster_id = cluster_id;
        if (engine == null) return;
        engine.setOptionString("tts_cluster", cluster_id);
        engine.setOptionString("tts_voice_online", "other");
        engine.setOptionString("tts_voice_type_online", voice_type);
        // 设置音色cloneid、音色voice type的前提下 使用clone才合理
        engine.setOptionBoolean("tts_use_voiceclone",true);
    }


    @UniJSMethod
    public void setText(String text) {
        LogUtils.e("text>>" + text);
        // 设置本次合成的文本内容
        engine.setOptionString("tts_text", text);
        // 设置本次合成的请求 ID
        engine.setOptionString("tts_req_id", "" + System.currentTimeMillis());
        // For example, if start is followed at once by setText, isEngineStart is still false, so
        // the text waits in firstText until callback 1001 triggers synthesis.
        if (isEngineStart) {
            synthesis();
        } else {
            firstText = text;
        }
    }

    @UniJSMethod
    public void start(UniJSCallback jsCallback) {
        if (engine != null) {
            stop();
        }
        _init();

        isEngineStart = false;
        firstText = "";

        // Starting true stops the first play-end callback from triggering an extra synthesis.
        isSynthesis = true;

        this.jsCallback = jsCallback;
        // 引擎配置更新完成后，调用 initEngine 进行引擎初始化
        int dic = engine.initEngine();
        LogUtils.e("start>>" + dic);
        if (dic != 0) {
            LogUtils.e("start fail:" + dic);
            this.jsCallback.invokeAndKeepAlive(ResultUtils.toJson(-1, "start fail:" + dic));
        } else {
            this.jsCallback.invokeAndKeepAlive(ResultUtils.toJson(0, "start success"));
            // Maps callback types to JS codes: 1407 passes its message as 5, 1002 sends 6, 1403
            // and 1404 send 1 and 2, 1401 and 1402 send 3 and 4, 1003 sends -1 with the message,
            // and 1400 and 1409 are only logged.
            engine.setListener((type, data, len) -> {
                String msg = new String(data);
                switch (type) {
                    case 1407:
                        this.jsCallback.invokeAndKeepAlive(ResultUtils.toJson(5, msg));
                        break;
                    case 1001:
                        LogUtils.e("Callback: 引擎启动成功: data: " + msg);
                        isEngineStart = true;
                        if (!TextUtils.isEmpty(firstText)) {
                            synthesis();
                            firstText = "";
                        }
                        break;
                    case 1002:
                        LogUtils.e("Callback: 引擎关闭: data: " + msg);
                        this.jsCallback.invokeAndKeepAlive(ResultUtils.toJson(6, "complete"));
                        break;
                    case 1400:
                        LogUtils.e(String.format("Callback: 音频数据，长度 %d 字节", msg.length()));
                        break;
                    case 1403:
                        LogUtils.e("Callback: 合成开始: " + msg);
                        this.jsCallback.invokeAndKeepAlive(ResultUtils.toJson(1, "create start"));
                        break;
                    case 1404:
                        LogUtils.e("Callback: 合成结束: " + msg);
                        this.jsCallback.invokeAndKeepAlive(ResultUtils.toJson(2, "create end"));
                        break;
                    case 1401:
                        LogUtils.e("Callback: 播放开始: " + msg);
                        this.jsCallback.invokeAndKeepAlive(ResultUtils.toJson(3, "play start"));
                        break;
                    case 1402:
                        LogUtils.e("Callback: 播放结束: " + msg);
                        this.jsCallback.invokeAndKeepAlive(ResultUtils.toJson(4, "play end"));
                        // A synthesis refused with -902 left isSynthesis false, so this play-end
                        // event retries it.
                        if (!isSynthesis) {
                            synthesis();
                        }
                        break;
                    case 1003:
                        LogUtils.e("Callback: 错误信息: " + msg);
                        this.jsCallback.invokeAndKeepAlive(ResultUtils.toJson(-1, msg));
                        break;
                    case 1409:
                        LogUtils.e("音频数据回调结束");
                        break;
                }
            });
            startEngine();
        }
    }


    /**
     * Posts the three directives in this fixed order to the main thread, reading the engine field
     * when the task runs.
     */
    void startEngine() {
        LogUtils.e("startEngine>>");
        // 引擎初始化完成后，通过发送指令启动引擎
        mHandler.post(() -> {
            engine.sendDirective(1700, "");
            engine.sendDirective(2001, "");
            engine.sendDirective(1000, "");
        });
    }

    @UniJSMethod
    public void stop() {
        isEngineStart = false;
        LogUtils.e("stopEngine>>");
        if (engine == null) return;
        // This engine gets the stop and then is destroyed, even when start builds the next one
        // first.
        SpeechEngine engine = this.engine;
        // Clearing the field before posting makes any later synthesis, pause or resume task skip
        // the old engine.
        this.engine = null;
        mHandler.post(() -> {
            engine.sendDirective(1001, "");
            engine.destroyEngine();
        });
    }


    boolean isSynthesis = true;

    @UniJSMethod
    public void synthesis() {
        mHandler.post(() -> {
            SpeechEngine engine = this.engine;
            if (engine == null) return;
            int res = engine.sendDirective(1400, "");
            if (res != 0) {
                if (res == -902) {
                    isSynthesis = false;
                } else {
                    isSynthesis = true;
                    jsCallback.invokeAndKeepAlive(ResultUtils.toJson(7, "发送合成指令失败"));
                }
            } else {
                isSynthesis = true;
            }
        });
    }

    @UniJSMethod
    public void pause() {
        // Only the posted task checks for a missing engine.
        mHandler.post(() -> {
            SpeechEngine engine = this.engine;
            if (engine == null) return;
            engine.sendDirective(1500, "");
        });
    }

    @UniJSMethod
    public void resume() {
        // Checked both here and inside the task, because stop may clear the field before the task
        // runs.
        if (engine == null) return;
        mHandler.post(() -> {
            SpeechEngine engine = this.engine;
            if (engine == null) return;
            engine.sendDirective(1501, "");
        });
    }


    @UniJSMethod
    public void destroy() {
        // Unlike stop, this destroys the engine at once on the calling thread, without the stop
        // directive, and leaves isEngineStart unchanged.
        if (engine == null) return;
        engine.destroyEngine();
        engine = null;
    }

}
