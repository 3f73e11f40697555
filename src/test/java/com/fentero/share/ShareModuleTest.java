/*
 * Checks ShareModule and ShareActivity against a local OSS storage server that verifies request
 * signatures with the credentials given to its constructor. A file in the page's external files
 * dir is uploaded in one of three ways: directly, through the picker, or after ShareActivity has
 * kept a shared copy. Each upload's callback URL is then used to fetch the stored bytes back from
 * the server. The callback codes are 1 for the chosen file, 2 for progress, 0 for the final URL, 3
 * for a refusal or a missing file, and 5 for a cancelled pick.
 */
package com.fentero.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import device.PickedFileProvider;
import host.Host;
import io.dcloud.PandoraEntry;
import server.OssStorageServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareModuleTest {
    /**
     * The server checks signatures with these credentials, so options built with another secret
     * are refused.
     */
    private final OssStorageServer oss = new OssStorageServer("key", "secret", "token", "bucket");
    private String endpoint;
    private PandoraEntry page;
    private ShareModule module;
    private File file;

    @Before
    public void setUp() throws Exception {
        endpoint = oss.start();
        Robolectric.setupContentProvider(PickedFileProvider.class, PickedFileProvider.AUTHORITY);
        page = Host.page();
        module = Host.attach(new ShareModule(), page);
        file = new File(page.getExternalFilesDir(null), "report.pdf");
        Files.write(file.toPath(), "%PDF report bytes".getBytes());
    }

    @After
    public void tearDown() {
        oss.stop();
    }

    /**
     * Builds the option map the module reads. The secret is a parameter so one test can sign with
     * a wrong one, and path is set only for direct uploads.
     */
    private Map<String, Object> info(String secret, String path) {
        Map<String, Object> info = new HashMap<>();
        info.put("accessKey", "key");
        info.put("accessKeySecret", secret);
        info.put("securityToken", "token");
        info.put("endpoint", endpoint);
        info.put("bucket", "bucket");
        // Maps CHAT to the chat folder, which is where every upload URL in these tests points.
        info.put("dir", Collections.singletonMap("CHAT", "chat"));
        if (path != null) info.put("path", path);
        return info;
    }

    /** The stored object behind the success URL, which ends in /dir/name_time. */
    private byte[] stored(Host.Callback callback) {
        String url = (String) callback.withCode(0).get("msg");
        // Keeps the URL from just after the slash before chat, so …/chat/report.pdf_t gives the
        // key chat/report.pdf_t.
        return oss.object("bucket", url.substring(url.indexOf("/chat/") + 1));
    }

    @Test
    public void uploadReportsChosenProgressAndTheUrlOfTheStoredBytes() throws Exception {
        Host.Callback callback = new Host.Callback();
        module.uploadFileToOSSWithOption(info("secret", file.getAbsolutePath()), callback);
        Host.waitFor(() -> callback.codes().contains(0));

        List<Object> codes = callback.codes();
        assertEquals(1, codes.get(0));
        assertEquals(0, codes.get(codes.size() - 1));
        // Between the opening 1 and the closing 0 there are only progress codes 2, and at least
        // one of them.
        assertEquals(Collections.nCopies(codes.size() - 2, 2), codes.subList(1, codes.size() - 1));
        assertTrue(codes.size() > 2);
        Map<?, ?> chosen = (Map<?, ?>) callback.withCode(1).get("msg");
        assertEquals(file.length(), chosen.get("fileSize"));
        assertEquals("report.pdf", chosen.get("fileName"));
        String url = (String) callback.withCode(0).get("msg");
        assertTrue(url.startsWith(endpoint.replace("http://", "http://bucket.") + "/chat/report.pdf_"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(callback));
    }

    @Test
    public void refusedUploadGivesCodeThreeWithTheServersMessage() {
        Host.Callback callback = new Host.Callback();
        module.uploadFileToOSSWithOption(info("wrong secret", file.getAbsolutePath()), callback);
        Host.waitFor(() -> callback.codes().contains(3));
        // The server's error text is passed through in the code 3 message.
        assertTrue(((String) callback.withCode(3).get("msg")).contains("SignatureDoesNotMatch"));
        assertFalse(callback.codes().contains(0));
    }

    @Test
    public void sharedFileIsKeptThenUploadedOnceByConfigSelectDocument() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, PickedFileProvider.uriFor(file));
        // setup runs the activity's lifecycle, so it handles the shared stream at once.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, share).setup();
        // The activity finishes itself and opens PandoraEntry once the file is kept.
        assertTrue(controller.get().isFinishing());
        assertEquals(PandoraEntry.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        String kept = ShareActivity.getPath(page);
        // The kept path is the shared file copied into the cache dir under its own name.
        assertEquals(new File(FileUtils.getCacheDirPath(page), "report.pdf").getPath(), new File(kept).getPath());

        Host.Callback callback = new Host.Callback();
        module.configSelectDocument(info("secret", null), callback);
        Host.waitFor(() -> callback.codes().contains(0));
        // A successful upload clears the kept path, so the kept file is uploaded only once.
        assertEquals("", ShareActivity.getPath(page));
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(callback));

        Host.Callback again = new Host.Callback();
        module.configSelectDocument(info("secret", null), again);
        Host.waitFor(() -> true);
        // With nothing kept, a second call reports nothing at all.
        assertTrue(again.results.isEmpty());
    }

    @Test
    public void sharedTextIsKept() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, file.getAbsolutePath());
        Robolectric.buildActivity(ShareActivity.class, share).setup();
        // Shared text is kept as the path itself, without copying.
        assertEquals(file.getAbsolutePath(), ShareActivity.getPath(page));
    }

    @Test
    public void pickerUploadsThePickedFileAndCancelGivesCodeFive() throws Exception {
        Host.Callback callback = new Host.Callback();
        module.selectPDFWithOption(info("secret", null), callback);
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(1001, picker.requestCode);
        module.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(PickedFileProvider.uriFor(file)));
        Host.waitFor(() -> callback.codes().contains(0));
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(callback));

        Host.Callback cancelled = new Host.Callback();
        module.selectPDFWithOption(info("secret", null), cancelled);
        // A cancelled pick answers at once with 5, without waiting.
        module.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(5), cancelled.codes());

        File cache = new File(FileUtils.getCacheDirPath(page));
        // The picked file is still in the cache dir after upload, and destroy deletes the whole
        // folder.
        assertTrue(new File(cache, "report.pdf").exists());
        module.destroy();
        assertFalse(cache.exists());
    }

    @Test
    public void anotherRequestsResultIsIgnoredAndAPickWithNoFileGivesCodeThree() {
        // A result for another request code is ignored while no pick is pending.
        module.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        Host.Callback callback = new Host.Callback();
        module.selectPDFWithOption(info("secret", null), callback);
        // An OK result without a URI gives 3 at once.
        module.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertEquals(List.of(3), callback.codes());
    }

    @Test
    public void fileUriInsideTheAppsDataFolderIsNotCopied() {
        File inside = new File(page.getFilesDir(), "private.db");
        // A file URI inside the app's own files dir yields an empty path. One under the external
        // files dir comes back as the same path, uncopied.
        assertEquals("", FileUtils.uriToFile(page, Uri.fromFile(inside)));
        assertEquals(file.getAbsolutePath(), FileUtils.uriToFile(page, Uri.fromFile(file)));
    }
}
