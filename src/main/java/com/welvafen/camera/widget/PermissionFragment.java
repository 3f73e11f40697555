/*
 * Asks for one runtime permission through a DialogFragment and reports the outcome as a boolean.
 * requestPermission creates the fragment, sets its callback and permission, and shows it. onCreate
 * then picks a path: an empty permission reports false, an already granted one reports true, and
 * otherwise RxPermissions asks the user. Each path dismisses the fragment when it finishes.
 */
package com.welvafen.camera.widget;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvafen.camera.utils.permission.RxPermissions;

public class PermissionFragment extends DialogFragment {

    private RxPermissions rxPermissions;
    private PermissionCallback callback;
    private String permission;

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * The setters must run before show(), because onCreate reads the permission and the callback.
     */
    public static void requestPermission(FragmentActivity currentActivity, String permission, PermissionCallback callback) {
        PermissionFragment permissionFragment = new PermissionFragment();
        permissionFragment.setCallback(callback);
        permissionFragment.setPermission(permission);
        permissionFragment.show(currentActivity.getSupportFragmentManager(), "PermissionFragment");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rxPermissions = new RxPermissions(this);
        // If the permission is null or empty, nothing is requested and the caller receives false.
        if (TextUtils.isEmpty(permission)) {
            if(callback != null && isAdded()) {
                callback.onResult(false);
            }
            dismissAllowingStateLoss();
            return;
        }
        // If the permission is already granted, the caller receives true without any prompt.
        if (rxPermissions.isGranted(permission)) {
            if(callback != null && isAdded()) {
                callback.onResult(true);
            }
            dismissAllowingStateLoss();
            return;
        }
        // The result arrives later, so isAdded guards both the callback and the dismissal. On
        // error, the message is logged and the fragment dismissed, but the callback is not called.
        rxPermissions.request(permission).subscribe(granted -> {
            if(callback != null && isAdded()) {
                callback.onResult(granted);
            }
            if(isAdded()) {
                dismissAllowingStateLoss();
            }
        }, throwable -> {
            Log.e("JQCameraModule", "openAlbum permission error: " + throwable.getMessage());
            if(isAdded()) {
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that a result arriving after destruction cannot reach the caller.
        this.callback = null;
    }
    
    public interface PermissionCallback {
        void onResult(boolean result);
    }
}
