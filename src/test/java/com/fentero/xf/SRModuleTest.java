/*
 * Drives SRModule through the host page for speech recognition and synthesis, checking the
 * permission requests each flow makes, the coded events it reports and the audio files it saves.
 * Each test attaches a fresh module to a new page. Init results and per-operation events go to
 * separate callbacks, and their numeric codes are read in arrival order. Permissions are either
 * granted beforehand on the application or answered through grant(), which replays the host's
 * onRequestPermissionsResult step.
 */
package com.fentero.xf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import device.Microphone;
import host.Host;
import io.dcloud.PandoraEntry;
import server.SpeechAudio;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SRModuleTest {
    private PandoraEntry page;
    private SRModule module;
    /**
     * Receives the result of createIat or createTts, while each operation's events go to events or
     * to a callback made inside the test.
     */
    private final Host.Callback init = new Host.Callback();
    private final Host.Callback events = new Host.Callback();

    @Before
    public void setUp() {
        page = Host.page();
        module = Host.attach(new SRModule(), page);
    }

    /** Grants what the page asked for last and hands the result to the module, as the host does. */
    private ShadowActivity.PermissionsRequest grant() {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        int[] results = new int[request.requestedPermissions.length];
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }

    /**
     * Reads the first value a callback received, which getIatPath and getTtsPath deliver as a file
     * path string.
     */
    private String path(Host.Callback callback) {
        return (String) callback.results.get(0);
    }

    @Test
    public void recognitionAsksThenReportsWhatTheMicrophoneHeardAndSavesIt() throws Exception {
        byte[] voice = SpeechAudio.pcm("ab", 1, 1, 1);
        // Queues the generated samples as microphone input before recognition starts.
        Microphone.hear(voice);
        module.initWithTargetSdk("appid", 34);
        module.createIat(init);
        module.setVadBos(2000);
        module.setVadEos(300);
        module.setLanguage("en_us");
        // Init reports asynchronously, so the test waits for the first result and expects code 0
        // from it.
        Host.waitFor(() -> !init.results.isEmpty());
        assertEquals(0, init.codes().get(0));

        module.voiceToText(events);
        // voiceToText does not start until the permission answer arrives; with target SDK 34 it
        // asks for media audio and recording together under request code 1002.
        ShadowActivity.PermissionsRequest request = grant();
        assertEquals(1002, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(request.requestedPermissions));
        Host.waitFor(() -> events.codes().contains(3));

        List<Object> codes = events.codes();
        assertEquals(1, codes.get(0));
        assertTrue(codes.contains(2));
        // The last two codes must be 4 then 3, so the final event carrying the recognised text
        // comes after 4.
        assertEquals(Arrays.asList(4, 3), codes.subList(codes.size() - 2, codes.size()));
        assertEquals(String.join("", SpeechAudio.words(voice)), events.withCode(3).get("msg"));
        Host.Callback path = new Host.Callback();
        module.getIatPath(path);
        byte[] saved = Files.readAllBytes(new File(path(path)).toPath());
        // A standard PCM WAV header is 44 bytes, so the saved samples start at offset 44 and must
        // match the input exactly.
        assertArrayEquals(voice, Arrays.copyOfRange(saved, 44, 44 + voice.length));
    }

    @Test
    public void noSoundWithinVadBosIsAnErrorAndStopListeningEndsEarly() {
        // Granting both up front lets voiceToText start without a prompt; no microphone input is
        // queued here, so the 300 ms begin timeout passes with no speech.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO);
        module.initWithTargetSdk("appid", 34);
        module.createIat(init);
        module.setVadBos(300);
        module.voiceToText(events);
        Host.waitFor(() -> events.codes().contains(-1));
        // The error message must start with this numeric prefix followed by a colon.
        assertTrue(((String) events.withCode(-1).get("msg")).startsWith("10118:"));

        Host.Callback stopped = new Host.Callback();
        // A longer begin timeout keeps the session open long enough for stopListening to end it,
        // which reports code 3 with a message starting "silence" instead of an error.
        module.setVadBos(5000);
        module.voiceToText(stopped);
        module.stopListening();
        Host.waitFor(() -> stopped.codes().contains(3));
        assertTrue(((String) stopped.withCode(3).get("msg")).startsWith("silence"));
    }

    @Test
    public void synthesisAsksForStorageThenSpeaksAndSavesTheAudio() throws Exception {
        module.initWithTargetSdk("appid", 34);
        module.createTts(init);
        module.setSpeaker("xiaoyan");
        module.textToVoice("你好", events);
        ShadowActivity.PermissionsRequest request = grant();
        // Synthesis asks only for media audio, under request code 1001 rather than recognition's
        // 1002.
        assertEquals(1001, request.requestCode);
        assertEquals(Collections.singletonList(Manifest.permission.READ_MEDIA_AUDIO), Arrays.asList(request.requestedPermissions));
        Host.waitFor(() -> events.codes().contains(3));
        assertEquals(1, events.codes().get(0));
        List<Object> codes = events.codes();
        // The last code-2 event carries 100 in msg.
        assertEquals(100, ((Map<?, ?>) events.results.get(codes.lastIndexOf(2))).get("msg"));
        Host.Callback path = new Host.Callback();
        module.getTtsPath(path);
        // The whole saved file must equal the WAV wrapping of the samples generated for the spoken
        // text.
        assertArrayEquals(SpeechAudio.wav(SpeechAudio.pcm("你好", 1, 1, 1)), Files.readAllBytes(new File(path(path)).toPath()));
    }

    @Test
    public void pauseHoldsResumeContinuesAndStopEnds() throws Exception {
        // Granted in advance because this test never answers a prompt, so textToVoice under plain
        // init must start directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        module.init("appid");
        module.createTts(init);
        module.textToVoice("暂停一下", events);
        Host.waitFor(() -> events.codes().contains(1));
        module.pauseSpeaking();
        Host.waitFor(() -> events.codes().contains(4));
        // Sleeping and then waiting on an always-true condition gives a completion time to be
        // posted, so the absent code 3 shows the pause held.
        Thread.sleep(500);
        Host.waitFor(() -> true);
        assertFalse(events.codes().contains(3));
        module.resumeSpeaking();
        Host.waitFor(() -> events.codes().contains(3));
        // Resuming must report code 5 as well as finishing with code 3.
        assertTrue(events.codes().contains(5));

        Host.Callback stopped = new Host.Callback();
        module.textToVoice("停", stopped);
        // Stopping right after starting must keep the completion code 3 from ever reaching that
        // callback.
        module.stopSpeaking();
        Thread.sleep(300);
        Host.waitFor(() -> true);
        assertFalse(stopped.codes().contains(3));
    }

    @Test
    public void storagePermissionFollowsTheTargetSdkAndADenialStartsNothing() {
        // Target SDK 30 makes synthesis ask for the legacy write permission, while 33 makes
        // recognition put media audio first.
        module.initWithTargetSdk("appid", 30);
        module.createTts(init);
        module.textToVoice("旧版本", events);
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(page).getLastRequestedPermission().requestedPermissions));

        module.initWithTargetSdk("appid", 33);
        module.createIat(init);
        module.voiceToText(events);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions[0]);
        // Both entries are denied, so no event at all, not even the start code 1, may reach the
        // callback.
        module.onRequestPermissionsResult(1002, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Host.waitFor(() -> true);
        assertTrue(events.results.isEmpty());
    }

    @Test
    public void destroyWithNeitherEngineCreated() {
        // Must not throw when neither engine has been created.
        module.destroy();
    }
}
