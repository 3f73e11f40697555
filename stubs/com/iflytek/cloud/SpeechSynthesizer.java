// Stand-in for the iFlytek MSC speech SDK (not served): the synthesizer. startSpeaking writes the WAV that SpeechAudio
// makes from the text to tts_audio_path, then "plays" it for its length on its own thread, reporting its begin,
// progress and completion; pause and resume hold and continue that playback, stop ends it. Listeners are told on the
// main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import server.SpeechAudio;

public class SpeechSynthesizer {
    private final Map<String, String> parameters = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean speaking;
    private volatile boolean paused;

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        int code = SpeechUtility.created() ? ErrorCode.SUCCESS : ErrorCode.ERROR_NOT_INIT;
        synthesizer.main.post(() -> listener.onInit(code));
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        if (!SpeechUtility.created()) return ErrorCode.ERROR_NOT_INIT;
        if (TextUtils.isEmpty(text)) return ErrorCode.ERROR_EMPTY_TEXT;
        if (speaking) return ErrorCode.ERROR_BUSY;
        speaking = true;
        paused = false;
        new Thread(() -> speak(text, listener)).start();
        return ErrorCode.SUCCESS;
    }

    public void pauseSpeaking() {
        paused = true;
    }

    public void resumeSpeaking() {
        paused = false;
    }

    public void stopSpeaking() {
        speaking = false;
    }

    public void destroy() {
        stopSpeaking();
    }

    private void speak(String text, SynthesizerListener listener) {
        // Speed, pitch and volume are fixed at 1 and voice_name is ignored, unlike the iFlytek
        // SDK, which applies these parameters.
        byte[] pcm = SpeechAudio.pcm(text, 1, 1, 1);
        String path = parameters.get(SpeechConstant.TTS_AUDIO_PATH);
        if (path != null) {
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(SpeechAudio.wav(pcm));
            } catch (IOException e) {
                speaking = false;
                main.post(() -> listener.onCompleted(new SpeechError(ErrorCode.ERROR_FILE, e.getMessage())));
                return;
            }
        }
        if (!speaking) return;
        main.post(listener::onSpeakBegin);
        long length = pcm.length * 1000L / 2 / SpeechAudio.SAMPLE_RATE;
        long played = 0;
        boolean wasPaused = false;
        // Nothing is heard: the loop only sleeps through the audio's length, whereas the SDK plays
        // the speech through the device's audio output.
        while (speaking && played < length) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
            if (!speaking) break;
            if (paused != wasPaused) {
                wasPaused = paused;
                main.post(wasPaused ? listener::onSpeakPaused : listener::onSpeakResumed);
            }
            if (!paused) {
                played = Math.min(length, played + 100);
                int percent = (int) (played * 100 / length);
                int end = (int) (text.length() * played / length);
                main.post(() -> listener.onSpeakProgress(percent, 0, end));
            }
        }
        if (speaking) main.post(() -> listener.onCompleted(null));
        speaking = false;
    }
}
