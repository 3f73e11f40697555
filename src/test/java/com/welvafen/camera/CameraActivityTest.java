/*
 * Exercises the camera screen that JQCameraModule.openCamera launches: its permission handling,
 * shooting into the shared PhotoLoader list, the photo strip and send button, mode switching, the
 * five-photo limit, tap-to-focus and the album flow. open() performs the launch, answers the
 * camera permission and waits for binding. shoot() presses the shutter and waits for the list to
 * reach a given size. PhotoLoader is a singleton that keeps photos across activities and the
 * CameraX provider is process-wide, so tearDown clears the one and shuts down the other between
 * tests. Capture, camera image and preview surface run through Robolectric shadows on a fixed 360
 * by 800 dp xxhdpi screen.
 */
package com.welvafen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.alibaba.fastjson.JSONArray;
import com.google.common.util.concurrent.ListenableFuture;
import com.welvafen.camera.ui.AlbumPhotoAdapter;
import com.welvafen.camera.ui.AlbumTipsView;
import com.welvafen.camera.ui.gallery.GalleryActivity;
import com.welvafen.camera.ui.gallery.PhotoLoader;
import com.welvafen.camera.ui.photoViewer.ImageViewerActivity;
import com.welvafen.camera.utils.CloseEvent;
import com.welvafen.camera.utils.RxBus;
import com.welvafen.camera.widget.FocusView;
import com.welvafen.camera.widget.TextIndicator;

import device.BackCamera;
import device.MediaStoreProvider;
import device.PermissionPrompt;
import device.ShadowCameraImage;
import device.ShadowCaptureSession;
import device.ShadowDisplaySurfaceView;
import host.Host;
import io.dcloud.PandoraEntry;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = {ShadowCaptureSession.class, ShadowCameraImage.class, ShadowDisplaySurfaceView.class})
public class CameraActivityTest {
    private PandoraEntry page;
    private JQCameraModule module;
    private final Host.Callback callback = new Host.Callback();

    @Before
    public void setUp() {
        // Registered before the page exists so that the camera binding in open() finds a back
        // camera.
        BackCamera.register(RuntimeEnvironment.getApplication());
        page = Host.page();
        module = Host.attach(new JQCameraModule(), page);
    }

