/*
 * Builds a screen of four buttons in code that open the camera, the gallery and an image viewer,
 * and look up a local path for a URL. The camera and the gallery both get the jsonArray paths
 * through the PhotoLoader singleton, and the camera also gets them as a JSON intent extra. The
 * viewer and the path lookup use viewImageArray, where remote entries are first looked up in
 * JQCameraModule's cache and, when nothing is cached, downloaded, with the new path then stored.
 * The RxJava chains do the work on the io scheduler and deliver results on the main thread.
 */
package com.welvafen.camera.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.welvafen.camera.CameraActivity;
import com.welvafen.camera.JQCameraModule;
import com.welvafen.camera.ui.gallery.GalleryActivity;
import com.welvafen.camera.ui.gallery.Media;
import com.welvafen.camera.ui.gallery.PhotoLoader;
import com.welvafen.camera.ui.photoViewer.ImageViewer;
import com.welvafen.camera.ui.photoViewer.loader.GlideImageLoader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TestActivity extends AppCompatActivity {


    /**
     * Paths handed to the gallery and the camera; emptied in onPause.
     */
    private JSONArray jsonArray = new JSONArray();

    /**
     * Mixed list for the viewer: local file paths are used as they are, and entries starting with
     * http are first turned into local paths.
     */
    private JSONArray viewImageArray = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        jsonArray.add("/storage/emulated/0/DCIM/Camera/IMG_20250216_124735.jpg");
        jsonArray.add("/storage/emulated/0/DCIM/Screenshots/Screenshot_2025-02-14-18-38-54-333_com.jingdong.app.mall.jpg");
        jsonArray.add("/storage/emulated/0/Android/data/com.welvafen.WiseDiagAndroid/apps/__UNI__APPID/doc/photo/2025-02-19-13-58-41-604.jpg");

        viewImageArray.add("/storage/emulated/0/DCIM/Camera/IMG_20250216_124735.jpg");
        viewImageArray.add("https://pic.example/file/sample.jpg?auth_key=YOUR_AUTH_KEY");

        LinearLayout linearLayout = new LinearLayout(this);
        // The padding here and the top margins below are raw pixels, not dp, so the spacing
        // changes with screen density.
        linearLayout.setPadding(200, 200, 0, 0);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button openCamera = new Button(this);
        openCamera.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        openCamera.setText("打开相机");
        openCamera.setOnClickListener(view -> {
            testOpenCamera();
        });
        linearLayout.addView(openCamera);

        Button openAlbum = new Button(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 50;
        openAlbum.setLayoutParams(layoutParams);
        openAlbum.setText("打开相册");
        openAlbum.setOnClickListener(view -> {
            testOpenGallery();
        });
        linearLayout.addView(openAlbum);

        Button viewImg = new Button(this);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.topMargin = 50;
        viewImg.setLayoutParams(layoutParams2);
        viewImg.setText("打开图片预览");
        viewImg.setOnClickListener(view -> {
            testViewImage();
        });
        linearLayout.addView(viewImg);

        Button getImagePath = new Button(this);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.topMargin = 50;
        getImagePath.setLayoutParams(layoutParams3);
        getImagePath.setText("获取图片路径");
        getImagePath.setOnClickListener(view -> {
            testGetImagePath();
        });
        linearLayout.addView(getImagePath);

        setContentView(linearLayout);
    }

    private void testGetImagePath() {
        // 与 testViewImage 相同：优先使用已缓存的本地路径，否则下载后保存映射；得到路径后提示给用户
        String url = viewImageArray.getString(1);
        JQCameraModule jqCameraModule = new JQCameraModule();
        // switchIfEmpty subscribes to the download branch only when the cache query completes
        // without a path, and the new path is emitted only after the mapping write completes; any
        // error becomes an empty completion, so a failed lookup or download shows no toast.
        jqCameraModule.queryImagePathFromDatabase(url).switchIfEmpty(jqCameraModule.saveImage(this, url).flatMap(path -> {
            return jqCameraModule.saveImagePathToDatabase(url, path).andThen(Observable.just(path));
        })).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext(Observable.empty())
                .doOnNext(path -> Toast.makeText(this, path, Toast.LENGTH_LONG).show()).subscribe();
    }

    private void testViewImage() {

        // Serializes and parses the JSONArray back to get a typed List<String>.
        List<String> tempList = JSON.parseArray(viewImageArray.toJSONString(), String.class);
        List<Media> media = new ArrayList();
        JQCameraModule jqCameraModule = new JQCameraModule();
        // flatMap merges inner results as they arrive, so a local or cached path can be added
        // before an earlier remote one finishes, and the media order can differ from the array
        // order.
        Observable.fromIterable(tempList).flatMap(value -> {
            if (value.startsWith("http")) {
                // 优先使用已缓存的本地路径，否则下载后保存映射
                return jqCameraModule.queryImagePathFromDatabase(value).switchIfEmpty(jqCameraModule.saveImage(this, value).flatMap(path -> {
                    return jqCameraModule.saveImagePathToDatabase(value, path).andThen(Observable.just(path));
                }));
            }
            // Non-http entries are passed on unchanged and later wrapped as file Uris.
            return Observable.just(value);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext(Observable.empty()).doOnComplete(() -> {
            ImageViewer.load(media).imageLoader(new GlideImageLoader()).selection(0).showIndicator(true).showButton(false).showCloseButton(false).orientation(1).start(this, null);
        }).doOnNext(val -> media.add(new Media(Uri.fromFile(new File(val))))).subscribe();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Empties the list whenever the screen pauses, which includes starting the camera or the
        // gallery, so later taps in the same instance hand over an empty list.
        jsonArray.clear();
    }

    private void testOpenGallery() {
        // Paths are pushed into the PhotoLoader singleton before the intent is sent, so they are
        // in place when GalleryActivity starts.
        PhotoLoader.getInstance().addImageFromJson(jsonArray);
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("type", "multiple");
        intent.putExtra("justOpenGallery", true);
        startActivity(intent);
    }

    private void testOpenCamera() {
        PhotoLoader.getInstance().addImageFromJson(jsonArray);
        Intent intent = new Intent(this, CameraActivity.class);
        // Besides the PhotoLoader copy, the camera gets the same paths as a JSON string under
        // options.
        intent.putExtra("options", jsonArray.toJSONString());
        startActivity(intent);
    }
}
