// Stand-in for the Flutter engine's messenger, which channels are built on (the host engine is not served). A
// message is the method call or event itself, with no codec: the platform side's channels set a handler per
// channel name; the Dart side (the host) sends to them with send() and hears what they send with setDartReceiver().
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    public interface MessageHandler {
        void onMessage(Object message, MethodChannel.Result reply);
    }

    public interface DartReceiver {
        void receive(String channel, Object message);
    }

    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();
    private DartReceiver dart;

    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** From Dart to the platform. A channel without a handler answers notImplemented, as a missing plugin does. */
    public void send(String channel, Object message, MethodChannel.Result reply) {
        MessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMessage(message, reply);
        }
    }

    public void setDartReceiver(DartReceiver dart) {
        this.dart = dart;
    }

    /** From the platform to Dart; dropped while nothing listens. */
    void sendToDart(String channel, Object message) {
        if (dart != null) dart.receive(channel, message);
    }
}
