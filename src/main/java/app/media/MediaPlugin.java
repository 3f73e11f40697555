/*
 * Connects a Flutter method channel to Android media, storage, package and device services. Calls
 * arrive in onMethodCall, which switches on the method name and replies through the supplied
 * Result. Most branches answer with an empty list, null or false instead of an error when the
 * context, arguments or platform level are missing. The activity callbacks call attachBinding,
 * which records the activity, registers this object for activity results and builds the channel,
 * so onAttachedToEngine must already have stored pluginBinding. Image saving through the Storage
 * Access Framework either writes straight into a persisted directory grant or stores the request
 * in the pending fields and opens a directory picker; onActivityResult completes that request, and
 * onDetachedFromActivity fails it.
 */
package app.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.umeng.commonsdk.UMConfigure;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    /**
     * Replaced on every attach by attachBinding. notifyFlutter sends over whichever channel is
     * current and does nothing while this is null.
     */
    public MethodChannel channel;

    /**
     * Preferred context for the branches below. Many fall back to the application context from
     * pluginBinding when it is null, while getAndroidId, isPackageInstalled, launchMarketDetail,
     * saveImageViaSAF and installApkV2 reply with null, false or an error instead.
     */
    public Activity activity;

    /**
     * Kept so the activity-result listener can be removed from the old binding before a new one is
     * used, and again on detach.
     */
    public ActivityPluginBinding activityBinding;

    /**
     * Set in onAttachedToEngine and cleared in onDetachedFromEngine; it supplies the binary
     * messenger for the channel and the fallback application context.
     */
    public FlutterPlugin.FlutterPluginBinding pluginBinding;

    /**
     * Overwritten with the Result of every incoming call, so it only ever holds the latest one.
     */
    public MethodChannel.Result pendingResult;

    /**
     * Result of the one save that is waiting for the directory picker. While it is non-null, a
     * second picker-based save is refused with SAF_BUSY.
     */
    public MethodChannel.Result pendingSafResult;

    /**
     * Bytes to write once the picker returns. This field, pendingFileName and pendingMimeType are
     * set together with pendingSafResult and cleared together on every path that ends the session.
     */
    public byte[] pendingBytes;

    public String pendingFileName;

    public String pendingMimeType;

    /**
     * The request code of the directory picker that saveImageViaSAF opens.
     */
    public static final int REQUEST_CODE = 41473;

    /**
     * Serves as the body of the OAID callback, so the lambda only forwards the received value to
     * the Result.
     */
    public static final void replySuccess(MethodChannel.Result result, String v) {
        result.success(v);
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        // Assigned before dispatch, so it is set even for unknown method names.
        this.pendingResult = result;
        String method = call.method;
        // A null method name skips the switch and ends in notImplemented.
        if (method != null) {
            switch (method) {
                case "getOwnedMediaImages": {
                    // The owner_package_name and relative_path columns queried below exist only
                    // from Android Q, so older versions get an empty list.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        Log.d("OwnedMedia", "SDK < Q, returning empty");
                        result.success(Collections.emptyList());
                        return;
                    }
                    // Uses the activity when attached, otherwise the application context; with
                    // neither, the reply is an empty list.
                    Context ctx = this.activity;
                    if (ctx == null) {
                        ctx = this.pluginBinding == null ? null : this.pluginBinding.getApplicationContext();
                    }
                    if (ctx == null) {
                        Log.d("OwnedMedia", "context null, returning empty");
                        result.success(Collections.emptyList());
                        return;
                    }
                    String packageName = ctx.getPackageName();
                    // The selection keeps only images whose owner package is this app's own
                    // package.
                    String[] selectionArgs = {packageName};
                    List<Map<String, Object>> items = new ArrayList<>();
                    try {
                        String[] projection = {"_id", "width", "height", "mime_type", "_display_name",
                                "relative_path", "date_added", "date_modified"};
                        // Rows arrive newest first by date_added.
                        Cursor cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, "owner_package_name = ?", selectionArgs, "date_added DESC");
                        if (cursor != null) {
                            try (Cursor cur = cursor) {
                                // Only _id is required: getColumnIndexOrThrow throws when it is
                                // missing, and the catch below turns that into an empty list. The
                                // other columns give -1 when absent, which maps to 0 or null in
                                // each item.
                                int idIndex = cur.getColumnIndexOrThrow("_id");
                                int widthIndex = cur.getColumnIndex("width");
                                int heightIndex = cur.getColumnIndex("height");
                                int mimeIndex = cur.getColumnIndex("mime_type");
                                int nameIndex = cur.getColumnIndex("_display_name");
                                int pathIndex = cur.getColumnIndex("relative_path");
                                int addedIndex = cur.getColumnIndex("date_added");
                                int modifiedIndex = cur.getColumnIndex("date_modified");
                                while (cur.moveToNext()) {
                                    Map<String, Object> item = new LinkedHashMap<>();
                                    // The id travels as a string, for example 1234 becomes "1234".
                                    // getOwnedMediaThumbnail and getOwnedMediaFile parse it back
                                    // with Long.parseLong.
                                    item.put("id", String.valueOf(cur.getLong(idIndex)));
                                    item.put("width", widthIndex >= 0 ? cur.getInt(widthIndex) : 0);
                                    item.put("height", heightIndex >= 0 ? cur.getInt(heightIndex) : 0);
                                    item.put("mimeType", mimeIndex >= 0 ? cur.getString(mimeIndex) : null);
                                    item.put("displayName", nameIndex >= 0 ? cur.getString(nameIndex) : null);
                                    item.put("relativePath", pathIndex >= 0 ? cur.getString(pathIndex) : null);
                                    // date_added and date_modified are passed through unchanged as
                                    // seconds.
                                    item.put("createDateSecond", addedIndex >= 0 ? cur.getLong(addedIndex) : 0L);
                                    item.put("modifiedDateSecond", modifiedIndex >= 0 ? cur.getLong(modifiedIndex) : 0L);
                                    items.add(item);
                                }
                            }
                        }
                        Log.d("OwnedMedia", "getOwnedMediaImages pkg=" + packageName + " found " + items.size()
                                + " owner-marked assets");
                        result.success(items);
                    } catch (Exception e) {
                        Log.e("OwnedMedia", "getOwnedMediaImages failed", e);
                        result.success(Collections.emptyList());
                    }
                    return;
                }
                case "getDownloadsDir": {
                    // Replies with the absolute path of the public Downloads directory without
                    // checking that it exists.
                    result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .getAbsolutePath());
                    return;
                }
                case "openMarkdownTableFullscreen": {
                    Activity act = this.activity;
                    Object arguments = call.arguments;
                    // Non-map arguments or a missing activity reply false. Otherwise the Result
                    // goes to MarkdownTableFullscreen.open, and this branch does not reply itself.
                    Map params = arguments instanceof Map ? (Map) arguments : null;
                    if (act != null && params != null) {
                        MarkdownTableFullscreen.INSTANCE.open(act, params, result);
                    } else {
                        result.success(false);
                    }
                    return;
                }
                case "saveImageViaSAF": {
                    Activity act = this.activity;
                    if (act == null) {
                        result.error("NO_ACTIVITY", "activity not available", null);
                        return;
                    }
                    byte[] bytes = call.argument("bytes");
                    // Missing or zero-length bytes are rejected before anything is stored or
                    // launched.
                    if (bytes == null || bytes.length == 0) {
                        result.error("NO_BYTES", "bytes required", null);
                        return;
                    }
                    String fileName = call.argument("name");
                    if (fileName == null) {
                        // A missing name becomes a timestamp-based name, which then receives an
                        // extension below.
                        fileName = "haoban_" + System.currentTimeMillis();
                    }
                    String mimeType = call.argument("mimeType");
                    if (mimeType == null) {
                        mimeType = "image/jpeg";
                    }
                    // The extension follows the MIME type. image/jpeg and any unlisted type keep
                    // .jpg.
                    String extension = ".jpg";
                    switch (mimeType) {
                        case "image/png":
                            extension = ".png";
                            break;
                        case "image/gif":
                            extension = ".gif";
                            break;
                        case "image/webp":
                            extension = ".webp";
                            break;
                        default:
                            break;
                    }
                    // An extension is appended only when the name has no dot at all: "photo" with
                    // image/png becomes "photo.png", while "photo.v2" stays as it is.
                    if (fileName.indexOf('.') < 0) {
                        fileName = fileName + extension;
                    }
                    // With a persisted read-write grant, the file is written at once without a
                    // picker, and the reply is the true or false result of writeBytesToTree.
                    Uri treeUri = getPersistedTreeUri();
                    if (treeUri != null) {
                        result.success(writeBytesToTree(treeUri, fileName, mimeType, bytes));
                        return;
                    }
                    // Only one picker session may be open, because the pending fields can hold
                    // just one request.
                    if (this.pendingSafResult != null) {
                        result.error("SAF_BUSY", "another SAF session in progress", null);
                        return;
                    }
                    // The request is stored before the picker is launched because onActivityResult
                    // reads it back from these fields.
                    this.pendingSafResult = result;
                    this.pendingBytes = bytes;
                    this.pendingFileName = fileName;
                    this.pendingMimeType = mimeType;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // Suggests the Pictures folder on primary storage as the picker's starting
                    // location.
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                            DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                                    "primary:" + Environment.DIRECTORY_PICTURES));
                    try {
                        act.startActivityForResult(intent, REQUEST_CODE);
                    } catch (Exception e) {
                        // Launching failed, so the stored request is cleared; otherwise every
                        // later save would be refused as busy.
                        this.pendingSafResult = null;
                        this.pendingBytes = null;
                        this.pendingFileName = null;
                        this.pendingMimeType = null;
                        Log.e("SAFSave", "open document tree failed", e);
                        result.error("SAF_LAUNCH_FAIL", e.getMessage(), null);
                    }
                    return;
                }
                case "getOaid": {
                    // The Result is answered asynchronously from the UMConfigure callback with
                    // whatever OAID value it delivers.
                    UMConfigure.getOaid(this.activity, oaid -> replySuccess(result, oaid));
                    return;
                }
                case "getOwnedMediaThumbnail": {
                    // Below Android Q the reply is null, matching getOwnedMediaImages, which lists
                    // nothing there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        result.success(null);
                        return;
                    }
                    String idText = call.argument("id");
                    // A missing or non-numeric id leaves this null, and the branch replies null
                    // before opening anything.
                    Long id = null;
                    if (idText != null) {
                        try {
                            id = Long.parseLong(idText);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    Integer widthArg = call.argument("width");
                    // Missing width or height arguments default to 200.
                    int reqWidth = widthArg != null ? widthArg : 200;
                    Integer heightArg = call.argument("height");
                    int reqHeight = heightArg != null ? heightArg : 200;
                    if (id == null) {
                        result.success(null);
                        return;
                    }
                    Context ctx = this.activity;
                    if (ctx == null) {
                        ctx = this.pluginBinding == null ? null : this.pluginBinding.getApplicationContext();
                    }
                    if (ctx == null) {
                        result.success(null);
                        return;
                    }
                    try {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // The first pass reads only the dimensions into bounds and allocates no
                        // pixels.
                        bounds.inJustDecodeBounds = true;
                        InputStream boundsStream = ctx.getContentResolver().openInputStream(uri);
                        if (boundsStream != null) {
                            try (InputStream in = boundsStream) {
                                BitmapFactory.decodeStream(in, null, bounds);
                            }
                        }
                        // Double the sample size while the image stays at least the requested size
                        int sampleSize = 1;
                        // Example: a 4000x3000 image with a 200x200 request tries 2 (2000x1500), 4
                        // (1000x750) and 8 (500x375), then stops at 16 because 3000/16 = 187 <
                        // 200, leaving sampleSize 8. Images smaller than twice the request in
                        // either dimension keep 1.
                        while (true) {
                            int next = sampleSize * 2;
                            if (bounds.outWidth / next < reqWidth || bounds.outHeight / next < reqHeight) {
                                break;
                            }
                            sampleSize = next;
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;
                        // RGB_565 uses two bytes per pixel and drops alpha, which the JPEG output
                        // below cannot store anyway.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        InputStream imageStream = ctx.getContentResolver().openInputStream(uri);
                        if (imageStream != null) {
                            Bitmap bitmap;
                            try (InputStream in = imageStream) {
                                bitmap = BitmapFactory.decodeStream(in, null, options);
                            }
                            if (bitmap != null) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                // Compressed at JPEG quality 80; the bitmap is recycled once the
                                // bytes are in the buffer.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                bitmap.recycle();
                                result.success(out.toByteArray());
                                return;
                            }
                        }
                        // Reached when a stream could not be opened or the decode gave no bitmap.
                        result.success(null);
                    } catch (Exception e) {
                        // Any failure, such as an id that matches no image, replies null rather
                        // than an error.
                        result.success(null);
                    }
                    return;
                }
                case "isPackageInstalled": {
                    String packageName = call.argument("packageName");
                    // A missing or blank package name replies false without touching the
                    // PackageManager.
                    if (packageName != null && !packageName.trim().isEmpty()) {
                        PackageManager pm = null;
                        Activity act = this.activity;
                        if (act != null) {
                            pm = act.getPackageManager();
                        }
                        if (pm == null) {
                            result.success(false);
                        } else {
                            boolean installed = false;
                            try {
                                // A package counts as installed only when it has a launch intent,
                                // so installed packages without a launchable activity report
                                // false.
                                installed = pm.getLaunchIntentForPackage(packageName) != null;
                            } catch (Exception e) {
                                installed = false;
                            }
                            result.success(installed);
                        }
                    } else {
                        result.success(false);
                    }
                    return;
                }
                case "getOwnedMediaFile": {
                    // Below Android Q the reply is null, as in the thumbnail branch.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        result.success(null);
                        return;
                    }
                    String idText = call.argument("id");
                    Long id = null;
                    if (idText != null) {
                        try {
                            id = Long.parseLong(idText);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    if (id == null) {
                        result.success(null);
                        return;
                    }
                    Context ctx = this.activity;
                    if (ctx == null) {
                        ctx = this.pluginBinding == null ? null : this.pluginBinding.getApplicationContext();
                    }
                    if (ctx == null) {
                        result.success(null);
                        return;
                    }
                    try {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        // Copies go to an owned_media folder in the app cache, created on demand.
                        File cacheDir = new File(ctx.getCacheDir(), "owned_media");
                        cacheDir.mkdirs();
                        // The file name depends only on the id and always ends in .jpg, whatever
                        // the real image type is.
                        File file = new File(cacheDir, "owned_" + id + ".jpg");
                        // Reuse a previously cached non-empty copy
                        if (!file.exists() || file.length() == 0L) {
                            InputStream source = ctx.getContentResolver().openInputStream(uri);
                            if (source == null) {
                                result.success(null);
                                return;
                            }
                            try (InputStream in = source; FileOutputStream out = new FileOutputStream(file)) {
                                byte[] buffer = new byte[8192];
                                int read;
                                // read returns -1 at end of stream; any other count, including 0,
                                // is written and the loop continues.
                                while ((read = in.read(buffer)) >= 0) {
                                    out.write(buffer, 0, read);
                                }
                            } catch (IOException e) {
                                // A partial copy is not kept, so it is never reused as the cache.
                                file.delete();
                                // Rethrown so the outer catch replies null.
                                throw e;
                            }
                        }
                        // Replies with the absolute path of the cached copy, whether it was just
                        // written or reused.
                        result.success(file.getAbsolutePath());
                    } catch (Exception e) {
                        result.success(null);
                    }
                    return;
                }
                case "getAndroidId": {
                    Activity act = this.activity;
                    String androidId;
                    if (act == null) {
                        androidId = null;
                    } else {
                        ContentResolver contentResolver = act.getContentResolver();
                        // Reads Settings.Secure.ANDROID_ID; without an activity the reply is null.
                        androidId = contentResolver == null ? null : Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
                    }
                    result.success(androidId);
                    return;
                }
                case "prepareMarkdownTableFullscreen": {
                    Activity act = this.activity;
                    Context context;
                    if (act != null) {
                        context = act;
                    } else {
                        // Unlike openMarkdownTableFullscreen, preparation accepts the application
                        // context when no activity is attached.
                        context = this.pluginBinding == null ? null : this.pluginBinding.getApplicationContext();
                    }
                    if (context == null) {
                        result.success(false);
                    } else {
                        try {
                            // Replies true when prewarm returns normally, and false if it throws.
                            MarkdownTableFullscreen.INSTANCE.prewarm(context);
                            result.success(true);
                        } catch (Exception e) {
                            Log.e("MarkdownTableFullscreen", "prewarm failed", e);
                            result.success(false);
                        }
                    }
                    return;
                }
                case "launchMarketDetail": {
                    String packageName = call.argument("packageName");
                    if (packageName == null) {
                        // Missing arguments become empty strings so that the blank check below
                        // rejects them with false.
                        packageName = "";
                    }
                    String targetMarket = call.argument("targetMarket");
                    if (targetMarket == null) {
                        targetMarket = "";
                    }
                    if (packageName.trim().isEmpty() || targetMarket.trim().isEmpty()) {
                        result.success(Boolean.FALSE);
                    } else {
                        Activity act = this.activity;
                        if (act == null) {
                            result.success(Boolean.FALSE);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + packageName));
                            intent.setPackage(targetMarket);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            boolean launched = true;
                            try {
                                act.startActivity(intent);
                            } catch (Exception e) {
                                launched = false;
                            }
                            result.success(launched);
                        }
                    }
                    return;
                }
                case "flutterReady": {
                    // This branch never calls the Result.
                    FlutterReadyState.INSTANCE.setReady(this, true);
                    return;
                }
                case "installApkV2": {
                    Activity act = this.activity;
                    if (act != null) {
                        String filePath = call.argument("filePath");
                        if (filePath == null)
                            filePath = "";
                        // The authority is the app's package name plus ".fileprovider", and must
                        // match a FileProvider the app declares. getUriForFile throws
                        // IllegalArgumentException for a file outside that provider's configured
                        // paths.
                        Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", new File(filePath));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // The read grant lets the installer read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        act.startActivity(intent);
                        // Replies null as soon as the installer activity is started, not when the
                        // installation finishes.
                        result.success(null);
                    } else {
                        result.error("NO_ACTIVITY", "activity not available", null);
                    }
                    return;
                }
                default:
                    break;
            }
        }
        // Reached for unknown method names and for a null method.
        result.notImplemented();
    }

    /**
     * Shared by onAttachedToActivity and onReattachedToActivityForConfigChanges, so each attach
     * rebuilds the activity reference, the listener and the channel.
     */
    public final void attachBinding(final ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        // The listener is removed from the previous binding first, so this object is never
        // registered twice.
        ActivityPluginBinding ab = this.activityBinding;
        if (ab != null) {
            ab.removeActivityResultListener(this);
        }
        this.activityBinding = binding;
        binding.addActivityResultListener(this);

        // 建立channel
        // Relies on onAttachedToEngine having already set pluginBinding. A new channel is created
        // on every attach and handed to MarkdownTableFullscreen so it always uses the current one.
        this.channel = new MethodChannel(this.pluginBinding.getBinaryMessenger(), "com.wisediag.haoban");
        this.channel.setMethodCallHandler(this);

        MarkdownTableFullscreen.INSTANCE.setChannel(this.channel);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        attachBinding(binding);
    }

    /**
     * Nothing is released here. The old activity and listener stay until
     * onReattachedToActivityForConfigChanges replaces them through attachBinding.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        attachBinding(binding);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the binding is stored; the channel is created later in attachBinding.
        this.pluginBinding = binding;
    }

    @Override
    public void onDetachedFromActivity() {
        // The listener is removed, so a picker result can no longer reach this plugin through that
        // binding.
        ActivityPluginBinding ab = this.activityBinding;
        if (ab != null) {
            ab.removeActivityResultListener(this);
        }
        this.activityBinding = null;
        this.activity = null;
        // A waiting save is failed with ACTIVITY_DETACHED, because its picker result cannot
        // arrive. Errors from replying are ignored so the cleanup below still runs.
        MethodChannel.Result pending = this.pendingSafResult;
        if (pending != null) {
            try {
                pending.error("ACTIVITY_DETACHED", "activity detached", null);
            } catch (Exception ignored) {
            }
        }
        this.pendingSafResult = null;
        this.pendingBytes = null;
        this.pendingFileName = null;
        this.pendingMimeType = null;
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            // The handler is detached, but the channel object stays until the next attach replaces
            // it.
            methodChannel.setMethodCallHandler(null);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // MarkdownTableFullscreen is cleared along with pluginBinding, so it holds no channel from
        // a released engine.
        MarkdownTableFullscreen.INSTANCE.setChannel(null);
        this.pluginBinding = null;
    }

    // First persisted tree grant that allows both reading and writing
    public final Uri getPersistedTreeUri() {
        Context ctx = this.activity;
        if (ctx == null) {
            ctx = this.pluginBinding == null ? null : this.pluginBinding.getApplicationContext();
            if (ctx == null) return null;
        }
        // Grants are checked in the order the resolver returns them; the first one with both read
        // and write access wins.
        List<UriPermission> perms = ctx.getContentResolver().getPersistedUriPermissions();
        for (UriPermission perm : perms) {
            if (perm.isReadPermission() && perm.isWritePermission()) {
                return perm.getUri();
            }
        }
        return null;
    }

    /**
     * Fire-and-forget: the call is sent with no result callback, and nothing is sent while the
     * channel is null.
     */
    public final void notifyFlutter(String method, Object arg) {
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod(method, arg);
        }
    }

    public final boolean writeBytesToTree(final Uri treeUri, final String fileName, final String mime, final byte[] bytes) {
        // Uses the activity when attached, otherwise the application context; with neither, it
        // returns false.
        Context ctx = this.activity;
        if (ctx == null) {
            ctx = this.pluginBinding == null ? null : this.pluginBinding.getApplicationContext();
            if (ctx == null) return false;
        }
        try {
            ContentResolver cr = ctx.getContentResolver();
            // createDocument needs the document URI of the tree's root directory, not the tree URI
            // itself, so it is rebuilt from the tree's document id.
            Uri dirDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            Uri fileUri = DocumentsContract.createDocument(cr, dirDocUri, mime, fileName);
            // Null results are turned into exceptions so every failure reaches the single catch
            // below and returns false.
            if (fileUri == null) throw new IOException("createDocument returned null");
            OutputStream os = cr.openOutputStream(fileUri);
            if (os == null) throw new IOException("openOutputStream null");
            try (OutputStream out = os) {
                out.write(bytes);
                out.flush();
            }
            Log.d("SAFSave", "silently wrote " + bytes.length + "B -> " + fileUri);
            return true;
        } catch (Exception e) {
            Log.e("SAFSave", "writeBytesToTree failed", e);
            return false;
        }
    }

    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes return false, so other listeners can handle them.
        if (requestCode != REQUEST_CODE) return false;
        MethodChannel.Result result = this.pendingSafResult;
        byte[] bytes = this.pendingBytes;
        String fileName = this.pendingFileName;
        String mime = this.pendingMimeType;
        // Cleared before any check, so a new save is no longer blocked as busy whatever happens
        // next.
        this.pendingSafResult = null;
        this.pendingBytes = null;
        this.pendingFileName = null;
        this.pendingMimeType = null;
        // With no waiting Result, the event is still consumed but nothing is written.
        if (result == null) return true;
        Uri treeUri = data == null ? null : data.getData();
        Context ctx = this.activity;
        if (ctx == null) {
            ctx = this.pluginBinding == null ? null : this.pluginBinding.getApplicationContext();
        }
        // A cancelled picker or missing data replies false.
        if (resultCode != Activity.RESULT_OK || treeUri == null || bytes == null || ctx == null) {
            Log.d("SAFSave", "user cancelled dir pick or no data (resultCode=" + resultCode + ")");
            result.success(false);
            return true;
        }
        try {
            // Persisting the read and write grant lets later saves skip the picker via
            // getPersistedTreeUri. If persisting fails, the write still goes ahead with the
            // one-time grant.
            ctx.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            Log.e("SAFSave", "takePersistableUriPermission failed", e);
        }
        // saveImageViaSAF always stores a name and MIME type, so these defaults apply only if the
        // fields were empty.
        String fn = fileName == null ? ("haoban_" + System.currentTimeMillis() + ".jpg") : fileName;
        String mt = mime == null ? "image/jpeg" : mime;
        boolean ok = writeBytesToTree(treeUri, fn, mt, bytes);
        // The caller gets true only when the directory was picked and the write succeeded.
        result.success(ok);
        return true;
    }
}
