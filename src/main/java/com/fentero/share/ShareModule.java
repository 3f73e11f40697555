/*
 * Exposes uni-app JS methods that upload a file to OSS. The file can be an explicit path, the path
 * ShareActivity stored from a share, or a file the user picks. Each entry method copies the info
 * map's credentials and target into fields and persists them with ShareActivity.setValue.
 * ossUpload then reads them back from preferences, so an upload uses the most recently stored
 * settings. One kept-alive JS callback receives the codes: 1 for file chosen, 2 for progress, 0
 * for success URL, 3 for failure and 5 for picker not completed.
 */
package com.fentero.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class ShareModule extends UniModule {

    /**
     * Set by selectPDFWithOption and used when request 1001 returns in onActivityResult. A later
     * call replaces it.
     */
    UniJSCallback fileSelectJsCallback = null;
    /**
     * Written by every entry method, but ossUpload uses same-named locals read from preferences
     * instead.
     */
    String accessKeyId = "";
    String secretKeyId = "";
    String securityToken = "";
    String endpoint = "";
    String bucket = "";
    /**
     * Only its "CHAT" entry is persisted, as the upload directory.
     */
    Map <String, String> dir;

    @UniJSMethod
    public void uploadFileToOSSWithOption(Map<String, Object> info, UniJSCallback jsCallback) {
        accessKeyId = (String) info.get("accessKey");
        secretKeyId = (String) info.get("accessKeySecret");
        securityToken = (String) info.get("securityToken");
        endpoint = (String) info.get("endpoint");
        bucket = (String) info.get("bucket");
        dir = (Map) info.get("dir");
        String uploadFile = (String) info.get("path");
        ShareActivity.setValue(mUniSDKInstance.getContext(), "accessKeyId", accessKeyId);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "secretKeyId", secretKeyId);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "securityToken", securityToken);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "endpoint", endpoint);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "bucket", bucket);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "dir", dir.get("CHAT"));
        if (TextUtils.isEmpty(uploadFile)) {
            return;
        }
        Log.e("jj", "uploadFile>>" + uploadFile);
        // ossUpload reads preferences and builds the client, so it runs off the calling thread.
        new Thread(() -> {
            ossUpload(uploadFile, jsCallback);
        }).start();
    }


    @UniJSMethod
    public void configSelectDocument(Map<String, Object> info, UniJSCallback jsCallback) {
        accessKeyId = (String) info.get("accessKey");
        secretKeyId = (String) info.get("accessKeySecret");
        securityToken = (String) info.get("securityToken");
        endpoint = (String) info.get("endpoint");
        bucket = (String) info.get("bucket");
        dir = (Map) info.get("dir");
        ShareActivity.setValue(mUniSDKInstance.getContext(), "accessKeyId", accessKeyId);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "secretKeyId", secretKeyId);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "securityToken", securityToken);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "endpoint", endpoint);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "bucket", bucket);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "dir", dir.get("CHAT"));
        String path = ShareActivity.getPath(mUniSDKInstance.getContext());
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Log.e("jj", "configSelectDocument>>" + path);
        // Cleared before the upload starts, so a repeat call does not upload the same shared item
        // again.
        ShareActivity.setPath(mUniSDKInstance.getContext(), "");
        new Thread(() -> {
            ossUpload(path, jsCallback);
        }).start();
    }


    @UniJSMethod
    public void selectPDFWithOption(Map<String, Object> info, UniJSCallback jsCallback) {
        Log.e("jj", "selectPDFWithOption");
        accessKeyId = (String) info.get("accessKey");
        secretKeyId = (String) info.get("accessKeySecret");
        securityToken = (String) info.get("securityToken");
        endpoint = (String) info.get("endpoint");
        bucket = (String) info.get("bucket");
        dir = (Map) info.get("dir");
        ShareActivity.setValue(mUniSDKInstance.getContext(), "accessKeyId", accessKeyId);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "secretKeyId", secretKeyId);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "securityToken", securityToken);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "endpoint", endpoint);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "bucket", bucket);
        ShareActivity.setValue(mUniSDKInstance.getContext(), "dir", dir.get("CHAT"));
        this.fileSelectJsCallback = jsCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Activity activity = (Activity) mUniSDKInstance.getContext();
        // Request code 1001 is the only one onActivityResult handles.
        activity.startActivityForResult(intent, 1001);
    }

    @UniJSMethod
    public void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {

            file.delete();
        }
    }

    @UniJSMethod
    public void clearCache() {
        // getCacheDirPath recreates the folder if missing before deleteDir removes it with all
        // copies.
        File file = new File(FileUtils.getCacheDirPath(mUniSDKInstance.getContext()));
        FileUtils.deleteDir(file);
    }

    @UniJSMethod
    public void destroy() {
        // UploadUtil keeps only the latest task, so only that upload is cancelled before the cache
        // copies are removed.
        UploadUtil.getInstance().cancelUpload();
        clearCache();
    }

    /**
     * First reports code 1 with name and size; File.length is 0 for a missing file. Then it
     * reloads the stored settings, rebuilds the shared client and starts the asynchronous upload,
     * which reports through the listener below.
     */
    void ossUpload(String uploadFile, UniJSCallback jsCallback) {
        Log.e("jj", uploadFile);
        Map<String, Object> result = new HashMap<>();
        result.put("code", 1);
        Map<String, Object> obj = new HashMap<>();
        File file = new File(uploadFile);
        obj.put("msg", "选择了文件");
        obj.put("fileSize", file.length());
        obj.put("fileName", file.getName());
        result.put("msg", obj);
        Activity activity = (Activity) mUniSDKInstance.getContext();
        // invokeAndKeepAlive keeps the callback usable for the later progress and result messages.
        activity.runOnUiThread(() -> jsCallback.invokeAndKeepAlive(result));

        String accessKeyId = ShareActivity.getValue(mUniSDKInstance.getContext(), "accessKeyId");
        String secretKeyId = ShareActivity.getValue(mUniSDKInstance.getContext(), "secretKeyId");
        String securityToken = ShareActivity.getValue(mUniSDKInstance.getContext(), "securityToken");
        String endpoint = ShareActivity.getValue(mUniSDKInstance.getContext(), "endpoint");
        String bucket = ShareActivity.getValue(mUniSDKInstance.getContext(), "bucket");
        String dir = ShareActivity.getValue(mUniSDKInstance.getContext(), "dir");
        // The client is rebuilt for every upload so the latest stored credentials and endpoint
        // apply.
        UploadUtil.getInstance().init(mUniSDKInstance.getContext(), accessKeyId, secretKeyId, securityToken, endpoint);
        UploadUtil.getInstance().uploadFile(bucket, dir, uploadFile, new UploadUtil.UploadProgressListener() {
            @Override
            public void progress(long current, long max) {
                Map<String, Object> obj = new HashMap<>();
                obj.put("code", 2);
                // Progress is sent as one "current,max" string, e.g. "2048,8192" after 2 KB of 8
                // KB.
                obj.put("msg", current + "," + max);
                Activity activity = (Activity) mUniSDKInstance.getContext();
                // SDK callbacks may arrive on worker threads, so each message is reposted to the
                // UI thread.
                activity.runOnUiThread(() -> jsCallback.invokeAndKeepAlive(obj));
            }

            @Override
            public void success(String url) {
                Log.e("jj", "success>>" + url);
                Map<String, Object> obj = new HashMap<>();
                obj.put("code", 0);
                obj.put("msg", url);
                Activity activity = (Activity) mUniSDKInstance.getContext();
                activity.runOnUiThread(() -> jsCallback.invokeAndKeepAlive(obj));
            }

            @Override
            public void fail(String err) {
                Map<String, Object> obj = new HashMap<>();
                obj.put("code", 3);
                obj.put("msg", err);
                Activity activity = (Activity) mUniSDKInstance.getContext();
                activity.runOnUiThread(() -> jsCallback.invokeAndKeepAlive(obj));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("jj", "onActivityResult" + resultCode);
        if (requestCode != 1001) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = data.getData();
                String path = FileUtils.uriToFile(mUniSDKInstance.getContext(), uri);
                if (TextUtils.isEmpty(path)) {
                    // An empty path, from a data-directory file or a failed copy, becomes an
                    // exception so it is reported as code 3 with the Uri text.
                    throw new FileNotFoundException(String.valueOf(uri));
                }
                ossUpload(path, fileSelectJsCallback);
            } catch (Exception ame) {
                Map<String, Object> obj = new HashMap<>();
                obj.put("code", 3);
                obj.put("msg", ame.toString());
                fileSelectJsCallback.invokeAndKeepAlive(obj);
            }
        } else {
            // Any non-OK result, such as the user backing out, gives code 5 with no message.
            Map<String, Object> obj = new HashMap<>();
            obj.put("code", 5);
            fileSelectJsCallback.invokeAndKeepAlive(obj);
        }
    }
}
