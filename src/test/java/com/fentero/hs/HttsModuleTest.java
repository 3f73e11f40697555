/*
 * Exercises HttsModule on a Robolectric page and reads back two things: its callback codes and the
 * request JSON it logs under tag SRModule at each synthesis start. setUp runs before every test;
 * it creates HttsProxy on the application and inits the module, and init must report code 0. The
 * tests cover text set before the engine is up, setters applied live and on restart, pause and
 * resume, refused and failed synthesis, stop, and a start without an app id.
 */
package com.fentero.hs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.fentero.share.FileUtils;

import host.Host;
import io.dcloud.PandoraEntry;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttsModuleTest {
    private PandoraEntry page;
    private HttsModule module;
    private final Host.Callback events = new Host.Callback();

    @Before
    public void setUp() {
        // Application-level setup from HttsProxy runs first in every test, before the module is
        // created.
        new HttsProxy().onCreate(RuntimeEnvironment.getApplication());
        page = Host.page();
        module = Host.attach(new HttsModule(), page);
        Host.Callback init = new Host.Callback();
        module.init("appid", "token", "cluster", init);
        assertEquals(JSONObject.parseObject("{\"code\":0,\"msg\":\"init success\"}"), init.results.get(0));
    }

    /** The JSON that the engine reported at each synthesis start, as the module logs it. */
    private List<JSONObject> synthesisRequests() {
        // Only lines with the synthesis-start prefix count, and the remainder of each is parsed as
        // JSON, so entry n is the n-th synthesis logged.
        return ShadowLog.getLogsForTag("SRModule").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Callback: 合成开始: "))
                .map(msg -> JSONObject.parseObject(msg.substring("Callback: 合成开始: ".length())))
                .collect(Collectors.toList());
    }

    @Test
    public void textSetBeforeTheEngineStartsIsSynthesizedOnceAndPlayed() {
        module.start(events);
        // setText comes straight after start, before isEngineStart is awaited, so the text must be
        // held until the engine is ready and then synthesized exactly once.
        module.setText("你好");
        Host.waitFor(() -> events.codes().contains(4));
        Host.waitFor(() -> true);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), events.codes());
        assertEquals(1, synthesisRequests().size());
        assertEquals("你好", synthesisRequests().get(0).getString("tts_text"));
        File cache = new File(FileUtils.getCacheDirPath(page));
        // Exactly one WAV file in the cache dir shows that the single synthesis was saved.
        assertEquals(1, cache.listFiles((dir, name) -> name.endsWith(".wav")).length);
    }

    @Test
    public void settersReachTheLiveEngineAndTheNextStart() {
        // These two setters run before start and the next two after the engine is up; the first
        // request must carry all four.
        module.setVoiceType("BV700_streaming");
        module.setScenario("story");
        module.start(events);
        Host.waitFor(() -> module.isEngineStart);
        module.setVoice("other_speaker");
        module.setPitchVolumeSpeed(1.2, 0.8, 2.0);
        module.setText("一");
        Host.waitFor(() -> events.codes().contains(4));
        JSONObject live = synthesisRequests().get(0);
        assertEquals("BV700_streaming", live.getString("tts_voice_type_online"));
        assertEquals("story", live.getString("tts_scenario"));
        assertEquals("other_speaker", live.getString("tts_voice_online"));
        // setPitchVolumeSpeed takes pitch, volume and speed in that order, so 2.0 is the speed
        // ratio and 0.8 the volume.
        assertEquals(2.0, live.getDoubleValue("tts_speed_ratio"), 0);

        // Clone options are only checked on the next start, which must also keep the volume of 0.8
        // set earlier.
        module.setVoiceCloneOptions("S_clone", "volcano_icl");
        Host.Callback restarted = new Host.Callback();
        module.start(restarted);
        module.setText("二");
        Host.waitFor(() -> restarted.codes().contains(2));
        JSONObject next = synthesisRequests().get(1);
        assertEquals("S_clone", next.getString("tts_voice_type_online"));
        assertEquals("volcano_icl", next.getString("tts_cluster"));
        assertEquals(Boolean.TRUE, next.getBoolean("tts_use_voiceclone"));
        assertEquals(0.8, next.getDoubleValue("tts_volume_ratio"), 0);
    }

    @Test
    public void pauseHoldsPlaybackUntilResume() throws Exception {
        module.start(events);
        Host.waitFor(() -> module.isEngineStart);
        module.setText("暂停");
        // Pauses once synthesis has reached code 3, before code 4 can arrive.
        Host.waitFor(() -> events.codes().contains(3));
        module.pause();
        Host.waitFor(() -> true);
        Thread.sleep(500);
        Host.waitFor(() -> true);
        // Half a second after pause, code 4 has still not come, so playback is held.
        assertFalse(events.codes().contains(4));
        module.resume();
        Host.waitFor(() -> events.codes().contains(4));
    }

    @Test
    public void refusedAndFailedSynthesisAndStop() {
        module.start(events);
        Host.waitFor(() -> module.isEngineStart);
        // An empty text is refused with code 7 rather than -1.
        module.setText("");
        Host.waitFor(() -> events.codes().contains(7));

        // Removing the cache dir makes the next synthesis fail when writing. The failure arrives
        // as -1 carrying the file system's message.
        FileUtils.deleteDir(new File(FileUtils.getCacheDirPath(page)));
        module.setText("无处写入");
        Host.waitFor(() -> events.codes().contains(-1));
        assertTrue(((String) events.withCode(-1).get("msg")).contains("No such file"));

        module.stop();
        Host.waitFor(() -> events.codes().contains(6));
        // After stop, neither synthesis nor destroy may report another 7, so the filter below
        // finds only the one from the empty text.
        module.synthesis();
        module.destroy();
        Host.waitFor(() -> true);
        assertEquals(Collections.singletonList(7), events.codes().stream().filter(code -> code.equals(7)).collect(Collectors.toList()));
    }

    @Test
    public void startWithoutAnAppIdFails() {
        // Re-inits with an empty app id. start then fails at once, with no wait, and reports only
        // -1.
        module.init("", "token", "cluster", new Host.Callback());
        module.start(events);
        assertEquals(Collections.singletonList(-1), events.codes());
        assertTrue(((String) events.withCode(-1).get("msg")).startsWith("start fail:"));
    }
}
