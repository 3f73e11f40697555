/*
 * Lets script code pick any openable file through the system picker and get back a local
 * filesystem path. selectFile stores the callback and opens the picker with request code 1002.
 * onActivityResult catches that code and runs uriToFile on a worker thread, which copies content
 * URIs into the app's external cache. It then answers the stored callback on the UI thread.
 * deleteFile removes a given path, such as one of those copies.
 */
package com.fentero.file;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.content.ContextCompat;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileModule extends UniModule {
    /**
     * Shared between selectFile and onActivityResult; a second selectFile before the picker
     * returns replaces the earlier callback.
     */
    UniJSCallback jsCallback;
    @UniJSMethod
    public void selectFile(UniJSCallback jsCallback){
        this.jsCallback = jsCallback;
        reqStoragePermission();
    }

    void reqStoragePermission(){
        _selectFile();
    }
    @UniJSMethod
    public void deleteFile(String fs){
       File f = new File(fs);
       if(f.exists())f.delete();
    }
    void _selectFile(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1002);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (String permission : permissions) {
            // Each pass checks the same single permission, chosen by platform level: above S_V2 it
            // is READ_MEDIA_AUDIO, otherwise WRITE_EXTERNAL_STORAGE. An empty permissions array
            // skips the loop and opens the picker.
            if(ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 ? android.Manifest.permission.READ_MEDIA_AUDIO : android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        _selectFile();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker gives no RESULT_OK, so no callback is invoked for it.
        if(requestCode == 1002 && resultCode == Activity.RESULT_OK){
            try {
                Uri uri = data.getData();
                Log.e("jj", uri.toString());
                new Thread(()->{
                    String u = uriToFile(mUniSDKInstance.getContext(), uri);
                    Log.e("jj", u);
                    ((Activity) mUniSDKInstance.getContext()).runOnUiThread(()->{
                        jsCallback.invoke(u);
                    });
                }).start();

            }catch (Exception e){
                // Only errors raised before the thread starts land here, such as a result with no
                // data failing at uri.toString(); the script then gets an empty string.
                jsCallback.invoke("");
            }
        }
    }

    private static String uriToFile(Context context, Uri uri) {
        File file = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            //把文件复制到沙盒目录
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                if (displayName != null) {
                    displayName = new File(displayName).getName();
                }

                File root = context.getExternalCacheDir();
                // The numeric prefix, from 1000 to 2000, keeps same-named copies apart: a random
                // 0.2345 gives round(1234.5) = 1235, so "a.pdf" is saved as "1235a.pdf".
                File copy = new File(root.getAbsolutePath(), Math.round((Math.random() + 1) * 1000) + displayName);
                try (InputStream is = contentResolver.openInputStream(uri);
                     FileOutputStream fos = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[4096];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    // Set only after the whole copy succeeds; an IOException, an empty cursor or a
                    // scheme other than file or content leaves file null, so an empty string is
                    // returned.
                    file = copy;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            cursor.close();
        }
        return file != null ? file.getAbsolutePath() : "";
    }

}
