/*
 * Plays Dart's side of a messenger so the Flutter plugins can run under Robolectric. run sets up a
 * simulated device, attaches both plugins to the engine binding and then to an activity, and
 * subscribes to the event channel. It then hands each line of the calls file to Screens.runCalls.
 * The host commands handled here become method calls on the messenger, activity results sent
 * through the shared binding, back presses, or attach and detach cycles; any other command falls
 * through to Screens. Replies, events and calls that plugins make toward Flutter are printed as
 * they arrive.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import app.media.MediaPlugin;
import device.Apps;
import device.DocumentsFolderProvider;
import device.MediaStoreProvider;
import evdalix.EvdaLixPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Flutter host's part, and no more, under Robolectric. Run it with
 * {@code mvn -B test -Dtest=FlutterExample -Dcalls=examples/flutter.calls}.
 *
 * <p>It attaches EvdaLixPlugin and MediaPlugin to the engine (a messenger on which it plays Dart's side) and to an
 * activity, listens on pns_auth/event, sends the method calls of the calls file and prints each reply, each event and
 * each call that the plugins make toward Flutter. Activity results go to the listeners that the plugins registered;
 * Screens does the person's and the device's part.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterExample {
    private final Screens screens = new Screens();
    private final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * Each entry is cast to FlutterPlugin when attached to the engine and to ActivityAware when
     * attached to or detached from the activity, so a plugin added here must implement both or the
     * cast throws ClassCastException.
     */
    private final List<Object> plugins = List.of(new EvdaLixPlugin(), new MediaPlugin());
    /**
     * Replaced on every attach, so picker results go to the binding most recently handed to the
     * plugins.
     */
    private ActivityPluginBinding binding;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Device state is set before any plugin is attached, so the calls find a SIM, media and
        // installed apps.
        device(app);
        // A MethodCall is a plugin invoking Flutter; anything else reaching Dart is printed as an
        // event from a stream.
        messenger.setDartReceiver((channel, message) -> System.out.println(message instanceof MethodCall
                ? "  invokeMethod " + channel + " " + ((MethodCall) message).method + " " + JSON.toJSONString(((MethodCall) message).arguments)
                : "  event " + JSON.toJSONString(message)));
        FlutterPlugin.FlutterPluginBinding engine = new FlutterPlugin.FlutterPluginBinding(app, messenger);
        for (Object plugin : plugins) ((FlutterPlugin) plugin).onAttachedToEngine(engine);
        // page is set before attach because attach binds that activity and Screens.settle reads
        // started activities from it.
        screens.page = screens.launch(Activity.class, new Intent());
        attach();
        messenger.send("pns_auth/event", new MethodCall("listen", null), reply("listen"));
        Map<String, String> values = new HashMap<>();
        // A timestamped folder gives each run a fresh output directory; ${out} and ${downloads} in
        // the calls file become these absolute paths.
        File out = new File("target/example-out/" + System.currentTimeMillis());
        out.mkdirs();
        values.put("out", out.getAbsolutePath());
        values.put("downloads", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        screens.runCalls(System.getProperty("calls", "examples/flutter.calls"), values, (command, rest) -> {
            switch (command) {
                // The split keeps at most three parts, so JSON with spaces stays whole: "call ch m
                // {"k": [1, 2]}" gives channel ch, method m and the JSON text; without a third
                // part the arguments are null.
                case "call": String[] parts = rest.split("\\s+", 3);
                    messenger.send(parts[0], new MethodCall(parts[1], arguments(parts.length > 2 ? JSON.parse(parts[2]) : null)), reply(parts[1]));
                    return true;
                // Needs a picker to have been started, since its request code is read from
                // screens.picker; the tree URI carries read, write and persistable grant flags.
                case "pick-folder": Intent folder = new Intent().setData(DocumentsFolderProvider.treeUriFor(new File(rest).getAbsoluteFile()))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    binding.onActivityResult(screens.picker.requestCode, Activity.RESULT_OK, folder); return true;
                // Ignores its argument and always answers the last picker as cancelled with no
                // data.
                case "pick": binding.onActivityResult(screens.picker.requestCode, Activity.RESULT_CANCELED, null); return true;
                case "back": screens.top().onBackPressed(); return true;
                case "attach": attach(); return true;
                // binding keeps its old value after detach; a later attach builds a new binding on
                // the same page.
                case "detach": for (Object plugin : plugins) ((ActivityAware) plugin).onDetachedFromActivity();
                    return true;
                default: return false;
            }
        });
    }

    private void attach() {
        binding = new ActivityPluginBinding(screens.page);
        for (Object plugin : plugins) ((ActivityAware) plugin).onAttachedToActivity(binding);
    }

    /**
     * The device: its id, a SIM with mobile data, images in the media store, a documents app, the apps that answer
     * intents.
     */
    private static void device(Application app) throws Exception {
        // A fixed id keeps the printed output the same from run to run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c9e8a2b7d4c36");
        // Shared storage holds the public folders, Downloads among them, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperatorName("中国移动");
        shadowOf(telephony).setDataEnabled(true);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        // Each photo is stamped one minute after the previous one: 1_700_000_060_000, then 120_000
        // and 180_000 past the base, so large.jpg is the newest.
        long time = 1_700_000_000_000L;
        for (String name : new String[]{"report.jpg", "lunch.jpg", "large.jpg"}) {
            File photo = new File("examples/files/photos", name).getAbsoluteFile();
            photo.setLastModified(time += 60_000);
            // large.jpg is recorded as owned by the camera package, the other two by this app.
            MediaStoreProvider.add(app, photo, name.equals("large.jpg") ? "com.android.camera" : app.getPackageName());
        }
        DocumentsFolderProvider.register();
        // With activity checking on, starting an intent that no installed app resolves fails, so
        // the installs below decide which intents succeed.
        shadowOf(app).checkActivities(true);
        Apps.install(app, "com.android.documentsui", filter(Intent.ACTION_OPEN_DOCUMENT_TREE, Intent.CATEGORY_DEFAULT, null));
        Apps.install(app, "com.example.market", filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market"));
        Apps.install(app, "com.example.browser", filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https"));
        Apps.install(app, "com.tencent.mm", filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null));
        // The package installer is matched by the APK MIME type rather than by a scheme.
        IntentFilter installer = new IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        installer.addCategory(Intent.CATEGORY_DEFAULT);
        Apps.install(app, "com.android.packageinstaller", installer);
    }

    private static IntentFilter filter(String action, String category, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        // With no scheme the filter matches only intents that carry no data.
        if (scheme != null) filter.addDataScheme(scheme);
        return filter;
    }

    /** JSON as Flutter's codec delivers it: objects as maps, arrays as lists, and "bytes:<file>" as the file's bytes. */
    private static Object arguments(Object json) throws Exception {
        // The path is relative to the working directory, e.g.
        // "bytes:examples/files/photos/lunch.jpg" becomes that file's byte array.
        if (json instanceof String && ((String) json).startsWith("bytes:")) {
            return Files.readAllBytes(new File(((String) json).substring("bytes:".length())).toPath());
        }
        // Recursion turns nested fastjson objects and arrays into plain maps and lists; numbers,
        // booleans, other strings and null pass through unchanged.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) map.put(entry.getKey(), arguments(entry.getValue()));
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new java.util.ArrayList<>();
            for (Object item : (JSONArray) json) list.add(arguments(item));
            return list;
        }
        return json;
    }

    /**
     * Every line carries the method name so replies can be matched to calls; success goes through
     * Screens.json so byte arrays print as their length.
     */
    private static MethodChannel.Result reply(String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("  " + method + " reply " + Screens.json(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // errorDetails is not printed; only the code and message appear.
                System.out.println("  " + method + " error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println("  " + method + " not implemented");
            }
        };
    }
}
