package com.welvafen.camera.ui.gallery;

import android.net.Uri;

/**
 * A photo. In the gallery, index is its 1-based selection number (-1 while not picked) and disabled blocks its tile.
 */
public class Media {
    public Uri uri;
    public String displayName;
    public long size;
    public String mimeType;
    public int index = -1;
    public boolean disabled = false;

    public Media(Uri uri) {
        this.uri = uri;
    }

    public Media(Uri uri, String displayName, long size, String mimeType) {
        this.uri = uri;
        this.displayName = displayName;
        this.size = size;
        this.mimeType = mimeType;
    }

    /**
     * 恢复为未选中、未禁用
     */
    public void reset() {
        index = -1;
        disabled = false;
    }
}
