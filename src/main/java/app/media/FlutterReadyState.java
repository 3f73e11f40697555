package app.media;

import io.flutter.plugin.common.MethodChannel;

/**
 * Whether Flutter has said it is ready (MediaPlugin's flutterReady call), and through which plugin.
 */
public final class FlutterReadyState {
    public static final FlutterReadyState INSTANCE = new FlutterReadyState();

    private boolean ready;

    private MediaPlugin plugin;

    /**
     * Keeps the state and answers the call that reported it, which the plugin holds as its pending result.
     */
    public void setReady(MediaPlugin plugin, boolean ready) {
        this.plugin = plugin;
        this.ready = ready;
        MethodChannel.Result pending = plugin.pendingResult;
        if (pending != null) {
            pending.success(null);
        }
    }
}
