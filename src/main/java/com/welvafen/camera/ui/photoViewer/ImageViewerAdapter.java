/*
 * A RecyclerView adapter for ViewPager2 that shows each list item in a zoomable PhotoView. Image
 * loading goes through the ImageLoader held by ImageViewerSpec, and taps are forwarded to an
 * optional listener.
 */
package com.welvafen.camera.ui.photoViewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.welvafen.camera.R;
import com.welvafen.camera.ui.photoViewer.loader.ImageLoader;

import java.util.List;

public class ImageViewerAdapter extends RecyclerView.Adapter<ImageViewerAdapter.ImageHolder> {
    /**
     * Held by reference, not copied, so removals the caller makes in this list followed by a
     * notify call are reflected here.
     */
    private final List<?> listData;
    private OnItemClickListener mOnItemClickListener;

    public ImageViewerAdapter(List<?> listData) {
        this.listData = listData;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.image_viewer_list_item, parent, false);
        return new ImageHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        holder.displayImage(listData.get(position));
        // The listener is read when the tap happens, so one set after binding still receives it.
        holder.photoView.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                // getAdapterPosition reports the position as it is now, after any removals since
                // binding, not the position passed in when it was bound.
                mOnItemClickListener.onClick(view, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onClick(View itemView, int position);
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        private final PhotoView photoView;

        public ImageHolder(View itemView) {
            super(itemView);
            this.photoView = itemView.findViewById(R.id.photoView);
        }

        public void displayImage(Object model) {
            ImageLoader imageLoader = ImageViewerSpec.getInstance().getImageLoader();
            // If the spec has no ImageLoader, the PhotoView is left as it is and nothing is
            // loaded.
            if (imageLoader != null) {
                imageLoader.loadImage(photoView, model, ImageViewerSpec.getInstance().getPlaceholderDrawable(), ImageViewerSpec.getInstance().getErrorDrawable());
            }
        }
    }
}
