package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The uni-app host's part in the tests: the page activity, modules bound to it, callbacks that record. */
public final class Host {
    private Host() {
    }

    public static PandoraEntry page() {
        return Robolectric.buildActivity(PandoraEntry.class).setup().get();
    }

    /** Launches the next activity that the code started (permission prompts skipped), as the system does. */
    public static Activity launchNext(Activity any) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent intent = next(any); intent != null; intent = next(any)) {
                if (intent.getComponent() != null) started[0] = intent;
            }
            return started[0] != null;
        });
        Intent intent = started[0];
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next intent that any activity started, or null. */
    public static Intent next(Activity any) {
        ShadowActivity.IntentForResult started = shadowOf(any).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    public static <T extends UniModule> T attach(T module, Activity page) {
        module.mUniSDKInstance = new UniSDKInstance(page);
        return module;
    }

    /** Taps a view, and lets the main looper run what the tap posted (a dialog's buttons post their clicks). */
    public static void tap(View view) {
        view.performClick();
        waitFor(() -> true);
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class Callback implements UniJSCallback {
        public final List<Object> results = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            results.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            results.add(data);
        }

        /** The "code" of each result given as a map, in order. */
        public List<Object> codes() {
            List<Object> codes = new ArrayList<>();
            for (Object result : results) if (result instanceof Map) codes.add(((Map<?, ?>) result).get("code"));
            return codes;
        }

        public Map<?, ?> withCode(Object code) {
            for (Object result : results) {
                if (result instanceof Map && code.equals(((Map<?, ?>) result).get("code"))) return (Map<?, ?>) result;
            }
            return null;
        }
    }
}
