/*
 * Gives the JavaScript bridge one entry point for recording, playback and PCM-to-WAV conversion.
 * Each call is forwarded to the shared AudioRecorder or AudioPlayer. It keeps no state of its own
 * besides its singleton.
 */
package com.fentero.recorder;

import android.content.Context;
import android.media.AudioTrack;
import android.util.Log;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class Recorder {

    private static Recorder mInstance;

    public static Recorder getInstance() {
        if (mInstance == null) {
            synchronized (AudioTrack.class) {
                if (mInstance == null) {
                    mInstance = new Recorder();

                }
            }
        }
        return mInstance;
    }


    /**
     * Rebuilding the recorder first picks up any changed settings. init does nothing while a
     * recording runs, so a second start leaves the running take alone.
     */
    public void startRecord(Context context, AudioRecorder.OnRecordListener onRecordListener) {
        AudioRecorder.getInstance().init();
        AudioRecorder.getInstance().setOnRecordListener(onRecordListener);
        AudioRecorder.getInstance().startRecording(context);
    }

    public void stopRecord() {
        AudioRecorder.getInstance().stopRecording();
    }

    public void play(String path, UniJSCallback callback) {
        Log.e(AudioRecorder.LOG_TAG, "play>>" + path);
        try {
            // A fresh track is built for every play request. Errors thrown while building it reach
            // the callback, but failures inside the playback thread are only logged.
            AudioPlayer.getInstance().init();
            AudioPlayer.getInstance().play(path);
        } catch (Exception e) {
            Log.e(AudioRecorder.LOG_TAG, "play>>" + e.getMessage());
            if (callback != null) {
                callback.invoke("error:" + e.getMessage());
            }
        }

    }

    public void stopPlay() {
        Log.e(AudioRecorder.LOG_TAG, "stopPlay>>");
        AudioPlayer.getInstance().stopPlay();
    }

    public String getPcmPath(Context context) {
        return AudioRecorder.getInstance().getPath(context);
    }

    public String pcmToWav(Context context, String pcmPath) {
        // Paths not ending in .pcm, ignoring case, give null. A failed conversion returns a string
        // starting with "error:" instead of throwing.
        if (!pcmPath.toLowerCase().endsWith(".pcm")) {
            return null;
        }
        try {
            // Every conversion writes this same file, so each call replaces the previous WAV.
            String wavFilePath = FileUtils.getDirPath(context)+"_audio.wav";
            FileUtils.pcmToWav(pcmPath, wavFilePath);

            return wavFilePath;
        } catch (Exception e) {
            Log.e(AudioRecorder.LOG_TAG, "pcmToWav>>" + e.getMessage());
            return "error:" + e.getMessage();
        }
    }

    public void release() {
        // Stops any recording before releasing the player.
        AudioRecorder.getInstance().stopRecording();
        AudioPlayer.getInstance().release();
    }


}