    @After
    public void tearDown() throws Exception {
        // Without this, photos from one test would still be in the list when the next test starts.
        PhotoLoader.getInstance().clear();
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication());
        Host.waitFor(provider::isDone);
        // The shutdown is awaited so the next test binds against a freshly started provider.
        ListenableFuture<Void> shutdown = provider.get().shutdownAsync();
        Host.waitFor(shutdown::isDone);
    }

    /** openCamera from the page, the camera screen launched, its permission answered and the camera bound. */
    private CameraActivity open(JSONArray paths, int type, boolean grant) {
        module.openCamera(paths, type, callback);
        CameraActivity camera = (CameraActivity) Host.launchNext(page);
        PermissionPrompt.answer(camera, grant);
        // Only a granted launch waits for the private camera field to be set; after a refusal it
        // stays null, as the refusal test checks.
        if (grant) Host.waitFor(() -> ReflectionHelpers.getField(camera, "camera") != null);
        return camera;
    }

    private void shoot(CameraActivity camera, int photos) {
        camera.findViewById(R.id.iv_shooting).performClick();
        // The expected count includes paths passed to openCamera, so one given path plus one shot
        // is 2. Waiting for isShooting to turn false as well means the capture has fully finished
        // before the test goes on.
        Host.waitFor(() -> PhotoLoader.getInstance().photoModels.size() == photos && !(boolean) ReflectionHelpers.getField(camera, "isShooting"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static File image(String name) throws Exception {
        // Writes a real 40 by 30 JPEG at quality 90 into the cache directory so decoders and the
        // media store get a valid image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void multiModeShotGoesToTheStripThenSendReturnsThePathsAndCloses() throws Exception {
        JSONArray given = new JSONArray();
        given.add(image("given.jpg").getAbsolutePath());
        CameraActivity camera = open(given, 1, true);
        // The tips view is a direct child of the content root, so the test scans the root's
        // children for it instead of looking it up by id.
        AlbumTipsView tips = null;
        ViewGroup content = camera.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AlbumTipsView) tips = (AlbumTipsView) content.getChildAt(i);
        }
        assertNotNull(tips);

        shoot(camera, 2);
        // Index 0 is the given path and index 1 the new shot.
        File photo = new File(PhotoLoader.getInstance().photoModels.get(1).uri.getPath());
        assertTrue(photo.getParent().endsWith("/doc/photo"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        // The saved shot is scaled so its longer side is 1440 pixels; only the bounds are decoded
        // to read the size.
        assertEquals(1440, Math.max(bounds.outWidth, bounds.outHeight));
        // The send label shows the total count, given photos included.
        assertEquals("完成(2)", text(camera.getWindow().getDecorView(), R.id.tv_send2));
        AlbumPhotoAdapter strip = ReflectionHelpers.getField(camera, "albumPhotoAdapter");
        // Forces the strip to rebind, then lets layout run before reading the item view at
        // position 1.
        strip.notifyDataSetChanged();
        Host.waitFor(() -> true);
        assertEquals(View.VISIBLE, strip.getViewByPosition(1, R.id.root).getVisibility());

        // Deleting the given photo leaves only the shot, and the label count drops to one.
        camera.onDelete(0);
        assertEquals("完成(1)", text(camera.getWindow().getDecorView(), R.id.tv_send2));
        // Tapping a strip item opens the image viewer from the page.
        camera.onClick(0, camera.findViewById(R.id.iv_preview));
        assertEquals(ImageViewerActivity.class.getName(), Host.launchNext(page).getClass().getName());

        camera.findViewById(R.id.tv_send2).performClick();
        Host.waitFor(() -> !callback.results.isEmpty());
        // Only the remaining shot's path is returned, and sending finishes the camera screen.
        JSONArray sent = (JSONArray) callback.results.get(0);
        assertEquals(1, sent.size());
        assertEquals(photo.getAbsolutePath(), sent.getString(0));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void singleModeShowsTheSendPageAndSwitchingWithPhotosAsksFirst() {
        CameraActivity camera = open(new JSONArray(), 1, true);
        shoot(camera, 1);
        TextIndicator indicator = camera.findViewById(R.id.indicator);
        // Child 0 is the other mode. With a photo taken, switching must ask first, and the
        // negative answer keeps both the mode at 1 and the photo.
        indicator.getChildAt(0).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.tap(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(1, indicator.getCurrent());
        assertEquals(1, PhotoLoader.getInstance().photoModels.size());

        Host.waitFor(() -> true);
        try {
            // Lets the indicator's animation run out, so the second tap only happens once it rests
            // on 1 with animationRunning false.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Host.waitFor(() -> indicator.getCurrent() == 1 && !(boolean) ReflectionHelpers.getField(indicator, "animationRunning"));
        indicator.getChildAt(0).performClick();
        // Confirming switches to mode 0 and drops the taken photo.
        Host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, indicator.getCurrent());
        assertTrue(PhotoLoader.getInstance().photoModels.isEmpty());
        shoot(camera, 1);
        // In this mode a single shot replaces the shooting controls with the photo and its own
        // send button.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.rl_photo).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.tv_send1).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.rl_shooting).getVisibility());
    }

    @Test
    public void atMostFivePhotosAndATapFocuses() throws Exception {
        JSONArray given = new JSONArray();
        // Five given paths fill the limit before any shot is taken.
        for (int i = 0; i < 5; i++) given.add(image("p" + i + ".jpg").getAbsolutePath());
        CameraActivity camera = open(given, 1, true);
        // A sixth shot is refused with a toast, and the list stays at five.
        camera.findViewById(R.id.iv_shooting).performClick();
        assertEquals("最多拍摄5张照片", ShadowToast.getTextOfLatestToast());
        assertEquals(5, PhotoLoader.getInstance().photoModels.size());

        View finder = camera.findViewById(R.id.viewFinder);
        // A down event at (300, 400) in the viewfinder must show the focus view fully opaque and
        // centred horizontally on x = 300.
        finder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 400, 0));
        FocusView focus = ReflectionHelpers.getField(camera, "focusView");
        assertEquals(1f, focus.getAlpha(), 0);
        assertEquals(300, focus.getLeft() + focus.getWidth() / 2);

        // After onDestroy the screen must no longer react to a CloseEvent on the bus, so it is not
        // finishing.
        ReflectionHelpers.callInstanceMethod(camera, "onDestroy");
        RxBus.getRxBus().post(new CloseEvent());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void refusalShowsTheDialogSettingsAskAgainOnReturnAndCancelCloses() {
        CameraActivity camera = open(new JSONArray(), 1, false);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        // Refusing shows a dialog with the no-permission title, and its positive button leads to
        // this app's details page in system settings.
        assertEquals("没有权限", ((TextView) refused.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        Host.tap(refused.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent settings = Host.next(camera);
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) settings = Host.next(camera);
        assertEquals("package:" + camera.getPackageName(), settings.getDataString());

        Object asked = shadowOf(camera).getLastRequestedPermission();
        // Coming back calls onResume, which must issue a new permission request. A second refusal
        // followed by the negative button closes the screen with no camera bound.
        camera.onResume();
        assertTrue(asked != shadowOf(camera).getLastRequestedPermission());
        PermissionPrompt.answer(camera, false);
        Host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(camera.isFinishing());
        assertNull(ReflectionHelpers.getField(camera, "camera"));
    }

    @Test
    public void albumButtonAsksForPhotosLoadsTheDevicesImagesAndOpensTheGallery() throws Exception {
        // Registers a fake media store provider and adds two images so the album query has entries
        // to load.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        MediaStoreProvider.add(page, image("a.jpg"), null);
        MediaStoreProvider.add(page, image("b.jpg"), null);
        CameraActivity camera = open(new JSONArray(), 2, true);
        // The album button first shows a dialog explaining the photo permission, and requests
        // READ_MEDIA_IMAGES beneath it.
        camera.findViewById(R.id.iv_album).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("照片权限使用说明：", ((TextView) tip.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
        PermissionPrompt.answer(camera, true);
        // After the grant the images load in the background, so the test waits until two entries
        // are listed.
        Host.waitFor(() -> PhotoLoader.getInstance().getImageFolderModels().size() == 2);
        Intent gallery;
        // The gallery start may come after other intents or may not have happened yet, so the loop
        // idles and polls until an intent with a component appears.
        do {
            Host.waitFor(() -> true);
            gallery = Host.next(camera);
        } while (gallery == null || gallery.getComponent() == null);
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // Type 2 opens the gallery with the "multiple" type, and by then the explanation dialog is
        // gone.
        assertEquals("multiple", gallery.getStringExtra("type"));
        assertFalse(tip.isShowing());
    }
}
