// Stand-in for the Flutter plugin API: a named stream of events toward Dart. Dart starts it with a "listen" method call
// and ends it with "cancel"; on listen the stream handler gets a sink that sends each event.
package io.flutter.plugin.common;

public class EventChannel {
    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, event -> messenger.sendToDart(name, event));
            } else {
                handler.onCancel(call.arguments);
            }
            reply.success(null);
        });
    }
}
