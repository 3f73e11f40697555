/*
 * Robolectric tests that drive MediaPlugin through the Flutter test host. Each call builds an
 * argument map, sends it on CHANNEL and checks the Reply's value, error, replied or notImplemented
 * flag. The tests cover owned MediaStore images with their thumbnails and copies, and saving bytes
 * into a folder chosen with the document-tree picker, including its errors. They also cover device
 * and store lookups, APK install intents, a full-screen markdown table, and the ready and unknown
 * methods. Host.waitFor is used where an answer comes later.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import device.Apps;
import device.DocumentsFolderProvider;
import device.MediaStoreProvider;
import host.Flutter;
import host.Host;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginTest {
    private static final String CHANNEL = "com.wisediag.haoban";
    private Activity activity;
    private MediaPlugin plugin;
    private Flutter flutter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new MediaPlugin();
        flutter = new Flutter(plugin, activity);
    }

    private Flutter.Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as alternating key and value pairs, so call("m", "id", "3") sends {id=3}.
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return flutter.call(CHANNEL, method, arguments);
    }

    /**
     * Writes a width×height JPEG into the external cache and sets its modified time in
     * milliseconds; the first test's expected order and seconds follow from these times.
     */
    private static File image(String name, int width, int height, long modified) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void ownedImagesNewestFirstWithThumbnailsAndCachedFiles() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        String own = activity.getPackageName();
        // Of the three images, one belongs to another package, so only old.jpg and big.jpg are
        // expected back.
        MediaStoreProvider.add(activity, image("old.jpg", 40, 30, 1_000_000L), own);
        MediaStoreProvider.add(activity, image("other.jpg", 40, 30, 3_000_000L), "com.other");
        File big = image("big.jpg", 4000, 3000, 2_000_000L);
        MediaStoreProvider.add(activity, big, own);

        List<?> images = (List<?>) call("getOwnedMediaImages").value;
        assertEquals(2, images.size());
        Map<?, ?> newest = (Map<?, ?>) images.get(0);
        assertEquals("big.jpg", newest.get("displayName"));
        // big.jpg was the third image added, hence id "3", and its 2_000_000 ms modified time is
        // 2000 seconds.
        assertEquals("3", newest.get("id"));
        assertEquals(4000, newest.get("width"));
        assertEquals(2000L, newest.get("createDateSecond"));

        byte[] thumbnail = (byte[]) call("getOwnedMediaThumbnail", "id", "3").value;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, bounds);
        // A 4000×3000 image gives a 500×375 thumbnail, keeping the 4:3 ratio at a 500-pixel width.
        assertEquals(500, bounds.outWidth);
        assertEquals(375, bounds.outHeight);
        // A non-numeric id here, and an unknown id below, both answer null rather than an error.
        assertNull(call("getOwnedMediaThumbnail", "id", "x").value);

        String path = (String) call("getOwnedMediaFile", "id", "3").value;
        // The copy is named owned_<id> with the original extension and must match the source byte
        // for byte.
        assertTrue(path.endsWith("/owned_media/owned_3.jpg"));
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(path).toPath()));
        assertNull(call("getOwnedMediaFile", "id", "99").value);
    }

    /**
     * Builds the result the folder picker returns: the folder's tree uri with read and write
     * grants.
     */
    private Intent folder(File folder) {
        return new Intent().setData(DocumentsFolderProvider.treeUriFor(folder))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Test
    public void savePicksAFolderOnceThenWritesStraightThereAndReportsItsErrors() throws Exception {
        DocumentsFolderProvider.register();
        File folder = new File(activity.getExternalFilesDir(null), "picked");
        folder.mkdirs();
        byte[] bytes = {1, 2, 3};
        // With no folder chosen yet, the first save opens the document-tree picker and its reply
        // stays open.
        Flutter.Reply first = call("saveImageViaSAF", "bytes", bytes, "name", "photo", "mimeType", "image/png");
        Intent picker = Host.next(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(67, picker.getFlags());
        // A second save while the picker is open fails at once with SAF_BUSY.
        assertEquals("SAF_BUSY", call("saveImageViaSAF", "bytes", bytes).error);
        // Delivering the picked folder finishes the first save with true and writes photo.png,
        // taking the extension from image/png.
        assertTrue(flutter.binding.onActivityResult(41473, Activity.RESULT_OK, folder(folder)));
        assertEquals(true, first.value);
        assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "photo.png").toPath()));

        // Once a folder is known, later saves write straight into it with no picker, and "next.v2"
        // keeps the extension it already has.
        assertEquals(true, call("saveImageViaSAF", "bytes", new byte[]{4}, "name", "next.v2").value);
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(new File(folder, "next.v2").toPath()));
        assertEquals("NO_BYTES", call("saveImageViaSAF", "bytes", new byte[0]).error);
        // Without an activity, even non-empty bytes fail with NO_ACTIVITY.
        plugin.activity = null;
        assertEquals("NO_ACTIVITY", call("saveImageViaSAF", "bytes", bytes).error);
    }

    @Test
    public void aCancelledPickerAnswersFalseAndADetachEndsAPendingSave() {
        Flutter.Reply cancelled = call("saveImageViaSAF", "bytes", new byte[]{1});
        // A cancelled picker answers the pending save with false rather than an error.
        flutter.binding.onActivityResult(41473, Activity.RESULT_CANCELED, null);
        assertEquals(false, cancelled.value);
        // A request code the plugin did not issue is left unhandled.
        assertFalse(plugin.onActivityResult(7, Activity.RESULT_OK, null));

        Flutter.Reply pending = call("saveImageViaSAF", "bytes", new byte[]{1});
        // Detaching while a save waits on the picker ends that save with ACTIVITY_DETACHED.
        plugin.onDetachedFromActivity();
        assertEquals("ACTIVITY_DETACHED", pending.error);
        // After the detach, getDownloadsDir reports not implemented, whereas with an activity it
        // answers the Downloads path.
        assertTrue(call("getDownloadsDir").notImplemented);
    }

    @Test
    public void theFileNameGetsTheMimeTypesExtensionOnlyWhenItHasNone() throws Exception {
        DocumentsFolderProvider.register();
        File folder = new File(activity.getExternalFilesDir(null), "names");
        folder.mkdirs();
        // Only this first save opens the picker; the result on the next line sets the folder for
        // the saves after it.
        call("saveImageViaSAF", "bytes", new byte[]{1}, "name", "a", "mimeType", "image/gif");
        flutter.binding.onActivityResult(41473, Activity.RESULT_OK, folder(folder));
        call("saveImageViaSAF", "bytes", new byte[]{1}, "name", "b", "mimeType", "image/webp");
        // image/heic is saved with a .jpg extension.
        call("saveImageViaSAF", "bytes", new byte[]{1}, "name", "c", "mimeType", "image/heic");
        call("saveImageViaSAF", "bytes", new byte[]{1}, "name", "d.v2", "mimeType", "image/png");
        // No name and no type gives haoban_<digits>.jpg.
        call("saveImageViaSAF", "bytes", new byte[]{1});
        String[] names = folder.list();
        // Sorting puts the haoban_ file last, after a, b, c and d, so the first four names can be
        // compared exactly.
        java.util.Arrays.sort(names);
        assertEquals("[a.gif, b.webp, c.jpg, d.v2]", java.util.Arrays.toString(java.util.Arrays.copyOf(names, 4)));
        assertTrue(names[4].matches("haoban_\\d+\\.jpg"));
    }

    @Test
    public void deviceAndStoreCalls() {
        // com.tencent.mm gets a launcher activity, and com.store gets an activity for market: VIEW
        // intents.
        Apps.install(activity, "com.tencent.mm", launcher());
        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addCategory(Intent.CATEGORY_DEFAULT);
        store.addDataScheme("market");
        Apps.install(activity, "com.store", store);
        // Robolectric then throws ActivityNotFoundException from startActivity when no activity
        // matches, as a device does.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Sets the value that getAndroidId is expected to return.
        android.provider.Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1b2");

        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), call("getDownloadsDir").value);
        assertEquals("a1b2", call("getAndroidId").value);
        Flutter.Reply oaid = call("getOaid");
        // The test checks only that getOaid eventually replies, not its value.
        Host.waitFor(() -> oaid.replied);
        assertEquals(true, call("isPackageInstalled", "packageName", "com.tencent.mm").value);
        assertEquals(false, call("isPackageInstalled", "packageName", "com.none").value);
        // A blank package name answers false.
        assertEquals(false, call("isPackageInstalled", "packageName", " ").value);

        // The market intent targets the given store's package with a details uri for the app.
        assertEquals(true, call("launchMarketDetail", "packageName", "com.app", "targetMarket", "com.store").value);
        Intent market = Host.next(activity);
        assertEquals("market://details?id=com.app", market.getDataString());
        assertEquals("com.store", market.getPackage());
        assertEquals(false, call("launchMarketDetail", "packageName", "com.app", "targetMarket", "com.nostore").value);
        // An empty package name answers false even with an installed store.
        assertEquals(false, call("launchMarketDetail", "packageName", "", "targetMarket", "com.store").value);
    }

    private static IntentFilter launcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    @Test
    public void installApkV2SharesTheFileThroughTheFileProvider() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Points external storage at the Downloads folder's parent, so the apk path lies inside
        // it.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // update.apk is never written; only the reply and the intent are checked.
        assertTrue(call("installApkV2", "filePath", new File(downloads, "update.apk").getAbsolutePath()).replied);
        Intent install = Host.next(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content uri from the app's file provider authority is expected, not a file uri.
        assertEquals("com.welvafen.camera.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/update.apk"));
        // The flags must be exactly the read grant and a new task.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
    }

    @Test
    public void markdownTableOpensFullScreenAndTellsFlutterWhenItCloses() {
        assertEquals(true, call("prepareMarkdownTableFullscreen").value);
        // Arguments that are not a map answer false.
        assertEquals(false, flutter.call(CHANNEL, "openMarkdownTableFullscreen", "not a map").value);
        assertEquals(false, call("openMarkdownTableFullscreen", "markdown", "no table").value);
        // The header row plus two body rows make three table rows, the alignment line adds none,
        // and the last row's missing second cell becomes empty text.
        assertEquals(true, call("openMarkdownTableFullscreen", "markdown", "| a | b |\n| :-- | --: |\n| 1 | 2 |\n| 3 | |").value);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TableLayout table = find(dialog.getWindow().getDecorView(), TableLayout.class);
        assertEquals(3, table.getChildCount());
        TableRow last = (TableRow) table.getChildAt(2);
        assertEquals("3", ((TextView) last.getChildAt(0)).getText().toString());
        assertEquals("", ((TextView) last.getChildAt(1)).getText().toString());
        dialog.dismiss();
        // The close notice reaches Dart later, so the test waits for it.
        Host.waitFor(() -> !flutter.toDart.isEmpty());
        assertEquals("markdownTableFullscreenClosed", ((MethodCall) flutter.toDart.get(0)).method);
    }

    /**
     * Searches the view tree depth-first and returns the first view of the given type, or null.
     */
    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void flutterReadyIsAnsweredAndAnUnknownMethodIsNotImplemented() {
        Flutter.Reply ready = call("flutterReady");
        assertTrue(ready.replied);
        assertTrue(call("unknown").notImplemented);
    }
}
