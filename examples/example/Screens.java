package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import device.PermissionPrompt;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the person and the device do in the examples, under Robolectric: the calls file read a line at a time, the
 * activities launched and the one on top, taps, the permission prompt, coming back from another app, and the app let
 * run while its dialogs, toasts, started activities and finished ones are printed. README says how to write a calls
 * file.
 */
class Screens {
    interface Host {
        /** Runs a command of the host's own; false when it is none. */
        boolean run(String command, String rest) throws Exception;
    }

    private final List<Activity> activities = new ArrayList<>();
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> seenRequests = new HashMap<>();
    private final Set<Object> shown = new HashSet<>();
    private int toasts;
    Activity page;
    /**
     * The last picker or other activity started without a component, the activity asked for permissions last, and its
     * request while no answer has been given to it.
     */
    ShadowActivity.IntentForResult picker;
    Activity permissionActivity;
    ShadowActivity.PermissionsRequest pendingRequest;

    /** Told when the code opens a picker. */
    void pickerStarted() {
    }

    /** Told when the code asks for permissions. */
    void permissionRequested() {
    }

    void runCalls(String file, Map<String, String> values, Host host) throws Exception {
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            for (Map.Entry<String, String> value : values.entrySet()) line = line.replace("${" + value.getKey() + "}", value.getValue());
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (!host.run(words[0], rest) && !run(words[0], rest)) throw new IllegalArgumentException("unknown command: " + line);
            settle(0);
        }
    }

    private boolean run(String command, String rest) throws Exception {
        switch (command) {
            case "start": launch(Class.forName(rest).asSubclass(Activity.class), new Intent()); return true;
            case "tap": tap(rest); return true;
            case "resume": controllers.get(top()).pause().stop().restart().start().resume(); return true;
            case "wait": settle(Long.parseLong(rest)); return true;
            default: return false;
        }
    }

    /** The person at the system's permission prompt; returns what the activity was given. */
    int[] answerPermission(boolean grant) {
        if (pendingRequest == null) throw new IllegalArgumentException("no permission request to answer");
        pendingRequest = null;
        return PermissionPrompt.answer(permissionActivity, grant);
    }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller.get());
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The activity on top: the last launched one that is not finishing. */
    Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) return activities.get(i);
        }
        return page;
    }

    /**
     * The person taps a view, {@code <id name or text> [n]}: the n-th (1 by default) found by its id name or its text,
     * in the dialog on top or else in the top activity; shown views first, else hidden ones too (the code hides the
     * camera's mode switch).
     */
    private void tap(String rest) {
        Matcher words = Pattern.compile("(.+?)(?:\\s+(\\d+))?").matcher(rest);
        words.matches();
        String name = words.group(1);
        int n = words.group(2) == null ? 1 : Integer.parseInt(words.group(2));
        List<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) find(dialog.getWindow().getDecorView(), name, true, found);
        if (found.size() < n) find(top().getWindow().getDecorView(), name, true, found = new ArrayList<>());
        if (found.size() < n) find(top().getWindow().getDecorView(), name, false, found = new ArrayList<>());
        if (found.size() < n) throw new IllegalArgumentException("no view " + rest);
        View view = found.get(n - 1);
        // A tap lands on the view, or on the nearest one around it that takes taps.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private static void find(View view, String name, boolean shown, List<View> found) {
        if (shown && view.getVisibility() != View.VISIBLE) return;
        if (view.getId() >>> 24 == 0x7f && name.equals(view.getResources().getResourceEntryName(view.getId()))
                || view instanceof TextView && name.contentEquals(((TextView) view).getText())) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), name, shown, found);
        }
    }

    /** A value as the examples print it: JSON, a byte array as its length. */
    static String json(Object value) {
        return value instanceof byte[] ? "<" + ((byte[]) value).length + " bytes>" : JSON.toJSONString(value);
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
    void settle(long millis) throws Exception {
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
                    pickerStarted();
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
                    pendingRequest = request;
                    permissionRequested();
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
