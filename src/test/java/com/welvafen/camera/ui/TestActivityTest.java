/*
 * Drives TestActivity's four buttons in a Robolectric activity and checks what each one starts or
 * shows. A local image server started from examples/files/web is routed to the activity before any
 * click. The media read permission is granted and the network-picture table is emptied first, so
 * no rows from earlier runs remain. Clicks go in the order 0, 1, 3, 2: the first two are checked
 * through the intents they start, the fourth through a toast holding a file path, and the third by
 * launching the viewer it starts. The finally block stops the server even when an assertion fails.
 */
package com.welvafen.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;

import com.welvafen.camera.CameraActivity;
import com.welvafen.camera.ui.gallery.AppDatabase;
import com.welvafen.camera.ui.gallery.GalleryActivity;
import com.welvafen.camera.ui.photoViewer.ImageViewerActivity;
import com.welvafen.camera.ui.photoViewer.ImageViewerSpec;
import com.welvafen.camera.utils.SHA256Utils;

import device.Network;
import host.Host;
import server.ImageServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Test
    public void itsFourButtonsOpenTheCameraTheGalleryTheViewerAndShowTheImagePath() throws Exception {
        ImageServer server = new ImageServer(new File("examples/files/web"));
        TestActivity demo = Robolectric.buildActivity(TestActivity.class).setup().get();
        Network.route(demo, server.start());
        shadowOf(demo.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AppDatabase.getInstance().networkPictureDao().deleteAll();
        // The buttons are the children of the first view inside the content frame, so the indexes
        // used below follow that layout's order.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
        try {
            buttons.getChildAt(0).performClick();
            Intent camera = Host.next(demo);
            assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
            // The camera settings travel as the string extra "options"; only that it contains the
            // expected file name is checked, not its format.
            assertTrue(camera.getStringExtra("options").contains("IMG_20250216_124735.jpg"));

            buttons.getChildAt(1).performClick();
            Intent gallery = Host.next(demo);
            assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
            assertTrue(gallery.getBooleanExtra("justOpenGallery", false));

            buttons.getChildAt(3).performClick();
            // The path toast appears only after asynchronous work, so the main looper runs until
            // Robolectric records any toast text.
            Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            String url = "https://pic.example/file/sample.jpg?auth_key=YOUR_AUTH_KEY";
            // The toasted file's name must be the SHA-256 of the whole URL string, query included,
            // followed by ".jpg".
            assertEquals(SHA256Utils.sha256(url) + ".jpg", new File(ShadowToast.getTextOfLatestToast()).getName());

            buttons.getChildAt(2).performClick();
            ImageViewerActivity viewer = (ImageViewerActivity) Host.launchNext(demo);
            // After the third button's click the viewer spec holds two images and hides its close
            // button, and the launched viewer has its pager.
            assertEquals(2, ImageViewerSpec.getInstance().getListData().size());
            assertEquals(false, ImageViewerSpec.getInstance().isShowCloseButton());
            assertTrue(viewer.findViewById(com.welvafen.camera.R.id.viewPager) != null);
        } finally {
            server.stop();
        }
    }
}
