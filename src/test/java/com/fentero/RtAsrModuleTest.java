/*
 * Drives RtAsrModule on a Robolectric page against a local recognition server, with a microphone
 * fed generated speech, and checks the callback codes it emits. In the first test, startIat only
 * asks for the record permission. Once onRequestPermissionsResult grants it, recording streams to
 * the server until stopIat, and the codes 1000 to 1004 arrive in order. The second test shows that
 * a failed connection still emits 1000 first, then -1 with an "error:" message.
 */
package com.fentero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import device.Microphone;
import host.Host;
import io.dcloud.PandoraEntry;
import server.RecognitionServer;
import server.SpeechAudio;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RtAsrModuleTest {
    @Test
    public void grantedRecordingStreamsToTheServerAndReportsItsResultAndTheWav() throws Exception {
        RecognitionServer server = new RecognitionServer();
        String url = server.open();
        try {
            byte[] voice = SpeechAudio.pcm("ab", 1, 1, 1);
            Microphone.hear(voice);
            PandoraEntry page = Host.page();
            RtAsrModule module = Host.attach(new RtAsrModule(), page);
            Host.Callback callback = new Host.Callback();

            module.startIat(url, callback);
            ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
            assertEquals(1001, request.requestCode);
            assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
            // Until the permission is granted nothing is reported, not even the 1000 that
            // otherwise comes first.
            assertTrue(callback.results.isEmpty());

            // Grants the permission in the shadow application before replaying the result the
            // system would deliver for request 1001.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            module.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            Host.waitFor(() -> callback.codes().contains(1002));
            // Lets audio stream for a while after 1002, so the server receives the utterance
            // before stopIat.
            Thread.sleep(800);
            module.stopIat();
            Host.waitFor(() -> callback.codes().contains(1004));

            assertEquals(Arrays.asList(1000, 1001, 1002, 1003, 1004), callback.codes());
            String result = (String) callback.withCode(1003).get("msg");
            // The 1003 message is the server's JSON, whose w field must hold the word the server
            // makes of the utterance.
            assertTrue(result.contains("\"w\":\"" + SpeechAudio.words(voice).get(0) + "\""));
            assertEquals("sound(0.00-0.20s)", SpeechAudio.words(voice).get(0));
            File wav = new File((String) callback.withCode(1004).get("msg"));
            ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // The 1004 message is a WAV path. The little-endian int at offset 40 is the data size
            // and must equal the file length minus the 44-byte header.
            assertEquals(wav.length() - 44, header.getInt(40));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerIsAnError() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RtAsrModule module = Host.attach(new RtAsrModule(), Host.page());
        Host.Callback callback = new Host.Callback();
        // Nothing is expected to answer at this loopback address, so the connection fails.
        module.startIat("ws://127.0.0.1:9", callback);
        Host.waitFor(() -> callback.codes().contains(-1));
        assertEquals(1000, callback.codes().get(0));
        assertTrue(((String) callback.withCode(-1).get("msg")).startsWith("error:"));
    }
}
