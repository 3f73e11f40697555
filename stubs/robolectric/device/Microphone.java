// Device side (stand-in): the sound that reaches the microphone. Robolectric's AudioRecord reads what is set here: the
// given PCM once, then silence.
package device;

import org.robolectric.shadows.ShadowAudioRecord;

public final class Microphone {
    private Microphone() {
    }

    public static void hear(byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = position < pcm.length ? pcm[position++] : 0;
                return size;
            }
        });
    }
}
