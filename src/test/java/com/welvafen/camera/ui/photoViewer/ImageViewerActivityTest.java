/*
 * Tests ImageViewerActivity built through the ImageViewer builder over PhotoLoader's shared
 * photoModels list. setUp fills that list with five file URIs and keeps the same objects in
 * original, so a test can tell which Media a delete removed. open starts the viewer from the page
 * and launches the intent it produced; tearDown clears the singleton.
 */
package com.welvafen.camera.ui.photoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.welvafen.camera.CameraActivity;
import com.welvafen.camera.R;
import com.welvafen.camera.ui.gallery.Media;
import com.welvafen.camera.ui.gallery.PhotoLoader;
import com.welvafen.camera.ui.photoViewer.loader.GlideImageLoader;

import host.Host;
import io.dcloud.PandoraEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {
    private PandoraEntry page;
    /**
     * The same list object PhotoLoader holds, so the viewer's deletions show up here.
     */
    private final List<Media> photos = PhotoLoader.getInstance().photoModels;
    private final List<Media> original = new ArrayList<>();

    @Before
    public void setUp() {
        page = Host.page();
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        for (int i = 0; i < 5; i++) original.add(new Media(Uri.parse("file:///photo" + i + ".jpg")));
        photos.addAll(original);
    }

    @After
    public void tearDown() {
        PhotoLoader.getInstance().clear();
    }

    private ImageViewerActivity open(int selection) {
        // reverse(true) mirrors the selection across the list; both tests open with the shared
        // list itself.
        ImageViewer.load(photos).imageLoader(new GlideImageLoader()).selection(selection).showIndicator(true).reverse(true).start(page, null);
        return (ImageViewerActivity) Host.launchNext(page);
    }

    @Test
    public void reversedViewerStartsAtTheMirroredIndexWithTheIndicator() {
        ImageViewerActivity viewer = open(1);
        // Five photos with selection 1 reversed: 5 - 1 - 1 = 3, and the indicator shows the
        // 1-based page 4 of 5.
        assertEquals(3, ((ViewPager2) viewer.findViewById(R.id.viewPager)).getCurrentItem());
        TextView indicator = viewer.findViewById(R.id.pagerIndicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals("4/5", indicator.getText().toString());
        // The send label counts every photo in the list, not the current page.
        assertEquals("完成(5)", ((TextView) viewer.findViewById(R.id.tv_send)).getText().toString());
    }

    @Test
    public void deleteRemovesTheShownPhotoFromTheSharedListAndTheLastReturnsToTheCamera() {
        ImageViewerActivity viewer = open(1);
        // The delete on the mirrored page removes original.get(1), the photo selection 1 named,
        // and the count drops from 5 to 4.
        Host.tap(viewer.findViewById(R.id.tv_delete));
        assertEquals(4, photos.size());
        assertFalse(photos.contains(original.get(1)));
        assertEquals("完成(4)", ((TextView) viewer.findViewById(R.id.tv_send)).getText().toString());

        // Keeps only the first photo, so the next viewer shows exactly one.
        photos.subList(1, photos.size()).clear();
        ImageViewerActivity last = open(0);
        // Deleting the only photo empties the list, finishes the viewer and starts CameraActivity
        // from the page.
        Host.tap(last.findViewById(R.id.tv_delete));
        assertTrue(photos.isEmpty());
        assertTrue(last.isFinishing());
        assertEquals(CameraActivity.class.getName(), Host.next(page).getComponent().getClassName());
    }
}
