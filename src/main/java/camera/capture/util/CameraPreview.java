package camera.capture.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;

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

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (!running || frameListener == null || data == null) return;
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            YuvImage yuv = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuv.compressToJpeg(new Rect(0, 0, size.width, size.height), 80, out);
            byte[] jpeg = out.toByteArray();
            final Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            final int rotation = info.orientation;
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
