/*
 * Wraps the iFlytek SpeechSynthesizer for text-to-speech driven from uni-app JS. createTts must
 * run first to build the synthesizer, report init once and set the WAV output path.
 * textToVoice(text, callback) keeps both in fields, checks the storage permission and starts
 * speaking when it is held. Otherwise the no-argument textToVoice() later reuses the stored text
 * and callback. The shared synthesizerListener maps each playback event to a code/msg result on
 * that callback.
 */
package com.fentero.xf.actions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fentero.hs.utils.ResultUtils;
import com.fentero.uils.LogUtils;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 语音合成：回调 code 0 初始化成功、1 开始播放、2 播放进度（msg 为百分比）、3 播放完成、4 暂停、5 继续、-1 错误。
 */
public class Tts {
    private Context context;
    private SpeechSynthesizer mTts;
    private UniJSCallback callback;
    /**
     * Kept so the no-argument textToVoice() can speak it after a permission grant.
     */
    private String text;
    /**
     * Left at 0 without setTargetSdk, which selects WRITE_EXTERNAL_STORAGE.
     */
    private int targetSdk;

    public void createTts(Context context, UniJSCallback uniJSCallback) {
        this.context = context;
        mTts = SpeechSynthesizer.createSynthesizer(context, code -> {
            LogUtils.e("createTts>>" + code);
            // One-shot invoke, since init is reported only once.
            uniJSCallback.invoke(ResultUtils.toJson(code == ErrorCode.SUCCESS ? 0 : -1, code == ErrorCode.SUCCESS ? "init success" : "init fail:" + code));
        });
        // 合成音频保存为 msc/tts.wav，即 SRModule.getTtsPath 给出的路径
        mTts.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        mTts.setParameter(SpeechConstant.TTS_AUDIO_PATH, context.getExternalFilesDir("msc").getAbsolutePath() + "/tts.wav");
    }

    public void setTargetSdk(int targetSdk) {
        this.targetSdk = targetSdk;
    }

    public void setSpeaker(String speaker) {
        mTts.setParameter(SpeechConstant.VOICE_NAME, speaker);
    }

    /**
     * Asks with request 1001 for the storage permission when it is missing; SRModule speaks through textToVoice() on a
     * grant.
     */
    public void textToVoice(String text, UniJSCallback callback) {
        this.text = text;
        this.callback = callback;
        // Unlike Iat, only the storage permission is checked, using the same SDK rule.
        String permission = Iat.storagePermission(targetSdk);
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            // The context must be an Activity for this cast.
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, 1001);
            return;
        }
        textToVoice();
    }

    public void textToVoice() {
        // A failed start is reported as -1 at once; later errors come through onCompleted.
        int code = mTts.startSpeaking(text, synthesizerListener);
        if (code != ErrorCode.SUCCESS) {
            callback.invokeAndKeepAlive(ResultUtils.toJson(-1, "speak fail:" + code));
        }
    }

    public void pauseSpeaking() {
        mTts.pauseSpeaking();
    }

    public void resumeSpeaking() {
        mTts.resumeSpeaking();
    }

    public void stopSpeaking() {
        mTts.stopSpeaking();
    }

    public void destroy() {
        // Stops any playback before releasing the synthesizer.
        mTts.stopSpeaking();
        mTts.destroy();
    }

    private final SynthesizerListener synthesizerListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            callback.invokeAndKeepAlive(ResultUtils.toJson(1, "speak begin"));
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            // Only the percent is sent; beginPos and endPos are dropped.
            callback.invokeAndKeepAlive(ResultUtils.toJson(2, percent));
        }

        @Override
        public void onSpeakPaused() {
            callback.invokeAndKeepAlive(ResultUtils.toJson(4, "paused"));
        }

        @Override
        public void onSpeakResumed() {
            callback.invokeAndKeepAlive(ResultUtils.toJson(5, "resumed"));
        }

        @Override
        public void onCompleted(SpeechError error) {
            // A null error means playback ended normally and is reported as 3; otherwise code -1
            // carries the error code and description.
            if (error == null) {
                callback.invokeAndKeepAlive(ResultUtils.toJson(3, "completed"));
            } else {
                callback.invokeAndKeepAlive(ResultUtils.toJson(-1, error.getErrorCode() + ":" + error.getErrorDescription()));
            }
        }
    };
}
