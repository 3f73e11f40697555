/*
 * Shows each Media item as a grid cell, loading its image from the item's uri with Glide and
 * passing taps on the image and on the delete icon to a Listener with the cell's current position.
 * The last cell stays invisible until showLast is called. showLast also reveals the last cell that
 * is already bound, through the remembered lastView.
 */
package com.welvafen.camera.ui;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.welvafen.camera.R;
import com.welvafen.camera.ui.gallery.Media;
import com.welvafen.camera.ui.photoViewer.loader.GlideImageLoader;

public class AlbumPhotoAdapter extends BaseQuickAdapter<Media, BaseViewHolder> {
    private Listener onDeleteListener;
    private View lastView;
    public boolean showLast = false;
    public AlbumPhotoAdapter(Listener listener) {
        super(R.layout.item_album_photo);
        this.onDeleteListener = listener;
    }
    /**
     * Sets the flag so later binds show the last cell, and makes the cell already bound as last
     * visible at once, since it would otherwise stay hidden until it is bound again.
     */
    public void showLast() {
        showLast = true;
        if (lastView != null) {
            lastView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void convert(BaseViewHolder holder, Media item) {
        View snapshoot = holder.getView(R.id.root);
        // Only the final data position is hidden, and only while showLast is false; with five
        // items, position 4 goes invisible and its root is kept in lastView.
        if (holder.getBindingAdapterPosition() == getData().size() - 1 && !showLast) {
            snapshoot.setVisibility(View.INVISIBLE);
            lastView = snapshoot;
        } else {
            snapshoot.setVisibility(View.VISIBLE);
        }

        final ImageView iv = holder.getView(R.id.iv);
        GlideImageLoader imageLoader = new GlideImageLoader();
        imageLoader.loadImage(iv, item.uri, null, null);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeleteListener != null) {
                    // The position is read at click time rather than captured at bind, so it still
                    // matches after earlier items are removed.
                    onDeleteListener.onClick(holder.getBindingAdapterPosition(), iv);
                }
            }
        });
        holder.getView(R.id.iv_delete).setOnClickListener(v -> {
            if (onDeleteListener != null) {
                onDeleteListener.onDelete(holder.getBindingAdapterPosition());
            }
        });
    }

    public interface Listener {
        public void onDelete(int position);

        public void onClick(int position, View view);
    }
}
