// Helper of the speech stand-ins (the TTS and recognition servers and engines in stubs/): the audio they
// "synthesize" from a text and the words they "hear" in audio. 16 kHz, mono, 16-bit little-endian PCM.
package server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SpeechAudio {
    public static final int SAMPLE_RATE = 16000;
    private static final int FRAME = SAMPLE_RATE / 20 * 2;

    private SpeechAudio() {
    }

    /** Per character a tone of 100 ms / speed whose pitch follows the character; ratios of 0 count as 1. */
    public static byte[] pcm(String text, double speed, double pitch, double volume) {
        speed = speed > 0 ? speed : 1;
        pitch = pitch > 0 ? pitch : 1;
        volume = volume > 0 ? volume : 1;
        int perChar = (int) (SAMPLE_RATE / 10 / speed);
        ByteBuffer pcm = ByteBuffer.allocate(text.length() * perChar * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (char c : text.toCharArray()) {
            double hz = (200 + c % 600) * pitch;
            for (int i = 0; i < perChar; i++) {
                pcm.putShort((short) (Math.min(1.0, 0.3 * volume) * 32767 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
            }
        }
        return pcm.array();
    }

    /** The PCM with a 44-byte WAV header in front. */
    public static byte[] wav(byte[] pcm) {
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
        return wav.array();
    }

    /** Whether the PCM between from and to is louder than a whisper. */
    public static boolean loud(byte[] pcm, int from, int to) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int count = 0;
        for (int i = from; i + 1 < to; i += 2, count++) sum += Math.pow(samples.getShort(i), 2);
        return count > 0 && Math.sqrt(sum / count) > 500;
    }

    /** One word for each stretch of sound louder than a whisper, with its start and end; "silence" when none. */
    public static List<String> words(byte[] pcm) {
        List<String> words = new ArrayList<>();
        int start = -1;
        for (int frame = 0; frame * FRAME < pcm.length; frame++) {
            boolean loud = loud(pcm, frame * FRAME, Math.min(pcm.length, (frame + 1) * FRAME));
            if (loud && start < 0) start = frame;
            if (!loud && start >= 0) {
                words.add(word(start, frame));
                start = -1;
            }
        }
        if (start >= 0) words.add(word(start, (pcm.length + FRAME - 1) / FRAME));
        if (words.isEmpty()) words.add(String.format(Locale.ROOT, "silence(%.2fs)", pcm.length / 2.0 / SAMPLE_RATE));
        return words;
    }

    private static String word(int startFrame, int endFrame) {
        return String.format(Locale.ROOT, "sound(%.2f-%.2fs)", startFrame * 0.05, endFrame * 0.05);
    }
}
