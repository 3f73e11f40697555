// Device side (stand-in): the sound that reaches the microphone. Robolectric's AudioRecord reads what is set here: the
// given PCM once, then silence, arriving as a microphone's sound does, 32 bytes a millisecond (16 kHz mono 16-bit) from
// the first read on. A read waits for its bytes, or until its recorder stops, and gives what came; the microphone keeps
// no more than one read's worth, so sound that is not read in time is lost.
package device;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

public final class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {
    private final byte[] pcm;
    private long start;
    private long position;

    private Microphone(byte[] pcm) {
        this.pcm = pcm;
    }

    public static void hear(byte[] pcm) {
        ShadowAudioRecord.setSourceProvider(new Microphone(pcm));
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return read(record, data, offset, size);
            }
        };
    }

    private synchronized int read(AudioRecord record, byte[] data, int offset, int size) {
        if (start == 0) start = System.nanoTime();
        position = Math.max(position, arrived() - size);
        while (arrived() < position + size && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            try {
                wait(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        int count = (int) Math.min(size, arrived() - position);
        for (int i = 0; i < count; i++, position++) data[offset + i] = position < pcm.length ? pcm[(int) position] : 0;
        return count;
    }

    private long arrived() {
        return (System.nanoTime() - start) * 32 / 1_000_000;
    }
}
