/*
 * Shows device photos in a four-column grid and lets the user pick them up to a limit, sharing
 * selection state with the PhotoLoader singleton. onCreate wires the grid, preview and choose
 * handlers and subscribes to CloseEvent. It then shows any cached photos, or registers for
 * onComplete, and requests read permission; a grant triggers loading when the loader is empty.
 * Numbers shown on picks continue after the photos already held in PhotoLoader.photoModels.
 * onDestroy disposes the subscription, unregisters, resets each shown Media and cancels loading.
 */
package com.welvafen.camera.ui.gallery;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.welvafen.camera.R;
import com.welvafen.camera.ui.photoViewer.ImageViewer;
import com.welvafen.camera.ui.photoViewer.loader.GlideImageLoader;
import com.welvafen.camera.utils.CloseEvent;
import com.welvafen.camera.utils.RxBus;
import com.welvafen.camera.utils.permission.PermissionUtils;
import com.welvafen.camera.utils.permission.RxPermissions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends AppCompatActivity implements PhotoLoader.OnPhotoLoadCompleteListener {
    private RecyclerView rvGallery;
    // 照片适配器
    private GalleryAdapter adapter;
    // 已选中的图片的列表
    private ArrayList<Media> selectedModels = new ArrayList<>();
    // 允许选中的最大数量
    private int maxSize = 1;
    // 发送、取消按钮
    private TextView tvCancel, tvSend;
    // 权限提示对话框
    private Dialog permissionTip;
    /**
     * Set when the denial dialog sends the user to settings, so onResume asks again on return.
     */
    private boolean isToSetPermission = false;
    private Disposable closeDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // 使用Intent对象获取传递的数据
        String type;
        // A missing extras bundle or a missing type key both fall back to multiple mode, giving
        // maxSize 5.
        if ((getIntent().getExtras() == null || (type = getIntent().getExtras().getString("type")) == null)) {
            type = "multiple";
        }
        maxSize = type.equals("multiple") ? 5 : 1; //单选为1，多选为5
        tvCancel = findViewById(R.id.tv_cancel);
        tvSend = findViewById(R.id.tv_send);

        // The button starts from the count already held by PhotoLoader and is disabled while that
        // count is zero.
        tvSend.setText("完成 (" + PhotoLoader.getInstance().photoModels.size() + ")");
        tvSend.setEnabled(PhotoLoader.getInstance().photoModels.size() != 0);
        tvSend.setOnClickListener(v -> {
            PhotoLoader.getInstance().send(this);
        });
        rvGallery = findViewById(R.id.rv_gallery);
        tvCancel.setOnClickListener(v -> {
            finish();
        });

        rvGallery.setLayoutManager(new GridLayoutManager(this, 4));
        rvGallery.addItemDecoration(new GridSpacingItemDecoration(4, 5, false));
        rvGallery.setAdapter(adapter = new GalleryAdapter());

        // 图片的展示
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int i) {
                ImageViewer.load(baseQuickAdapter.getData())
                        .imageLoader(new GlideImageLoader())
                        .selection(i)
                        .showIndicator(false)
                        .reverse(false)
                        .showButton(false)
                        .orientation(1)
                        .start(GalleryActivity.this, view);
            }
        });

        adapter.setOnChooseClickListener(position -> {
            Media photoModel = adapter.getData().get(position);
            // An index of -1 marks an unselected item, so any other index means this tap removes
            // the pick.
            if (photoModel.index != -1) { // 删除操作
                selectedModels.remove(photoModel);
                photoModel.index = -1;
                photoModel.disabled = false;
                // Every number is recomputed from its new position. Example: with 1 loader photo
                // and picks A, B, C numbered 2, 3, 4, removing A renumbers B to 2 and C to 3.
                for (int i = 0; i < adapter.getData().size(); i++) {
                    Media model = adapter.getData().get(i);
                    if (selectedModels.indexOf(model) != -1) {
                        model.index = PhotoLoader.getInstance().photoModels.size() + (selectedModels.indexOf(model) + 1);
                    } else {
                        model.index = -1;
                    }
                    // Once the total falls to one below the limit, unselected items are re-enabled
                    // so another can be picked.
                    if (model.index == -1 && PhotoLoader.getInstance().photoModels.size() + selectedModels.size() == maxSize - 1) {
                        model.disabled = false;
                    }
                }
                adapter.notifyDataSetChanged();
            } else if (!photoModel.disabled && PhotoLoader.getInstance().photoModels.size() + selectedModels.size() < maxSize) { // 选择操作
                selectedModels.add(photoModel);
                photoModel.disabled = true;
                for (int i = 0; i < adapter.getData().size(); i++) {
                    Media model = adapter.getData().get(i);
                    if (selectedModels.indexOf(model) != -1 && PhotoLoader.getInstance().photoModels.size() + selectedModels.size() <= maxSize) {
                        model.index = PhotoLoader.getInstance().photoModels.size() + (selectedModels.indexOf(model) + 1);
                    } else if (!selectedModels.contains(model)) {
                        model.index = -1;
                    }
                    // A pick that reaches the limit disables every unselected item. Example:
                    // maxSize 5 with 2 loader photos and 3 picks greys out the rest.
                    if (model.index == -1 && PhotoLoader.getInstance().photoModels.size() + selectedModels.size() == maxSize) {
                        model.disabled = true;
                    }
                }
                adapter.notifyDataSetChanged();
            }
            adapter.notifyDataSetChanged();
            // The count is the combined total, so send is disabled only when nothing is selected
            // anywhere.
            tvSend.setText("完成 (" + (PhotoLoader.getInstance().photoModels.size() + selectedModels.size()) + ")");
            tvSend.setEnabled((PhotoLoader.getInstance().photoModels.size() + selectedModels.size()) != 0);
        });

        // Any CloseEvent posted on RxBus closes this screen; the subscription is disposed in
        // onDestroy.
        closeDisposable = RxBus.getRxBus().toEvent(CloseEvent.class).subscribe(new Consumer<CloseEvent>() {
            @Override
            public void accept(CloseEvent closeEvent) throws Exception {
                finish();
            }
        });
        // loadPhoto runs first so that, when the loader is empty, the completion listener is
        // registered before a permission grant starts loading.
        loadPhoto();
        requestPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-requests permission only after returning from the settings screen opened by the
        // denial dialog.
        if (isToSetPermission) requestPermission();
        isToSetPermission = false;
    }

    private void requestPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        // From UPSIDE_DOWN_CAKE up and on TIRAMISU, READ_MEDIA_IMAGES is requested, with slightly
        // different tip text; other versions use READ_EXTERNAL_STORAGE. The tip appears only while
        // the permission is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
            if (!rxPermissions.isGranted(Manifest.permission.READ_MEDIA_IMAGES)) {
                showPermissionTip("照片权限使用说明：", "好伴AI需要您的授权来访问照片，以便您选择、编辑或分享图片。您可以允许访问所有照片，也可以仅选择特定照片，应用不会收集您的任何隐私信息。");
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
            if (!rxPermissions.isGranted(Manifest.permission.READ_MEDIA_IMAGES)) {
                showPermissionTip("照片权限使用说明：", "好伴AI需要您的授权来访问照片，以便您选择、编辑或分享图片。授权后，应用仅能访问您的相册照片，不会收集您的任何隐私信息。");
            }
        } else {
            if (!rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showPermissionTip("存储权限使用说明：", "好伴AI需要您的授权来访问设备相册，以便您选择、编辑或分享图片。授权后，应用可访问您的所有图片，但不会收集或存储您的任何隐私信息。");
            }
        }
        // The tip is dismissed once any result arrives. A grant loads photos only if the loader
        // holds none yet. A denial offers either settings, with a re-check on resume, or closing
        // the screen.
        rxPermissions.request(permission).subscribe(granted -> {
            if (permissionTip != null) {
                permissionTip.dismiss();
            }
            if (granted) {
                if (PhotoLoader.getInstance().getImageFolderModels().isEmpty())
                    PhotoLoader.getInstance().loadPhoto(getContentResolver());
            } else {
                showConfirmationDialog("没有权限", "需要访问照片权限才能使用此功能", "去授权", "取消", (dialogInterface, i) -> {
                    PermissionUtils.goPermissionSet(GalleryActivity.this);
                    isToSetPermission = true;
                    dialogInterface.cancel();
                }, (dialogInterface, i) -> {
                    dialogInterface.cancel();
                    finish();
                });
            }
        }, throwable -> {
            Log.e("CameraActivity", "initPermission: " + throwable.getMessage());
        });
    }

    private void showConfirmationDialog(String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveClickListener);
        builder.setNegativeButton(negativeText, negativeClickListener);
        builder.create().show();
    }

    private void showPermissionTip(String title, String message) {
        View rootView = View.inflate(this, R.layout.dialog_permission_tip, null);
        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) rootView.findViewById(R.id.tvMessage)).setText(message);
        // The dialog is built once and reused, pinned to the top at full width; each call only
        // swaps in freshly inflated content.
        if (permissionTip == null) {
            permissionTip = new Dialog(this, R.style.permissionTip);
            permissionTip.setCancelable(true);
            Window window = permissionTip.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }

        permissionTip.setContentView(rootView);
        permissionTip.show();
    }

    /**
     * 加载数据，判断是否需要等待并加载
     */
    private void loadPhoto() {
        List<Media> imageFolderModelList = PhotoLoader.getInstance().getImageFolderModels();
        // Cached photos are shown at once; otherwise the screen waits for onComplete.
        if (imageFolderModelList != null && imageFolderModelList.size() > 0) {
            adapter.setNewInstance(imageFolderModelList);
        } else {
            PhotoLoader.getInstance().addOnPhotoLoadCompleteListener(this);
        }
    }

    @Override
    public void onComplete() {
        // The loader may call back off the main thread, so the adapter is updated through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Media> imageFolderModelList = PhotoLoader.getInstance().getImageFolderModels();
                if (imageFolderModelList != null && imageFolderModelList.size() > 0) {
                    adapter.setNewInstance(imageFolderModelList);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeDisposable.dispose();
        PhotoLoader.getInstance().removeOnPhotoLoadCompleteListener(this);
        // These Media objects come from the PhotoLoader singleton and outlive this screen, so each
        // is reset here.
        for (int i = 0; i < adapter.getData().size(); i++) {
            Media model = adapter.getData().get(i);
            model.reset();
        }
        PhotoLoader.getInstance().cancel();
        // The loader's data is cleared only when the screen was opened with justOpenGallery set.
        if (getIntent().getBooleanExtra("justOpenGallery", false)) PhotoLoader.getInstance().clear();
    }
}
