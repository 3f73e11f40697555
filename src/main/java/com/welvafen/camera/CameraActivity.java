/*
 * Runs a CameraX capture screen that asks for camera or photo-read permission, binds a back-camera
 * preview and a 4:3 ImageCapture to the activity lifecycle, and handles tap-to-focus and
 * pinch-to-zoom on the viewfinder. Each shot is saved as a timestamped JPEG in a folder beside the
 * app's external files directory, compressed with Luban on an io thread, and its Uri is appended
 * on the main thread to the list held by the PhotoLoader singleton. The isShooting flag blocks
 * further captures until the current shot's preview or fly-to-thumbnail animation finishes, and
 * the list is capped at five entries. With the indicator at position 0 a shot swaps the shooting
 * controls for a send panel; otherwise it joins the horizontal album strip. The album button
 * reruns the permission flow for photo reading, and PhotoLoader's completion callback opens
 * GalleryActivity.
 */
package com.welvafen.camera;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.ChangeBounds;
import androidx.transition.ChangeTransform;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.bumptech.glide.Glide;
import com.google.common.util.concurrent.ListenableFuture;
import com.welvafen.camera.ui.AlbumPhotoAdapter;
import com.welvafen.camera.ui.AlbumTipsView;
import com.welvafen.camera.ui.gallery.GalleryActivity;
import com.welvafen.camera.ui.gallery.Media;
import com.welvafen.camera.ui.gallery.PhotoLoader;
import com.welvafen.camera.ui.photoViewer.ImageViewer;
import com.welvafen.camera.ui.photoViewer.loader.GlideImageLoader;
import com.welvafen.camera.utils.CloseEvent;
import com.welvafen.camera.utils.RxBus;
import com.welvafen.camera.utils.ScreenUtil;
import com.welvafen.camera.utils.permission.PermissionUtils;
import com.welvafen.camera.utils.permission.RxPermissions;
import com.welvafen.camera.widget.FocusView;
import com.welvafen.camera.widget.TextIndicator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Receives thumbnail delete and tap events from AlbumPhotoAdapter and the load-complete callback
 * from PhotoLoader; all three read or change the same PhotoLoader photoModels list that the
 * capture path appends to.
 */
public class CameraActivity extends AppCompatActivity implements AlbumPhotoAdapter.Listener, PhotoLoader.OnPhotoLoadCompleteListener {
    private static final String TAG = "CameraXApp";
    /**
     * Includes milliseconds, so two shots taken within the same second still get distinct file
     * names.
     */
    private static final String FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS";
    /**
     * Stays null until startCamera's provider listener builds the use case; takePhoto returns
     * early while it is null.
     */
    private ImageCapture imageCapture = null;
    private FocusView focusView;
    private ImageView ivBack;
    private ImageView ivAlbum;

    private ImageView ivShooting;
    private ImageView ivPreview;
    private FrameLayout flContainer;
    /**
     * Keeps the preview image's params from the inflated layout, because the capture animation
     * swaps in thumbnail-sized params and each new shot must restore the full-size ones first.
     */
    private ConstraintLayout.LayoutParams ivPreviewLayoutParams;
    private TextView tvSend1;
    private TextView tvSend2;
    private TextView tvAgain;
    private PreviewView viewFinder;
    private ExecutorService cameraExecutor;
    private File folder;
    /**
     * Set only after a successful bindToLifecycle; the focus and zoom handlers skip camera calls
     * while it is null.
     */
    private Camera camera = null;
    /**
     * Set when the user is sent to the system settings page, so the next onResume reruns the
     * permission request once and then clears it.
     */
    private boolean isToSetPermission = false;
    /**
     * True selects the camera permission; the album button sets it to false and nothing sets it
     * back, so later requests, including the retry in onResume, ask for photo access instead.
     */
    private boolean isRequestCameraPermission = true;

