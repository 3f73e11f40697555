/*
 * Keeps at most one banner slot in static fields shared across the process. a(Activity, an,
 * Callback) cancels any pending dismissal, stores the activity weakly, posts the display to the UI
 * thread and schedules an automatic dismissal. a(Activity) cancels that task and removes the
 * banner, and a(String) dismisses early only for the matching, visible banner.
 */
package com.umeng.message.inapp.banner;

import android.app.Activity;
import android.text.TextUtils;

import com.umeng.message.proguard.aj;
import com.umeng.message.proguard.an;
import com.umeng.message.proguard.ao;
import com.umeng.message.proguard.aq;
import com.umeng.message.proguard.aq$1;
import com.umeng.message.proguard.b_2;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class BannerDisplay {
    private static final aq a = new aq();
    /**
     * Held weakly so that a pending dismissal does not keep a finished Activity alive; cleared on
     * each dismissal.
     */
    private static WeakReference<Activity> b;
    private static Future<?> c;
    public interface Callback {
        void onResult(an model, boolean dismissedByRetry);
    }
    public static void a(final Activity activity, an model, final Callback callback) {
        c();
        b = new WeakReference<>(activity);
        final ao banner = new ao(activity, model);
        activity.runOnUiThread(new aq$1(a, activity, banner, callback));
        // Dismiss the banner automatically after the configured delay
        c = b_2.a(new Runnable() {
            @Override
            public void run() {
                WeakReference<Activity> reference = b;
                if (reference == null) {
                    return;
                }
                Activity activity = reference.get();
                if (activity == null) {
                    return;
                }
                // Cleared before dismissing, so that c() inside a(Activity) finds no future and
                // does not cancel the task that is running.
                BannerDisplay.c = null;
                a(activity);
            }
        }, aj.a().c().a, TimeUnit.MILLISECONDS);
    }
    public static void a(Activity activity) {
        try {
            c();
            a.a(activity);
        } catch (Throwable ignored) {
        }
        // Reset even when removal throws, so that a(String) and any later scheduled run no longer
        // find this activity.
        b = null;
    }
    private static void c() {
        Future<?> task = c;
        if (task != null && !task.isDone() && !task.isCancelled()) {
            task.cancel(false);
        }
        c = null;
    }
    public static void a(String name) {
        WeakReference<Activity> reference = b;
        if (reference == null) {
            return;
        }
        Activity bestActivity = reference.get();
        if (bestActivity == null || bestActivity.isFinishing()) {
            return;
        }
        ao banner = a.a;
        // Dismisses only when the name matches the current banner; TextUtils.equals treats two
        // nulls as equal.
        if (banner == null || !TextUtils.equals(name, banner.a())) {
            return;
        }
        if (!banner.b.isShown()) {
            return;
        }
        a(bestActivity);
    }
}
