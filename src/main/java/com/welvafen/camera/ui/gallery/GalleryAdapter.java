/*
 * Binds each Media to a grid cell: the thumbnail through GlideImageLoader, a number badge shown
 * only when index is not -1, an overlay when disabled, and a choose button. Choose clicks are
 * forwarded to the listener set by the activity.
 */
package com.welvafen.camera.ui.gallery;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.welvafen.camera.R;
import com.welvafen.camera.ui.photoViewer.loader.GlideImageLoader;

public class GalleryAdapter extends BaseQuickAdapter<Media, BaseViewHolder> {
    GlideImageLoader imageLoader = new GlideImageLoader();

    public GalleryAdapter() {
        super(R.layout.item_gallery);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder baseViewHolder, Media model) {
        ImageView imageView = baseViewHolder.getView(R.id.iv);
        imageLoader.loadImage(imageView, model.uri, null, null);

        baseViewHolder.setVisible(R.id.tvNumber, model.index != -1).setText(R.id.tvNumber, String.valueOf(model.index));
        baseViewHolder.setVisible(R.id.overlay, model.disabled);

        ImageView tvChoose = baseViewHolder.getView(R.id.tvChoose);
        tvChoose.setSelected(model.index != -1);
        tvChoose.setOnClickListener(v -> {
            if (onChooseClickListener != null) {
                // The position is looked up from the model at click time rather than captured at
                // bind time.
                onChooseClickListener.onChooseClick(getItemPosition(model));
            }
        });
    }

    /**
     * 选中按钮点击事件
     */
    public interface OnChooseClickListener {
        void onChooseClick(int position);
    }

    private OnChooseClickListener onChooseClickListener;

    public void setOnChooseClickListener(OnChooseClickListener onChooseClickListener) {
        this.onChooseClickListener = onChooseClickListener;
    }
}
