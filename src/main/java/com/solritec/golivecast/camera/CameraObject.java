/*
 * Drives one Camera2 device for a live preview. openCamera chooses the device and preview size,
 * and the open request reports back on the background thread through mStateCallback, which stores
 * the device and calls OnOpenedCamera. AttachSurface then builds a capture session, and once it is
 * configured UpdatePreviewRequest starts a repeating request that carries the flash setting.
 * mCameraLock guards the device, session and surface list, which callers and background callbacks
 * share. startBackgroundThread must run before openCamera so the callbacks have a handler.
 */
package com.solritec.golivecast.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * One Camera2 camera, front or back by gFrontCamera, streaming its preview into the surfaces handed
 * to AttachSurface. All camera callbacks run on its background thread.
 */
public class CameraObject {
    private static final String TAG = "CameraObject";

    /**
     * Read by openCamera to choose the lens, so a change takes effect only at the next open.
     */
    public static boolean gFrontCamera = true;
    public static boolean gBeautyFilter = false;
    public static boolean gInCameraMirroring = false;

    private int mDisplayRotation;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private ICameraObjectCallback mCallback;
    private String mCameraId;
    private int mSensorOrientation;
    private boolean mFacingFront;
    private Size mPreviewSize;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private List<Surface> mSurfaces;
    private boolean mFlashLight;
    /**
     * Held whenever mCameraDevice, mCaptureSession or mSurfaces are read or changed, because the
     * camera callbacks run on the background thread.
     */
    private final Object mCameraLock = new Object();

    /**
     * The camera is chosen by gFrontCamera when it is opened, whichever index the caller names.
     */
    public CameraObject(int cameraIndex) {
    }

    public void release() {
        closeCamera();
        mCallback = null;
    }

    public void SetCallback(ICameraObjectCallback callback) {
        mCallback = callback;
    }

    public void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (mBackgroundThread == null) return;
        // quitSafely lets already queued messages run, and join waits until the thread has ended
        // before the references are dropped.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }

    public Size GetPreviewSize() {
        return mPreviewSize;
    }

    /**
     * displayRotation is a Surface.ROTATION_* value; 0 until this is called.
     */
    public void SetDefaultDisplayRotation(int displayRotation) {
        mDisplayRotation = displayRotation;
    }

    /**
     * Degrees the camera image is turned against the display: the sensor orientation less the
     * display rotation (plus it for a front camera, whose image is mirrored).
     */
    public int GetImageRotation() {
        // Worked example: a sensor at 270 with display ROTATION_90 (1) gives 90; front:
        // (270+90)%360 = 0; back: (270-90+360)%360 = 180.
        int display = mDisplayRotation * 90;
        if (mFacingFront) return (mSensorOrientation + display) % 360;
        return (mSensorOrientation - display + 360) % 360;
    }

    /**
     * Picks the camera facing as gFrontCamera asks (else the first one) and the smallest output
     * size that holds width x height (else the largest), then opens it; OnOpenedCamera follows.
     */
    public void openCamera(Activity activity, int width, int height) {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            // With no cameras nothing is chosen and the method returns.
            if (ids.length == 0) return;
            int wantFacing = gFrontCamera ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            CameraCharacteristics chosen = null;
            for (String id : ids) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                // The first camera is kept as a fallback, and the loop stops at the first camera
                // whose facing matches.
                if (chosen == null || (facing != null && facing == wantFacing)) {
                    chosen = c;
                    mCameraId = id;
                    if (facing != null && facing == wantFacing) break;
                }
            }
            Integer facing = chosen.get(CameraCharacteristics.LENS_FACING);
            mFacingFront = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            Integer orientation = chosen.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mSensorOrientation = orientation == null ? 0 : orientation;

            // The preview runs in the sensor's landscape orientation.
            int w = Math.max(width, height), h = Math.min(width, height);
            StreamConfigurationMap map = chosen.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size best = null, largest = null;
            // Width and height are first put in landscape order, so 720x1280 asks for 1280x720.
            // From 1920x1080, 1280x720 and 640x480 that picks 1280x720; asking for 2560x1440 fits
            // none, so the largest, 1920x1080, is used.
            for (Size s : map.getOutputSizes(SurfaceTexture.class)) {
                if (largest == null || s.getWidth() * s.getHeight() > largest.getWidth() * largest.getHeight()) largest = s;
                if (s.getWidth() >= w && s.getHeight() >= h
                        && (best == null || s.getWidth() * s.getHeight() < best.getWidth() * best.getHeight())) best = s;
            }
            mPreviewSize = best != null ? best : largest;

            // The result arrives in mStateCallback on mBackgroundHandler's thread.
            manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    public void closeCamera() {
        // The session is closed before the device it belongs to.
        synchronized (mCameraLock) {
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        }
    }

    /**
     * Replaces the capture session with one that draws the preview into these surfaces.
     */
    public void AttachSurface(List<Surface> surfaces) {
        synchronized (mCameraLock) {
            // The surfaces are kept even when no device is open yet.
            mSurfaces = new ArrayList<Surface>(surfaces);
            if (mCameraDevice == null) return;
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            try {
                mCameraDevice.createCaptureSession(mSurfaces, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        synchronized (mCameraLock) {
                            // The device may have closed while the session was being configured;
                            // the session is then closed rather than kept.
                            if (mCameraDevice == null) {
                                session.close();
                                return;
                            }
                            mCaptureSession = session;
                            // Starts the repeating preview request on the new session.
                            UpdatePreviewRequest();
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        Log.e(TAG, "capture session failed");
                    }
                }, mBackgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public void turnOnFlashLight() {
        // The flag is also read whenever a session is configured later, so a change made before
        // the session exists is not lost.
        mFlashLight = true;
        synchronized (mCameraLock) {
            UpdatePreviewRequest();
        }
    }

    public void turnOffFlashLight() {
        mFlashLight = false;
        synchronized (mCameraLock) {
            UpdatePreviewRequest();
        }
    }

    // Called with mCameraLock held.
    private void UpdatePreviewRequest() {
        // Does nothing until both a device and a configured session exist.
        if (mCameraDevice == null || mCaptureSession == null) return;
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            for (Surface s : mSurfaces) builder.addTarget(s);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            // Torch mode keeps the flash lit for the whole stream rather than firing it per shot.
            builder.set(CaptureRequest.FLASH_MODE, mFlashLight ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            mCaptureSession.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (mCameraLock) {
                mCameraDevice = camera;
            }
            // The callback is made outside the lock, on the background thread.
            if (mCallback != null) mCallback.OnOpenedCamera();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The device is closed and both references are cleared, so later requests and
            // AttachSurface do nothing until the camera is opened again.
            camera.close();
            synchronized (mCameraLock) {
                mCameraDevice = null;
                mCaptureSession = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            onDisconnected(camera);
            // mCameraId is parsed as an integer for the callback.
            if (mCallback != null) mCallback.SetCameraSatus(Integer.valueOf(mCameraId), error);
        }
    };
}
