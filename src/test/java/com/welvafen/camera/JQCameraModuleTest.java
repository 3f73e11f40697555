/*
 * Tests JQCameraModule's image caching, saving, preview and native event relay against a local
 * ImageServer serving examples/files/web. cacheImageURL and previewPhoto look up and record
 * downloads in the Room table of network pictures, which setUp empties before each test.
 * Downloaded files are named by the SHA-256 of a URL plus the extension when one is present. The
 * server starts before each test and stops after it.
 */
package com.welvafen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.flyjingfish.openimagelib.OpenImageActivity;
import com.welvafen.camera.ui.gallery.AppDatabase;
import com.welvafen.camera.ui.gallery.NetworkPicture;
import com.welvafen.camera.ui.gallery.NetworkPictureDao;
import com.welvafen.camera.utils.SHA256Utils;

import androidx.appcompat.app.AlertDialog;

import device.Network;
import device.PermissionPrompt;
import host.Host;
import io.dcloud.PandoraEntry;
import server.ImageServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JQCameraModuleTest {
    private final File web = new File("examples/files/web");
    /**
     * Serves files from the web folder; start() returns the base URL that test URLs are built on.
     */
    private final ImageServer server = new ImageServer(web);
    private String base;
    private PandoraEntry page;
    private JQCameraModule module;

    @Before
    public void setUp() throws Exception {
        base = server.start();
        page = Host.page();
        module = Host.attach(new JQCameraModule(), page);
        // The table outlives tests, so it is emptied to keep one test's rows from answering
        // another test's lookups.
        AppDatabase.getInstance().networkPictureDao().deleteAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cacheImageUrlDownloadsOnceRecordsAndThenAnswersFromTheDatabase() throws Exception {
        Host.Callback first = new Host.Callback();
        // The auth_key query is dropped before hashing and recording, so both the file name and
        // the database row use the bare URL.
        module.cacheImageURL(base + "/file/sample.jpg?auth_key=secret", first);
        Host.waitFor(() -> !first.results.isEmpty());
        String url = base + "/file/sample.jpg";
        File saved = new File((String) first.results.get(0));
        assertEquals(SHA256Utils.sha256(url) + ".jpg", saved.getName());
        assertTrue(saved.length() > 0);
        assertEquals(saved.getPath(), AppDatabase.getInstance().networkPictureDao().findPictureByUrl(url).get(0).path);

        // With the server stopped, the second call can only succeed from the recorded row, and it
        // must not add another row.
        server.stop();
        Host.Callback second = new Host.Callback();
        module.cacheImageURL(url, second);
        Host.waitFor(() -> !second.results.isEmpty());
        assertEquals(saved.getPath(), second.results.get(0));
        assertEquals(1, AppDatabase.getInstance().networkPictureDao().findPictureByUrl(url).size());

        Host.Callback blank = new Host.Callback();
        // A blank URL produces no callback at all.
        module.cacheImageURL("  ", blank);
        Host.waitFor(() -> true);
        assertTrue(blank.results.isEmpty());
        // Restarted so the server is running again when tearDown stops it.
        server.start();
    }

    @Test
    public void savedFileNameHashesTheWholeUrlAndKeepsTheExtensionBeforeAuthKey() throws Exception {
        // saveImage hashes the whole URL, query included, yet takes the extension from the path
        // before the query.
        String url = base + "/file/sample.jpg?auth_key=1-2-3";
        List<Object> paths = new java.util.ArrayList<>();
        module.saveImage(page, url).subscribe(paths::add);
        Host.waitFor(() -> !paths.isEmpty());
        assertEquals(SHA256Utils.sha256(url) + ".jpg", new File((String) paths.get(0)).getName());

        File root = new File(page.getCacheDir(), "web");
        root.mkdirs();
        // A copy with no extension, served by a second server, checks that such a file is saved
        // under the bare hash.
        Files.copy(new File(web, "file/sample.jpg").toPath(), new File(root, "photo").toPath());
        ImageServer plain = new ImageServer(root);
        String bare = plain.start() + "/photo";
        try {
            module.saveImage(page, bare).subscribe(paths::add, paths::add);
            // A missing file must reach the error consumer as an IOException. Both consumers add
            // to paths, so three entries mean all three calls have ended.
            module.saveImage(page, base + "/file/none.jpg").subscribe(paths::add, paths::add);
            Host.waitFor(() -> paths.size() == 3);
        } finally {
            plain.stop();
        }
        // The extensionless file lands in the same folder as the first saved image.
        assertTrue(paths.contains(new File(new File((String) paths.get(0)).getParent(), SHA256Utils.sha256(bare)).getPath()));
        assertTrue(paths.stream().anyMatch(result -> result instanceof java.io.IOException));
    }

    @Test
    public void previewPhotoResolvesHttpThroughTheCacheAndOpensAtTheIndex() throws Exception {
        // Routes the page's requests for the https host to the local server so the remote URL can
        // be fetched.
        Network.route(page, base);
        File local = new File(page.getExternalFilesDir(null), "local.jpg");
        Files.copy(new File(web, "file/sample.jpg").toPath(), local.toPath());
        JSONArray urls = new JSONArray();
        urls.add("https://pic.example/file/sample.jpg");
        urls.add(local.getAbsolutePath());
        module.previewPhoto(urls, 1);
        // The HTTP entry is downloaded and recorded under its full URL, and the viewer receives
        // that file's path, while the local path passes through unchanged.
        OpenImageActivity viewer = (OpenImageActivity) Host.launchNext(page);
        Object shown = ReflectionHelpers.getField(viewer, "openImage");
        List<String> list = ReflectionHelpers.getField(shown, "urls");
        String downloaded = AppDatabase.getInstance().networkPictureDao().findPictureByUrl(urls.getString(0)).get(0).path;
        assertTrue(new File(downloaded).length() > 0);
        assertEquals(List.of(downloaded, local.getAbsolutePath()), list);
        assertEquals(1, (int) ReflectionHelpers.getField(shown, "clickPosition"));

        // An index past the end of the list opens at position 0.
        module.previewPhoto(urls, 7);
        OpenImageActivity again = (OpenImageActivity) Host.launchNext(page);
        assertEquals(0, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(again, "openImage"), "clickPosition"));
    }

    @Test
    public void cancellingTheRefusedPreviewClosesThePreviewNotThePage() {
        JSONArray urls = new JSONArray();
        urls.add(new File("examples/files/photos/report.jpg").getAbsolutePath());
        module.previewPhoto(urls, 0);
        OpenImageActivity viewer = (OpenImageActivity) Host.launchNext(page);
        // The page refuses the permission, and the negative button on the resulting dialog closes
        // only the viewer, not the page.
        PermissionPrompt.answer(page, false);
        Host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(viewer.isFinishing());
        assertFalse(page.isFinishing());
    }

    @Test
    public void anEventBeforeRegistrationIsReplayedAndLaterOnesArrive() {
        JSONObject early = JSONObject.parseObject("{\"page\":\"report\"}");
        JSONObject later = JSONObject.parseObject("{\"page\":\"food\"}");
        // handleScheme is static, so an event sent before any flow is configured is held and
        // replayed on configGlobalNativeEventFlow ahead of later events, with duplicates kept.
        JQCameraModule.handleScheme(early);
        Host.Callback events = new Host.Callback();
        module.configGlobalNativeEventFlow(events);
        JQCameraModule.handleScheme(later);
        JQCameraModule.handleScheme(later);
        assertEquals(List.of(early, later, later), events.results);
    }

    @Test
    public void networkPictureDaoInsertsAndFindsThroughRoom() throws Exception {
        // The DAO calls run on a separate thread, and the test waits on the future.
        Future<List<NetworkPicture>> found = Executors.newSingleThreadExecutor().submit(() -> {
            NetworkPictureDao dao = AppDatabase.getInstance().networkPictureDao();
            dao.insert(new NetworkPicture("http://a/1.png", "/p/1.png"));
            dao.insert(new NetworkPicture("http://a/1.png", "/p/2.png"));
            dao.insert(new NetworkPicture("http://a/2.png", "/p/3.png"));
            return dao.findPictureByUrl("http://a/1.png");
        });
        Host.waitFor(found::isDone);
        // Rows with the same URL are both kept and returned in insertion order with increasing
        // generated ids, while a null URL finds nothing.
        assertEquals(2, found.get().size());
        assertEquals("/p/1.png", found.get().get(0).path);
        assertTrue(found.get().get(0).id > 0 && found.get().get(1).id > found.get().get(0).id);
        assertTrue(AppDatabase.getInstance().networkPictureDao().findPictureByUrl(null).isEmpty());
    }
}
