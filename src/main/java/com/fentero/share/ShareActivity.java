/*
 * Receives share intents and records what was shared, either text or a local file path, under the
 * "path" key of a private preferences file. It then opens PandoraEntry and closes itself. The same
 * preferences file is a general key-value store, used by ShareModule to persist upload settings.
 * ShareModule.configSelectDocument reads and clears the stored path.
 */
package com.fentero.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.PandoraEntry;

public class ShareActivity extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("jj", "ShareActivity>>onCreate");
        // Clearing first means a launch without usable content leaves "" instead of an earlier
        // share.
        setPath(this, "");
        parseIntent(getIntent());
    }

    /**
     * A reused instance skips that clearing, so an intent without usable content keeps the
     * previous value.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("jj", "ShareActivity>>onNewIntent");
        parseIntent(intent);
    }

    /**
     * Needs a type and extras. Any "text/..." type stores EXTRA_TEXT itself as the path value. Any
     * other type reads EXTRA_STREAM as a Uri and stores the local path from FileUtils.uriToFile.
     */
    void parseIntent(Intent intent) {

        if (intent != null && intent.getType() != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            Log.e("jj", "intent.getType()>>" + intent.getType());
            if (intent.getType().startsWith("text/")) {
                String content = (String) bundle.get(Intent.EXTRA_TEXT);
                Log.e("jj", "content>>" + content);
                if (!TextUtils.isEmpty(content)) {
                    setPath(this, content);
                }
            } else {
                Uri uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
                if (uri != null) {
                    Log.e("jj", "intent.getExtras()>>" + uri);
                    String path = FileUtils.uriToFile(this, uri);
                    Log.e("jj", "path>>" + path);
                    if (!TextUtils.isEmpty(path)) {
                        setPath(this, path);
                    }
                }
            }
        }
        // Runs whether or not anything was stored, so this activity never stays on screen. The
        // zero transition hides the hand-off, and finish removes this activity from the back
        // stack.
        Intent intent2 = new Intent(this, PandoraEntry.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent2);
        overridePendingTransition(0, 0);
        finish();
    }

    public static void setPath(Context context, String path) {
        // The file name is the package name plus ".share". apply writes to disk in the background
        // but updates memory at once, so getPath in the same process sees the new value
        // immediately.
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".share", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("path", path);
        editor.apply();
    }

    public static String getPath(Context context) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".share", MODE_PRIVATE);
        // Returns "" when nothing was stored.
        return sp.getString("path", "");
    }

    /**
     * Shares the file with setPath, so the key "path" here would replace the shared path.
     */
    public static void setValue(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".share", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".share", MODE_PRIVATE);
        return sp.getString(key, "");
    }
}
