/*
 * Runs TtsWebsocket against a local TTS server. Texts go out over a WebSocket, and the returned
 * audio is saved in the page's cache as tts<index>.mp3 and played in queue order, with a callback
 * code for each stage. Two tests swap in FrameServer, which answers with fixed binary frames, to
 * check how TtsWebsocketClient.submit joins payload frames and how it turns an error frame into a
 * TtsException. setUp registers MediaDecoder and points API_URL at the server before init;
 * tearDown releases the engine and stops the server.
 */
package com.fentero.hs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fentero.share.FileUtils;

import device.MediaDecoder;
import host.Host;
import io.dcloud.PandoraEntry;
import server.LoopbackWebSocketServer;
import server.SpeechAudio;
import server.TtsServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TtsWebsocketTest {
    private final TtsServer server = new TtsServer();
    private final Host.Callback callback = new Host.Callback();
    private final TtsWebsocket tts = TtsWebsocket.newInstance();
    private PandoraEntry page;

    @Before
    public void setUp() throws Exception {
        MediaDecoder.register();
        tts.API_URL = server.open();
        page = Host.page();
        tts.init(page, "appid", "token", "cluster", "uid", "BV700_streaming", callback);
    }

    @After
    public void tearDown() throws Exception {
        tts.release();
        server.stop();
    }

    /**
     * Expected bytes of a saved file: the WAV the server builds from the same text, so the saved
     * file must be the server's audio unchanged.
     */
    private static byte[] audio(String text) {
        return SpeechAudio.wav(SpeechAudio.pcm(text, 1, 1, 1));
    }

    @Test
    public void textsAreSubmittedSavedAndPlayedInQueue() throws Exception {
        tts.setText("第一句");
        Host.waitFor(() -> callback.codes().contains(5));
        assertEquals(Arrays.asList(1, 11, 12, 12, 13, 2, 3, 5), callback.codes());
        // Code 5 carries the queue index of the text being played, here 0 for the first.
        assertEquals(0, callback.withCode(5).get("msg"));
        tts.setText("第二句");
        File cache = new File(FileUtils.getCacheDirPath(page));
        // Both files are read right after the second setText with no wait, so setText returns only
        // once that text's audio is saved.
        assertArrayEquals(audio("第一句"), Files.readAllBytes(new File(cache, "tts0.mp3").toPath()));
        assertArrayEquals(audio("第二句"), Files.readAllBytes(new File(cache, "tts1.mp3").toPath()));
        Host.waitFor(() -> callback.codes().contains(4));
        List<Object> codes = callback.codes();
        // The last 5 belongs to the second text and carries its queue index, 1.
        assertEquals(1, ((java.util.Map<?, ?>) callback.results.get(codes.lastIndexOf(5))).get("msg"));

        callback.results.clear();
        // rePlay starts again from the first queued text, index 0.
        tts.rePlay();
        Host.waitFor(() -> callback.codes().contains(5));
        assertEquals(0, callback.withCode(5).get("msg"));
        callback.results.clear();
        // stop followed by resume also restarts playback at index 0.
        tts.stop();
        tts.resume();
        Host.waitFor(() -> callback.codes().contains(5));
        assertEquals(0, callback.withCode(5).get("msg"));
        tts.pause();
        // After pause, 600 ms pass without code 4, so playback is held until resume.
        Thread.sleep(600);
        Host.waitFor(() -> true);
        assertFalse(callback.codes().contains(4));
        tts.resume();
        Host.waitFor(() -> callback.codes().contains(4));

        tts.stop();
        tts.clearCache();
        // clearCache removes the cache folder itself, not only the saved files.
        assertFalse(cache.exists());
    }

    @Test
    public void serverErrorFrameGivesMinusOneWithItsMessage() {
        // An empty text makes the server answer with an error frame. Its code and text become the
        // -1 message, and no code 2 follows.
        tts.setText("");
        assertEquals(-1, callback.codes().get(callback.codes().size() - 1));
        assertEquals("code=3010, message=request text is empty", callback.withCode(-1).get("msg"));
        assertFalse(callback.codes().contains(2));
    }

    @Test
    public void framesAreReadByHeaderSizeAndSequenceUntilANegativeOne() throws Exception {
        byte[] first = {1, 2, 3};
        byte[] last = {4, 5};
        // Three frames follow. The first carries only an int 7 and no payload. The second has
        // sequence 1 with three bytes, and the third sequence -2 with two bytes. The client must
        // join the payloads in order to {1, 2, 3, 4, 5} and stop after the negative sequence,
        // leaving out the four 9 bytes of the second frame.
        FrameServer frames = new FrameServer(
                ByteBuffer.allocate(8).put(new byte[]{0x11, (byte) 0xB0, 0, 0}).putInt(7).array(),
                ByteBuffer.allocate(19).put(new byte[]{0x12, (byte) 0xB1, 0, 0, 9, 9, 9, 9}).putInt(1).putInt(3).put(first).array(),
                ByteBuffer.allocate(14).put(new byte[]{0x11, (byte) 0xB3, 0, 0}).putInt(-2).putInt(2).put(last).array());
        tts.API_URL = frames.open();
        try {
            // TtsWebsocketClient is an inner class, so it is built on tts and submits tts's own
            // request; submit returns the joined data directly.
            byte[] data = tts.new TtsWebsocketClient("token").submit(tts.ttsRequest);
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, data);
        } finally {
            frames.stop();
        }
    }

    @Test
    public void errorFrameThrowsItsCodeAndMessage() throws Exception {
        byte[] message = "quota exceeded".getBytes();
        FrameServer frames = new FrameServer(
                ByteBuffer.allocate(12 + message.length).put(new byte[]{0x11, (byte) 0xF0, 0, 0}).putInt(3050).putInt(message.length).put(message).array());
        tts.API_URL = frames.open();
        try {
            tts.new TtsWebsocketClient("token").submit(tts.ttsRequest);
            throw new AssertionError("no exception");
        } catch (TtsWebsocket.TtsException e) {
            assertEquals("code=3050, message=quota exceeded", e.getMessage());
        } finally {
            frames.stop();
        }
    }

    /** Answers any request with the given binary frames. */
    private static class FrameServer extends LoopbackWebSocketServer {
        /**
         * Sent unchanged and in order in reply to each binary message.
         */
        private final byte[][] frames;

        FrameServer(byte[]... frames) {
            this.frames = frames;
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            for (byte[] frame : frames) conn.send(frame);
        }
    }
}
