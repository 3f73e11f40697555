// Device side (stand-in): the media decoder that Robolectric's MediaPlayer lacks. Registered by the example and the
// tests, it tells the player each file's duration from the file's WAV header, as the device's decoder would; a file
// it cannot read is not playable.
package device;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

public final class MediaDecoder {
    private MediaDecoder() {
    }

    public static void register() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            byte[] header = new byte[44];
            try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
                in.readFully(header);
            } catch (IOException e) {
                return null;
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (!"RIFF".equals(new String(header, 0, 4)) || wav.getInt(28) <= 0) return null;
            return new MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
        });
    }
}
