/*
 * Streams recorded audio over a WebSocket and relays server messages and connection status to a
 * uni-app JavaScript callback. start(Context, String, UniJSCallback) stores the URL, context and
 * callback, derives an https Origin, and calls start() only if RECORD_AUDIO is already granted.
 * start() replaces any earlier client with a new MyWebSocketClient. When the server sends action
 * "started", recording begins and each chunk is sent, then an end marker; "result" and "error"
 * messages are forwarded. Each event reaches the callback as a code (1000 to 1004, or -1) and a
 * message.
 */
package com.fentero.ws;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioTrack;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fentero.recorder.Recorder;
import com.fentero.uils.LogUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.net.URI;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Single shared instance; the fields below are written by start(Context, String, UniJSCallback)
 * and read by start(), the inner client and callback().
 */
public class WsIatClient {
  private static WsIatClient mInstance;
  MyWebSocketClient ws;
  String wssUrl = "";
  String originUrl = "";
  Context context;
  UniJSCallback uniJSCallback;

  /**
   * Lazily creates the singleton with a second null check under the lock, so only the first caller
   * constructs it.
   */
  public static WsIatClient getInstance() {
    if (mInstance == null) {
      synchronized (AudioTrack.class) {
        if (mInstance == null) {
          mInstance = new WsIatClient();
        }
      }
    }
    return mInstance;
  }


  public void start(Context context, String wssUrl, UniJSCallback uniJSCallback) {
    this.context = context;
    this.wssUrl = wssUrl;
    originUrl = "https:" + wssUrl.replace("wss:", "");
    this.uniJSCallback = uniJSCallback;


    //检查权限
    final String[] neededPermissions = {Manifest.permission.RECORD_AUDIO};
    int checkPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
    // Without permission a request is raised with request code 1001 and this call returns without
    // connecting.
    if (checkPermission != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(((Activity) context), neededPermissions, 1001);
    } else {
      start();
    }
  }


  public void start() {
    try {
      Recorder.getInstance().stopRecord();
      // A repeated start closes the earlier connection instead of running two side by side.
      if (this.ws != null) {
        this.ws.close();
        this.ws = null;
      }
      callback(1000, "ws connecting");
      URI uri = new URI(wssUrl);
      Draft ds = new DraftWithOrigin(originUrl);
      CountDownLatch connect = new CountDownLatch(1);
      CountDownLatch resultLatch = new CountDownLatch(1);
      this.ws = new MyWebSocketClient(uri, ds, connect, resultLatch);
      // connect() returns at once; the outcome arrives later through onOpen, onError or onClose.
      this.ws.connect();
    } catch (final Exception e) {
      callback(-1, "error:" + e.getMessage());
    }
  }

  /**
   * Only stops recording; the socket stays open until it closes or start() runs again.
   */
  public void stop() {
    Recorder.getInstance().stopRecord();
  }

  /**
   * Concatenates every "w" field under cn.st.rt[].ws[].cw[]; if "ls", "cn" or any later step is
   * missing, or the text is not JSON, the exception is caught and the raw message is returned
   * unchanged.
   */
  String getContent(String message) {
    StringBuffer resultBuffer = new StringBuffer();
    try {
      JSONObject messageJSONObject = JSON.parseObject(message);
      boolean isLast = messageJSONObject.getBoolean("ls");
      JSONObject cn = messageJSONObject.getJSONObject("cn");
      JSONObject stJSONObject = cn.getJSONObject("st");
      JSONArray rtJSONArray = stJSONObject.getJSONArray("rt");
      for (int i = 0; i < rtJSONArray.size(); i++) {
        JSONArray wsJSONArray = rtJSONArray.getJSONObject(i).getJSONArray("ws");
        for (int j = 0; j < wsJSONArray.size(); j++) {
          JSONArray cwJSONArray = wsJSONArray.getJSONObject(j).getJSONArray("cw");
          for (int k = 0; k < cwJSONArray.size(); k++) {
            String w = cwJSONArray.getJSONObject(k).getString("w");
            resultBuffer.append(w);
          }
        }
      }
      return resultBuffer.toString();
    } catch (Exception e) {
      LogUtils.e("getContent>>>>>>>>>>>>>>"+e.getMessage());
      return message;
    }
  }

  public class MyWebSocketClient extends WebSocketClient {

    public MyWebSocketClient(URI serverUri, Draft protocolDraft, CountDownLatch connect, CountDownLatch resultLatch) {
      super(serverUri, protocolDraft);
      String host = serverUri.toString();
      // Any URL containing "wss" anywhere gets a TLS socket before connect().
      if (host.contains("wss")) {
        initSslSocket(this);
      }
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
      callback(1001, "ws connected");
      LogUtils.e("onOpen>>");
    }

    @Override
    public void onMessage(String message) {
      LogUtils.e("onMessage>>" + message);
      // Messages whose action is not "started", "result" or "error" are ignored.
      String action = JSON.parseObject(message).getString("action");
      if (Objects.equals("started", action)) {
        LogUtils.e("开始发送语音数据>>");
        callback(1002, "record start");
        Recorder.getInstance().startRecord(context, new com.fentero.recorder.AudioRecorder.OnRecordListener() {
          @Override
          public void onRecord(byte[] data, boolean complete) {
            try {
              if (!complete) {
                // Audio chunks go out as binary frames; the copy gives send its own array holding
                // the whole chunk.
                ws.send(Arrays.copyOfRange(data, 0, data.length));
              } else {
                LogUtils.e("end:");
                // When recording completes, the end marker is also sent as a binary frame, encoded
                // in the platform default charset.
                String end = "{\"end\": true}";
                byte[] byteEnd = end.getBytes();
                ws.send(Arrays.copyOfRange(byteEnd, 0, byteEnd.length));
                LogUtils.e("end:"+true);
              }
            } catch (Exception e) {
              LogUtils.e("e:" + e.getMessage());
            }
          }
        });
      } else if (Objects.equals("result", action)) {
        LogUtils.e("result>>" + message);
        callback(1003, message);
      } else if (Objects.equals("error", action)) {
        callback(-1, "error:" + message);
      }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
      Recorder.getInstance().stopRecord();
      LogUtils.e("onClose:" + code + "," + reason + "," + remote);
      // Reports code 1004 with the recorded PCM file path however the connection ended.
      Recorder.getInstance().getPcmPath(context);
      callback(1004, Recorder.getInstance().getPcmPath(context));
    }

    @Override
    public void onError(Exception ex) {
      Recorder.getInstance().stopRecord();
      LogUtils.e("onError:" + ex.getMessage());
      callback(-1, "error:" + ex.getMessage());
    }


    // TLS socket using the platform's default certificate verification
    void initSslSocket(MyWebSocketClient myClient) {
      // A failure here is only printed and never reaches the JS callback.
      try {
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new SecureRandom());
        myClient.setSocket(sc.getSocketFactory().createSocket());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  //发送回调消息
  public void callback(int code, String msg) {
    // Each status becomes a map of code and msg; uniJSCallback must already be set by
    // start(Context, String, UniJSCallback), and keep-alive lets the same callback receive every
    // event in turn.
    Map<String, Object> ret = new HashMap<String, Object>();
    ret.put("code", code);
    ret.put("msg", msg);
    uniJSCallback.invokeAndKeepAlive(ret);
  }

}
