// Stand-in for the uni-app host API (io.dcloud): the callback through which a module answers a JS call.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the call once; the host then drops the callback. */
    void invoke(Object data);

    /** Answers and keeps the callback, so that it can be called again. */
    void invokeAndKeepAlive(Object data);
}
