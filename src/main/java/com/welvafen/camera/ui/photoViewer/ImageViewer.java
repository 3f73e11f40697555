/*
 * Collects viewer options into the single shared ImageViewerSpec and opens ImageViewerActivity.
 * load resets the spec and stores the list, and each chained setter writes one spec field. start
 * launches the activity with no extras, so the activity reads the spec instead. A later load
 * overwrites whatever an earlier viewer set.
 */
package com.welvafen.camera.ui.photoViewer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;

import com.welvafen.camera.ui.photoViewer.loader.ImageLoader;

import java.util.List;

/**
 * Builds what ImageViewerActivity shows: ImageViewer.load(list)...start(activity, view). The buttons and the close
 * button show unless turned off.
 */
public class ImageViewer {
    /**
     * Every ImageViewer writes to the same singleton, not to state of its own.
     */
    private final ImageViewerSpec spec = ImageViewerSpec.getInstance();

    @SuppressWarnings("unchecked")
    public static ImageViewer load(List<?> listData) {
        ImageViewer viewer = new ImageViewer();
        // reset runs before the list is stored and leaves listData alone, so the assignment below
        // replaces it.
        viewer.spec.reset();
        viewer.spec.listData = (List<Object>) listData;
        return viewer;
    }

    public ImageViewer imageLoader(ImageLoader imageLoader) {
        spec.imageLoader = imageLoader;
        return this;
    }

    public ImageViewer selection(int position) {
        spec.position = position;
        return this;
    }

    public ImageViewer showIndicator(boolean showIndicator) {
        spec.showIndicator = showIndicator;
        return this;
    }

    public ImageViewer reverse(boolean reverse) {
        spec.reverse = reverse;
        return this;
    }

    public ImageViewer showButton(boolean showButton) {
        spec.showButton = showButton;
        return this;
    }

    public ImageViewer showCloseButton(boolean showCloseButton) {
        spec.showCloseButton = showCloseButton;
        return this;
    }

    public ImageViewer orientation(int orientation) {
        spec.orientation = orientation;
        return this;
    }

    /**
     * Opens the viewer, growing it out of view when there is one.
     */
    public void start(Activity activity, View view) {
        Intent intent = new Intent(activity, ImageViewerActivity.class);
        if (view == null) {
            activity.startActivity(intent);
        } else {
            // The given view becomes a shared element named "shared_element" for the transition.
            activity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "shared_element").toBundle());
        }
    }
}
