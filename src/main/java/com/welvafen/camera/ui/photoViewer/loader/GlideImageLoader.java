/*
 * Loads images into an ImageView through Glide for the photo viewer. The public loadImage unwraps
 * an ImageDataSource to its data source and hands it to loadGlideImage. loadGlideImage unwraps a
 * Media to its uri, adds any placeholder or error drawable, and starts the Glide request bound to
 * the view.
 */
package com.welvafen.camera.ui.photoViewer.loader;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welvafen.camera.ui.gallery.Media;
import com.welvafen.camera.ui.photoViewer.ImageDataSource;

public class GlideImageLoader implements ImageLoader {

    private void loadGlideImage(ImageView imageView, Object model, Drawable placeholderDrawable, Drawable errorDrawable) {
        RequestOptions options = new RequestOptions();
        if (placeholderDrawable != null) {
            options.placeholder(placeholderDrawable);
        }
        if (errorDrawable != null) {
            options.error(errorDrawable);
        }
        // A Media is loaded by its uri, and any other model goes to Glide as it is. An
        // ImageDataSource may therefore yield a Media that is unwrapped here as well.
        Object loadModel = model instanceof Media ? ((Media) model).uri : model;
        Glide.with(imageView)
                .load(loadModel)
                .apply(options)
                .into(imageView);
    }

    @Override
    public void loadImage(ImageView imageView, Object model, Drawable placeholderDrawable, Drawable errorDrawable) {
        // An ImageDataSource is unwrapped only once, so its data source reaches Glide or the Media
        // check and is never treated as a wrapper again.
        if (model instanceof ImageDataSource) {
            loadGlideImage(imageView, ((ImageDataSource) model).getDataSource(), placeholderDrawable, errorDrawable);
             return;
        }
        loadGlideImage(imageView, model, placeholderDrawable, errorDrawable);
    }
}