    private RecyclerView rvAlbum;
    private AlbumPhotoAdapter albumPhotoAdapter;
    private RelativeLayout rlPhoto;
    /**
     * One dialog instance is created lazily and reused; showPermissionTip only replaces its
     * content.
     */
    private Dialog permissionTip;
    /**
     * Read from the launching intent; values above 1 pick the food wording for the tip text and a
     * separate "seen" preference key.
     */
    private int cameraType = 0;
    private RelativeLayout rlShooting;
    /**
     * Guards against overlapping captures; every completed path of a shot sets it back to false.
     */
    private boolean isShooting = false;
    /**
     * Holds the compression subscription of the latest shot so onDestroy can dispose it.
     */
    private Disposable disposable;
    private Disposable closeDisposable;
    private TextIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without a "cameraType" extra the field keeps 0, which selects the default tip text and
        // key.
        if (intent != null) {
            if (intent.hasExtra("cameraType")) {
                cameraType = intent.getIntExtra("cameraType", 0);
            }
        }
        setContentView(R.layout.activity_camera);

        // 设置照片保存的路径
        folder = new File(getExternalFilesDir(null).getParentFile().getAbsolutePath() + "/apps/__UNI__0000000/doc/photo/");
        // mkdirs also creates any missing parent directories of the photo folder.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The tips overlay appears until its first dismissal; the two cameraType groups track this
        // with separate keys, so each group shows it once.
        if (!sharedPreferences.getBoolean(cameraType > 1 ? "hasSeenAlbumFoodTip" : "hasSeenAlbumTip", false)) {
            FrameLayout contentLayout = findViewById(android.R.id.content);
            AlbumTipsView albumTipsView = new AlbumTipsView(this, cameraType);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            albumTipsView.setLayoutParams(params);
            albumTipsView.setBackgroundColor(Color.TRANSPARENT);
            // Adding the overlay to android.R.id.content places it above the whole inflated layout
            // at full size.
            contentLayout.addView(albumTipsView);
            albumTipsView.setOnDismissListener(() -> {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(cameraType > 1 ? "hasSeenAlbumFoodTip" : "hasSeenAlbumTip", true);
                editor.apply();
            });
        }
        // 初始化View
        findView();
        // 创建聚焦框
        focusView = new FocusView(this);
        // 将聚焦框添加到布局中
        flContainer.addView(focusView);

