package example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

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
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The uni-app host's part, and no more, under Robolectric (the Android host here). Run it with
 * {@code mvn -B test -Dtest=UniAppExample -Dcalls=examples/uniapp.calls}.
 *
 * <p>It runs the app hook, starts the host's main activity PandoraEntry, creates each module named in the calls file
 * once with that activity as its context and calls its {@code @UniJSMethod} methods by name with JSON arguments, as
 * uni-app does; each callback prints what it is given. A class that is no module is a library: its instance comes from
 * its static accessor and any of its public methods may be called (its static ones only when it has no accessor); a
 * parameter that the page is gets the page, any other interface a listener that prints each call made on it, and what
 * a call returns is printed. Activity and permission results go back to the module whose call asked for them; Screens
 * does the person's and the device's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = {ShadowCaptureSession.class, ShadowCameraImage.class, ShadowDisplaySurfaceView.class})
public class UniAppExample {
    private final Map<String, Object> modules = new LinkedHashMap<>();
    private final Map<String, String> values = new HashMap<>();
    private Object caller;
    private Object pickerOwner;
    private Object permissionOwner;
    private final Screens screens = new Screens() {
        @Override
        void pickerStarted() {
            pickerOwner = caller;
        }

        @Override
        void permissionRequested() {
            permissionOwner = caller;
        }
    };
    private PandoraEntry page;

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
        page = screens.launch(PandoraEntry.class, new Intent());
        screens.page = page;
        try {
            screens.runCalls(System.getProperty("calls", "examples/uniapp.calls"), values, (command, rest) -> {
                switch (command) {
                    case "call": call(rest); return true;
                    case "grant": answerPermission(true); return true;
                    case "deny": answerPermission(false); return true;
                    case "pick": pick(rest); return true;
                    case "share": screens.launch(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_STREAM, PickedFileProvider.uriFor(new File(rest).getAbsoluteFile()))); return true;
                    case "share-text": screens.launch(ShareActivity.class,
                            new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest)); return true;
                    case "mic": byte[] wav = Files.readAllBytes(Paths.get(rest));
                        Microphone.hear(Arrays.copyOfRange(wav, 44, wav.length)); return true;
                    default: return false;
                }
            });
        } finally {
            oss.stop();
            asr.stop();
            tts.stop();
            images.stop();
        }
    }

    /** {@code call <class> <method> [JSON array of the arguments, callbacks, listeners and contexts left out]} */
    private void call(String rest) throws Exception {
        String[] parts = rest.split("\\s+", 3);
        Class<?> type = Class.forName(parts[0]);
        if (!modules.containsKey(parts[0])) modules.put(parts[0], create(type));
        Object module = modules.get(parts[0]);
        JSONArray args = JSON.parseArray(parts.length > 2 ? parts[2] : "[]");
        for (Method method : type.getMethods()) {
            Type[] types = method.getGenericParameterTypes();
            int plain = 0;
            for (Type parameter : types) if (!isPage(parameter) && !isInterface(parameter)) plain++;
            boolean callable = Modifier.isStatic(method.getModifiers())
                    || module != null && (!(module instanceof UniModule) || method.isAnnotationPresent(UniJSMethod.class));
            if (!method.getName().equals(parts[1]) || !callable || plain != args.size()) continue;
            Object[] arguments = new Object[types.length];
            for (int i = 0, a = 0; i < types.length; i++) {
                arguments[i] = types[i] == UniJSCallback.class ? callback(parts[1]) : isPage(types[i]) ? page
                        : isInterface(types[i]) ? listener((Class<?>) types[i], parts[1]) : args.getObject(a++, types[i]);
            }
            caller = module;
            Object result = method.invoke(module, arguments);
            if (method.getReturnType() != void.class) System.out.println("  " + parts[1] + " returns " + Screens.json(result));
            return;
        }
        throw new NoSuchMethodException(parts[0] + "." + parts[1] + " with " + args.size() + " arguments");
    }

    /** A module bound to the page, a library's instance from its static accessor, or null: its static methods only. */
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
        return null;
    }

    /** A parameter that the page is, such as Context, Activity or FragmentActivity. */
    private boolean isPage(Type type) {
        return type instanceof Class && Context.class.isAssignableFrom((Class<?>) type) && ((Class<?>) type).isInstance(page);
    }

    private static boolean isInterface(Type type) {
        return type instanceof Class && ((Class<?>) type).isInterface();
    }

    /** A listener that prints each call made on it, as the callbacks print. */
    private static Object listener(Class<?> type, String name) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, arguments) -> {
            StringBuilder line = new StringBuilder("  " + name + " " + method.getName());
            for (Object argument : arguments == null ? new Object[0] : arguments) line.append(' ').append(Screens.json(argument));
            System.out.println(line);
            return null;
        });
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
        ShadowActivity.PermissionsRequest request = screens.pendingRequest;
        int[] results = screens.answerPermission(grant);
        if (screens.permissionActivity == page && permissionOwner instanceof UniModule) {
            ((UniModule) permissionOwner).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** The person at the last file picker: {@code pick <file>} or {@code pick cancel}. */
    private void pick(String answer) {
        boolean cancel = answer.equals("cancel");
        Intent data = cancel ? null : new Intent().setData(PickedFileProvider.uriFor(new File(answer).getAbsoluteFile()));
        ((UniModule) pickerOwner).onActivityResult(screens.picker.requestCode, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }
}
