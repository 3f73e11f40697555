/*
 * Shows a full-screen, swipeable pager of the images held by ImageViewerSpec and lets the user
 * delete them, send them through PhotoLoader, or go back. init copies the spec's list, reverses it
 * and remaps the start position if the spec asks, and hands that copy to ImageViewerAdapter.
 * Deletions remove the item from both the spec's shared list and the local copy, so both stay in
 * step. It then asks for photo read permission, showing an explanation tip during the request, and
 * finishes itself when a CloseEvent arrives on RxBus.
 */
package com.welvafen.camera.ui.photoViewer;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.welvafen.camera.CameraActivity;
import com.welvafen.camera.R;
import com.welvafen.camera.ui.gallery.PhotoLoader;
import com.welvafen.camera.utils.CloseEvent;
import com.welvafen.camera.utils.RxBus;
import com.welvafen.camera.utils.permission.PermissionUtils;
import com.welvafen.camera.utils.permission.RxPermissions;
import com.welvafen.camera.widget.PagerIndicator;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageViewerActivity extends AppCompatActivity {
    private TextView tvSend;
    private PagerIndicator pagerIndicator;
    private ViewPager2 viewPager;
    private int mSize=0;
    private TextView tvDelete;
    /**
     * Only when true does a page swipe refresh the indicator; init sets it after the first
     * updateIndicator call, so the initial setCurrentItem does not depend on it.
     */
    private boolean isShowIndicator = false;
    private ImageViewerAdapter mAdapter;
    private ImageView ivBack;
    /**
     * Built lazily by showPermissionTip and reused, so there is at most one tip dialog; the
     * permission result dismisses it.
     */
    private Dialog permissionTip;
    /**
     * Copy of the spec's list, possibly reversed, and the same object the adapter reads, so
     * changes here change what the pager shows.
     */
    private List list;
    /**
     * Set when the user is sent to the system settings screen, so the next onResume asks for the
     * permission again.
     */
    private boolean isToSetPermission=false;
    private Disposable closeDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        init();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks the permission on return from the settings screen, since the user may have
        // granted it there.
        if(isToSetPermission) {
            requestPermission();
        }
        // Cleared on every resume so only the first resume after leaving for settings re-requests.
        isToSetPermission = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // closeDisposable is assigned in init, which onCreate always calls, so the CloseEvent
        // subscription ends with the activity.
        closeDisposable.dispose();
    }

    protected int getLayoutId() {
        return R.layout.image_viewer_activity;
    }

    protected void init() {
        this.tvSend = findViewById(R.id.tv_send);
        this.pagerIndicator = findViewById(R.id.pagerIndicator);
        this.tvDelete = findViewById(R.id.tv_delete);

        this.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> listData = ImageViewerSpec.getInstance().getListData();
                // Deleting the only remaining image empties the spec list and returns to
                // CameraActivity rather than leaving an empty pager.
                if(mAdapter.getItemCount()==1){
                    listData.remove(listData.get(0));
                    startActivity(new Intent(ImageViewerActivity.this, CameraActivity.class));
                    finish();
                }else{
                    // Removes by object, not by index, because the local list may be reversed;
                    // e.g. spec [A,B,C], local [C,B,A], current page 0 removes C from the spec
                    // list, then index 0 locally.
                    listData.remove(list.get(viewPager.getCurrentItem()));
                    list.remove(viewPager.getCurrentItem());
                    // The adapter reads this same list, so notifying the removed index is enough
                    // for it to drop that page.
                    mAdapter.notifyItemRemoved(viewPager.getCurrentItem());
                    Log.e("ImageViewerActivity", "current: "+viewPager.getCurrentItem()+"total: "+mAdapter.getItemCount());
                    // Called directly because removing a page may not raise onPageSelected; this
                    // also refreshes the indicator when isShowIndicator is false.
                    updateIndicator(viewPager.getCurrentItem(),mAdapter.getItemCount());
                    tvSend.setText("完成("+PhotoLoader.getInstance().photoModels.size()+")");
                }
            }
        });
        this.ivBack = findViewById(R.id.iv_back);
        this.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        this.viewPager = findViewById(R.id.viewPager);
        this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.e("ImageViewerActivity", "position: "+position+"total: "+mAdapter.getItemCount());
                if (isShowIndicator) {
                    updateIndicator(position,mAdapter.getItemCount());
                }
            }
        });
        ViewCompat.setTransitionName(viewPager, "shared_element");
        // Copied so that reversing does not reorder the spec's own list.
        list = new ArrayList<>(ImageViewerSpec.getInstance().getListData());
        int position = ImageViewerSpec.getInstance().getPosition();
        if(ImageViewerSpec.getInstance().isReverse()){
            // Maps the spec's index into the reversed order; e.g. size 5 and spec position 1 give
            // 5-1-1 = 3.
            position = list.size()-ImageViewerSpec.getInstance().getPosition()-1;
            Collections.reverse(list);
        }
        mAdapter = new ImageViewerAdapter(list);
        viewPager.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((view, position1) -> finish());
        mSize = mAdapter.getItemCount();
        // Skips positioning for an empty list or a negative position, so the pager stays on its
        // first page.
        if (position >= 0 && mSize > 0) {
            viewPager.setCurrentItem(position, false);
            updateIndicator(position,mSize);
        }
        // The indicator is shown only if the spec asks for it and there is at least one image.
        isShowIndicator = ImageViewerSpec.getInstance().isShowIndicator() && mSize > 0;
        if (isShowIndicator) pagerIndicator.setVisibility(View.VISIBLE);
        this.tvSend.setVisibility(ImageViewerSpec.getInstance().isShowButton() ? View.VISIBLE : View.GONE);
        this.tvDelete.setVisibility(ImageViewerSpec.getInstance().isShowButton() ? View.VISIBLE : View.GONE);
        ivBack.setVisibility(ImageViewerSpec.getInstance().isShowCloseButton() ? View.VISIBLE : View.GONE);
        tvSend.setText("完成("+PhotoLoader.getInstance().photoModels.size()+")");
        tvSend.setOnClickListener(view -> PhotoLoader.getInstance().send(ImageViewerActivity.this));
        // Any CloseEvent posted on the bus closes this viewer; the subscription is disposed in
        // onDestroy.
        closeDisposable = RxBus.getRxBus()
                .toEvent(CloseEvent.class)
                .subscribe(new Consumer<CloseEvent>() {
                    @Override
                    public void accept(CloseEvent closeEvent) throws Exception {
                        finish();
                    }
                });
        // Checked at startup so images can load as soon as the permission is granted.
        requestPermission();
    }
    /**
     * 权限申请
     */
    private void requestPermission(){
        RxPermissions rxPermissions = new RxPermissions(this);
        String permission;
        // Android 14 and up and Android 13 both need READ_MEDIA_IMAGES but show different tip
        // texts; older versions ask for READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
            // Already granted: return early, so no tip is shown and no request is made.
            if (rxPermissions.isGranted(permission)) {
                return;
            } else {
                showPermissionTip("照片权限使用说明：","好伴AI需要您的授权来访问照片，以便您选择、编辑或分享图片。您可以允许访问所有照片，也可以仅选择特定照片，应用不会收集您的任何隐私信息。");
            }
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                permission = Manifest.permission.READ_MEDIA_IMAGES;
                if (rxPermissions.isGranted(permission)) {
                    return;
                } else {
                    showPermissionTip("照片权限使用说明：","好伴AI需要您的授权来访问照片，以便您选择、编辑或分享图片。授权后，应用仅能访问您的相册照片，不会收集您的任何隐私信息。");
                }
            } else {
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                if (rxPermissions.isGranted(permission)) {
                    return;
                } else {
                    showPermissionTip("存储权限使用说明：","好伴AI需要您的授权来访问设备相册，以便您选择、编辑或分享图片。授权后，应用可访问您的所有图片，但不会收集或存储您的任何隐私信息。");
                }
            }
        }
        // The tip stays on screen while the system request is pending; whatever the result, it is
        // dismissed first.
        rxPermissions
                .request(permission)
                .subscribe(granted -> {
                    if(permissionTip!=null){
                        permissionTip.dismiss();
                    }
                    // Rebinds every page so the images, which may have failed to load without
                    // permission, are loaded again.
                    if (granted) {
                        // All requested permissions are granted
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // On denial the user can go to settings or cancel; cancelling closes the
                        // viewer because it can't show photos.
                        showConfirmationDialog(
                                "没有权限",
                                "需要访问照片权限才能使用此功能",
                                "去授权",
                                "取消",
                                (dialog, which) -> {
                                    PermissionUtils.goPermissionSet(this);
                                    // Makes onResume ask again when the user comes back from
                                    // settings.
                                    isToSetPermission=true;
                                    dialog.cancel();
                                },
                                (dialog, which) -> {
                                    dialog.cancel();
                                    finish();
                                }
                        );
                    }
                }, throwable -> {
                    // Request errors are only logged; the activity stays open with no dialog.
                    Log.e("CameraActivity", "initPermission: "+throwable.getMessage() );
                });
    }
    /**
     * Shows a confirmation dialog with given title, message, and button labels.
     *
     * @param title The title of the dialog.
     * @param message The message of the dialog.
     * @param positiveButtonText The text of the positive button.
     * @param negativeButtonText The text of the negative button.
     * @param positiveButtonListener The listener for the positive button.
     * @param negativeButtonListener The listener for the negative button.
     */
    private void showConfirmationDialog(
            String title,
            String message,
            String positiveButtonText,
            String negativeButtonText,
            DialogInterface.OnClickListener positiveButtonListener,
            DialogInterface.OnClickListener negativeButtonListener
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, positiveButtonListener);
        builder.setNegativeButton(negativeButtonText, negativeButtonListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    private void showPermissionTip(String title,String message){
        View inflate = View.inflate(this, R.layout.dialog_permission_tip, null);
        TextView tvTitle = inflate.findViewById(R.id.tvTitle);
        TextView tvMessage = inflate.findViewById(R.id.tvMessage);
        tvTitle.setText(title);
        tvMessage.setText(message);
        // Window settings are applied once, when the dialog is created: pinned to the top and full
        // screen width.
        if(permissionTip==null){
            permissionTip = new Dialog(this, R.style.permissionTip);
            permissionTip.setCancelable(true);
            Window window = permissionTip.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.TOP;
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT; // 设置宽度为全屏宽度
            window.setAttributes(attributes);
        }
        // The content view is replaced on every call, so a reused dialog shows the latest title
        // and message.
        permissionTip.setContentView(inflate);
        permissionTip.show();
    }
    private void updateIndicator(int position,int size){
        pagerIndicator.setCurrent(position,size);
    }
}
