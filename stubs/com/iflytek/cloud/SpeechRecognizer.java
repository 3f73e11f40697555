// Stand-in for the iFlytek MSC speech SDK (not served): the recognizer. While listening it records from the
// microphone (AudioRecord, 16 kHz mono 16-bit, 100 ms at a time) and reports the volume; it ends after vad_eos ms of
// quiet once sound was heard, or on stopListening, and reports error 10118 when no sound came within vad_bos ms. It
// saves what it heard as a WAV to asr_audio_path and reports one result whose words are computed from that audio
// (SpeechAudio.words). Listeners are told on the main thread.
package com.iflytek.cloud;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import server.SpeechAudio;

public class SpeechRecognizer {
    private static final int CHUNK = SpeechAudio.SAMPLE_RATE / 10 * 2;
    private final Map<String, String> parameters = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private volatile boolean listening;
    private volatile boolean cancelled;

    private SpeechRecognizer(Context context) {
        this.context = context;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer(context);
        int code = SpeechUtility.created() ? ErrorCode.SUCCESS : ErrorCode.ERROR_NOT_INIT;
        recognizer.main.post(() -> listener.onInit(code));
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public int startListening(RecognizerListener listener) {
        if (!SpeechUtility.created()) return ErrorCode.ERROR_NOT_INIT;
        if (listening) return ErrorCode.ERROR_BUSY;
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return ErrorCode.ERROR_AUDIO_RECORD;
        }
        listening = true;
        cancelled = false;
        new Thread(() -> record(listener)).start();
        return ErrorCode.SUCCESS;
    }

    public void stopListening() {
        listening = false;
    }

    public void cancel() {
        cancelled = true;
        listening = false;
    }

    public void destroy() {
        cancel();
    }

    private void record(RecognizerListener listener) {
        int bos = number(SpeechConstant.VAD_BOS, 5000);
        int eos = number(SpeechConstant.VAD_EOS, 1800);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SpeechAudio.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, CHUNK);
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        byte[] chunk = new byte[CHUNK];
        recorder.startRecording();
        main.post(listener::onBeginOfSpeech);
        long elapsed = 0;
        long lastSound = -1;
        while (listening && (lastSound < 0 ? elapsed < bos : elapsed - lastSound < eos)) {
            int read = Math.max(0, recorder.read(chunk, 0, CHUNK));
            heard.write(chunk, 0, read);
            boolean loud = SpeechAudio.loud(chunk, 0, read);
            if (loud) lastSound = elapsed;
            // Volume here is only 0 or 15, whereas the iFlytek SDK reports a level from 0 to 30
            // that follows the loudness.
            int volume = loud ? 15 : 0;
            byte[] data = Arrays.copyOf(chunk, read);
            main.post(() -> listener.onVolumeChanged(volume, data));
            elapsed += 100;
        }
        recorder.stop();
        recorder.release();
        boolean wasListening = listening;
        listening = false;
        if (cancelled) return;
        if (lastSound < 0 && wasListening) {
            main.post(() -> listener.onError(new SpeechError(ErrorCode.ERROR_NO_SPEECH, "您好像没有说话哦")));
            return;
        }
        main.post(listener::onEndOfSpeech);
        String path = parameters.get(SpeechConstant.ASR_AUDIO_PATH);
        if (path != null) {
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(SpeechAudio.wav(heard.toByteArray()));
            } catch (IOException e) {
                main.post(() -> listener.onError(new SpeechError(ErrorCode.ERROR_FILE, e.getMessage())));
                return;
            }
        }
        JSONArray ws = new JSONArray();
        // The words are worked out on the device from the recorded audio, whereas the SDK's cloud
        // engine recognizes speech through the iFlytek service.
        for (String word : SpeechAudio.words(heard.toByteArray())) {
            JSONObject cw = new JSONObject();
            cw.put("w", word);
            cw.put("sc", 0);
            JSONObject item = new JSONObject();
            item.put("cw", new JSONArray(Collections.singletonList(cw)));
            ws.add(item);
        }
        // The result is always this JSON, given as one final result (sn 1, ls true), whatever
        // result_type says, whereas the SDK can deliver several results before isLast.
        JSONObject result = new JSONObject();
        result.put("sn", 1);
        result.put("ls", true);
        result.put("ws", ws);
        main.post(() -> listener.onResult(new RecognizerResult(result.toJSONString()), true));
    }

    private int number(String key, int fallback) {
        try {
            return Integer.parseInt(parameters.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
