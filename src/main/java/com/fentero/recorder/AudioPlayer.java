/*
 * Plays a raw PCM file through a streaming AudioTrack on a background thread, with one shared
 * instance. The constructor picks 16 kHz mono 16-bit and the smallest buffer the platform allows.
 * The setters change these values, but only a later init builds a track from them. play starts a
 * worker that reads the file in buffer-sized chunks and writes each chunk to the track. stopPlay
 * and release pause or stop the track and interrupt the worker. init must run before play, because
 * the worker dereferences the track.
 */
package com.fentero.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer {

    AudioTrack audioTrack;
    int audioFormat;
    int sampleRate;
    int channel;
    int bufferSize;
    File pcmFile;
    Thread audioTrackThread;
    boolean isPlaying;

    private static AudioPlayer mInstance;

    /**
     * Lazily creates the single instance with double-checked locking, and later calls return the
     * same object.
     */
    public static AudioPlayer getInstance() {
        if (mInstance == null) {
            synchronized (AudioTrack.class) {
                if (mInstance == null) {
                    mInstance = new AudioPlayer();

                }
            }
        }
        return mInstance;
    }

    AudioPlayer() {
        sampleRate = 16000;
        channel = AudioFormat.CHANNEL_OUT_MONO;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // The read buffer in play takes this size too, so each write hands the track at most one
        // minimum buffer of bytes.
        bufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, audioFormat);
    }

    public void init() {
        // MODE_STREAM means audio reaches the track through repeated write calls rather than one
        // preload, which is what the worker loop in play relies on.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, audioFormat, bufferSize, AudioTrack.MODE_STREAM);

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


    public void play(String pcmpath) {
        // A call made while the flag is set is ignored. The flag is set only once the worker has
        // started the track.
        if (isPlaying) {
            return;
        }
        pcmFile = new File(pcmpath);
        audioTrackThread = new Thread(() -> {
            FileInputStream inputStream = null;

            try {
                inputStream = new FileInputStream(pcmFile);
                byte[] buffer = new byte[bufferSize];
                int readCount = 0;
                Log.d(AudioRecorder.LOG_TAG, "run: ThreadId=" + Thread.currentThread() + " playState=" + audioTrack.getPlayState());

                audioTrack.play();
                isPlaying = true;

                // The loop ends once no bytes remain that can be read without blocking, or once
                // stopPlay or release interrupts this thread.
                while (!Thread.currentThread().isInterrupted() && inputStream.available() > 0) {

                    // read returns -1 at end of file. The available check above normally ends the
                    // loop first, and a count that is not positive skips the write.
                    readCount = inputStream.read(buffer);

                    if (readCount == AudioTrack.ERROR_INVALID_OPERATION || readCount == AudioTrack.ERROR_BAD_VALUE) {
                        continue;
                    }
                    if (readCount > 0) {
                        // A track that stopPlay paused takes no more writes.
                        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            audioTrack.write(buffer, 0, readCount);
                        }
                    }
                }
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                Log.e(AudioRecorder.LOG_TAG, "play: " + e.getMessage());

            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        // If the file cannot be opened, inputStream stays null, but the flag was
                        // never set in that case.
                        isPlaying = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(AudioRecorder.LOG_TAG, "playWithStreamMode: end  ThreadID=" + Thread.currentThread());
            }
        });
        audioTrackThread.start();
    }

    public void stopPlay() {
        // Clearing the flag first lets a following play start a new worker even before this one
        // has finished.
        isPlaying = false;
        if (audioTrack != null) {
            // getState is above zero for STATE_INITIALIZED (1) and STATE_NO_STATIC_DATA (2), so an
            // uninitialized track is not paused.
            if (audioTrack.getState() > 0) {
                audioTrack.pause();
            }
            Log.d(AudioRecorder.LOG_TAG, "pausePlay: isPlaying false getPlayState= " + audioTrack.getPlayState());

        }
        if (audioTrackThread != null) {
            // The interrupt ends the worker's loop at its next check of the interrupted flag.
            audioTrackThread.interrupt();
        }
    }

    public void release() {
        isPlaying = false;
        // Only an initialized track is stopped and released. The field still refers to it
        // afterwards, so init is needed before another play.
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.stop();
            audioTrack.release();
            Log.d(AudioRecorder.LOG_TAG, "pausePlay: isPlaying false");
        }
        if (audioTrackThread != null) {
            audioTrackThread.interrupt();
            // Dropping the reference means a later stopPlay or release no longer reaches this
            // worker.
            audioTrackThread = null;
        }
    }


}
