// Stand-in for the TTS server that TtsWebsocket talks to (a server that can't be had): a WebSocket server on
// 127.0.0.1, with Java-WebSocket doing the socket work. It reads the binary submit request (a 4-byte header, a
// 4-byte big-endian length, the JSON request) and answers audio-only frames (type 0xB) that carry the WAV which
// SpeechAudio makes from the request's text, the last with a negative sequence number; a request without text gets
// an error frame (type 0xF).
package server;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.java_websocket.WebSocket;

public class TtsServer extends LoopbackWebSocketServer {
    private static final int CHUNK = 8192;

    @Override
    public String open() throws InterruptedException {
        return super.open() + "/api/v1/tts/ws_binary";
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        int headerSize = (message.get(0) & 0x0F) * 4;
        byte[] payload = new byte[message.getInt(headerSize)];
        message.position(headerSize + 4);
        message.get(payload);
        JSONObject request = JSONObject.parseObject(new String(payload, StandardCharsets.UTF_8)).getJSONObject("request");
        String text = request == null ? null : request.getString("text");
        if (text == null || text.isEmpty()) {
            byte[] error = "request text is empty".getBytes(StandardCharsets.UTF_8);
            conn.send(ByteBuffer.allocate(12 + error.length).put(new byte[]{0x11, (byte) 0xF0, 0x10, 0x00})
                    .putInt(3010).putInt(error.length).put(error).array());
            return;
        }
        byte[] audio = SpeechAudio.wav(SpeechAudio.pcm(text, 1, 1, 1));
        for (int offset = 0, sequence = 1; offset < audio.length; offset += CHUNK, sequence++) {
            int size = Math.min(CHUNK, audio.length - offset);
            boolean last = offset + size >= audio.length;
            conn.send(ByteBuffer.allocate(12 + size).put(new byte[]{0x11, (byte) (last ? 0xB3 : 0xB1), 0x00, 0x00})
                    .putInt(last ? -sequence : sequence).putInt(size).put(audio, offset, size).array());
        }
    }
}
