/*
 * Checks FileModule's picker round trip. selectFile launches an ACTION_GET_CONTENT picker with
 * request code 1002. onActivityResult then copies the content URI into the external cache and
 * returns the copy's path, which deleteFile removes. PickedFileProvider serves the content URI and
 * is registered before the page starts the picker.
 */
package com.fentero.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import device.PickedFileProvider;
import host.Host;
import io.dcloud.PandoraEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {
    @Test
    public void pickedFileIsCopiedIntoTheExternalCacheAndCanBeDeleted() throws Exception {
        Robolectric.setupContentProvider(PickedFileProvider.class, PickedFileProvider.AUTHORITY);
        PandoraEntry page = Host.page();
        FileModule module = Host.attach(new FileModule(), page);
        Host.Callback callback = new Host.Callback();
        File source = new File(page.getCacheDir(), "notes.txt");
        Files.write(source.toPath(), "picked bytes".getBytes());

        module.selectFile(callback);
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(1002, picker.requestCode);
        // Replays the picker's answer as the system would, with a content URI for the source file.
        module.onActivityResult(1002, Activity.RESULT_OK, new Intent().setData(PickedFileProvider.uriFor(source)));
        Host.waitFor(() -> !callback.results.isEmpty());

        File copy = new File((String) callback.results.get(0));
        assertEquals(page.getExternalCacheDir(), copy.getParentFile());
        // The copy's name only has to end with the source name, so the module may put a prefix
        // before it.
        assertTrue(copy.getName().endsWith("notes.txt"));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        module.deleteFile(copy.getAbsolutePath());
        assertFalse(copy.exists());

        callback.results.clear();
        module.onActivityResult(1002, Activity.RESULT_OK, new Intent());
        // An OK result without a URI answers at once, with an empty string instead of a path.
        assertEquals(Collections.singletonList(""), callback.results);
    }
}
