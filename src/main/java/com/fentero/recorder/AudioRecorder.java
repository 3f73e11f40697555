/*
 * Records from the microphone into a raw PCM file on a background thread, passing each chunk to an
 * optional listener, with one shared instance. Settings start at 16 kHz mono 16-bit with the
 * platform's minimum buffer. init builds an AudioRecord from the settings. startRecording
 * recreates the file and loops read, write and notify while the recording flag holds.
 * stopRecording sends an empty end chunk, clears the flag, stops the recorder and joins the
 * worker. getPath then offers the recorded file, converted to WAV where that succeeds.
 */
package com.fentero.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {

    /**
     * The player and Recorder also use this value as their log tag.
     */
    public static String LOG_TAG = "SRModule";
    private AudioRecord recorder;

    /**
     * The worker reads this field on every pass, so a listener set during a recording takes effect
     * from the next chunk.
     */
    OnRecordListener onRecordListener;

    private static AudioRecorder mInstance;

    /**
     * Shared between the caller's thread and the worker. startRecording sets it, and stopRecording
     * or the worker's closing of its stream clears it.
     */
    private boolean recording = false;
    /**
     * Used as the file extension, and nothing here changes it, so the recording is named audio.pcm
     * in the record directory.
     */
    private String format = "pcm";
    private int sampleRate;
    private int channel;
    private int bufferSize;
    private int audioFormat;

    private Thread startRecThread;


    /**
     * Receives each chunk as a fresh array while recording, then one empty array with isEnd true
     * when stopRecording runs.
     */
    public interface OnRecordListener {
        /**
         * 音频流传输
         *
         * @param inputBuffer
         * @param isEnd
         */
        void onRecord(byte[] inputBuffer, boolean isEnd);


    }

    AudioRecorder() {

        sampleRate = 16000;
        channel = AudioFormat.CHANNEL_IN_MONO;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // The worker allocates its read buffer with this size and asks for this many bytes on each
        // read.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, audioFormat);

    }

    /**
     * Double-checked lazy creation, so every caller shares this one instance and its recording
     * state.
     */
    public static AudioRecorder getInstance() {
        if (mInstance == null) {
            synchronized (AudioRecorder.class) {
                if (mInstance == null) {
                    mInstance = new AudioRecorder();

                }
            }
        }
        return mInstance;
    }

    /**
     * Releases the previous AudioRecord and creates a new one from the current settings. While a
     * recording runs it does nothing, so that recording keeps its recorder. It must precede
     * startRecording, which dereferences recorder.
     */
    public void init() {
        if (recording) {
            return;
        }
        if (recorder != null) {
            recorder.release();
        }
        // A recorder that fails to initialize reports a state other than STATE_INITIALIZED, and
        // startRecording checks for that before starting.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, audioFormat, bufferSize);

    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setFrameSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * Returns the WAV copy's path when conversion succeeds, or the raw PCM path when conversion
     * throws. It returns an empty string when no recording exists. Each call rewrites audio1.wav
     * from the current audio.pcm.
     */
    public String getPath(Context context) {
        File file = new File(FileUtils.getDirPath(context) + "audio." + format);
        if (file.exists()) {
            File file2 = new File(FileUtils.getDirPath(context) + "audio1.wav");
            String filePath = "";
            try {
                FileUtils.pcmToWav(file.getAbsolutePath(), file2.getAbsolutePath());
                filePath = file2.getAbsolutePath();
            } catch (Exception e) {
                filePath = file.getAbsolutePath();
            }
            return filePath;
        }
        return "";

    }

    public void startRecording(Context context) {
        Log.e(LOG_TAG, recording + ",recorder.getState()=" + recorder.getState());

        if (recording == false && AudioRecord.STATE_INITIALIZED == recorder.getState()) {
            // Started and flagged before the worker runs, so a second call or an early stop sees
            // it.
            recorder.startRecording();
            recording = true;
            startRecThread = new Thread(() -> {
                Log.e(LOG_TAG, "start Recording");
                // Urgent audio priority helps the loop keep pace with the hardware between reads.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                // 配置并运行录音的任务
                FileOutputStream fos = null;
                File file = new File(FileUtils.getDirPath(context) + "audio." + format);
                if (file.exists()) {
                    // Each recording replaces the previous file, so only the latest take is kept.
                    file.delete();
                }
                byte[] byteData = new byte[bufferSize];
                try {
                    fos = new FileOutputStream(file);
                    // Runs until stopRecording clears recording. Each pass waits for a read, writes
                    // the bytes read to the file and notifies the listener.
                    while (recording) {

                        //读数据
                        int read = recorder.read(byteData, 0, bufferSize);
                        //写数据
                        fos.write(byteData, 0, read);

                        //回调消息
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
                        // Copying through baos hands the listener an array of exactly read bytes,
                        // separate from byteData, which the next read overwrites.
                        baos.write(byteData, 0, read);
                        if (onRecordListener != null) {
                            onRecordListener.onRecord(baos.toByteArray(), false);
                        }
                        baos.close();
                    }

                } catch (Exception e) {
                    // A failed read (a negative count) or write ends the recording here.
                    Log.e(LOG_TAG, "Recording error :" + e.getMessage());
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                            // When the stream opened, clearing the flag here lets startRecording
                            // run again after an error has ended the loop.
                            recording = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }


            });
            startRecThread.start();

        }
    }

    public void stopRecording() {
        // After an error the flag is already false but the worker reference remains, so this call
        // still sends the end marker and clears the reference.
        if (recording == false && startRecThread == null) {
            return;
        }
        if (onRecordListener != null) {
            // The end marker goes out before the flag clears, so the worker may still deliver one
            // more data chunk after it.
            onRecordListener.onRecord(new byte[0], true);
        }
        recording = false;
        if (recorder != null) {
            recorder.stop();

        }

        // The worker ends with the read that the stop cuts short; waiting for it keeps a new
        // recording from overlapping this one.
        if (startRecThread != null && startRecThread.isAlive()) {
            startRecThread.interrupt();
            try {
                startRecThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status for the caller. The worker reference is still
                // cleared below.
                Thread.currentThread().interrupt();
            }
            startRecThread = null;
        }

        Log.e(LOG_TAG, "stop Recording>>");
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.onRecordListener = onRecordListener;
    }


}
