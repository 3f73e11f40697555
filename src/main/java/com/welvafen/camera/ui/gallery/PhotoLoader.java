/*
 * Holds process-wide state for picking images and hands the chosen files back to the camera
 * module. `loadPhoto` fills `imageFolderModels` from MediaStore on a background pool and then
 * notifies the registered listeners. `addImageFromJson` appends existing files to `photoModels`.
 * `send` turns `photoModels` into absolute paths as they are, compresses each gallery item whose
 * index is not -1 into a photo folder, and collects every path. Once all work finishes, it calls
 * `clear()`, passes the paths to `JQCameraModule.handleResult` and posts a `CloseEvent`. `clear()`
 * also drops the singleton, so the next `getInstance()` starts with empty lists and no listeners.
 */
package com.welvafen.camera.ui.gallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.welvafen.camera.JQCameraModule;
import com.welvafen.camera.utils.CloseEvent;
import com.welvafen.camera.utils.RxBus;
import com.welvafen.camera.utils.UriUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class PhotoLoader {
    /**
     * Two worker threads; `cancel()` shuts the pool down and `loadPhoto` builds a new one when it
     * finds it shut.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(2);
    private List<Media> imageFolderModels = new ArrayList<>();

    public List<Media> photoModels = new ArrayList<>();


    private List<OnPhotoLoadCompleteListener> onPhotoLoadCompleteListeners = new ArrayList<>();

    private static PhotoLoader INSTANCE;

    private PhotoLoader() {
    }

    /**
     * Code holding the old reference still sees this emptied object, and listeners registered on
     * it are not carried over to the next instance.
     */
    public void clear() {
        imageFolderModels.clear();
        photoModels.clear();
        INSTANCE = null;
    }

    public interface OnPhotoLoadCompleteListener {
        void onComplete();
    }

    public void send(Context context) {
        JSONArray results = new JSONArray();
        // Paths from `photoModels` go into results first and are not compressed.
        for (int i = 0; i < photoModels.size(); i++) {
            Media media = photoModels.get(i);
            File file = UriUtils.uri2File(context, media.uri);
            results.add(file.getAbsolutePath());
        }
        File file = new File((context.getExternalFilesDir(null).getParentFile().getAbsolutePath() + "/apps/__UNI__580A9D5/doc/photo/"));
        if (!file.exists()) {
            file.mkdirs();
        }
        // Items with index -1 are left out of compression and out of results.
        Observable.fromIterable(imageFolderModels)
                .filter(media -> media.index != -1)
                .flatMap(media -> {
                    File originalFile = UriUtils.uri2File(context, media.uri);
                    // Wraps the callback-based compressor so that each image emits exactly one Uri
                    // and then completes.
                    return Observable.create(emitter ->
                            Luban.with(context)
                                    .load(originalFile)
                                    .ignoreBy(1024)
                                    .setTargetDir(file.getAbsolutePath())
                                    .setCompressListener(new OnCompressListener() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onSuccess(File file) {
                                            emitter.onNext(Uri.fromFile(file));
                                            emitter.onComplete();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Log.e("cy", "压缩失败：" + originalFile.getAbsolutePath());
                                            // fall back to the original image
                                            emitter.onNext(media.uri);
                                            emitter.onComplete();
                                        }
                                    })
                                    .launch()
                    );

                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnNext(uri -> results.add(UriUtils.uri2File(context, uri).getAbsolutePath()))
                .doOnComplete(() -> {
                    // results is a separate array, so clearing the lists here does not empty what
                    // is handed to handleResult.
                    clear();
                    JQCameraModule.handleResult(results);
                    RxBus.getRxBus().post(new CloseEvent());
                }).subscribe();
    }
    /**
     * Keeps the first five non-blank paths and drops any whose file is missing or zero-length. For
     * example, 7 paths with 1 blank leave 6 valid, the first 5 are kept, and if one of those is
     * missing, 4 are added. Entries are appended, so repeated calls can push the list past five.
     */
    public void addImageFromJson(JSONArray imagePaths) {
        if (imagePaths == null || imagePaths.isEmpty()) {
            Log.d("PhotoLoader", "imagePaths is null or empty");
            return;
        }

        try {
            // 限制最多处理5张图片
            int maxCount = 5;
            List<String> validPaths = new ArrayList<>();

            // 先收集有效的路径
            for (int i = 0; i < imagePaths.size(); i++) {
                // Null or whitespace-only entries are skipped before the limit is applied, so they
                // do not use up one of the five slots.
                String path = imagePaths.getString(i);
                if (path != null && !path.trim().isEmpty()) {
                    validPaths.add(path);
                }
            }

            // 限制处理的图片数量
            List<String> pathsToProcess = validPaths.size() > maxCount ?
                    validPaths.subList(0, maxCount) : validPaths;

            // 处理图片路径
            for (String path : pathsToProcess) {
                File file = new File(path);
                if (file.exists() && file.length() > 0) {
                    photoModels.add(new Media(Uri.fromFile(file)));
                } else {
                    Log.d("PhotoLoader", "Invalid image file: " + path);
                }
            }
        } catch (Exception e) {
            Log.e("PhotoLoader", "Error processing image paths", e);
        }
    }

    private static boolean isNotImageFile(String filename) {
        if (TextUtils.isEmpty(filename))
            return true;
        File file = new File(filename);
        return !file.exists() || file.length() == 0;
    }

    /**
     * Created on first use, and again after `clear()` has reset it.
     */
    public static PhotoLoader getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PhotoLoader();
        }
        return INSTANCE;
    }

    public void addOnPhotoLoadCompleteListener(OnPhotoLoadCompleteListener onPhotoLoadCompleteListener) {
        // A listener is added only if no equal one is already registered.
        if (!onPhotoLoadCompleteListeners.contains(onPhotoLoadCompleteListener)) {
            onPhotoLoadCompleteListeners.add(onPhotoLoadCompleteListener);
        }
    }

    public void removeOnPhotoLoadCompleteListener(OnPhotoLoadCompleteListener onPhotoLoadCompleteListener) {
        if (onPhotoLoadCompleteListeners.contains(onPhotoLoadCompleteListener)) {
            onPhotoLoadCompleteListeners.remove(onPhotoLoadCompleteListener);
        }
    }


    public List<Media> getImageFolderModels() {
        return imageFolderModels;
    }

    public void cancel() {
        executorService.shutdownNow();
    }

    public void loadPhoto(ContentResolver contentResolver) {
        // Lets loading resume after `cancel()` by replacing the terminated pool.
        if (executorService != null && executorService.isShutdown()) {
            executorService = Executors.newScheduledThreadPool(2);
        }
        executorService.submit(() -> {
            // The list is cleared on the worker thread, so a reload never appends to the results
            // of an earlier one.
            imageFolderModels.clear();
            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.MIME_TYPE
            };
            Uri externalContentUri;
            // From Android Q the collection Uri is taken for the external volume by name; older
            // versions use the fixed constant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                externalContentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else {
                externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; // 低版本兼容性调用
            }
            // Sorted by DATE_ADDED descending, so the newest images come first.
            Cursor cursor = contentResolver.query(externalContentUri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                int idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                int typeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
                while (cursor.moveToNext()) {
                    // Each item's content Uri is the collection Uri with the row's _ID appended.
                    Uri uri = ContentUris.withAppendedId(externalContentUri, cursor.getLong(idCol));
                    String displayName = cursor.getString(nameCol);
                    long size = cursor.getLong(sizeCol);
                    String mimeType = cursor.getString(typeCol);
                    Media item = new Media(uri, displayName, size, mimeType);
                    imageFolderModels.add(item);
                }
                cursor.close();
            }
            // Listeners run on the worker thread, not the main thread, and they are called even
            // when the query returned null and the list is empty.
            if (onPhotoLoadCompleteListeners != null) {
                for (int i = 0; i < onPhotoLoadCompleteListeners.size(); i++) {
                    onPhotoLoadCompleteListeners.get(i).onComplete();
                }
            }
        });
    }
}
