package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fentero.hs.HttsProxy;
import com.fentero.hs.TtsWebsocket;
import com.fentero.share.ShareActivity;

import device.BackCamera;
import device.MediaDecoder;
import device.MediaStoreProvider;
import device.Microphone;
import device.Network;
import device.PermissionPrompt;
import device.PickedFileProvider;
import device.ShadowCameraImage;
import device.ShadowCaptureSession;
import device.ShadowDisplaySurfaceView;
import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import server.ImageServer;
import server.OssStorageServer;
import server.RecognitionServer;
import server.TtsServer;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The uni-app host's part, and no more, under Robolectric (the Android host here). Run it with
 * {@code mvn -B test -Dtest=UniAppExample -Dcalls=examples/uniapp.calls}.
 *
 * <p>It runs the app hook, starts the host's main activity PandoraEntry, creates each module named in the calls file
 * once with that activity as its context and calls its {@code @UniJSMethod} methods by name with JSON arguments, as
 * uni-app does; each callback prints what it is given. A class that is no module is a library: its instance comes from
 * its static accessor and any of its public methods may be called. Activity and permission results go back to the module whose call asked for them,
 * and the activities that the code starts are launched. README says how to write a calls file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = {ShadowCaptureSession.class, ShadowCameraImage.class, ShadowDisplaySurfaceView.class})
