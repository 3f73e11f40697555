// Stand-in for the uni-app host API (io.dcloud): the page instance a module belongs to.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The page's Activity. */
    public Context getContext() {
        return context;
    }
}
