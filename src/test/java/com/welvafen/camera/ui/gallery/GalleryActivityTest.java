/*
 * Exercises the album flow of JQCameraModule against a Robolectric uni-app page and a fake
 * MediaStore provider holding four device images. openAlbum goes through the permission request,
 * its explanation dialog and a hand-fed granted result, then launches GalleryActivity and waits
 * until the grid shows all four images. Tests pick tiles through choose, which lays the grid out
 * first, and read each tile's index and disabled fields through tiles. PhotoLoader is a singleton,
 * so tearDown clears it after each test.
 */
package com.welvafen.camera.ui.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.welvafen.camera.JQCameraModule;
import com.welvafen.camera.R;
import com.welvafen.camera.ui.photoViewer.ImageViewerActivity;
import com.welvafen.camera.ui.photoViewer.ImageViewerSpec;
import com.welvafen.camera.utils.CloseEvent;
import com.welvafen.camera.utils.RxBus;

import device.MediaStoreProvider;
import host.Host;
import io.dcloud.PandoraEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private PandoraEntry page;
    private JQCameraModule module;
    /**
     * Records every result the module sends back, so a test can wait for the returned JSON array
     * and read it.
     */
    private final Host.Callback callback = new Host.Callback();

    @Before
    public void setUp() throws Exception {
        // The provider must be registered under its authority before MediaStoreProvider.add can
        // insert the four device images.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        page = Host.page();
        module = Host.attach(new JQCameraModule(), page);
        for (int i = 0; i < 4; i++) MediaStoreProvider.add(page, image("device" + i + ".jpg", 2000 + i), null);
    }

    @After
    public void tearDown() {
        PhotoLoader.getInstance().clear();
    }

    private static File image(String name, int width) throws Exception {
        // Writes a real PNG, given width by 100 pixels, into the external cache dir, so the file
        // can be decoded and compressed like a photo.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** openAlbum with the given paths, the permission granted through the page and the module, the gallery shown. */
    private GalleryActivity openAlbum(JSONArray paths) {
        module.openAlbum(paths, callback);
        // Robolectric only records the permission request; it never answers it, so the grant is
        // delivered by hand below with the same request code 1002.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        // Before any result arrives, the module shows a dialog whose tvTitle holds this
        // explanation heading.
        assertEquals("照片权限使用说明：", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
        // Granting at the application shadow makes later permission checks pass before the
        // module's result handler runs.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        module.onRequestPermissionsResult(1002, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        GalleryActivity gallery = (GalleryActivity) Host.launchNext(page);
        assertEquals("multiple", gallery.getIntent().getStringExtra("type"));
        RecyclerView grid = gallery.findViewById(R.id.rv_gallery);
        // The images load asynchronously, so the looper runs until the adapter reports the four
        // provider images.
        Host.waitFor(() -> grid.getAdapter().getItemCount() == 4);
        return gallery;
    }

    private static List<Media> tiles(GalleryActivity gallery) {
        // Copies the adapter's list so positions stay fixed; the Media objects are shared with the
        // adapter, so their index and disabled fields still change with every pick.
        return new ArrayList<>(((GalleryAdapter) ((RecyclerView) gallery.findViewById(R.id.rv_gallery)).getAdapter()).getData());
    }

    private static void choose(GalleryActivity gallery, int position) {
        RecyclerView grid = gallery.findViewById(R.id.rv_gallery);
        // Without a measure and a 1080×4000 layout the RecyclerView has no view holders and
        // findViewHolderForAdapterPosition would return null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvChoose).performClick();
    }

    @Test
    public void picksAreNumberedAfterTheGivenPathsBlockedAtTheLimitAndSentCompressed() throws Exception {
        JSONArray given = new JSONArray();
        for (int i = 0; i < 3; i++) given.add(image("given" + i + ".png", 50).getAbsolutePath());
        GalleryActivity gallery = openAlbum(given);
        List<Media> tiles = tiles(gallery);

        choose(gallery, 0);
        choose(gallery, 2);
        // First pick gets 4, second pick gets 5, after the three given paths.
        assertEquals(4, tiles.get(0).index);
        assertEquals(5, tiles.get(2).index);
        // With five items the limit is reached, so the unpicked tiles 1 and 3 are disabled and the
        // tap on tile 1 leaves its index at -1.
        assertTrue(tiles.get(1).disabled && tiles.get(3).disabled);
        choose(gallery, 1);
        assertEquals(-1, tiles.get(1).index);

        // Unpicking tile 0 shifts tile 2 down from 5 to 4 and, below the limit again, enables tile
        // 1; the send button shows 3 given plus 1 picked.
        choose(gallery, 0);
        assertEquals(-1, tiles.get(0).index);
        assertEquals(4, tiles.get(2).index);
        assertFalse(tiles.get(1).disabled);
        assertEquals("完成 (4)", ((TextView) gallery.findViewById(R.id.tv_send)).getText().toString());

        gallery.findViewById(R.id.tv_send).performClick();
        // Sending compresses and replies asynchronously, so the looper runs until the callback
        // holds a result.
        Host.waitFor(() -> !callback.results.isEmpty());
        JSONArray sent = (JSONArray) callback.results.get(0);
        assertEquals(4, sent.size());
        assertEquals(given.getString(0), sent.getString(0));
        // Entry 3 is the picked device image after the three given paths, written as a .jpg into a
        // directory ending in doc/photo.
        File compressed = new File(sent.getString(3));
        assertTrue(compressed.getParent().endsWith("/doc/photo"));
        assertTrue(compressed.getName().endsWith(".jpg"));
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void aTileOpensTheViewerWithoutButtons() {
        GalleryActivity gallery = openAlbum(new JSONArray());
        RecyclerView grid = gallery.findViewById(R.id.rv_gallery);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        // A tap on the tile itself, not on tvChoose, opens the viewer.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        ImageViewerActivity viewer = (ImageViewerActivity) Host.launchNext(page);
        assertEquals(View.GONE, viewer.findViewById(R.id.tv_send).getVisibility());
        // The viewer's list holds the same Media object at the same position as the grid.
        assertEquals(tiles(gallery).get(2), ImageViewerSpec.getInstance().getListData().get(2));

        // Once both activities are destroyed, a posted CloseEvent must finish neither of them; any
        // leftover reaction that called finish would fail the assertion.
        ReflectionHelpers.callInstanceMethod(viewer, "onDestroy");
        ReflectionHelpers.callInstanceMethod(gallery, "onDestroy");
        RxBus.getRxBus().post(new CloseEvent());
        assertFalse(viewer.isFinishing() || gallery.isFinishing());
    }

    @Test
    public void aLoaderAlreadyHoldingTheLimitTakesNoPick() throws Exception {
        JSONArray given = new JSONArray();
        // Five given paths already fill the limit, so the pick on tile 0 is refused: its index
        // stays -1 and the count stays 5.
        for (int i = 0; i < 5; i++) given.add(image("full" + i + ".png", 50).getAbsolutePath());
        GalleryActivity gallery = openAlbum(given);
        choose(gallery, 0);
        assertEquals(-1, tiles(gallery).get(0).index);
        assertEquals("完成 (5)", ((TextView) gallery.findViewById(R.id.tv_send)).getText().toString());
    }

    @Test
    public void denialShowsTheSettingsDialog() {
        module.openAlbum(new JSONArray(), callback);
        // A denied result makes the module show an AlertDialog instead of launching the gallery.
        module.onRequestPermissionsResult(1002, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("去授权", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Dialog buttons post their clicks, so Host.tap runs the looper before the settings intent
        // is read.
        Host.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Host.next(page).getAction());
        // A denial must send nothing to the callback.
        assertArrayEquals(new Object[0], callback.results.toArray());
    }
}
