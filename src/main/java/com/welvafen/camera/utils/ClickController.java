/*
 * Suppresses repeated clicks. For each tag it remembers the time of the last call, and a call
 * counts as fast when less than the given delay, 500 ms by default, has passed since the previous
 * call with that tag.
 */
package com.welvafen.camera.utils;

import java.util.HashMap;
import java.util.Map;

public class ClickController {
    public static final String DEFAULT = "default";
    private static final Map<String, Long> CLICK_DATA = new HashMap<>();
    public static final int MIN_DELAY_TIME = 500;

    public static boolean isFastClick() {
        return isFastClick(DEFAULT);
    }

    public static boolean isFastClick(String tag) {
        return isFastClick(tag, MIN_DELAY_TIME);
    }

    public static boolean isFastClick(String tag, int minDelayTime) {
        long time = System.currentTimeMillis();
        Long lastClick = CLICK_DATA.get(tag);
        // A tag seen for the first time is compared against 0, so it is never fast. The time is
        // stored even for a fast click, so steady tapping keeps the window open.
        boolean fastClick = time - (lastClick == null ? 0 : lastClick) < minDelayTime;
        CLICK_DATA.put(tag, time);
        return fastClick;
    }
}
