// Stand-in for the Luban image compressor (not served in this form), a small working replacement: launch() reads the
// image on a background thread and, when it is larger than ignoreBy KB, decodes it at a scale whose longer side is at
// most 1280 px and recompresses it as a JPEG into the target folder; a smaller one is copied there unchanged. The
// listener is told on the main thread.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Luban {
    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private Uri source;
        private int ignoreKb = 100;
        private String targetDir;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(File file) {
            source = Uri.fromFile(file);
            return this;
        }

        public Builder load(Uri uri) {
            source = uri;
            return this;
        }

        public Builder ignoreBy(int kb) {
            ignoreKb = kb;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        public void launch() {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(listener::onStart);
            new Thread(() -> {
                try {
                    File file = compress();
                    main.post(() -> listener.onSuccess(file));
                } catch (Exception e) {
                    main.post(() -> listener.onError(e));
                }
            }).start();
        }

        private File compress() throws IOException {
            byte[] bytes;
            try (InputStream in = context.getContentResolver().openInputStream(source)) {
                bytes = in.readAllBytes();
            }
            File dir = targetDir != null ? new File(targetDir) : context.getCacheDir();
            dir.mkdirs();
            String name = System.currentTimeMillis() + "" + (int) (Math.random() * 1000);
            if (bytes.length <= ignoreKb * 1024L) {
                String last = source.getLastPathSegment();
                File copy = new File(dir, name + (last != null && last.contains(".") ? last.substring(last.lastIndexOf('.')) : ".jpg"));
                try (OutputStream out = new FileOutputStream(copy)) {
                    out.write(bytes);
                }
                return copy;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (options.outWidth <= 0) throw new IOException("not an image: " + source);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1280) options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            File compressed = new File(dir, name + ".jpg");
            try (OutputStream out = new FileOutputStream(compressed)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            }
            return compressed;
        }
    }
}
