/*
 * When every permission is already held, it emits true without any dialog. Otherwise it finds or
 * adds the RequestFragment under TAG, hands it a fresh subject and launches the multi-permission
 * contract. The fragment's result callback folds the grant map into one boolean, emits it and
 * completes the subject returned to the caller.
 */
package com.welvafen.camera.utils.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Map;

/**
 * Runtime permissions as an Observable: request(...) emits once whether all were granted. It asks through a
 * headless fragment added to the activity, or to the fragment, it is built on.
 */
public class RxPermissions {
    /**
     * A fixed tag, so later requests on the same manager reuse the fragment that was added first.
     */
    private static final String TAG = "RxPermissions";
    private final Context context;
    private final FragmentManager fragmentManager;

    public RxPermissions(FragmentActivity activity) {
        this.context = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    public RxPermissions(Fragment fragment) {
        this.context = fragment.requireContext();
        this.fragmentManager = fragment.getChildFragmentManager();
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(String... permissions) {
        boolean granted = true;
        // Any denied permission makes granted false; an empty argument list stays true and emits
        // true at once.
        for (String permission : permissions) granted &= isGranted(permission);
        if (granted) return Observable.just(true);
        RequestFragment fragment = (RequestFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
        }
        PublishSubject<Boolean> result = PublishSubject.create();
        // Each request gets a new subject that replaces the previous one, so an earlier pending
        // request no longer receives the result.
        fragment.results = result;
        fragment.launcher.launch(permissions);
        return result;
    }

    public static class RequestFragment extends Fragment {
        PublishSubject<Boolean> results;
        /**
         * Registered in a field initializer, while the fragment is being constructed and before it
         * is created, as registerForActivityResult requires.
         */
        final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

        private void onResult(Map<String, Boolean> grants) {
            // An empty map counts as denied, as does any false entry.
            boolean granted = !grants.isEmpty() && !grants.containsValue(false);
            if (results != null) {
                results.onNext(granted);
                results.onComplete();
            }
        }
    }
}
