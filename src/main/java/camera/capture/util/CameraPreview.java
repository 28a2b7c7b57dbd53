/*
 * Drives an opened Camera's preview onto a SurfaceHolder and turns each NV21 preview frame into an
 * ARGB Bitmap for a FrameListener. The preview starts only once start() has been called and the
 * surface exists; startPreview runs from whichever of the two happens last. Frames are converted
 * on the thread that delivers the preview callback, then posted to the main looper. There, running
 * and the listener are checked again, so a frame queued before stop() is dropped. Failures in
 * starting the preview or in handling a frame go to the listener's onError.
 */
package camera.capture.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

/**
 * Shows the preview of an opened camera on a surface and hands each preview frame to the
 * listener as a Bitmap, on the main thread.
 */
public class CameraPreview implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public interface FrameListener {
        void onFrame(CameraPreview source, Bitmap b, int rotation, int width);

        void onError(CameraPreview source, Exception e);
    }

    private final Camera camera;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FrameListener frameListener;
    private SurfaceHolder holder;
    /**
     * Set by start() and cleared by stop(). Both the frame callback and the posted runnable read
     * it, and so do surface creation and preview start.
     */
    private boolean running;

    public CameraPreview(Camera camera) {
        this.camera = camera;
    }

    public void setFrameListener(FrameListener listener) {
        this.frameListener = listener;
    }

    public void start() {
        running = true;
        camera.setPreviewCallback(this);
        if (holder != null) startPreview();
    }

    /**
     * The holder is kept, so a later start() restarts the preview at once if the surface still
     * exists.
     */
    public void stop() {
        running = false;
        camera.setPreviewCallback(null);
        camera.stopPreview();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            onError(e);
        }
    }

    private void onError(Exception e) {
        if (frameListener != null) frameListener.onError(this, e);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        if (running) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
    }

    /** An NV21 preview frame as an ARGB bitmap (BT.601 limited range). */
    private static Bitmap toBitmap(byte[] nv21, int w, int h) {
        int[] argb = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // NV21 keeps w*h luma bytes, followed by one interleaved V,U pair for each 2x2
                // block. Row j>>1 and the even column i&~1 locate that pair. For example, pixel
                // (3,5) in a 4-wide frame reads offset 16+2*4+2 = 26.
                int uv = w * h + (j >> 1) * w + (i & ~1);
                // The factors are fixed point, scaled by 1024; clamp undoes this with >>10. For
                // example, luma 235 with neutral chroma gives 1192*219 = 261048, and clamp turns
                // that into 254 in each channel.
                int y = 1192 * Math.max((nv21[j * w + i] & 0xFF) - 16, 0);
                // V comes first in each pair and U second, which is why v reads uv and u reads
                // uv+1.
                int v = (nv21[uv] & 0xFF) - 128, u = (nv21[uv + 1] & 0xFF) - 128;
                argb[j * w + i] = Color.rgb(clamp(y + 1634 * v), clamp(y - 833 * v - 400 * u), clamp(y + 2066 * u));
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int x) {
        // The arithmetic shift keeps negative sums negative, so they clamp to 0. Sums above
        // 255*1024 clamp to 255.
        return Math.min(255, Math.max(0, x >> 10));
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (!running || frameListener == null || data == null) return;
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            final Bitmap bitmap = toBitmap(data, size.width, size.height);
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The rotation passed on is the sensor orientation of camera id 0.
            Camera.getCameraInfo(0, info);
            final int rotation = info.orientation;
            // The width is the unrotated preview width, the same as the bitmap's width.
            final int width = size.width;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (running && frameListener != null && bitmap != null) {
                        frameListener.onFrame(CameraPreview.this, bitmap, rotation, width);
                    }
                }
            });
        } catch (Exception e) {
            onError(e);
        }
    }
}
