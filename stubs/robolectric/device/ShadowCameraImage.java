// Device side (stand-in): an image of Robolectric's ImageReader whose single plane holds the JPEG that the capture
// session put into its reader (the stock shadow reaches an unimplemented native method for planes).
package device;

import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowCameraImage extends ShadowImageReader.ShadowSurfaceImage {
    /** The JPEG last put into each reader. */
    static final Map<ImageReader, byte[]> FRAMES = new WeakHashMap<>();
    @RealObject
    private Image image;
    private Image.Plane[] planes;

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (planes == null) {
            byte[] jpeg;
            synchronized (FRAMES) {
                jpeg = FRAMES.get(ReflectionHelpers.<ImageReader>getField(image, "this$0"));
            }
            Object plane = ReflectionHelpers.callConstructor(planeClass(), ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(jpeg)));
            planes = new Image.Plane[]{(Image.Plane) plane};
        }
        return planes;
    }

    @Implementation
    protected int getPlaneCount() {
        return 1;
    }

    private Class<?> planeClass() {
        try {
            return Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", true, image.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
