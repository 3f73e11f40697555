// Stand-in for the OpenImage viewer library (not served): handed to the permission interceptor with a request.
package com.flyjingfish.openimagelib.listener;

public interface OnRequestPermissionListener {
}
