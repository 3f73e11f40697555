/*
 * Works the singletons Recorder and AudioRecorder against a shadowed microphone fed by
 * Microphone.hear and a shadowed AudioTrack. Recording writes a WAV whose header fields and data
 * are checked byte by byte, while the listener receives the same bytes in chunks plus a final
 * isEnd call. Other tests cover a second start during recording, release of the old AudioRecord on
 * a new start, pcmToWav's refusals, and playback of a PCM file. The singletons outlive each test,
 * so changed state such as the frame size is restored afterwards.
 */
package com.fentero.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import device.Microphone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void recordingGivesWavWithItsByteCountAndTheCodesFormat() throws Exception {
        // 32000 bytes is one second of 16 kHz mono 16-bit sound, more than the half second
        // recorded, so the file holds a prefix of it.
        byte[] sound = new byte[32000];
        new Random(1).nextBytes(sound);
        Microphone.hear(sound);
        // A device whose minimum buffer holds 40 ms of sound.
        AudioRecorder.getInstance().setFrameSize(1280);
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        AtomicBoolean ended = new AtomicBoolean();
        try {
            // The listener runs off the test thread, so writes are synchronized on the buffer the
            // assertions read.
            Recorder.getInstance().startRecord(context, (data, isEnd) -> {
                synchronized (streamed) {
                    streamed.write(data, 0, data.length);
                }
                if (isEnd) ended.set(true);
            });
            Thread.sleep(500);
            Recorder.getInstance().stopRecord();
        } finally {
            // Puts the frame size back to the device minimum, since the recorder is a singleton
            // shared with later tests.
            AudioRecorder.getInstance().setFrameSize(
                    AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        }

        String path = Recorder.getInstance().getPcmPath(context);
        assertTrue(path.endsWith("audio1.wav"));
        byte[] wav = Files.readAllBytes(new File(path).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header comes before the sound, so the data size is the file length minus 44.
        int data = wav.length - 44;
        assertTrue(data > 0);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size counts everything after the first 8 bytes, that is the data plus 36.
        assertEquals(data + 36, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(2, header.getShort(22));
        // The header states 8000 Hz, 2 channels and 16 bits, so the byte rate is 8000 × 2 × 2 =
        // 32000 and the block align 2 × 2 = 4.
        assertEquals(8000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(data, header.getInt(40));
        // The data must be the start of the heard sound, byte for byte.
        assertArrayEquals(Arrays.copyOf(sound, data), Arrays.copyOfRange(wav, 44, wav.length));
        assertTrue(ended.get());
        // Every byte streamed to the listener is also in the file, and no more.
        assertEquals(data, streamed.size());
    }

    @Test
    public void aSecondStartKeepsTheRecordingAnEarlyStopEndsItAndANewStartReleasesTheOldRecorder() throws Exception {
        Microphone.hear(new byte[0]);
        Set<Thread> workers = ConcurrentHashMap.newKeySet();
        AtomicInteger chunks = new AtomicInteger();
        // Only non-end chunks are counted, along with the thread that delivered each.
        AudioRecorder.OnRecordListener listener = (data, isEnd) -> {
            if (!isEnd) {
                workers.add(Thread.currentThread());
                chunks.incrementAndGet();
            }
        };
        Recorder.getInstance().startRecord(context, listener);
        // Keeps the first AudioRecord, read from the private recorder field, to check later that a
        // new start released it.
        AudioRecord first = ReflectionHelpers.getField(AudioRecorder.getInstance(), "recorder");
        Recorder.getInstance().startRecord(context, listener);
        Thread.sleep(400);
        Recorder.getInstance().stopRecord();
        // The second start during recording adds no worker thread, so all chunks came from one.
        assertEquals(1, workers.size());

        Recorder.getInstance().startRecord(context, listener);
        Recorder.getInstance().stopRecord();
        // The start after stopRecord released the first AudioRecord, leaving it uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
        int stopped = chunks.get();
        Thread.sleep(300);
        // No chunk arrives in the 300 ms after stop, so the worker has ended.
        assertEquals(stopped, chunks.get());
    }

    @Test
    public void pcmToWavRefusesOtherPathsAndReportsAMissingFile() {
        // A /tmp path ending in .wav gives null, while a missing .pcm file in the cache gives an
        // "error:" message.
        assertNull(Recorder.getInstance().pcmToWav(context, "/tmp/a.wav"));
        String missing = new File(context.getCacheDir(), "none.pcm").getAbsolutePath();
        assertTrue(Recorder.getInstance().pcmToWav(context, missing).startsWith("error:"));
    }

    @Test
    public void playStreamsThePcmFileThroughAudioTrack() throws Exception {
        byte[] pcm = new byte[6000];
        // The bytes run 0 to 255 repeatedly, so a reordered or dropped chunk changes the result.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        File file = new File(context.getCacheDir(), "tone.pcm");
        Files.write(file.toPath(), pcm);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> {
            synchronized (played) {
                played.write(audio, 0, audio.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            Recorder.getInstance().play(file.getAbsolutePath(), null);
            long end = System.currentTimeMillis() + 5000;
            while (played.size() < pcm.length && System.currentTimeMillis() < end) Thread.sleep(20);
            synchronized (played) {
                assertArrayEquals(pcm, played.toByteArray());
            }
        } finally {
            // Listener removal and release run even when an assertion fails, because both are
            // shared across tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
            Recorder.getInstance().release();
        }
    }
}
