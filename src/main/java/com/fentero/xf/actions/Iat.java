/*
 * Wraps the iFlytek SpeechRecognizer for dictation driven from uni-app JS, and createIat must run
 * first. It builds the recognizer, reports init through a one-shot callback, and fixes JSON
 * results and the WAV recording path. The setters then change recognizer parameters.
 * voiceToText(callback) stores the event callback, checks the storage and microphone permissions,
 * and starts listening once both are held. The shared recognizerListener turns each recognizer
 * event into a code/msg result on that stored callback, which is kept alive so it can fire many
 * times.
 */
package com.fentero.xf.actions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fentero.hs.utils.ResultUtils;
import com.fentero.uils.LogUtils;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音听写：回调 code 0 初始化成功、1 开始说话、2 音量、3 识别结果（msg 为文本，isLast 表示最后一段）、4 说话结束、-1 错误。
 */
public class Iat {
    private Context context;
    private SpeechRecognizer mIat;
    private UniJSCallback callback;
    /**
     * Stays 0 until setTargetSdk is called, and 0 makes storagePermission pick
     * WRITE_EXTERNAL_STORAGE.
     */
    private int targetSdk;

    public void createIat(Context context, UniJSCallback uniJSCallback) {
        this.context = context;
        mIat = SpeechRecognizer.createRecognizer(context, code -> {
            LogUtils.e("createIat>>" + code);
            // Uses invoke rather than invokeAndKeepAlive, since init is reported once.
            uniJSCallback.invoke(ResultUtils.toJson(code == ErrorCode.SUCCESS ? 0 : -1, code == ErrorCode.SUCCESS ? "init success" : "init fail:" + code));
        });
        mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");
        // 录音保存为 msc/iat.wav，即 SRModule.getIatPath 给出的路径
        mIat.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH, context.getExternalFilesDir("msc").getAbsolutePath() + "/iat.wav");
    }

    public void setTargetSdk(int targetSdk) {
        this.targetSdk = targetSdk;
    }

    public void setVadEos(int vadEos) {
        mIat.setParameter(SpeechConstant.VAD_EOS, String.valueOf(vadEos));
    }

    public void setVadBos(int vadBos) {
        mIat.setParameter(SpeechConstant.VAD_BOS, String.valueOf(vadBos));
    }

    public void setLanguage(String language) {
        mIat.setParameter(SpeechConstant.LANGUAGE, language);
    }

    /**
     * Asks with request 1002 for the permissions that are missing; SRModule starts through voiceToText() on a grant.
     */
    public void voiceToText(UniJSCallback callback) {
        this.callback = callback;
        List<String> missing = new ArrayList<>();
        // Checks both permissions and collects only the missing ones, so the request asks for just
        // those.
        for (String permission : new String[]{storagePermission(targetSdk), Manifest.permission.RECORD_AUDIO}) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // The context must be an Activity or this cast fails; listening does not start in this
            // call.
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), 1002);
            return;
        }
        voiceToText();
    }

    /**
     * Needs the callback saved by voiceToText(callback), because both its failure report and the
     * listener use it.
     */
    public void voiceToText() {
        int code = mIat.startListening(recognizerListener);
        if (code != ErrorCode.SUCCESS) {
            callback.invokeAndKeepAlive(ResultUtils.toJson(-1, "start fail:" + code));
        }
    }

    public void stopListening() {
        mIat.stopListening();
    }

    public void destroy() {
        // Cancels any running session before releasing the recognizer.
        mIat.cancel();
        mIat.destroy();
    }

    /**
     * READ_MEDIA_AUDIO when both the device and the app's target SDK are above 32, else WRITE_EXTERNAL_STORAGE.
     */
    static String storagePermission(int targetSdk) {
        // S_V2 is API 32, so a device on 33 with a target of 31 still gets WRITE_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && targetSdk > Build.VERSION_CODES.S_V2 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    private final RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // The volume goes to JS as a number in msg; the raw audio bytes are not passed on.
            callback.invokeAndKeepAlive(ResultUtils.toJson(2, volume));
        }

        @Override
        public void onBeginOfSpeech() {
            callback.invokeAndKeepAlive(ResultUtils.toJson(1, "begin"));
        }

        @Override
        public void onEndOfSpeech() {
            callback.invokeAndKeepAlive(ResultUtils.toJson(4, "end"));
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            StringBuilder text = new StringBuilder();
            // Joins the first candidate word of each "ws" entry, so
            // [{"cw":[{"w":"hello"}]},{"cw":[{"w":" world"}]}] gives "hello world".
            JSONArray ws = JSON.parseObject(results.getResultString()).getJSONArray("ws");
            for (int i = 0; i < ws.size(); i++) {
                text.append(ws.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
            }
            JSONObject result = ResultUtils.toJson(3, text.toString());
            // Adds isLast beside code and msg so JS can tell which segment is the final one.
            result.put("isLast", isLast);
            callback.invokeAndKeepAlive(result);
        }

        @Override
        public void onError(SpeechError error) {
            callback.invokeAndKeepAlive(ResultUtils.toJson(-1, error.getErrorCode() + ":" + error.getErrorDescription()));
        }
    };
}
