/*
 * Checks how PhotoLoader.addImageFromJson turns a JSON array of paths into the singleton's
 * photoModels list. The file helper writes files of a chosen byte count into the app cache dir,
 * and tearDown clears the singleton so no later test sees these entries.
 */
package com.welvafen.camera.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoLoaderTest {
    @After
    public void tearDown() {
        PhotoLoader.getInstance().clear();
    }

    private static String file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), new byte[size]);
        return file.getAbsolutePath();
    }

    @Test
    public void blanksAreDroppedBeforeTheCapOfFiveAndMissingOrEmptyFilesAfterIt() throws Exception {
        PhotoLoader loader = PhotoLoader.getInstance();
        // Both null and an empty array leave the list empty without throwing.
        loader.addImageFromJson(null);
        loader.addImageFromJson(new JSONArray());
        assertTrue(loader.photoModels.isEmpty());

        JSONArray paths = new JSONArray();
        paths.add(file("a.jpg", 10));
        paths.add("  ");
        // This path is never written, so the file does not exist.
        paths.add(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg").getAbsolutePath());
        paths.add(file("empty.jpg", 0));
        paths.add(file("b.jpg", 10));
        paths.add(file("c.jpg", 10));
        paths.add(file("d.jpg", 10));
        paths.add(file("e.jpg", 10));
        // Trace: the blank entry is dropped before counting, so the five kept candidates are a,
        // missing, empty, b and c; missing and the zero-byte file are dropped after that, leaving
        // a, b, c, and d and e fall past the cap.
        loader.addImageFromJson(paths);
        // Names are compared via the file part of each Media URI, in list order.
        List<String> names = loader.photoModels.stream().map(media -> new File(media.uri.getPath()).getName()).collect(Collectors.toList());
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), names);
    }
}
