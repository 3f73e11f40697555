/*
 * Turns a shared or picked Uri into an absolute local path and can later wipe the cache those
 * copies live in. For file-scheme Uris, uriToFile uses the path directly, but rejects it when its
 * canonical form lies inside the app's own data directory. For content-scheme Uris, it streams the
 * data into the fileCache folder under the display name. An empty string means no usable file.
 */
package com.fentero.share;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * 得到的缓存的根目录
     */
    public static String getCacheDirPath(Context context) {
        // The returned string ends with a slash, so callers can append a file name directly.
        String dir = context.getExternalCacheDir() + "/fileCache/";
        File file = new File(dir);
        // The directory is created on the first call, and the mkdirs result is ignored.
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    /**
     * 清除缓存
     */
    public static boolean deleteDir(File dir) {
        // A null or missing target returns false and deletes nothing.
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] files = dir.listFiles();
        // listFiles gives null for a plain file, so only the final delete runs and the file itself
        // is removed.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Children go first because File.delete fails on a non-empty directory. Child
                    // results are ignored, so the return value reflects only the top directory.
                    deleteDir(file);
                } else {
                    file.delete();
                }
            }
        }
        return dir.delete();
    }

    public static String uriToFile(Context context, Uri uri1) {
        File path = null;
        // If the file lies in the app data directory, path stays null and the caller gets "".
        if (uri1.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            File file = new File(uri1.getPath());
            if (!isInsideDataDir(context, file)) {
                path = file;
            }
        } else if (uri1.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            //把文件保存到沙盒
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri1, null, null, null, null);
            if (cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                // keep only the last path segment so the copy stays inside the cache directory
                displayName = new File(displayName).getName();
                // A second share with the same name overwrites the earlier copy, e.g. both land at
                // fileCache/a.pdf.
                File cache = new File(getCacheDirPath(context), displayName);
                try (InputStream is = contentResolver.openInputStream(uri1);
                     FileOutputStream fos = new FileOutputStream(cache)) {
                    byte[] bytes = new byte[1024 * 4];
                    int len = 0;
                    // read returns -1 at end of stream, and only len bytes are written, so a short
                    // final chunk is copied exactly.
                    while ((len = is.read(bytes)) != -1) {
                        fos.write(bytes, 0, len);
                    }
                    // path is set only after a complete copy; on IOException it stays null and ""
                    // is returned.
                    path = cache;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return path != null ? path.getAbsolutePath() : "";
    }

    private static boolean isInsideDataDir(Context context, File file) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Canonical paths resolve ".." and symlinks before comparing. The appended separator
            // stops a sibling such as ".../pkg2" from matching ".../pkg". An IOException counts as
            // inside, so the file is refused.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }
}
