package com.welvafen.camera.ui.photoViewer;

import android.graphics.drawable.Drawable;

import com.welvafen.camera.ui.photoViewer.loader.ImageLoader;

import java.util.List;

/**
 * What ImageViewer was last asked to show, read by ImageViewerActivity and ImageViewerAdapter. listData is the
 * caller's own list, so removals reach it.
 */
public class ImageViewerSpec {
    private static final ImageViewerSpec INSTANCE = new ImageViewerSpec();
    List<Object> listData;
    ImageLoader imageLoader;
    int position;
    int orientation;
    boolean reverse;
    boolean showIndicator;
    boolean showButton;
    boolean showCloseButton;

    public static ImageViewerSpec getInstance() {
        return INSTANCE;
    }

    void reset() {
        imageLoader = null;
        position = 0;
        orientation = 0;
        reverse = false;
        showIndicator = false;
        showButton = true;
        showCloseButton = true;
    }

    public List<Object> getListData() {
        return listData;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public int getPosition() {
        return position;
    }

    public boolean isReverse() {
        return reverse;
    }

    public boolean isShowIndicator() {
        return showIndicator;
    }

    public boolean isShowButton() {
        return showButton;
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }

    /**
     * No caller sets a placeholder or an error image.
     */
    public Drawable getPlaceholderDrawable() {
        return null;
    }

    public Drawable getErrorDrawable() {
        return null;
    }
}
