// Stand-in for the OpenImage viewer library (not served), a small working replacement: pages through the images it
// was given, from the click position, with the close button as configured. Before it reads images of the device's
// storage it asks the permission interceptor.
package com.flyjingfish.openimagelib;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.flyjingfish.openimagelib.listener.OnRequestPermissionListener;

import java.io.File;

public class OpenImageActivity extends AppCompatActivity {
    private OpenImage openImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        openImage = OpenImage.showing;
        if (openImage.style != 0) setTheme(openImage.style);
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        ViewPager2 pager = new ViewPager2(this);
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each page is a plain ImageView loaded by Glide, so it has no pinch zoom, unlike
                // the OpenImage library's viewer.
                ImageView image = new ImageView(parent.getContext());
                image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                image.setScaleType(openImage.scaleType);
                return new RecyclerView.ViewHolder(image) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Glide.with(holder.itemView).load(openImage.urls.get(position)).into((ImageView) holder.itemView);
            }

            @Override
            public int getItemCount() {
                return openImage.urls.size();
            }
        });
        pager.setCurrentItem(openImage.clickPosition, false);
        root.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (openImage.closeParams != null) {
            ImageView close = new ImageView(this);
            close.setImageResource(openImage.closeParams.getCloseSrc());
            close.setOnClickListener(v -> finish());
            root.addView(close, openImage.closeParams.getCloseLayoutParams());
        }
        setContentView(root);
        String[] permissions = {Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE};
        if (readsStorage() && openImage.interceptor != null && !openImage.interceptor.hasPermissions(this, permissions)) {
            openImage.interceptor.requestPermission(this, permissions, new OnRequestPermissionListener() {
            });
        }
    }

    /** Whether an image is a file outside this app's own folders. */
    private boolean readsStorage() {
        String own = getExternalFilesDir(null).getParentFile().getAbsolutePath();
        for (String url : openImage.urls) {
            if (!url.startsWith("http") && !new File(url).getAbsolutePath().startsWith(own)
                    && !url.startsWith(getApplicationInfo().dataDir)) {
                return true;
            }
        }
        return false;
    }
}
