/*
 * Bridges a uni-app JavaScript runtime to native camera, gallery and photo-preview screens. Camera
 * and album calls store the JS callback in a static field, and the static handleResult invokes it
 * once with the chosen images. handleScheme pushes events to a long-lived callback, or buffers the
 * latest event until configGlobalNativeEventFlow registers one. Album access first checks an
 * SDK-dependent read-images permission, shows a top banner tip while the system prompt is up, and
 * stashes the arguments until onRequestPermissionsResult. Remote images are cached on disk: a
 * database lookup by URL returns a stored path, and on a miss Glide downloads the bitmap, writes
 * it as PNG and records the URL-to-path row; previewPhoto and cacheImageURL both chain these three
 * Rx steps.
 */
package com.welvafen.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.flyjingfish.openimagelib.OpenImage;
import com.flyjingfish.openimagelib.OpenImageActivity;
import com.flyjingfish.openimagelib.beans.CloseParams;
import com.flyjingfish.openimagelib.enums.MediaType;
import com.welvafen.camera.ui.gallery.AppDatabase;
import com.welvafen.camera.ui.gallery.GalleryActivity;
import com.welvafen.camera.ui.gallery.NetworkPicture;
import com.welvafen.camera.ui.gallery.PhotoLoader;
import com.welvafen.camera.utils.ScreenUtil;
import com.welvafen.camera.utils.permission.PermissionUtils;
import com.welvafen.camera.utils.permission.RxPermissions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class JQCameraModule extends UniModule {
    /**
     * Shared by openCamera and openAlbum, so a later call replaces an earlier callback that has
     * not yet been answered; handleResult consumes it.
     */
    private static UniJSCallback sCallback;
    /**
     * Invoked with invokeAndKeepAlive, so the same JS callback can receive many scheme events.
     */
    private static UniJSCallback sSchemeCallback;
    /**
     * Holds an event that arrived before any callback was registered; only the latest such event
     * is kept, because each one overwrites the previous.
     */
    private static JSONObject schemeEventResult;
    /**
     * Set by openAlbum and read, then cleared, by onRequestPermissionsResult, which uses it only
     * as a flag that an album request is waiting.
     */
    private UniJSCallback pendingAlbumCallback;
    private JSONArray pendingImagePaths; // 缓存 imagePaths
    /**
     * One tip dialog reused across calls; onRequestPermissionsResult nulls it after dismissing it,
     * so the next tip is built anew.
     */
    private Dialog permissionTip;

    /**
     * Returns null when the uni instance context is not an Activity; every public entry point then
     * does nothing, and no callback is stored or invoked.
     */
    private Activity getCurrentActivity() {
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }

    @UniJSMethod(uiThread = true)
    public void configGlobalNativeEventFlow(UniJSCallback callback) {
        // Replaces any earlier registration, then replays a buffered event at once if there is
        // one; the buffer is not cleared here, so a later registration replays it again.
        sSchemeCallback = callback;
        if(schemeEventResult==null){
            return;
        }
        sSchemeCallback.invokeAndKeepAlive(schemeEventResult);

    }

    @UniJSMethod(uiThread = true)
    public void openCamera(JSONArray imagePaths, UniJSCallback callback) {
        // The two-argument form defaults the camera type to 2.
        openCamera(imagePaths, 2, callback);
    }
    @UniJSMethod(uiThread = true)
    public void openCamera(JSONArray imagePaths, int type, UniJSCallback callback) {
        Log.d("JQCameraModule", "openCamera imagePaths: " + (imagePaths != null ? imagePaths.toJSONString() : "null"));
        Activity currentActivity = getCurrentActivity();

        Log.d("CameraActivity", "currentActivity=" + currentActivity + ", class=" + (currentActivity != null ? currentActivity.getClass().getName() : "null"));

        if (currentActivity != null) {
            // The callback is stored only after an Activity is found, so with no Activity an older
            // sCallback stays in place.
            sCallback = callback;
            // A null or empty array skips PhotoLoader entirely, leaving whatever it already holds.
            if (imagePaths != null && !imagePaths.isEmpty()) {
                // 如果 imagePaths 不为空，添加到 PhotoLoader
                PhotoLoader.getInstance().addImageFromJson(imagePaths);
            }
            // 启动 CameraActivity 并传递 type
            Intent intent = new Intent(currentActivity, CameraActivity.class);
            intent.putExtra("cameraType", type); // 设置调用方式
            currentActivity.startActivity(intent);
        }
    }

    /**
     * Only permission results carrying this code are handled in onRequestPermissionsResult; others
     * just go to super.
     */
    private static final int REQUEST_CODE_ALBUM_PERMISSION = 1002;

    @UniJSMethod(uiThread = true)
    public void openAlbum(JSONArray imagePaths, UniJSCallback callback) {
        Activity currentActivity = getCurrentActivity();
        Log.d("CameraActivity", "currentActivity=" + currentActivity + ", class=" + (currentActivity != null ? currentActivity.getClass().getName() : "null"));
        if (currentActivity == null) {
            Log.e("JQCameraModule", "Current activity is null, cannot open Gallery.");
            return;
        }
        // The callback is kept in two places: sCallback for the final result from the gallery, and
        // pendingAlbumCallback as the marker that a permission answer is awaited.
        sCallback = callback;
        // 暂存参数和回调，等权限授予后再用
        pendingImagePaths = imagePaths;
        pendingAlbumCallback = callback;

        String permission;
        String title;
        String content;
        // Android 13 and later ask for READ_MEDIA_IMAGES, and older versions ask for
        // READ_EXTERNAL_STORAGE; title and content only feed the tip banner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
            title = "照片权限使用说明：";
            content = "好伴AI需要您的授权来访问照片，以便您选择、编辑或分享图片。授权后，应用仅能访问您的相册照片，不会收集您的任何隐私信息。";
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            title = "存储权限使用说明：";
            content = "好伴AI需要您的授权来访问设备相册，以便您选择、编辑或分享图片。授权后，应用可访问您的所有图片，但不会收集或存储您的任何隐私信息。";
        }
        // On Android 14 and later only the banner text changes, to mention partial photo
        // selection; the permission stays READ_MEDIA_IMAGES from the branch above.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            title = "照片权限使用说明：";
            content = "好伴AI需要您的授权来访问照片，以便您选择、编辑或分享图片。您可以允许访问所有照片，也可以仅选择特定照片，应用不会收集您的任何隐私信息。";
        }
            // When already granted, the gallery opens with the arguments directly; the pending
            // fields stay set until a later result with this request code clears them.
            if (currentActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            openGalleryActivity(currentActivity, imagePaths);
        } else {
            // 显示权限弹窗
            showPermissionTip(currentActivity, title, content);
            // The tip is shown before the system prompt so both are visible together; the answer
            // arrives in onRequestPermissionsResult under REQUEST_CODE_ALBUM_PERMISSION.
            currentActivity.requestPermissions(new String[]{permission}, REQUEST_CODE_ALBUM_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ALBUM_PERMISSION) {
            Activity currentActivity = getCurrentActivity();
            // The tip is dismissed whatever the answer, and a dismiss failure is only logged so
            // the grant handling below still runs.
            if (permissionTip != null && permissionTip.isShowing()) {
                try {
                    permissionTip.dismiss();
                } catch (Exception e) {
                    Log.e("JQCameraModule", "permissionTip dismiss error", e);
                }
                permissionTip = null;
            }
            // An empty grantResults array, as when the request is interrupted, falls into the
            // denial branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限通过，使用暂存的参数和回调
                if (currentActivity != null && pendingAlbumCallback != null) {
                    openGalleryActivity(currentActivity, pendingImagePaths);
                }
            } else {
                // 权限拒绝，弹窗引导用户去设置
                if (currentActivity != null) {
                    showConfirmationDialog(currentActivity,
                            "没有权限",
                            "需要访问照片权限才能使用此功能",
                            "去授权", "取消",
                            (dialog, which) -> {
                                // The positive button sends the user to the app's permission
                                // settings; nothing reopens the gallery when they come back.
                                PermissionUtils.goPermissionSet(currentActivity);
                                dialog.cancel();
                            },
                            (dialog, which) -> dialog.cancel());
                }
            }
            // Cleared on both grant and denial, so a stale request cannot be replayed by a later
            // result.
            pendingImagePaths = null;
            pendingAlbumCallback = null;
        }
    }

    // 跳转相册
    private void openGalleryActivity(Activity activity, JSONArray imagePaths) {
        // Unlike openCamera, this passes imagePaths to PhotoLoader without an emptiness check.
        PhotoLoader.getInstance().addImageFromJson(imagePaths);
        Intent intent = new Intent(activity, GalleryActivity.class);
        // The gallery is launched in multiple-selection mode with justOpenGallery set; its result
        // is expected to come back through handleResult.
        intent.putExtra("type", "multiple");
        intent.putExtra("justOpenGallery", true);
        activity.startActivity(intent);
    }

    public Observable<String> queryImagePathFromDatabase(String url) {
        // The lookup runs on whichever thread subscribes; both callers subscribe on
        // Schedulers.io(). An exception thrown by the DAO inside create is delivered as onError.
        return Observable.create(emitter -> {
                // 在这里查询本地数据库并设置 path 字段
                List<NetworkPicture> list = AppDatabase.getInstance().networkPictureDao().findPictureByUrl(url);
                String path = null;
                // When several rows share the URL, only the first row's path is used.
                if (!list.isEmpty()) {
                    path = list.get(0).path;
                }
            Log.d("JQCameraModule", "queryImagePathFromDatabase: " + url + " path: " + path);
                if (path != null) {
                    emitter.onNext(path);
                } // 完成数据库查询操作
                // Completing without a value is what lets a caller's switchIfEmpty fall through to
                // downloading the image.
                emitter.onComplete();
        });
    }


    @UniJSMethod(uiThread = true)
    public void previewPhoto(JSONArray imageUrls, int itemIndex) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            Log.e("JQCameraModule", "Current activity is null, cannot preview Photo");
            return;
        }
        // Get the position of the photo you want to display.
        // Verify if the default value itemIndex is within the valid range.
        // If not, set it to 0.
        if (itemIndex < 0 || itemIndex > imageUrls.size() - 1) {
            itemIndex = 0;
        }

        // 使用 fastjson 将 JSONArray 转为字符串列表
        List<String> list = JSON.parseArray(imageUrls.toJSONString(), String.class);

        // 用于存放所有的图片路径
        List<String> paths = new ArrayList<>();
        int finalItemIndex = itemIndex; // 将 itemIndex 暂存入 final 变量

        // 遍历列表并处理
        // concatMapDelayError keeps the given order, and an image that fails is left out while the
        // others still load.
        Observable.fromIterable(list)
                .concatMapDelayError(url -> {
                    // The prefix test also matches https URLs; any other string, such as a local
                    // path, is shown as given.
                    if (url.startsWith("http")) {
                        // 如果是 http 开头，则执行查询本地数据库、保存图片和保存图片路径的任务
                    return this.queryImagePathFromDatabase(url)
                            .switchIfEmpty(saveImage(currentActivity, url)
                                    .flatMap(path -> saveImagePathToDatabase(url, path)
                                            .andThen(Observable.just(path))));
                    } else {
                        // 如果不是 http 开头，直接返回本地资源
                        return Observable.just(url);
                    }
                })
                .subscribeOn(Schedulers.io()) // 使用 IO 线程进行异步操作
                .observeOn(AndroidSchedulers.mainThread()) // 在主线程处理UI更新
                .onErrorResumeNext(Observable.empty()) // 在出现错误时继续执行
                .doOnComplete(() -> {
                    // This runs once, after every successful path has reached doOnNext, and builds
                    // and shows the viewer on the main thread.
                    FrameLayout.LayoutParams layoutParams =
                            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Set the margin.
                    layoutParams.setMargins(ScreenUtil.dip2px(currentActivity, 22f), ScreenUtil.dip2px(currentActivity, 10f) + ScreenUtil.getStatusBarHeight(currentActivity),
                            0, 0);

                    CloseParams closeParams = new CloseParams();
                    closeParams.setCloseLayoutParams(layoutParams);
                    // Customize the user interface.
                    closeParams.setCloseSrc(R.drawable.back);

                    // Open the picture preview.
                    OpenImage.with(currentActivity)

                            .setOnPermissionsInterceptListener(new com.flyjingfish.openimagelib.listener.OnPermissionsInterceptListener() {
                                @Override
                                public void requestPermission(OpenImageActivity activity, String[] permissionArray, com.flyjingfish.openimagelib.listener.OnRequestPermissionListener call) {
                                    // The current Activity must be a FragmentActivity, or this
                                    // cast throws when the viewer asks for permission.
                                    RxPermissions rxPermissions = new RxPermissions((FragmentActivity) currentActivity);
                                    String permission;
                                    String title = "照片权限使用说明：";
                                    String content="好伴AI需要您的授权来访问照片，以便您选择、编辑或分享图片。您可以允许访问所有照片，也可以仅选择特定照片，应用不会收集您的任何隐私信息。";
                                    // On Android 14 and later the declared defaults apply; Android
                                    // 13 keeps the photo title with different wording, and older
                                    // versions switch to storage wording and
                                    // READ_EXTERNAL_STORAGE.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                        permission =  Manifest.permission.READ_MEDIA_IMAGES;

                                    }else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                                        permission = Manifest.permission.READ_MEDIA_IMAGES;
                                        content = "好伴AI需要您的授权来访问照片，以便您选择、编辑或分享图片。授权后，应用仅能访问您的相册照片，不会收集您的任何隐私信息。";

                                    } else {
                                        permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                                        title = "存储权限使用说明：";
                                        content = "好伴AI需要您的授权来访问设备相册，以便您选择、编辑或分享图片。授权后，应用可访问您的所有图片，但不会收集或存储您的任何隐私信息。";

                                    }
                                    // 如果已经获得权限，直接结束请求
                                    if (rxPermissions.isGranted(permission)) {
                                        return;
                                    }
                                    showPermissionTip(currentActivity,title,content);
                                    rxPermissions.request(permission).subscribe(
                                            granted -> {
                                                // The shared tip is dismissed but not nulled here,
                                                // so the next showPermissionTip call reuses this
                                                // Dialog instance.
                                                if(permissionTip != null) {
                                                    permissionTip.dismiss();
                                                }
                                                if (!granted) {
                                                    // 显示没有权限弹窗，引导用户去设置页授权
                                                    showConfirmationDialog(currentActivity,
                                                            "没有权限",
                                                            "需要访问照片权限才能使用此功能",
                                                            "去授权", "取消",
                                                            (dialog, which) -> {
                                                                PermissionUtils.goPermissionSet(currentActivity);
                                                                dialog.cancel(); // 用户选择去授权后取消弹窗
                                                            },
                                                            (dialog, which) -> {
                                                                dialog.cancel(); // 用户选择取消
                                                                // Cancelling also closes the viewer screen passed in
                                                                // by the library, not the uni page underneath.
                                                                activity.finish(); // 退出当前页面
                                                            });
                                                }

                                            },
                                            error -> Log.e("CameraActivity", "initPermission: " + error.getMessage())
                                    );
                                }

                                @Override
                                public boolean hasPermissions(OpenImageActivity activity, String[] permissionArray) {
                                    // Always reporting false makes the library route every
                                    // permission need through requestPermission above.
                                    return false;
                                }
                            }).setNoneClickView()
                            .setShowClose(closeParams)
                            .setOpenImageStyle(R.style.MyAppPhotosTheme)
                            .setSrcImageViewScaleType(ImageView.ScaleType.CENTER_CROP, true)
                            .setImageUrlList(paths, MediaType.IMAGE) // 设置图集
                            .setClickPosition(finalItemIndex) // 设置点击位置
                            .show();

                }).doOnNext(path -> paths.add(path)).subscribe(); // 保存路径

    }

    @UniJSMethod(uiThread = true)
    public void cacheImageURL(String imageUrl ,UniJSCallback callback) {
        // Logged before any validation, so null or blank input still appears in the log.
        Log.d("JQCameraModule", "getImagePathByUrl options: " + imageUrl);
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            Log.e("JQCameraModule", "Current activity is null, cannot cache ImageURL.");
            return;
        }
        // 在调用 saveImage 之前检查 imageUrl 是否为空
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            return;
        }
        //去掉url参数
        if (imageUrl.contains("?auth_key")) {
            imageUrl = imageUrl.split("\\?auth_key")[0];
        }
        // An effectively final copy is needed because imageUrl is reassigned above and is captured
        // by the lambdas below.
        String url = imageUrl;
        // 执行查询本地数据库、保存图片和保存数据库的操作
        queryImagePathFromDatabase(imageUrl)
                .switchIfEmpty(saveImage(currentActivity, url)
                        .flatMap(path -> saveImagePathToDatabase(url, path)
                                .andThen(Observable.just(path))))
                .subscribeOn(Schedulers.io()) // 使用 IO 线程进行异步操作
                .observeOn(AndroidSchedulers.mainThread()) // 在主线程处理UI更新
                .onErrorResumeNext(Observable.empty()) // 在出现错误时继续执行
                .doOnNext(path -> {
                    Log.d("doOnNext", path);
                    // Invoked at most once with the local file path; on a download or database
                    // failure the error is swallowed and the callback never fires.
                    callback.invoke(path);
                })
                .subscribe();
    }


    /*
    保存图片到本地并返回图片路径
     */
    public Observable<String> saveImage(Context context ,String url) {
        // The folder sits under the parent of the app's external files directory, so every cached
        // picture shares one flat folder.
        String dirPath = context.getExternalFilesDir(null).getParentFile().getAbsolutePath() + "/apps/__UNI__XXXXXXX/doc/picture/";
        File folder = new File(dirPath);

        // Creation happens as soon as saveImage is called, not on subscription; the result of
        // mkdirs is not checked.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        return Observable.create(emitter -> {
                        // Nothing is downloaded until the Observable is subscribed; Glide then
                        // reports the outcome through exactly one of the two overrides below.
                        Glide.with(context)
                                .asBitmap()
                                .load(url)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        try {
                                            // Starts at the full length, so a URL without
                                            // "?auth_key=" keeps its entire path when the
                                            // extension is computed.
                                            int index = url.length();
                                            if (url.contains("?auth_key=")) {
                                                // 去掉url ？auth_key=后面的字符
                                                index = url.indexOf("?auth_key=");
                                            }
                                            // The file name is the SHA-256 of the full URL plus
                                            // the text from the last '.' of the path up to
                                            // "?auth_key=" or the end. For example,
                                            // "p/a.jpg?auth_key=1" gives the hash followed by
                                            // ".jpg", and "p/a" the hash alone. Any exception in
                                            // this block is emitted as the error.
                                            int dot = url.lastIndexOf(".", index);
                                            String filename = com.welvafen.camera.utils.SHA256Utils.sha256(url) + (dot > url.lastIndexOf("/", index) ? url.substring(dot, index) : "");
                                            // The same URL always maps to the same file, so a
                                            // second download overwrites the earlier file.
                                            File file = new File(folder, filename);
                                            try (OutputStream out = new FileOutputStream(file)) {
                                                // The bytes are always PNG, whatever extension the
                                                // name carries; PNG is lossless, so the quality
                                                // value of 100 has no effect.
                                                resource.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                out.flush();
                                            }
                                            // Only the absolute path is emitted; callers store it
                                            // in the database and show or return it.
                                            emitter.onNext(file.getAbsolutePath());

                                            // 打印当前url
                                            Log.d("JQCameraModule", "saveImage: " + url);
                                            emitter.onComplete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            emitter.onError(e);
                                        }
                                    }

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        // A failed load becomes an IOException, which previewPhoto
                                        // and cacheImageURL both turn into an empty result.
                                        emitter.onError(new IOException("load failed: " + url));
                                    }
                                });
                    }
                );
    }

    /*
    保存图片路径到本地数据库
     */
    public Completable saveImagePathToDatabase(String url, String path) {
        // The insert runs when the Completable is subscribed, on the subscribing thread; any DAO
        // exception becomes onError, so the path after it is not emitted.
        return Completable.create(emitter -> {
            try {
                // 在这里保存图片路径信息到本地数据库
                NetworkPicture networkPicture = new NetworkPicture(url, path);
                AppDatabase.getInstance().networkPictureDao().insert(networkPicture);
                Log.d("JQCameraModule", "saveImagePathToDatabase: " + url);

                // 完成数据库操作
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Invokes the stored callback once and clears it, so a second result without a new openCamera
     * or openAlbum call is dropped; a null result throws on the log line first.
     */
    public static void handleResult(JSONArray result) {
        Log.e("cy", "handleResult: " + result.toJSONString());
        if (sCallback != null) {
            sCallback.invoke(result);
            sCallback = null;
        }
    }
    /**
     * Delivers straight away when a JS callback is registered; otherwise it keeps this event in
     * place of any earlier buffered one for configGlobalNativeEventFlow to replay.
     */
    public static void handleScheme(JSONObject result) {
        Log.e("cy", "handleScheme: " + result);
        if (sSchemeCallback != null) {
            Log.d("cy", "handleScheme11111: " + result);
            sSchemeCallback.invokeAndKeepAlive(result);
        } else {
            Log.d("cy", "handleScheme22222: " + result);
            schemeEventResult = result;
        }
    }

    /**
     * Both listeners are supplied by the caller, and each listener in this class cancels the
     * dialog itself.
     */
    private void showConfirmationDialog(Context context, String title, String message, String positiveButton, String negativeButton, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButton, positiveButtonListener);
        builder.setNegativeButton(negativeButton, negativeButtonListener);
        builder.create().show();
    }
    /**
     * The view is inflated anew on each call, but the Dialog and its window settings are created
     * only when permissionTip is null.
     */
    private void showPermissionTip(Context context, String title, String content) {

        View view = View.inflate(context, R.layout.dialog_permission_tip, null);
        // 修改 view 中的 TextView（或其他视图）内容
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(content);
        if (permissionTip == null) {
            // The dialog is bound to the context of the call that creates it and is reused with
            // that context until it is nulled.
            permissionTip = new Dialog(context, R.style.permissionTip);
            permissionTip.setCancelable(true);

            Window window = permissionTip.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Pins the tip to the top at full width so it does not cover the centered system
            // permission prompt.
            lp.gravity = Gravity.TOP; // 居顶
            lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度填充

            window.setAttributes(lp);
        }
        // 设置 Dialog 的内容视图
        permissionTip.setContentView(view);

        // 显示 Dialog
        permissionTip.show();
    }


}
