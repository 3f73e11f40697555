// Stand-in for the OpenImage viewer library (not served): asked by the viewer before it reads the device's images.
package com.flyjingfish.openimagelib.listener;

import com.flyjingfish.openimagelib.OpenImageActivity;

public interface OnPermissionsInterceptListener {
    void requestPermission(OpenImageActivity activity, String[] permissions, OnRequestPermissionListener call);

    boolean hasPermissions(OpenImageActivity activity, String[] permissions);
}
