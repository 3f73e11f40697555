// Stand-in for the OpenImage viewer library (not served), a small working replacement: collects what to show and
// opens OpenImageActivity with it.
package com.flyjingfish.openimagelib;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.flyjingfish.openimagelib.beans.CloseParams;
import com.flyjingfish.openimagelib.enums.MediaType;
import com.flyjingfish.openimagelib.listener.OnPermissionsInterceptListener;

import java.util.ArrayList;
import java.util.List;

public class OpenImage {
    /** What the open viewer shows. */
    static OpenImage showing;
    private final Activity activity;
    final List<String> urls = new ArrayList<>();
    int clickPosition;
    int style;
    CloseParams closeParams;
    ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    OnPermissionsInterceptListener interceptor;

    private OpenImage(Activity activity) {
        this.activity = activity;
    }

    public static OpenImage with(Activity activity) {
        return new OpenImage(activity);
    }

    public OpenImage setOnPermissionsInterceptListener(OnPermissionsInterceptListener interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    /** Opens without a source view to grow from. */
    public OpenImage setNoneClickView() {
        return this;
    }

    public OpenImage setShowClose(CloseParams closeParams) {
        this.closeParams = closeParams;
        return this;
    }

    public OpenImage setOpenImageStyle(int style) {
        this.style = style;
        return this;
    }

    public OpenImage setSrcImageViewScaleType(ImageView.ScaleType scaleType, boolean autoSetScaleType) {
        this.scaleType = scaleType;
        return this;
    }

    /**
     * The MediaType is ignored and every URL is shown as an image, whereas the OpenImage library
     * uses the type to decide whether items are shown as images or videos.
     */
    public OpenImage setImageUrlList(List<String> urls, MediaType type) {
        this.urls.addAll(urls);
        return this;
    }

    public OpenImage setClickPosition(int position) {
        this.clickPosition = position;
        return this;
    }

    public void show() {
        showing = this;
        activity.startActivity(new Intent(activity, OpenImageActivity.class));
    }
}
