/*
 * Maps a relative Flutter asset path to its place under the "flutter_assets/" prefix and decodes
 * the image found there through the context's AssetManager into a BitmapDrawable. loadDrawable
 * does not throw on bad input: an empty or null path, data that is not an image, and an
 * IOException on open or read all give null.
 */
package evdalix;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * 将 Flutter 打包在 APK assets 里的图片解码为 {@link Drawable}。
 */
public class AssetImageLoader {

    public static final String TAG = "PnsUtils";

    /**
     * 构建 Flutter asset 在 APK 内的实际路径。
     * <p>输入 {@code assets/images/foo.png}，输出 {@code flutter_assets/assets/images/foo.png}。
     */
    public static String buildAssetPath(String relativeAssetPath) {
        // An empty result here stops a caller from opening the bare "flutter_assets/" folder as if
        // it were a file.
        if (relativeAssetPath == null || relativeAssetPath.isEmpty()) {
            return "";
        }
        return "flutter_assets/" + relativeAssetPath;
    }

    /**
     * 从 {@code context.getAssets()} 加载并解码位图。失败返回 {@code null}。
     */
    public static Drawable loadDrawable(Context context, String relativeAssetPath) {
        if (relativeAssetPath == null || relativeAssetPath.isEmpty()) {
            return null;
        }
        AssetManager am = context.getAssets();
        String fullPath = buildAssetPath(relativeAssetPath);
        // Try-with-resources closes the stream on every path, including the early return when
        // decoding yields no bitmap.
        try (InputStream is = am.open(fullPath)) {
            // decodeStream returns null for data it cannot decode, so that case is handled here
            // instead of in the catch.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (bitmap == null) {
                return null;
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            Log.w(TAG, "加载 asset 失败: " + fullPath, e);
            return null;
        }
    }
}
