/*
 * Renders camera frames with OpenGL ES on a dedicated thread, drawing each frame to the screen's
 * SurfaceTexture and, while capture is on, a second time into a video encoder's input Surface.
 * run() builds the EGL context and a CameraPlayer, then repeats RenderLoop about 30 times a second
 * until release() sets the stop flag. Other threads only set flags: OnOpenedCamera asks for the
 * camera texture to be rebuilt and attached, and StartCapture and StopCapture ask for the capture
 * surface to be created or dropped. The render thread applies these requests during its next
 * frame.
 */
package com.solritec.golivecast.videopipeline;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Size;
import android.view.Surface;

import com.solritec.golivecast.camera.CameraObject;
import com.solritec.golivecast.camera.ICameraObjectCallback;
import com.solritec.golivecast.player.CameraPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import sg.quavatra.tl_gleslibrary.TL_EglCore;
import sg.quavatra.tl_gleslibrary.TL_EglWindowSurface;
import sg.quavatra.tl_inetcastlibrary.encode.TL_INetCastVideoEncoder;

public class SatelliteRender implements Runnable, ICameraObjectCallback {

    private SurfaceTexture mScreenSurfaceTexture;
    private CameraObject mCameraObject;

    private TL_EglCore mMyEglCore;
    private TL_EglWindowSurface mWindowSurfaceForPreview;
    private TL_EglWindowSurface mWindowSurfaceForCapture;
    private CameraPlayer mCameraMainRender;

    private int mRecordWidth;
    private int mRecordHeight;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * True from the start of run()'s loop until its finally block has torn EGL down, and only
     * touched under mQuitSyncObject.
     */
    private boolean mLoopStatus;
    private boolean mRequestThreadStop;
    private boolean mUpdateCameraSurfaceCaptures;
    private TL_INetCastVideoEncoder mVideoEncoder;

    /**
     * Taken by StartCapture, StopCapture and the render thread's capture steps, so the encoder and
     * capture surface are not swapped while a frame is drawn into them.
     */
    private ReentrantLock mCaptureLock;
    private Object mQuitSyncObject;
    private boolean mRequestToStartCapture;
    private boolean mRequestToStopCapture;
    private boolean mChangedCameraResolution;


    public SatelliteRender(SurfaceTexture surfaceTexture, int recWidth, int recHeight) {
        mScreenSurfaceTexture = surfaceTexture;
        mRecordWidth = recWidth;
        mRecordHeight = recHeight;
        mCaptureLock = new ReentrantLock();
        mQuitSyncObject = new Object();
    }

