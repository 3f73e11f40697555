/*
 * Contract for putting an image model into an ImageView, with optional placeholder and error
 * drawables. The shorter overloads forward to the four-argument method and pass null for each
 * drawable they omit, so implementations must accept null drawables.
 */
package com.welvafen.camera.ui.photoViewer.loader;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface ImageLoader {

    /**
     * 加载图片
     */
    default void loadImage(ImageView imageView, Object model) {
        loadImage(imageView, model, null, null);
    }

    /**
     * 加载图片
     */
    default void loadImage(ImageView imageView, Object model, Drawable placeholderDrawable) {
        loadImage(imageView, model, placeholderDrawable, null);
    }

    /**
     * @param imageView           要加载图片的ImageView
     * @param model               要加载的图片数据源
     * @param placeholderDrawable 占位图
     * @param errorDrawable       数据源加载错误图
     */
    void loadImage(ImageView imageView, Object model, Drawable placeholderDrawable, Drawable errorDrawable);
}