public class UniAppExample {
    private final Map<String, Object> modules = new LinkedHashMap<>();
    private final Map<String, String> values = new HashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    private final Set<Object> shown = new HashSet<>();
    private int toasts;
    private PandoraEntry page;
    private Object caller;
    private Object pickerOwner;
    private ShadowActivity.IntentForResult picker;
    private final Map<Activity, ShadowActivity.PermissionsRequest> seenRequests = new HashMap<>();
    private Activity permissionActivity;
    private Object permissionOwner;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new HttsProxy().onCreate(app);
        Robolectric.setupContentProvider(PickedFileProvider.class, PickedFileProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        for (File photo : new File("examples/files/photos").listFiles()) MediaStoreProvider.add(app, photo.getAbsoluteFile(), null);
        BackCamera.register(app);
        MediaDecoder.register();
        ImageServer images = new ImageServer(new File("examples/files/web"));
        values.put("img", images.start());
        Network.route(app, values.get("img"));
        OssStorageServer oss = new OssStorageServer("example-key", "example-secret", "example-token", "example-bucket");
        values.put("oss", oss.start());
        RecognitionServer asr = new RecognitionServer();
        values.put("asr", asr.open());
        TtsServer tts = new TtsServer();
        ReflectionHelpers.setField(TtsWebsocket.newInstance(), "API_URL", tts.open());
        page = launch(PandoraEntry.class, new Intent());
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/uniapp.calls")))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                for (Map.Entry<String, String> value : values.entrySet()) {
                    line = line.replace("${" + value.getKey() + "}", value.getValue());
                }
                System.out.println("> " + line);
                String[] words = line.split("\\s+", 2);
                String rest = words.length > 1 ? words[1] : "";
                switch (words[0]) {
                    case "call": call(rest); break;
                    case "grant": answerPermission(true); break;
                    case "deny": answerPermission(false); break;
                    case "pick": pick(rest); break;
                    case "share": share(new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_STREAM, PickedFileProvider.uriFor(new File(rest).getAbsoluteFile()))); break;
                    case "share-text": share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TITLE, rest)); break;
                    case "start": launch(Class.forName(rest).asSubclass(Activity.class), new Intent()); break;
                    case "tap": tap(rest); break;
                    case "resume": ActivityController<?> top = controllers.get(top());
                        top.pause().stop().restart().start().resume(); break;
                    case "mic": byte[] wav = Files.readAllBytes(Paths.get(rest));
                        Microphone.hear(Arrays.copyOfRange(wav, 44, wav.length)); break;
                    case "wait": settle(Long.parseLong(rest)); break;
                    default: throw new IllegalArgumentException("unknown command: " + line);
                }
                settle(0);
            }
        } finally {
            oss.stop();
            asr.stop();
            tts.stop();
            images.stop();
        }
    }

    /** {@code call <class> <method> [JSON array of the arguments, callbacks and contexts left out]} */
    private void call(String rest) throws Exception {
        String[] parts = rest.split("\\s+", 3);
        Object module = modules.get(parts[0]);
        if (module == null) {
            module = create(Class.forName(parts[0]));
            modules.put(parts[0], module);
        }
        JSONArray args = JSON.parseArray(parts.length > 2 ? parts[2] : "[]");
        for (Method method : module.getClass().getMethods()) {
            Type[] types = method.getGenericParameterTypes();
            int plain = 0;
            for (Type type : types) if (type != UniJSCallback.class && type != Context.class) plain++;
            boolean callable = !(module instanceof UniModule) || method.isAnnotationPresent(UniJSMethod.class)
                    || Modifier.isStatic(method.getModifiers());
            if (!method.getName().equals(parts[1]) || !callable || plain != args.size()) continue;
            Object[] arguments = new Object[types.length];
            for (int i = 0, a = 0; i < types.length; i++) {
                arguments[i] = types[i] == UniJSCallback.class ? callback(parts[1])
                        : types[i] == Context.class ? page : args.getObject(a++, types[i]);
            }
            caller = module;
            method.invoke(module, arguments);
            return;
        }
        throw new NoSuchMethodException(parts[0] + "." + parts[1] + " with " + args.size() + " arguments");
    }

    /** A module bound to the page, or a library's instance from its static accessor. */
    private Object create(Class<?> type) throws Exception {
        if (UniModule.class.isAssignableFrom(type)) {
            UniModule module = (UniModule) type.getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(page);
            return module;
        }
        for (Method method : type.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0 && method.getReturnType() == type) {
                return method.invoke(null);
            }
        }
        throw new IllegalArgumentException("no accessor in " + type);
    }

    private static UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("  " + name + " invoke " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("  " + name + " invokeAndKeepAlive " + JSON.toJSONString(data));
            }
        };
    }

    /** The person at the system's permission prompt; the host forwards the result to the module that asked. */
    private void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = seenRequests.get(permissionActivity);
        int[] results = PermissionPrompt.answer(permissionActivity, grant);
        if (permissionActivity == page && permissionOwner instanceof UniModule) {
            ((UniModule) permissionOwner).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** The person at the last file picker: {@code pick <file>} or {@code pick cancel}. */
    private void pick(String answer) {
        boolean cancel = answer.equals("cancel");
        Intent data = cancel ? null : new Intent().setData(PickedFileProvider.uriFor(new File(answer).getAbsoluteFile()));
        ((UniModule) pickerOwner).onActivityResult(picker.requestCode, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** Another app shares into this one. */
    private void share(Intent intent) {
        launch(ShareActivity.class, intent);
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller.get());
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The activity on top: the last launched one that is not finishing. */
    private Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) return activities.get(i);
        }
        return page;
    }

    /**
     * The person taps a view, found by its id name or its text, in the dialog on top or else in the top activity;
     * a shown view first, else a hidden one (the code hides the camera's mode switch).
     */
    private void tap(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        View view = root != null ? find(root, name, true) : null;
        if (view == null) view = find(top().getWindow().getDecorView(), name, true);
        if (view == null) view = find(top().getWindow().getDecorView(), name, false);
        if (view == null) throw new IllegalArgumentException("no view " + name);
        // A tap lands on the view, or on the nearest one around it that takes taps.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String name, boolean shown) {
        if (shown && view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() >>> 24 == 0x7f && name.equals(view.getResources().getResourceEntryName(view.getId()))) return view;
        if (view instanceof TextView && name.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name, shown);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts a view shows, to print what the person sees. */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * Lets the app run for a while, its clock going with the real one: the main looper, the activities it starts and
     * the permissions it asks for.
     */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(page).getNextStartedActivityForResult()) != null) {
                Intent intent = started.intent;
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) continue;
                System.out.println("  started " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction()));
                if (intent.getComponent() != null) {
                    launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                } else {
                    picker = started;
                    pickerOwner = caller;
                }
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && shown.add(dialog.getWindow().getDecorView())) {
                System.out.println("  dialog" + texts(dialog.getWindow().getDecorView()));
            }
            for (Activity activity : new ArrayList<>(activities)) {
                if (activity.isFinishing() && shown.add(activity)) System.out.println("  finished " + activity.getClass().getSimpleName());
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null && request != seenRequests.get(activity)) {
                    System.out.println("  permission request " + request.requestCode + " " + String.join(",", request.requestedPermissions));
                    seenRequests.put(activity, request);
                    permissionActivity = activity;
                    permissionOwner = caller;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
