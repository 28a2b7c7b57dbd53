/*
 * Turns the camera into a colour picker for the selected lights. onResume opens the camera and
 * attaches a preview. Each frame's centre pixel is colour-corrected and shown in a swatch and RGB
 * readout. In auto mode, or in manual mode while the pick button is held, the same colour is also
 * sent to every device in deviceIds. The command builder is chosen from deviceType and
 * minDeviceVersion, which onCreateView reads from the fragment arguments, and onPause releases the
 * preview, camera and surface view in turn so the next onResume can start over.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import camera.capture.util.CameraPreview;
import camera.capture.util.ImageUtils;

import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.View.ImagePreviewView;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.Welrerio.LEDBluetoothV2.View.SegmentedRadioGroup;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;

import java.util.ArrayList;

public class CameraFragment extends Fragment {
    /**
     * Ids of the target devices, copied from the "DeviceUniIDs" argument; while this is null,
     * sendRgbCommand sends nothing.
     */
    String[] deviceIds;
    int deviceType;
    /**
     * Stays 0xff when getArguments() is null, which selects the minDeviceVersion >= 2 builders.
     */
    int minDeviceVersion = 0xff;
    private CameraPreview cameraPreview;
    private SegmentedRadioGroup modeGroup;
    private RelativeLayout cameraLayout;
    private LinearLayout previewContainer;
    CameraFragment self = this;
    private Camera camera;
    private ImagePreviewView imagePreview;
    private SurfaceView surfaceView;
    private TextView noCameraText;
    private RGBView rgbView;
    private TextView colorText;
    private Display display;
    /**
     * Side length given to the image preview; 500 holds only until onCreateView replaces it with
     * half the display width, which happens before initViews reads it.
     */
    private int previewSize = 500;
    /**
     * True from touch-down until touch-up or cancel on the pick button; in manual mode it decides
     * whether frames are sent.
     */
    private boolean colorPicking = false;

    /**
     * Picks a builder by device type and sends the result to all devices. Types 19 and 68 use
     * fixed builders whatever the version, other types depend on minDeviceVersion, and any type
     * not listed leaves cmd null so nothing goes out.
     */
    private void sendRgbCommand(int r, int g, int b) {
        // Pure black is raised to (1, 1, 1), so a black frame never reaches a builder as all
        // zeros.
        if (r == 0 && g == 0 && b == 0) {
            r = 1;
            g = 1;
            b = 1;
        }
        byte[] cmd = null;
        switch (deviceType) {
            case 19:
                cmd = DeviceProtocol.buildEffectCommand(r, g, b);
                break;
            case 68:
                cmd = DeviceProtocol.buildCustomEffectCommand(r, g, b, 0, (byte) 0xf0);
                break;
            default:
                // With version 2 or higher, types 84 and 5 match nothing; only the older-version
                // branch below handles them.
                if (minDeviceVersion >= 2) {
                    switch (deviceType) {
                        case 3:
                            cmd = DeviceProtocol.buildEffectCommand(r, g, b);
                            break;
                        case 20:
                        case 21:
                        case 52:
                        case 245:
                        case 35:
                        case 36:
                        case 22:
                        case 227:
                        case 67:
                            cmd = DeviceProtocol.buildEffectCommandPadded(r, g, b);
                            break;
                        case 247:
                            cmd = BulbCommands.buildMusicCommand(r, g, b, 0, 0, (byte) 0xf0);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (deviceType) {
                        case 84:
                        case 5:
                            cmd = DeviceProtocol.buildEffectCommandAlt(r, g, b);
                            break;
                        case 3:
                            cmd = DeviceProtocol.buildAdjustCommand(r, g, b);
                            break;
                        case 20:
                        case 21:
                        case 35:
                        case 52:
                        case 245:
                        case 36:
                        case 22:
                        case 227:
                        case 67:
                            cmd = DeviceProtocol.buildExtendedCommand(r, g, b);
                            break;
                        case 247:
                            cmd = DeviceProtocol.buildWideCommand(r, g, b);
                            break;
                    }
                }
                break;
        }
        // Skips sending when no builder matched or when no device ids were passed in.
        if (cmd != null && deviceIds != null) {
            ConnectionManager.getInstance().sendDataToAll(deviceIds, cmd);
        }
    }

    /**
     * Runs for every preview frame; the swatch and readout always update, but a command is sent
     * only when the mode allows it.
     */
    private void updateColorFromBitmap(Bitmap bitmap) {
        // Samples one centre pixel, so a 640 by 480 frame is read at (320, 240).
        int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        color = ImageUtils.correctColor(color);
        colorText.setBackgroundColor(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        rgbView.setRgb(r, g, b);

        // Auto mode sends on every frame; manual mode sends only while colorPicking is set by the
        // held pick button.
        if (modeGroup.getCheckedRadioButtonId() == R.id.fragment_camera_radioAuto ||
                (modeGroup.getCheckedRadioButtonId() == R.id.fragment_camera_radioManual && colorPicking)) {
            sendRgbCommand(r, g, b);
        }
    }

    private void requestCameraPermission() {
        LEDControlTabFragmentActivityBase parent = (LEDControlTabFragmentActivityBase) self.getActivity();
        // Asks only when the permission is missing; the activity is cast without a check, so this
        // fragment must sit in a LEDControlTabFragmentActivityBase.
        if (!parent.hasPermission(Manifest.permission.CAMERA)) {
            parent.requestPermission(Manifest.permission.CAMERA, self.getActivity().getString(R.string.permission_camere), 111, null);
        }
    }

    /**
     * Returns null instead of throwing when the camera cannot be opened, for example when it is in
     * use or absent; startCamera relies on that null to show the no-camera text.
     */
    public static Camera openCamera() {
        Camera device;
        try {
            device = Camera.open();
        } catch (Exception e) {
            Logger.debug("摄像头不可用（正被占用或不存在）");
            device = null;
        }
        return device;
    }

    private void initViews(View parent) {
        cameraLayout = (RelativeLayout) parent.findViewById(R.id.fragment_camera_relativeLayout);
        previewContainer = (LinearLayout) parent.findViewById(R.id.fragment_camera_layoutContainer);
        imagePreview = (ImagePreviewView) parent.findViewById(R.id.fragment_camera_imagePreviewView1);
        // Reads previewSize, so onCreateView must set it before calling this method.
        imagePreview.setPreviewSize(previewSize, previewSize);
        noCameraText = (TextView) parent.findViewById(R.id.fragment_camera_tvNotCamera);
        modeGroup = (SegmentedRadioGroup) parent.findViewById(R.id.fragment_camera_segmentedRadioGroup1);
        rgbView = (RGBView) parent.findViewById(R.id.fragment_camera_rbgView1);
        colorText = (TextView) parent.findViewById(R.id.fragment_camera_tvColor);


        // Manual mode is the starting state, so nothing is sent until the pick button is held or
        // auto is chosen.
        modeGroup.check(R.id.fragment_camera_radioManual);

        Button colorPix = (Button) parent.findViewById(R.id.fragment_camera_btnColorPix);
        colorPix.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 开始滑动
                        colorPicking = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // 滑动结束
                        colorPicking = false;
                        // Color.alpha(255) evaluates to 0, so releasing the button gives the
                        // swatch a fully transparent background.
                        colorText.setBackgroundColor(Color.alpha(255));

                        break;
                }

                // Returning false leaves the event unconsumed, so the button's own press handling
                // still runs.
                return false;
            }
        });
    }

    private void startCamera() {
        camera = openCamera();
        // With no camera the preview area is hidden, the no-camera text is shown, and no frame
        // listener is attached.
        if (camera == null) {
            noCameraText.setVisibility(View.VISIBLE);
            cameraLayout.setVisibility(View.GONE);
        } else {
            noCameraText.setVisibility(View.GONE);
            cameraLayout.setVisibility(View.VISIBLE);

            // A new SurfaceView is added on every start. onPause() removes it so repeated starts do not
            // stack views.
            surfaceView = new SurfaceView(getActivity());
            previewContainer.addView(surfaceView);

            cameraPreview = new CameraPreview(camera);
            surfaceView.getHolder().addCallback(cameraPreview);
            surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // Each delivered frame goes straight to updateColorFromBitmap; the rotation and width
            // values are not used.
            cameraPreview.setFrameListener(new CameraPreview.FrameListener() {
                @Override
                public void onFrame(CameraPreview source, Bitmap b, int rotation, int width) {
                    updateColorFromBitmap(b);
                }

                @Override
                public void onError(CameraPreview source, Exception e) {

                }
            });
            cameraPreview.start();
        }
    }

    @SuppressLint("all")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局文件并创建对应的 View 对象
        if (this.getArguments() != null) {
            // When arguments exist, the "DeviceUniIDs" list is converted without a null check, so
            // it must be present.
            ArrayList<String> stringArrayList = this.getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = stringArrayList.toArray(new String[stringArrayList.size()]);
            deviceType = this.getArguments().getInt("DeviceType");
            // Bundle.getInt returns 0 for a missing key, so arguments without "MinDeviceVersion"
            // select the older-version builders.
            minDeviceVersion = this.getArguments().getInt("MinDeviceVersion");
        }
        this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        display = this.getActivity().getWindowManager().getDefaultDisplay();
        // For a display 1080 pixels wide this gives 540.
        previewSize = display.getWidth() / 2;
        View view = LayoutInflater.from(this.self.getActivity()).inflate(R.layout.fragment_camera, null);
        initViews(view);
        // Only asks for the permission; the camera itself is opened later, in onResume.
        requestCameraPermission();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The preview wrapper is stopped before the camera is released, so it is not left working
        // on a released camera.
        if (this.cameraPreview != null) {
            this.cameraPreview.stop();
            this.cameraPreview = null;
        }
        if (this.camera != null) {
            // Clearing the preview callback before stopPreview and release stops frames from
            // arriving for a camera that is being freed.
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
        // Each field is set to null after its release, so onPause is harmless when it repeats or
        // when startCamera found no camera.
        if (surfaceView != null) {
            previewContainer.removeView(surfaceView);
            surfaceView = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every onResume() opens the camera again, relying on onPause() having released it.
        startCamera();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
