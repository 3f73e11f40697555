package host;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/** The Flutter host's part in the tests: the engine's messenger, Dart's side of it, and the activity binding. */
public final class Flutter {
    public final BinaryMessenger messenger = new BinaryMessenger();
    /** What reached Dart: events and the plugins' method calls. */
    public final List<Object> toDart = new CopyOnWriteArrayList<>();
    public ActivityPluginBinding binding;

    public Flutter(Object plugin, Activity activity) {
        messenger.setDartReceiver((channel, message) -> toDart.add(message));
        ((FlutterPlugin) plugin).onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        if (activity != null) {
            binding = new ActivityPluginBinding(activity);
            ((ActivityAware) plugin).onAttachedToActivity(binding);
        }
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** One reply: its value, or its error code, or that the method is not implemented. */
    public static class Reply implements MethodChannel.Result {
        public Object value;
        public String error;
        public boolean notImplemented;
        public boolean replied;

        @Override
        public void success(Object result) {
            value = result;
            replied = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode;
            replied = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            replied = true;
        }
    }
}
