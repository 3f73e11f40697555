// Stand-in for the OpenImage viewer library (not served): how the viewer's close button looks and sits.
package com.flyjingfish.openimagelib.beans;

import android.widget.FrameLayout;

public class CloseParams {
    FrameLayout.LayoutParams layoutParams;
    int closeSrc;

    public void setCloseLayoutParams(FrameLayout.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }

    public void setCloseSrc(int closeSrc) {
        this.closeSrc = closeSrc;
    }

    public FrameLayout.LayoutParams getCloseLayoutParams() {
        return layoutParams;
    }

    public int getCloseSrc() {
        return closeSrc;
    }
}
