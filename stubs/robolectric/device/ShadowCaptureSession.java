// Device side (stand-in): the camera's capture session under Robolectric, whose stock shadow never answers. Each
// capture and each frame of a repeating request (every 33 ms) is answered as a camera does: started, then completed
// with a result that carries the request, the sensor timestamp and the 3A states (AF locked after an AF trigger);
// a JPEG ImageReader that the request targets gets a real JPEG whose image timestamp equals the result's.
package device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor();
    private static final AtomicLong FRAMES = new AtomicLong();
    @RealObject
    private CameraCaptureSession session;
    private ScheduledFuture<?> repeating;
    private volatile int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private int sequence;

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return answer(request, callback, executor(handler));
    }

    @Implementation
    protected int captureSingleRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
        return answer(request, callback, executor);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return captureBurstRequests(requests, executor(handler), callback);
    }

    @Implementation
    protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback callback) {
        int sequence = 0;
        for (CaptureRequest request : requests) sequence = answer(request, callback, executor);
        return sequence;
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return repeat(request, callback, executor(handler));
    }

    @Implementation
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
        return repeat(request, callback, executor);
    }

    @Implementation
    protected void stopRepeating() {
        if (repeating != null) repeating.cancel(false);
    }

    @Implementation
    protected void abortCaptures() {
        // Only the repeating request stops, and single captures that were already answered still
        // deliver their callbacks, whereas a camera discards pending captures and may fail them.
        stopRepeating();
    }

    @Implementation
    @Override
    protected void close() {
        stopRepeating();
        super.close();
    }

    private static Executor executor(Handler handler) {
        // A null handler runs callbacks at once on the calling thread, inside the synchronized
        // answer, whereas camera2 posts them to the calling thread's looper.
        return handler == null ? Runnable::run : handler::post;
    }

    private synchronized int repeat(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Executor executor) {
        stopRepeating();
        repeating = CLOCK.scheduleAtFixedRate(() -> answer(request, callback, executor), 0, 33, TimeUnit.MILLISECONDS);
        return ++sequence;
    }

    private synchronized int answer(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Executor executor) {
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            // Focus locks on the trigger's own frame with no ACTIVE_SCAN frames before it, unlike
            // a camera in auto mode, which reports scanning first.
            afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        }
        long frame = FRAMES.incrementAndGet();
        long timestamp = frame * 33_000_000L;
        for (Surface target : request.getTargets()) {
            ImageReader reader = reader(target);
            if (reader != null && reader.getImageFormat() == ImageFormat.JPEG) {
                synchronized (ShadowCameraImage.FRAMES) {
                    ShadowCameraImage.FRAMES.put(reader, BackCamera.jpeg(reader.getWidth(), reader.getHeight(), frame));
                }
                target.unlockCanvasAndPost(target.lockCanvas(null));
                timestamp = ReflectionHelpers.<AtomicLong>getField(ReflectionHelpers.getField(target, "this$0"), "imageCount").get();
            }
        }
        // AE and AWB report CONVERGED on every frame, never the searching states that a camera
        // reports while it settles.
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.CONTROL_AF_MODE, request.get(CaptureRequest.CONTROL_AF_MODE))
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                .setSequenceId(sequence).build();
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
        ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", frame);
        long stamp = timestamp;
        executor.execute(() -> {
            callback.onCaptureStarted(session, request, stamp, frame);
            callback.onCaptureCompleted(session, request, result);
        });
        return ++sequence;
    }

    /** The ImageReader behind one of Robolectric's reader surfaces, else null. */
    private static ImageReader reader(Surface surface) {
        if (!surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) return null;
        return ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageReader");
    }
}
