/*
 * Callbacks for a permission request: allowed, refused, or failed.
 */
package com.welvafen.camera.utils.permission;

public interface PermissionListener {
    void onAllowPermission(); // 允许权限

    void onRefusePermission(); // 不允许权限

    void onError(Throwable throwable); // 发生错误
}
