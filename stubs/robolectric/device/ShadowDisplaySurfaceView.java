// Device side (stand-in): the display's side of a SurfaceView under Robolectric, whose stock holder never has a surface.
// The holder gives a surface (a buffer queue of Robolectric's ImageReader) and, when its size is fixed, tells its
// callbacks that the surface changed to that size, as the display does; CameraX's PreviewView then gets its surface.
package device;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    private final DisplayHolder holder = new DisplayHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    static class DisplayHolder extends FakeSurfaceHolder {
        private ImageReader buffers;

        @Override
        public void setFixedSize(int width, int height) {
            buffers = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
            for (Callback callback : getCallbacks()) callback.surfaceCreated(this);
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }

        @Override
        public Surface getSurface() {
            return buffers == null ? null : buffers.getSurface();
        }
    }
}
