// Stand-in for the ByteDance speech engine SDK (not served; an engine). It keeps the options, checks the required ones
// in initEngine and answers the directives with the engine's message types through the listener, on its own thread:
// started 1001, closed 1002, error 1003, play start/end 1401/1402, synthesis start/end 1403/1404. Its "synthesis"
// writes the WAV that SpeechAudio makes from tts_text (by the speed, pitch and volume ratios) into tts_audio_path and
// "plays" it for its length; pause and resume hold and continue that playback. A synthesis directive without text, or
// before the engine has started, is refused with an error code, and one during playback with -902 (busy).
package com.bytedance.speech.speechengine;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import server.SpeechAudio;

public class SpeechEngine {
    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);
    }

    private static final int ERR_NOT_READY = -700;
    private static final int ERR_NO_TEXT = -701;
    private static final int ERR_BUSY = -902;
    private final Map<String, Object> options = new HashMap<>();
    private Context context;
    private SpeechListener listener;
    private ExecutorService worker;
    private volatile boolean started;
    private volatile boolean playing;
    private volatile boolean paused;

    public int createEngine() {
        return 0;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOptionString(String key, String value) {
        options.put(key, value);
    }

    public void setOptionInt(String key, int value) {
        options.put(key, value);
    }

    public void setOptionDouble(String key, double value) {
        options.put(key, value);
    }

    public void setOptionBoolean(String key, boolean value) {
        options.put(key, value);
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    /** 0, or an error code when the environment, the context, the engine name, the appid or the token is missing. */
    public int initEngine() {
        if (SpeechEngineGenerator.environment == null || context == null || !"tts".equals(options.get("engine_name"))
                || TextUtils.isEmpty(string("appid")) || string("token").replace("Bearer;", "").trim().isEmpty()) {
            return ERR_NOT_READY;
        }
        worker = Executors.newSingleThreadExecutor();
        return 0;
    }

    public synchronized int sendDirective(int directive, String data) {
        if (worker == null) return ERR_NOT_READY;
        switch (directive) {
            case 1000:
                started = true;
                worker.execute(() -> report(1001, ""));
                return 0;
            case 1001:
                if (!started) return ERR_NOT_READY;
                started = false;
                worker.execute(() -> report(1002, ""));
                return 0;
            case 1400:
                if (!started) return ERR_NOT_READY;
                if (TextUtils.isEmpty(string("tts_text"))) return ERR_NO_TEXT;
                if (playing) return ERR_BUSY;
                playing = true;
                Map<String, Object> request = new HashMap<>(options);
                worker.execute(() -> synthesize(request));
                return 0;
            case 1500:
                paused = true;
                return 0;
            case 1501:
                paused = false;
                return 0;
            default:
                return 0;
        }
    }

    public synchronized void destroyEngine() {
        if (worker == null) return;
        if (started) worker.execute(() -> report(1002, ""));
        started = false;
        worker.shutdown();
        worker = null;
    }

    private void synthesize(Map<String, Object> request) {
        String text = (String) request.get("tts_text");
        JSONObject params = new JSONObject();
        for (String key : new String[]{"tts_req_id", "tts_text", "tts_cluster", "tts_scenario", "tts_voice_online",
                "tts_voice_type_online", "tts_use_voiceclone", "tts_speed_ratio", "tts_pitch_ratio", "tts_volume_ratio"}) {
            params.put(key, request.get(key));
        }
        report(1403, params.toJSONString());
        byte[] pcm = SpeechAudio.pcm(text, ratio(request, "tts_speed_ratio"), ratio(request, "tts_pitch_ratio"),
                ratio(request, "tts_volume_ratio"));
        File file = new File(String.valueOf(request.get("tts_audio_path")), request.get("tts_req_id") + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(SpeechAudio.wav(pcm));
        } catch (IOException e) {
            playing = false;
            JSONObject error = new JSONObject();
            error.put("err_code", 4002);
            error.put("err_msg", e.getMessage());
            report(1003, error.toJSONString());
            return;
        }
        report(1404, file.getAbsolutePath());
        report(1401, "");
        long left = pcm.length * 1000L / 2 / SpeechAudio.SAMPLE_RATE;
        while (left > 0 && started) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            if (!paused) left -= 20;
        }
        playing = false;
        if (started) report(1402, "");
    }

    private static double ratio(Map<String, Object> request, String key) {
        Object value = request.get(key);
        return value instanceof Double ? (Double) value : 1;
    }

    private String string(String key) {
        Object value = options.get(key);
        return value == null ? "" : value.toString();
    }

    private void report(int type, String data) {
        SpeechListener listener = this.listener;
        if (listener != null) {
            byte[] bytes = data.getBytes();
            listener.onSpeechMessage(type, bytes, bytes.length);
        }
    }
}