        // The strip height is one fifth of the screen width, e.g. 1080 px wide gives a 216 px tall
        // strip.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rvAlbum.getLayoutParams();
        layoutParams.height = ScreenUtil.getScreenWidth(this) / 5;
        rvAlbum.setLayoutParams(layoutParams);
        // Horizontal with reverseLayout true, so item 0 sits at the end edge and later items are
        // laid out toward the start.
        rvAlbum.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true));
        rvAlbum.setAdapter(albumPhotoAdapter = new AlbumPhotoAdapter(this));
        // Removing the item animator keeps full refreshes from animating, which the
        // hide-then-reveal trick on the last thumbnail depends on.
        rvAlbum.setItemAnimator(null);
        // The activity later changes photoModels directly and only calls notify methods on this
        // adapter.
        albumPhotoAdapter.setNewInstance(PhotoLoader.getInstance().photoModels);
        // 创建单线程线程池
        cameraExecutor = Executors.newSingleThreadExecutor();
        // 设置监听器
        setListener();
        // 请求权限
        requestPermission();
        // Starts at position 1, which onComplete reports to the gallery as "multiple" mode.
        indicator.setCurrent(1);
        // Photos left in the shared list from earlier use are shown in the strip right away.
        if (!PhotoLoader.getInstance().photoModels.isEmpty()) {
            showFullAlbumPhoto();
        }
    }

    /**
     * 展开相册
     */
    private void showFullAlbumPhoto() {
        // showLast stays true until a new shot hides its thumbnail for the animation.
        albumPhotoAdapter.showLast = true;
        albumPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * 请求权限
     */
    private void requestPermission() {
        // Exactly one permission is requested per call: the camera first, then on the album path
        // the media permission that matches the Android level.
        List<String> list = new ArrayList<>();
        if (isRequestCameraPermission) {
            list.add(Manifest.permission.CAMERA);
            showPermissionTip("相机权限申请说明：", "好伴AI需要您的授权来访问相机用于拍摄/视频，使用扫一扫，允许或拒绝均不会获取任何隐私信息。");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            list.add(Manifest.permission.READ_MEDIA_IMAGES);
            showPermissionTip("照片权限使用说明：", "好伴AI需要您的授权来访问照片，以便您选择、编辑或分享图片。您可以允许访问所有照片，也可以仅选择特定照片，应用不会收集您的任何隐私信息。");
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.READ_MEDIA_IMAGES);
            showPermissionTip("照片权限使用说明：", "好伴AI需要您的授权来访问照片，以便您选择、编辑或分享图片。授权后，应用仅能访问您的相册照片，不会收集您的任何隐私信息。");
        } else {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            showPermissionTip("存储权限使用说明：", "好伴AI需要您的授权来访问设备相册，以便您选择、编辑或分享图片。授权后，应用可访问您的所有图片，但不会收集或存储您的任何隐私信息。");
        }
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(list.toArray(new String[0])).
                subscribe(granted -> {
                    // The explanation tip is dismissed whatever the result, so it never outlives
                    // the system prompt.
                    if (permissionTip != null) {
                        permissionTip.dismiss();
                    }
                    if (granted) {
                        if (isRequestCameraPermission) {
                            // 启动相机
                            startCamera();
                        } else {
                            // The activity is registered as PhotoLoader's completion listener in
                            // setListener, and onComplete is the method that opens the gallery.
                            PhotoLoader.getInstance().loadPhoto(getContentResolver());
                            Log.e("CameraActivity", "loadPhoto");
                        }
                    } else {
                        // A denial offers two choices: open the app's settings page, with onResume
                        // retrying afterwards, or cancel.
                        showConfirmationDialog("没有权限", isRequestCameraPermission ? "需要权限才能使用拍照功能" : "需要访问照片权限才能使用此功能", "去授权", "取消", (dialog, which) -> {
                                    PermissionUtils.goPermissionSet(CameraActivity.this);
                                    isToSetPermission = true;
                                    dialog.cancel();
                                },
                                (dialog, which) -> {
                                    dialog.cancel();
                                    // Only a refused camera permission closes the screen; refusing
                                    // photo access leaves the camera usable.
                                    if (isRequestCameraPermission) {
                                        finish();
                                    }
                                });
                    }
                }, throwable -> Log.e("CameraActivity", "initPermission: " + throwable.getMessage()));
    }

    /**
     * 初始化View
     */
    private void findView() {
        flContainer = findViewById(R.id.fl_container);
        ivBack = findViewById(R.id.iv_back);
        ivShooting = findViewById(R.id.iv_shooting);
        tvAgain = findViewById(R.id.tv_again);
        rvAlbum = findViewById(R.id.rv_album);
        ivPreview = findViewById(R.id.iv_preview);
        rlPhoto = findViewById(R.id.rl_photo);
        rlShooting = findViewById(R.id.rl_shooting);
        indicator = findViewById(R.id.indicator);
        // The mode indicator starts hidden, although its position is still read by the capture and
        // gallery paths.
        indicator.setVisibility(View.GONE);

        viewFinder = findViewById(R.id.viewFinder);
        tvSend1 = findViewById(R.id.tv_send1);
        tvSend2 = findViewById(R.id.tv_send2);
        ivAlbum = findViewById(R.id.iv_album);

        ivPreviewLayoutParams = (ConstraintLayout.LayoutParams) ivPreview.getLayoutParams();
        TextView tipTextView = findViewById(R.id.tipTextView);
        // Values above 1 show the food tip string, matching the tips overlay choice in onCreate.
        if (cameraType > 1) {
            tipTextView.setText(R.string.foodTip);
        } else {
            tipTextView.setText(R.string.tip);
        }
    }

    /**
     * 设置监听器
     */
    private void setListener() {
        indicator.setOnSelectedListener(index -> {
            // Moving to position 0 with photos already taken asks for confirmation; with an empty
            // list the switch happens silently.
            if (index == 0) {
                if (PhotoLoader.getInstance().photoModels.size() > 0) {
                    showConfirmationDialog("温馨提示", "切换到单页拍照模式会丢失当前已拍摄的照片,确定继续吗?", "确定", "取消", (dialog, which) -> {
                        // Confirming clears every taken photo and hides the multi-mode send
                        // button.
                        PhotoLoader.getInstance().photoModels.clear();
                        albumPhotoAdapter.notifyDataSetChanged();
                        tvSend2.setVisibility(View.GONE);
                        dialog.cancel();
                    }, (dialog, which) -> {
                        // Cancelling puts the indicator back on position 1, so the mode does not
                        // change.
                        indicator.setCurrent(1);
                        dialog.cancel();
                    });
                }
            }
        });
        // Registered here and removed in onDestroy, so PhotoLoader does not call back into a
        // destroyed activity.
        PhotoLoader.getInstance().addOnPhotoLoadCompleteListener(this);
        ivBack.setOnClickListener(v -> {
            finish();
        });
        ivAlbum.setOnClickListener(v -> {
            isRequestCameraPermission = false;
            requestPermission();
        });
        // Retake clears the list and brings back the shooting controls that the position 0 capture
        // path hid.
        tvAgain.setOnClickListener(v -> {
            PhotoLoader.getInstance().photoModels.clear();
            ivPreview.setVisibility(View.GONE);
            rlPhoto.setVisibility(View.GONE);
            rlShooting.setVisibility(View.VISIBLE);
        });
        ivShooting.setOnClickListener(v -> {
            takePhoto();
        });
        ScaleGestureDetector detector = new ScaleGestureDetector(this, listener);
        // Every touch event is fed to the scale detector first so pinch zoom works, while focusing
        // reacts only to ACTION_DOWN.
        viewFinder.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                MeteringPointFactory factory = viewFinder.getMeteringPointFactory();
                MeteringPoint point = factory.createPoint(event.getX(), event.getY());
                // Requests autofocus only, with no exposure or white balance metering, and CameraX
                // drops the focus lock after 2 seconds.
                FocusMeteringAction action = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                        .setAutoCancelDuration(2, TimeUnit.SECONDS)
                        .build();
                float x = event.getX();
                float y = event.getY();

                // Centers the focus box on the touch point, e.g. a 100 px box touched at x=300
                // spans from 250 to 350.
                focusView.layout((int) (x - focusView.getWidth() / 2), (int) (y - focusView.getHeight() / 2),
                        (int) (x + focusView.getWidth() / 2), (int) (y + focusView.getHeight() / 2));
                focusView.startFocus();
                // Before the camera is bound the focus box still animates but no metering request
                // is sent.
                if (camera != null) {
                    CameraControl cameraControl = camera.getCameraControl();
                    cameraControl.startFocusAndMetering(action);
                }
                v.performClick();
            }
            // Returning true consumes the gesture so later MOVE and UP events keep arriving for
            // the scale detector.
            return true;
        });

        tvSend1.setOnClickListener(v -> PhotoLoader.getInstance().send(this));
        tvSend2.setOnClickListener(v -> PhotoLoader.getInstance().send(this));
        // 收到关闭事件时结束页面
        closeDisposable = RxBus.getRxBus().toEvent(CloseEvent.class)
                .subscribe(new Consumer<CloseEvent>() {
                    @Override
                    public void accept(CloseEvent event) throws Exception {
                        finish();
                    }
                });
    }

    /**
     * 拍摄照片
     */
    private void takePhoto() {
        // 相机未就绪或正在拍摄时不处理
        if (imageCapture == null || isShooting) return;
        //限制拍摄数量
        if (PhotoLoader.getInstance().photoModels.size() >= 5) {
            Toast.makeText(this, "最多拍摄5张照片", Toast.LENGTH_LONG).show();
            return;
        }
        // Set before takePicture so repeated taps are ignored until the save, compression and
        // animation finish.
        isShooting = true;
        // 用时间戳作为文件名
        String name = new SimpleDateFormat(FILENAME_FORMAT, Locale.CHINA)
                .format(System.currentTimeMillis());
        File file = new File(folder.getAbsolutePath(), name + ".jpg");

        // 创建包含文件的输出选项对象
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(file).build();

        // 拍照并设置回调
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onError(ImageCaptureException exc) {
                isShooting = false;
                Toast.makeText(CameraActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Photo capture failed: " + exc.getMessage(), exc);
            }

            @Override
            public void onImageSaved(ImageCapture.OutputFileResults output) {
                String msg = "Photo capture succeeded: " + output.getSavedUri();
                // Compression runs on an io thread, and the resulting Uri is handed to the main
                // thread for display and list updates.
                disposable = Observable.create(new ObservableOnSubscribe<Uri>() {
                    @Override
                    public void subscribe(ObservableEmitter<Uri> emitter) throws Exception {
                        Luban.with(CameraActivity.this)
                                .load(output.getSavedUri())
                                .ignoreBy(1024) // 设置大于该size会被压缩
                                .setTargetDir(folder.getAbsolutePath()) // 设置压缩后的地址
                                .setCompressListener(new OnCompressListener() { //设置回调
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(File file) {
                                        // The uncompressed original is deleted only after
                                        // compression succeeded into another file, leaving one
                                        // file per shot in the folder.
                                        if (!file.getAbsolutePath().equals(output.getSavedUri().getPath())) {
                                            new File(output.getSavedUri().getPath()).delete();
                                        }
                                        emitter.onNext(Uri.fromFile(file));
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        // If compression fails the uncompressed file's Uri is
                                        // emitted instead, so the shot is still shown and kept.
                                        emitter.onNext(output.getSavedUri());
                                    }
                                }).launch();
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Uri>() {
                            @Override
                            public void accept(Uri uri) throws Exception {
                                // 添加动画
                                ivPreview.setVisibility(View.VISIBLE);
                                ivPreview.setLayoutParams(ivPreviewLayoutParams);
                                ivPreview.requestLayout();
                                // Decodes at screen width by four thirds of it to match the 4:3
                                // capture, e.g. 1080 px wide becomes 1080 by 1440.
                                Glide.with(CameraActivity.this).load(uri).override(ScreenUtil.getScreenWidth(CameraActivity.this), ScreenUtil.getScreenWidth(CameraActivity.this) * 4 / 3).into(ivPreview);
                                // Position 0 shows the shot with the send panel in place of the
                                // shooting controls; any other position files it into the strip.
                                if (indicator.getCurrent() == 0) {
                                    rlPhoto.setVisibility(View.VISIBLE);
                                    tvSend1.setVisibility(View.VISIBLE);
                                    rlShooting.setVisibility(View.GONE);
                                    if (uri != null) {
                                        PhotoLoader.getInstance().photoModels.add(new Media(uri));
                                    }
                                    isShooting = false;
                                } else {
                                    if (uri != null) {
                                        PhotoLoader.getInstance().photoModels.add(new Media(uri));
                                        // Keeps the new last thumbnail hidden while the full-size
                                        // preview flies onto its slot.
                                        albumPhotoAdapter.showLast = false;
                                        albumPhotoAdapter.notifyDataSetChanged();
                                        // Waits 500 ms so the strip has laid out the new item
                                        // before its view position is measured.
                                        rvAlbum.postDelayed(() -> {
                                            ImageView toImageView = (ImageView) (albumPhotoAdapter.getViewByPosition(PhotoLoader.getInstance().photoModels.size() - 1, R.id.iv));
                                            // The view is null when the item is not laid out on
                                            // screen; the animation is then skipped and capturing
                                            // is re-enabled.
                                            if (toImageView == null) {
                                                ivPreview.setVisibility(View.GONE);
                                                isShooting = false;
                                                return;
                                            }
                                            ConstraintLayout root = findViewById(R.id.root);
                                            // Target params match the thumbnail's size and sit at
                                            // the strip's left edge, 12 dp below its top.
                                            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(toImageView.getWidth(), toImageView.getHeight());
                                            layoutParams.leftMargin = rvAlbum.getLeft();
                                            layoutParams.topMargin = rvAlbum.getTop() + ScreenUtil.dip2px(CameraActivity.this, 12);
                                            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                                            layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                                            ivPreview.setLayoutParams(layoutParams);
                                            TransitionSet transitionSet = new TransitionSet();
                                            transitionSet.addTransition(new ChangeBounds());
                                            transitionSet.addTransition(new ChangeTransform());
                                            transitionSet.setDuration(300);
                                            transitionSet.setInterpolator(new AccelerateDecelerateInterpolator());
                                            // beginDelayedTransition records the current full-size
                                            // bounds, so applying the new params animates the
                                            // preview down to the thumbnail over 300 ms.
                                            TransitionManager.beginDelayedTransition(root, transitionSet);
                                            ivPreview.requestLayout();
                                            // After the transition's duration the moving preview
                                            // is hidden, the real thumbnail is revealed and the
                                            // next capture is allowed.
                                            ivPreview.postDelayed(() -> {
                                                ivPreview.setVisibility(View.GONE);
                                                albumPhotoAdapter.showLast();
                                                isShooting = false;
                                            }, transitionSet.getDuration());
                                        }, 500);
                                    }
                                    tvSend2.setVisibility(View.VISIBLE);
                                    // The label shows the running count, e.g. three photos in the
                                    // list give "完成(3)".
                                    tvSend2.setText("完成(" + PhotoLoader.getInstance().photoModels.size() + ")");
                                }
                                Log.d(TAG, msg);
                            }
                        });
            }
        });
    }

    /**
     * 开始使用相机
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main thread once the provider future completes, so views and
        // fields are set there.
        cameraProviderFuture.addListener(() -> {
            try {
                // 用于摄影生命周期的相机
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                // 预览
                Preview preview = new Preview.Builder().build();
                // 将相机镜像预览连接到PreviewView
                preview.setSurfaceProvider(viewFinder.getSurfaceProvider());
                // 设置4:3比例的拍照用例
                imageCapture = new ImageCapture.Builder()
                        .setResolutionSelector(new ResolutionSelector.Builder()
                                .setAspectRatioStrategy(
                                        new AspectRatioStrategy(
                                                AspectRatio.RATIO_4_3,
                                                AspectRatioStrategy.FALLBACK_RULE_AUTO))
                                .build()).build();
                // 选择后置摄像头
                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                // 确保在重新绑定使用情况之前没有摄像头正在运行
                cameraProvider.unbindAll();
                // 将用例绑定到相机
                camera = cameraProvider.bindToLifecycle(this, cameraSelector,
                        preview, imageCapture);

            } catch (Exception e) {
                // A binding failure is only logged, and camera then stays null.
                Log.e(TAG, "Use case binding failed", e);
            }

        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * 界面每次可见都执行
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Retries once after a return from the settings page; clearing the flag keeps later
        // resumes from asking again.
        if (isToSetPermission) {
            requestPermission();
            isToSetPermission = false;
        }
        // Refreshes the strip on every resume, since the shared list may have changed while
        // another screen was on top.
        showFullAlbumPhoto();
        tvSend2.setText("完成(" + PhotoLoader.getInstance().photoModels.size() + ")");
    }

    /**
     * 销毁时释放资源
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes a compression still in progress so its callback cannot touch views of the
        // destroyed activity.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        closeDisposable.dispose();
        cameraExecutor.shutdown();
        // The listener is removed before PhotoLoader is told to cancel and clear its state.
        PhotoLoader.getInstance().removeOnPhotoLoadCompleteListener(this);
        PhotoLoader.getInstance().cancel();
        PhotoLoader.getInstance().clear();
    }

    /**
     * 显示确认对话框
     *
     * @param positiveButton         确定按钮
     * @param negativeButton         取消按钮
     * @param positiveButtonListener 确定按钮点击事件
     * @param negativeButtonListener 取消按钮点击事件
     */
    private void showConfirmationDialog(String title, String message, String positiveButton, String negativeButton, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener) {
        // The dialog has no cancel handling of its own; each listener passed in here calls
        // dialog.cancel itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButton, positiveButtonListener);
        builder.setNegativeButton(negativeButton, negativeButtonListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Zoom is relative: the current ratio is multiplied by the detector's step factor, e.g. 2.0
     * times 1.1 asks for 2.2.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener listener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            //获取当前的缩放倍数
            float zoomRatio = 1;
            if (camera != null) {
                zoomRatio = Objects.requireNonNull(camera.getCameraInfo().getZoomState().getValue()).getZoomRatio();
            }
            float scaleFactor = detector.getScaleFactor();
            if (camera != null) {
                camera.getCameraControl().setZoomRatio(zoomRatio * scaleFactor);
            }
            return true;
        }
    };

    @Override
    public void onDelete(int position) {
        // The list entry is removed before notifyItemRemoved, so the adapter sees the new size
        // when it updates.
        PhotoLoader.getInstance().photoModels.remove(position);
        tvSend2.setText("完成(" + PhotoLoader.getInstance().photoModels.size() + ")");
        // The multi-mode send button disappears once the last photo is deleted.
        tvSend2.setVisibility(PhotoLoader.getInstance().photoModels.isEmpty() ? View.GONE : View.VISIBLE);
        albumPhotoAdapter.notifyItemRemoved(position);
    }

    @Override
    public void onClick(int position, View view) {
        // 点击图片放大查看
        ImageViewer.load(PhotoLoader.getInstance().photoModels)
                .imageLoader(new GlideImageLoader())
                .selection(position)
                .showIndicator(true)
                .reverse(true)
                .orientation(1)
                .start(this, view);
    }

    /**
     * 清空文件夹下所有文件
     *
     * @param dirFile 目标文件夹
     */
    private void clearFolder(File dirFile) {
        // Deletes depth first, emptying each subdirectory before deleting it; the directory passed
        // in is kept and only its contents go.
        if (dirFile.exists()) {
            //判断是否是文件夹
            if (dirFile.isDirectory()) {
                //获取子文件夹目录
                File[] files = dirFile.listFiles();
                if (files != null) {
                    for (File file1 : files) {
                        //递归删除文件夹
                        if (file1.isDirectory()) {
                            clearFolder(file1);
                        }
                        // 删除文件
                        file1.delete();
                    }
                }
            }
        }
    }

    /**
     * 显示权限申请说明对话框
     *
     * @param title   标题
     * @param message 内容
     */
    private void showPermissionTip(String title, String message) {
        // A fresh content view is inflated each call, so a second request replaces the first tip's
        // text in the same dialog.
        View view = View.inflate(this, R.layout.dialog_permission_tip, null);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) view.findViewById(R.id.tvMessage)).setText(message);
        // The window is set up only once: pinned to the top of the screen and stretched to full
        // width.
        if (permissionTip == null) {
            permissionTip = new Dialog(this, R.style.permissionTip);
            permissionTip.setCancelable(true);
            Window window = permissionTip.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
        permissionTip.setContentView(view);
        permissionTip.show();
    }

    @Override
    public void onComplete() {
        Log.d("CameraActivity", "onComplete");
        Intent intent = new Intent(this, GalleryActivity.class);
        // Tells the gallery which mode is active: "multiple" when the indicator is at 1, otherwise
        // "single".
        intent.putExtra("type", indicator.getCurrent() == 1 ? "multiple" : "single");
        startActivity(intent);
    }
}
