/*
 * Turns text into speech over a websocket and plays the resulting MP3 files in order, reporting
 * each step as a numeric status through a kept-alive script callback. One shared instance holds
 * the request, the list of written files and a single MediaPlayer, so init must run before any
 * other call. Each setText opens a new TtsWebsocketClient, blocks until its connection closes,
 * saves the collected audio as the next file and starts playback if nothing is already playing.
 * The completion listener advances currentPlayPosition and calls play again, so queued files play
 * back to back.
 */
package com.fentero.hs;

import android.content.Context;
import android.media.MediaPlayer;

import com.alibaba.fastjson.JSON;
import com.fentero.share.FileUtils;
import com.fentero.hs.utils.LogUtils;
import com.fentero.hs.utils.ResultUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class TtsWebsocket {
    String API_URL = "wss://openspeech.bytedance.com/api/v1/tts/ws_binary";

    private static class SingletonHolder{
        /**
         * Created when newInstance first loads the holder class, so every caller shares one
         * player, file list and callback.
         */
        public static TtsWebsocket instance = new TtsWebsocket();
    }
    public static TtsWebsocket newInstance(){
        return SingletonHolder.instance;
    }
    UniJSCallback jsCallback;
    TtsRequest ttsRequest;
    TtsWebsocketClient ttsWebsocketClient;
    boolean isOver;
    boolean isPause;
    MediaPlayer mediaPlayer;
    Context context;
    String accessToken =  "";
    /**
     * Suffix for the next file name, giving tts0.mp3, tts1.mp3 and so on; release resets it, so
     * later files reuse those names.
     */
    int count = 0;
    /**
     * Index in paths of the file playing or next to play; it equals paths.size() once every file
     * has finished.
     */
    int currentPlayPosition = 0;
    List<String> paths = new ArrayList<>();
    public void init( Context context, String appid, String accessToken,  String cluster, String uid, String voiceType,  UniJSCallback jsCallback){
        this.context = context;
        this.accessToken = accessToken;
        this.jsCallback = jsCallback;
        TtsRequest.App app = new TtsRequest.App();
        app.appid = appid;
        app.cluster = cluster;
        TtsRequest.User user = new TtsRequest.User();
        user.uid = uid;
        TtsRequest.Audio audio = new TtsRequest.Audio();
        audio.encoding = "mp3";
        audio.voice_type = voiceType;
        TtsRequest.Request request = new TtsRequest.Request();
        request.reqid = UUID.randomUUID().toString();
        request.operation = "submit";
        request.text = "字节跳动语音合成";
        ttsRequest = new TtsRequest();
        ttsRequest.app = app;
        ttsRequest.audio = audio;
        ttsRequest.user = user;
        ttsRequest.request = request;
        LogUtils.e("TTS init>>>>");
    }
    public void setVoiceType( String voiceType){
        ttsRequest.audio.voice_type = voiceType;
    }
    public void setText(String text){
        LogUtils.e("setText>>" + text);

        // The same request object is reused for every text, so each submission gets a fresh reqid
        // here.
        ttsRequest.request.reqid = UUID.randomUUID().toString();
        ttsRequest.request.text = text;
        try {
            jsCallback.invokeAndKeepAlive(ResultUtils.toJson(1));
            // A new client per text, so each carries its own audio buffer and failure field.
            ttsWebsocketClient = new TtsWebsocketClient(accessToken);
            byte[] data = ttsWebsocketClient.submit(ttsRequest);
            String f = FileUtils.getCacheDirPath(context) + "tts" + count + ".mp3";
            try (FileOutputStream fileOutputStream = new FileOutputStream(f)) {
                fileOutputStream.write(data);
            }
            paths.add(f);
            count ++;
            LogUtils.e("TTS done："+ f);
            jsCallback.invokeAndKeepAlive(ResultUtils.toJson(2));
            if(isPause)return;
            // Plays when there is no player yet, or when playback has run past every earlier file:
            // after two files finish currentPlayPosition is 2, and a third file makes size 3 = 2 +
            // 1, so play picks it up. Otherwise the completion listener reaches the new file
            // later.
            if(mediaPlayer == null ||  paths.size() == currentPlayPosition + 1 ){
                play();
            }

        } catch (Exception e) {
            jsCallback.invokeAndKeepAlive(ResultUtils.toJson( -1, e.getMessage() ));
        }

    }

    public void play(){
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(
                    (player)->{
                        LogUtils.e("开始播放>>" + paths.get(currentPlayPosition) );
                        isOver = false;
                        jsCallback.invokeAndKeepAlive(ResultUtils.toJson(5, currentPlayPosition));
                    }
            );
            mediaPlayer.setOnCompletionListener(
                (player)->{
                    LogUtils.e("播放完成>>" );
                    isOver = true;
                    // Recursing into play moves on to the next file, or reports status 4 once the
                    // index passes the last file.
                    currentPlayPosition++;
                    play();
                }
            );
        }
        if(paths.isEmpty() || paths.size() <= currentPlayPosition){
            jsCallback.invokeAndKeepAlive(ResultUtils.toJson( 4 ));
        } else {
            try {
                isPause = false;
                // The same player is reused for every file, so it is reset before each new data
                // source.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(paths.get(currentPlayPosition));
                mediaPlayer.prepare();
                mediaPlayer.start();
                jsCallback.invokeAndKeepAlive(ResultUtils.toJson(3));
            }catch (Exception e){
                LogUtils.e("播放失败>>" + e.getMessage() );
                jsCallback.invokeAndKeepAlive(ResultUtils.toJson( -1, "播放失败：" + e.getMessage() ));
            }
        }
    }
    public void pause(){
        isPause = true;
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void resume(){
        isPause = false;
        if (mediaPlayer != null) {
            // After a completion or stop the player cannot simply start again, so play prepares
            // currentPlayPosition anew; after a completion that index already points to the next
            // file.
            if(isOver){
                play();
            }else {
                mediaPlayer.start();
            }
        }
    }

    public void stop(){
        isPause = true;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // A stopped player must be prepared again, so resume plays the current file anew.
            isOver = true;
        }
    }
    public void rePlay(){
        currentPlayPosition = 0;
        play();
    }

    public void release(){
        // Clears isPause and the queue so the next setText starts playback again from tts0.mp3
        // with a new player.
        isPause = false;
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }catch (Exception e){
            jsCallback.invokeAndKeepAlive(ResultUtils.toJson( -1, e.getMessage() ));
        }
        count = 0;
        currentPlayPosition = 0;
        paths.clear();
    }

    public void clearCache() {
        // Removes the whole directory given by FileUtils, including every ttsN.mp3 written by
        // setText.
        File file = new File(FileUtils.getCacheDirPath(context));
        if (file.exists()) {
            FileUtils.deleteDir(file);
        }
    }
    public class TtsException extends RuntimeException {
        private final int code;
        private final String message;

        public TtsException(int code, String message) {
            // The superclass message joins both parts, e.g. code 7 with text "x" reads "code=7,
            // message=x".
            super("code=" + code + ", message=" + message);
            this.code = code;
            this.message = message;
        }
    }
    public class TtsWebsocketClient extends WebSocketClient {
        /**
         * Gathers audio bodies across messages until the connection closes; failure keeps an error
         * from onError for submit to rethrow.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private RuntimeException failure;
        public TtsWebsocketClient(String jwt) {
            super(URI.create(API_URL), Collections.singletonMap("Authorization", "Bearer; " + jwt));
        }

        public byte[] submit(TtsRequest ttsRequest) throws InterruptedException {
            String reqStr = JSON.toJSONString(ttsRequest);
            LogUtils.e("request: " + reqStr);
            byte[] requestBytes = reqStr.getBytes(StandardCharsets.UTF_8);
            // Frame layout: four fixed header bytes, a four-byte big-endian payload length, then
            // the JSON. A 120-byte JSON gives a 128-byte frame with length bytes 00 00 00 78.
            ByteBuffer clientRequest = ByteBuffer.allocate(requestBytes.length + 8);
            clientRequest.put(new byte[]{0x11, 0x10, 0x10, 0x00});
            clientRequest.putInt(requestBytes.length);
            clientRequest.put(requestBytes);
            this.connectBlocking();
            synchronized (this) {
                this.send(clientRequest.array());
                // wait releases the monitor until onClose calls notify, so the calling thread
                // blocks for the whole exchange.
                this.wait();
                // onError stores the error and closes the connection, and that close wakes the
                // wait, so the error is thrown to the caller of submit.
                if (failure != null) throw failure;
                return this.buffer.toByteArray();
            }
        }

        @Override
        public void onMessage(String msg) {
            LogUtils.e("received message: " + msg);
        }

        @Override
        public void onMessage(ByteBuffer byteBuffer) {
            byte headerByte0 = byteBuffer.get(0);
            byte headerByte1 = byteBuffer.get(1);
            // The low nibble of the first byte is the header length in four-byte words, so 1
            // starts the payload at offset 4. The second byte splits into type (high nibble) and
            // flags (low nibble): 0xB1 gives type 0xB, flags 1.
            byte headerSize = (byte) (headerByte0 & 0x0F);
            byte messageType = (byte) ((headerByte1 & 0xFF) >> 4);
            byte messageFlag = (byte) (headerByte1 & 0x0F);
            ((Buffer) byteBuffer).position((headerSize) * 4);

            byte[] data = new byte[4];

            jsCallback.invokeAndKeepAlive(ResultUtils.toJson(12, Integer.valueOf(messageType)));
            // Type 0xF carries a code and a length-prefixed text, which are thrown as a
            // TtsException.
            if (messageType == (byte) 0xF) {
                byteBuffer.get(data, 0, data.length);
                int code = new BigInteger(data).intValue();
                byteBuffer.get(data, 0, data.length);
                int bodySize = new BigInteger(data).intValue();
                byte[] body = new byte[bodySize];
                byteBuffer.get(body, 0, body.length);
                String messages = new String(body, StandardCharsets.UTF_8);
                throw new TtsException(code, messages);
            } else if (messageType == (byte) 0xB) {
                // A type 0xB message with flags 0 holds no sequence number or audio and is
                // skipped.
                if (messageFlag == 0) {
                    return;
                }
                byteBuffer.get(data, 0, data.length);
                // BigInteger reads the four bytes as a signed big-endian int, so FF FF FF FE gives
                // -2.
                int sequenceNumber = new BigInteger(data).intValue();
                byteBuffer.get(data, 0, data.length);
                int bodySize = new BigInteger(data).intValue();
                byte[] body = new byte[bodySize];
                byteBuffer.get(body, 0, body.length);
                try {
                    this.buffer.write(body);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // A negative sequence number marks the last chunk; closing here triggers onClose,
                // which wakes submit to return the collected bytes.
                if (sequenceNumber < 0) {
                    this.close(1000, "received all audio data.");
                }
            } else {
                LogUtils.e("Received unknown response message type: " + messageType);
            }
        }

        @Override
        public void onOpen(ServerHandshake arg0) {
            LogUtils.e("opened connection");
            jsCallback.invokeAndKeepAlive(ResultUtils.toJson(11));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            LogUtils.e("Connection closed by " + (remote ? "remote" : "us") + ", Code: " + code + ", Reason: " + reason);
            jsCallback.invokeAndKeepAlive(ResultUtils.toJson(13, code + ":" + reason));
            synchronized (this) {
                // Reached both after a normal close and after the close that onError starts, so
                // submit always gets woken.
                this.notify();
            }
        }

        @Override
        public void onError(Exception e) {
            failure = e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            this.close(1000, e.toString());
            jsCallback.invokeAndKeepAlive(ResultUtils.toJson(14, "onError：" + e.getMessage()));
        }
    }
}