    /**
     * Blocks until the render thread has left its loop and released its EGL objects. Only then are
     * the camera and player torn down, so the loop can no longer touch them. A thread still in
     * GLSetup is waited for, and one not yet in run() does not start.
     */
    public void release() {
        synchronized (mQuitSyncObject) {
            mRequestThreadStop = true;
            // Waiting only while the loop runs avoids blocking forever when run() never started or
            // already finished. run() notifies under this same monitor, so the notify cannot slip
            // in between this check and wait().
            if (mLoopStatus == true) {
                try {
                    mQuitSyncObject.wait();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (mCameraObject != null) {
            mCameraObject.stopBackgroundThread();
            mCameraObject.closeCamera();
            mCameraObject.release();
            mCameraObject = null;
        }

        if (mCameraMainRender != null) {
            mCameraMainRender.release();
            mCameraMainRender = null;
        }
    }

    public CameraObject GetCameraObject() {
        return mCameraObject;
    }

    public Size GetCameraResolution() {
        if (mCameraObject == null) {
            return null;
        }
        return mCameraObject.GetPreviewSize();
    }

    /**
     * Must run before ConfigureTransform. The callback is set before openCamera so that
     * OnOpenedCamera can reach this object.
     */
    public void OpenCamera(Activity activity, int cameraIndex) {
        mCameraObject = new CameraObject(cameraIndex);

        mCameraObject.startBackgroundThread();
        mCameraObject.SetCallback(this);
        mCameraObject.openCamera(activity, mRecordWidth, mRecordHeight);
    }

    @Override
    public void OnOpenedCamera() {
        // Only flags the change; the render thread does the GL work in its next RenderLoop,
        // because texture allocation needs its current EGL context.
        mChangedCameraResolution = true;
    }

    @Override
    public void SetCameraSatus(Integer InCameraId, int InError) {

    }

    /**
     * Only the rotation is forwarded. mCameraObject is dereferenced here, so OpenCamera must have
     * been called first.
     */
    public void ConfigureTransform(int InScreenRotation, int width, int height) {
        mCameraObject.SetDefaultDisplayRotation(InScreenRotation);
    }

    private void GLSetup() {
        // The same core later backs the capture surface built on the encoder's input Surface, so
        // both surfaces draw from one context and one camera texture.
        mMyEglCore = new TL_EglCore(null, TL_EglCore.FLAG_RECORDABLE);
        mWindowSurfaceForPreview = new TL_EglWindowSurface(mMyEglCore, mScreenSurfaceTexture);
        mWindowSurfaceForPreview.makeCurrent();

        // Read once here; RenderLoop uses these values every frame for the preview viewport and
        // the landscape test.
        mSurfaceWidth = mWindowSurfaceForPreview.getWidth();
        mSurfaceHeight = mWindowSurfaceForPreview.getHeight();

        mCameraMainRender = new CameraPlayer();
        mCameraMainRender.SetupGL();
        mCameraMainRender.SetBeautyMode(false);
        mCameraMainRender.SetCanvasSize(mRecordWidth, mRecordHeight);
    }

    public void StartCapture(TL_INetCastVideoEncoder InVideoEncoder) {
        mCaptureLock.lock();
        mVideoEncoder = InVideoEncoder;
        mRequestToStartCapture = true;
        mCaptureLock.unlock();
    }

    public void StopCapture() {
        mCaptureLock.lock();
        mRequestToStopCapture = true;
        mCaptureLock.unlock();
    }

    private void UpdateCaptureOnRenderThread()
    {
        mCaptureLock.lock();

        // A start request with no encoder stays pending. Start is handled before stop, so when
        // both are pending the capture surface ends up released.
        if (mRequestToStartCapture == true && mVideoEncoder != null) {
            mRequestToStartCapture = false;
            Surface NewSurface = mVideoEncoder.GetInputSurface();
            if (mWindowSurfaceForCapture != null) mWindowSurfaceForCapture.release();
            mWindowSurfaceForCapture = new TL_EglWindowSurface(mMyEglCore, NewSurface , false);
        }

        if (mRequestToStopCapture == true ) {
            mRequestToStopCapture = false;

            if (mWindowSurfaceForCapture != null) {
                mWindowSurfaceForCapture.release();
                mWindowSurfaceForCapture = null;
            }
        }

        mCaptureLock.unlock();
    }

    private void RenderLoop() {
        boolean IsLandscape = mSurfaceWidth > mSurfaceHeight;

        // Needed each frame because the previous frame may have left the capture surface current.
        mWindowSurfaceForPreview.makeCurrent();

        //Need to update surface capture for SurfaceTexture(Camera(Player)).
        if (mChangedCameraResolution) {
            // The texture is reallocated to the new preview size before the player's Surface is
            // handed to the camera below.
            Size NewSize = mCameraObject.GetPreviewSize();
            mCameraMainRender.SetCameraResolution(NewSize.getWidth(), NewSize.getHeight());
            mCameraMainRender.AllocateTexture();

            mUpdateCameraSurfaceCaptures = true;
            mChangedCameraResolution = false;
        }

        if (mUpdateCameraSurfaceCaptures) {
            List<Surface> listSurfaces = new ArrayList<Surface>();

            listSurfaces.add(mCameraMainRender.GetSurface());
            mCameraObject.AttachSurface(listSurfaces);

            mUpdateCameraSurfaceCaptures = false;
        }

        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        draw(IsLandscape, false);
        mWindowSurfaceForPreview.swapBuffers();

        // This unlocked read is a cheap pre-check; UpdateCaptureOnRenderThread re-reads the flags
        // under the lock.
        if (mRequestToStartCapture == true || mRequestToStopCapture == true) {
            UpdateCaptureOnRenderThread();
        }

        // Holding the lock across the capture draw makes StartCapture and StopCapture wait until
        // this frame is finished.
        mCaptureLock.lock();
        if (mWindowSurfaceForCapture != null) {
            mWindowSurfaceForCapture.makeCurrent();

            // For a portrait screen the record width and height are swapped, e.g. a 1280x720
            // record size gives a 720x1280 viewport.
            if (IsLandscape) {
                GLES20.glViewport(0, 0, mRecordWidth, mRecordHeight);
            }
            else {
                GLES20.glViewport(0, 0, mRecordHeight, mRecordWidth);
            }

            draw(IsLandscape, true);

            mWindowSurfaceForCapture.swapBuffers();
            mVideoEncoder.FrameAvailableSoon();
        }
        mCaptureLock.unlock();
    }

    /**
     * Handles renderer on a new thread.
     */
    @Override
    public void run() {
        synchronized (mQuitSyncObject) {
            // Checked under the monitor, so once release() has returned, a thread that only now
            // enters run() does no GL setup.
            if (mRequestThreadStop == true) return;
            mLoopStatus = true;
        }

        try
        {
            GLSetup();

            // frame period for 30 fps
            long Frequency = 1000 * 1000 * 1000L / 30;
            long InitTime = System.nanoTime();
            long AccumulateTime = 0;

            while (mRequestThreadStop == false) {
                RenderLoop();

                // ElapsedTime counts from this frame's slot on a fixed 33,333,333 ns grid. For
                // example, a frame finishing 10 ms into its slot sleeps 23 ms, since the division
                // truncates to whole milliseconds.
                long ElapsedTime = System.nanoTime() - (InitTime + AccumulateTime);

                AccumulateTime += Frequency;

                if (ElapsedTime < Frequency) {
                    try {
                        Thread.sleep((Frequency - ElapsedTime) / (1000 * 1000));
                    }
                    catch (InterruptedException e) {

                    }
                }
                else {
                    // fell behind; restart the frame schedule
                    InitTime = System.nanoTime();
                    AccumulateTime = 0L;
                }
            }
        }
        finally
        {
            // Runs even when GLSetup or a frame threw. The surfaces are released before the core
            // they were created from.
            if (mWindowSurfaceForPreview != null) {
                mWindowSurfaceForPreview.release();
                mWindowSurfaceForPreview = null;
            }

            if (mWindowSurfaceForCapture != null) {
                mWindowSurfaceForCapture.release();
                mWindowSurfaceForCapture = null;
            }

            if (mMyEglCore != null) {
                mMyEglCore.release();
                mMyEglCore = null;
            }

            // Notifying only after EGL teardown lets release() return once GL resources are gone,
            // also when the loop ended with an exception.
            synchronized (mQuitSyncObject) {
                mLoopStatus = false;
                mQuitSyncObject.notifyAll();
            }
        }
    }

    /**
     * Clearing comes before the null check, so without a camera each frame is transparent black.
     */
    private void draw(boolean IsLandscape, boolean bForRecoring) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (mCameraObject == null) {
            return;
        }

        mCameraMainRender.UpdateVertex(mCameraObject);
        int cameraTex = mCameraMainRender.GetTexture();

        // 0 is never a valid GL texture name, so nothing is drawn until the player holds a
        // texture.
        if (cameraTex != 0) {
            GLES20.glDisable(GLES20.GL_CULL_FACE);

            // Back camera: never mirrored. Front camera with in-camera mirroring off: only the
            // recording is mirrored. With it on: only the preview is mirrored.
            boolean adjustMirroring;
            {
                //NOTE: only the recorded output of the front camera is mirrored
                adjustMirroring = CameraObject.gFrontCamera && (bForRecoring == true);

                //NOTE:if in-camera mirroring is on, the front camera image is flipped horizontally once more.
                if (CameraObject.gFrontCamera && CameraObject.gInCameraMirroring == true) {
                    adjustMirroring = !adjustMirroring;
                }
            }
            mCameraMainRender.drawFrame(cameraTex, adjustMirroring);
        }
    }

    public TL_EglCore GetEglCore() {
        return mMyEglCore;
    }
}
